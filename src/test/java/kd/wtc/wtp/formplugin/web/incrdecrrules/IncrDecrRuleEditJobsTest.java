/*
 * Tests IncrDecrRuleEdit on the increase-decrease rule form. Stored configurations are seeded with
 * a suit type, a first effective date, a trigger type, condition JSON and condition/result rows.
 * The day-entry picker offers only the configurations that fit the rule's effective date and suit
 * type and are not yet used. Returned picks become rows whose condition, result and detail texts
 * come from each configuration. Texts for stored rows are rebuilt on open without marking the
 * model changed, and a broken condition JSON is reported as a tip.
 */
package kd.wtc.wtp.formplugin.web.incrdecrrules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtp.formplugin.HostTest;

public class IncrDecrRuleEditJobsTest extends HostTest {

    /**
     * A one-condition template on "attitem.value" with the ">" operator, where String.format fills
     * in the value.
     */
    private static final String CONDITION = "{\"conditionList\":[{\"name\":\"T01\",\"param\":\"attitem.value\","
            + "\"operators\":\">\",\"value\":\"%s\"}],\"conditionExpressStr\":\"T01\"}";

    /**
     * Day d of the fixed test month, with one-digit days zero-padded, so 5 becomes "05".
     */
    private static Date day(int d) {
        return WTCDateUtils.str2Date("2024-07-" + (d < 10 ? "0" + d : d), null);
    }

    /**
     * Stores an enabled, audited (status "C") configuration. The varargs are read as
     * condition/result pairs, and an odd trailing value is dropped because the loop needs both i
     * and i+1 to exist.
     */
    private static DynamicObject config(String number, String suitType, Date firstBsed, String trigger, String json,
            String... conditionAndResult) {
        DynamicObject conf = Store.newObject("wtp_incdecconf");
        conf.set("number", number);
        conf.set("suittype", suitType);
        conf.set("enable", "1");
        conf.set("status", "C");
        conf.set("firstbsed", firstBsed);
        conf.set("triggertype", trigger);
        conf.set("conditionjson", json);
        for (int i = 0; i + 1 < conditionAndResult.length; i += 2) {
            DynamicObject row = conf.getDynamicObjectCollection("entryentity").addNew();
            row.set("conditionstr", conditionAndResult[i]);
            row.set("resultstr", conditionAndResult[i + 1]);
        }
        return Store.insert(conf);
    }

    private FormView open(Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("wtp_incdecrule");
        parameter.setPkId(pk);
        return host.open(parameter, new IncrDecrRuleEdit());
    }

    private static List<String> numbers(List<DynamicObject> rows) {
        return rows.stream().map(r -> r.getString("number")).sorted().collect(Collectors.toList());
    }

    @Test
    public void newDayRowsComeFromTheBatchPickerWithTheirTexts() {
        DynamicObject late = config("LATE", "1", day(1), "A", String.format(CONDITION, "10"), "a>1", "r1", "b<2", "");
        DynamicObject early = config("EARLY", "1", day(1), "C", "", "c>3", "r2");
        // FUTURE starts on day 20, after the rule's effective day 10, and PERIOD has suit type
        // "2", so neither appears in the day picker.
        config("FUTURE", "1", day(20), "A", "");
        config("PERIOD", "2", day(1), "A", "");
        FormView view = open(null);
        assertTrue(view.getControl("dayconfigf7") instanceof MulBasedataEdit);
        host.operate(view, "daydetailnewentry");
        assertTrue(view.getOperations().get(0).cancelled);
        // Without an effective date, the new-entry operation is cancelled before any picker opens.
        assertEquals("请按要求填写“生效日期”。", view.getNotices("tip").get(0));

        host.setValue(view, "bsed", day(10));
        host.operate(view, "daydetailnewentry");
        ListView picker = host.open(view.getShownForms().get(0));
        assertEquals(java.util.Arrays.asList("EARLY", "LATE"), numbers(picker.getRows()));
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(late.getPkValue()));
        picked.add(new ListSelectedRow(early.getPkValue()));
        // LATE is returned first, so it becomes row 0 and EARLY becomes row 1.
        picker.returnDataToParent(picked);
        host.close(picker);

        DynamicObject first = view.getModel().getEntryEntity("daydetailentry").get(0);
        assertEquals("LATE", first.getString("dayincdecconfig.number"));
        // LATE's two condition strings are joined with ";". Its empty second result leaves the
        // result text as just "r1".
        assertEquals("a>1;b<2", first.getString("dayconfcondition"));
        assertEquals("r1", first.getString("dayresult"));
        // The detail text is built from the condition JSON, so it holds the formatted value 10.
        assertTrue(first.getString("daydetailcondition").contains("10"));
        DynamicObject second = view.getModel().getEntryEntity("daydetailentry").get(1);
        // EARLY has trigger type "C" and empty JSON, and both of its texts show the placeholder.
        assertEquals("无", second.getString("dayconfcondition"));
        assertEquals("无", second.getString("daydetailcondition"));
        // The multi-select field is emptied once its picks have been turned into rows.
        assertTrue(((kd.bos.dataentity.entity.DynamicObjectCollection) view.getModel().getValue("dayconfigf7")).isEmpty());

        host.operate(view, "daydetailnewentry");
        ListView again = host.open(view.getShownForms().get(1));
        // With both qualifying configurations already in rows, the next picker is empty.
        assertTrue(again.getRows().isEmpty());
        // Clicking the number on row 1 opens EARLY's own configuration bill, as the third shown
        // form.
        host.hyperLink(view, "daynumber", 1);
        BillShowParameter detail = (BillShowParameter) view.getShownForms().get(2);
        assertEquals("wtp_incdecconf", detail.getFormId());
        assertEquals(early.getPkValue(), detail.getPkId());
    }

    @Test
    public void storedRowsShowTheirTextsAndAWrongConditionIsReported() {
        // The configuration's JSON has an empty value for T01, and it sits in a stored rule's
        // period entry.
        DynamicObject broken = config("BROKEN", "2", day(1), "A", String.format(CONDITION, ""), "p>1", "rp");
        DynamicObject rule = Store.newObject("wtp_incdecrule");
        rule.set("bsed", day(10));
        rule.getDynamicObjectCollection("periodentry").addNew().set("periodincdecconfig", broken);
        FormView view = open(Store.insert(rule).getPkValue());
        DynamicObject row = view.getModel().getEntryEntity("periodentry").get(0);
        assertEquals("p>1", row.getString("periodconfcondition"));
        assertEquals("rp", row.getString("periodresult"));
        assertEquals("条件T01未填写值。", view.getNotices("tip").get(0));
        // Texts are filled and the problem is reported on open, yet the model is not marked
        // changed.
        assertFalse(view.getModel().getDataChanged());

        // Clearing the configuration on the row leaves the texts already shown on it unchanged.
        host.setValue(view, "periodincdecconfig", null, 0);
        assertNull(row.get("periodincdecconfig"));
        assertEquals("p>1", row.getString("periodconfcondition"));
    }
}
