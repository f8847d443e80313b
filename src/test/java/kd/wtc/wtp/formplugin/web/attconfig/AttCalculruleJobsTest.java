/*
 * Tests AttCalculrulePlugin, the child dialog that edits one calculation rule of an attendance
 * rule. openParent stores an attendance rule with two calculation rows and opens it; openRule then
 * opens the child on top of it, passing the row as a JSON model together with a row index and a
 * date. The child loads name, org, date range and items from that model, checks its values against
 * the parent's other rows on save, and hands the saved row back as return data.
 */
package kd.wtc.wtp.formplugin.web.attconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.hr.ruleengine.controls.TargetCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtp.formplugin.HostTest;

public class AttCalculruleJobsTest extends HostTest {

    /**
     * A date-range condition with one clause T01 on daterange.date >= %s; formatting with an empty
     * string and swapping the operator gives the is_or_isSub limit condition used in the save
     * test.
     */
    private static final String RANGE = "{\"conditionList\":[{\"name\":\"T01\",\"param\":\"daterange.date\",\"operators\":\">=\","
            + "\"value\":\"%s\"}],\"conditionExpressStr\":\"T01\"}";

    /**
     * Set by openParent and read by openRule, so openParent must run first in each test.
     */
    private DynamicObject org;

    /** The parent rule page with two calculation rules, opened as the user has it. */
    private FormView openParent() {
        org = Store.add("bos_org", "number", "ORG");
        DynamicObject rule = Store.newObject("wtp_attendrule");
        rule.set("createorg", org);
        // Row 0 is Weekday from 2024-01-01 and row 1 is Holiday from 2024-02-01; openRule always
        // passes rowindex 0, so the child edits the Weekday row.
        String[][] rows = {{"Weekday", String.format(RANGE, "2024-01-01")}, {"Holiday", String.format(RANGE, "2024-02-01")}};
        for (String[] values : rows) {
            DynamicObject row = rule.getDynamicObjectCollection("attendruleentity").addNew();
            row.set("calculatename", values[0]);
            row.set("daterangecondition", values[1]);
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("wtp_attendrule");
        parameter.setPkId(Store.insert(rule).getPkValue());
        return host.open(parameter);
    }

    private FormView openRule(FormView parent, String name, String range, DynamicObject... items) {
        JSONObject model = new JSONObject();
        model.put("calculatename", name);
        JSONObject createorg = new JSONObject();
        createorg.put("id", org.getPkValue());
        model.put("createorg", createorg);
        model.put("daterangecondition", range);
        // One element per item, holding its primary key under fbasedataid.id.
        JSONArray times = new JSONArray();
        for (DynamicObject item : items) {
            JSONObject id = new JSONObject();
            id.put("id", item.getPkValue());
            JSONObject element = new JSONObject();
            element.put("fbasedataid", id);
            times.add(element);
        }
        model.put("attcustimes", times);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wtp_attcalculrule");
        parameter.setParentPageId(parent.getPageId());
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("model", model);
        parameter.setCustomParam("rowindex", 0);
        parameter.setCustomParam("bsed", "2024-05-10");
        return host.open(parameter, new AttCalculrulePlugin());
    }

    /**
     * Reads item names in entry order, so the assertions also check that picked items are
     * appended.
     */
    private static List<String> items(FormView view) {
        return view.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("attitem.name"))
                .collect(Collectors.toList());
    }

    @Test
    public void editedRuleGetsItemsFromThePickerAndReturnsToTheParent() {
        FormView parent = openParent();
        // T1 and T2 both start 2024-01-01 with an item, while T3 starts 2024-09-01 and has no
        // item; the rule is opened with T1 only.
        DynamicObject lateTime = Store.add("wtp_attcustime", "number", "T1", "firstbsed", WTCDateUtils.str2Date("2024-01-01", null),
                "attitem", Store.add("wtbd_attitem", "name", "Late"));
        DynamicObject earlyTime = Store.add("wtp_attcustime", "number", "T2", "firstbsed", WTCDateUtils.str2Date("2024-01-01", null),
                "attitem", Store.add("wtbd_attitem", "name", "Early"));
        Store.add("wtp_attcustime", "number", "T3", "firstbsed", WTCDateUtils.str2Date("2024-09-01", null));
        FormView rule = openRule(parent, "Weekday", String.format(RANGE, "2024-01-01"), lateTime);
        assertEquals("Weekday", rule.getModel().getValue("calculatename"));
        assertEquals(org.getPkValue(), ((DynamicObject) rule.getModel().getValue("org")).getPkValue());
        assertEquals(java.util.Collections.singletonList("Late"), items(rule));
        // On open the rule carries name, org and the single item from the model, and limitflex
        // starts collapsed.
        assertEquals(Boolean.TRUE, ((Container) rule.getControl("limitflex")).getState().get("collapse"));

        host.clickItem(rule, "advcontoolbarap", "newentryap", null);
        // The add button opens an item list scoped to the rule's org; it offers T2 alone, leaving
        // out T1, already on the rule, and T3.
        ListShowParameter shown = (ListShowParameter) rule.getShownForms().get(0);
        assertEquals(org.getPkValue(), shown.getUseOrgId());
        ListView picker = host.open(shown);
        assertEquals(java.util.Collections.singletonList("T2"),
                picker.getRows().stream().map(r -> r.getString("number")).collect(Collectors.toList()));
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(earlyTime.getPkValue()));
        // Returning the picked row to the parent and closing the picker appends Early after Late
        // in entryentity.
        picker.returnDataToParent(picked);
        host.close(picker);
        assertEquals(java.util.Arrays.asList("Late", "Early"), items(rule));

        ((TargetCondition) rule.getControl("daterangeconditionap")).setValue(String.format(RANGE, "2024-03-01"));
        // Saving returns the edited row with the new condition, a description that includes its
        // date, an empty limitscopedesc because no limit was set, and both items.
        host.operate(rule, "save");
        DynamicObject returned = (DynamicObject) rule.getReturnData();
        assertEquals(String.format(RANGE, "2024-03-01"), returned.getString("daterangecondition"));
        assertTrue(returned.getString("daterangedesc").contains("2024-03-01"));
        assertEquals("", returned.getString("limitscopedesc"));
        assertEquals(2, returned.getDynamicObjectCollection("entryentity").size());
    }

    @Test
    public void saveRefusesRepeatedNameRangeAndItemsAndAMissingRange() {
        FormView parent = openParent();
        DynamicObject one = Store.add("wtp_attcustime", "attitem", Store.add("wtbd_attitem", "name", "Late"));
        DynamicObject two = Store.add("wtp_attcustime", "attitem", Store.add("wtbd_attitem", "name", "Late"));
        // Holiday with 2024-02-01 repeats the parent's other row, and both items resolve to an
        // item named Late, so save is cancelled with three tips in this order: name already
        // exists, repeated attendance item (Late), same date range already exists.
        FormView rule = openRule(parent, "Holiday", String.format(RANGE, "2024-02-01"), one, two);
        host.operate(rule, "save");
        assertTrue(rule.getOperations().get(0).cancelled);
        assertEquals(java.util.Arrays.asList("已存在相同名称。", "存在多个相同的出勤项目（Late），请重新选择。",
                "已存在相同日期范围，请勿重复添加。"), rule.getNotices("tip"));
        assertNull(rule.getReturnData());

        // Weekday with 2024-01-01 equals row 0 itself, the row being edited, so the same values
        // pass.
        FormView own = openRule(parent, "Weekday", String.format(RANGE, "2024-01-01"), one);
        host.operate(own, "save");
        assertFalse(own.getOperations().get(0).cancelled);

        // An empty range is refused first; once a range is set, a limit condition using the
        // is_or_isSub operator is refused with the second tip.
        FormView empty = openRule(parent, "Other", "", one);
        host.operate(empty, "save");
        assertEquals("请填写日期范围。", empty.getNotices("tip").get(0));
        ((TargetCondition) empty.getControl("limitscopeconditionap")).setValue(String.format(RANGE, "").replace(">=", "is_or_isSub"));
        ((TargetCondition) empty.getControl("daterangeconditionap")).setValue(String.format(RANGE, "2024-04-01"));
        host.operate(empty, "save");
        assertEquals("暂不支持“等于/...的下级”，请重新选择其他选项。", empty.getNotices("tip").get(1));
    }

    @Test
    public void ruleDateGoesToTheLimitConditionAndItemLinkOpensIt() {
        FormView parent = openParent();
        DynamicObject time = Store.add("wtp_attcustime", "attitem", Store.add("wtbd_attitem", "name", "Late"));
        FormView rule = openRule(parent, "Other", String.format(RANGE, "2024-04-01"), time);
        // Choosing a rule date pushes it into the limit condition control's state as yyyy-MM-dd
        // and then clears the ruledate field.
        host.setValue(rule, "ruledate", WTCDateUtils.str2Date("2024-06-01", null));
        assertEquals("2024-06-01", ((TargetCondition) rule.getControl("limitscopeconditionap")).getState().get("date"));
        assertNull(rule.getModel().getValue("ruledate"));

        // Clicking the item link in entry row 0 opens the wtp_attcustime bill on that item's
        // primary key.
        host.hyperLink(rule, "attcustime", 0);
        BillShowParameter detail = (BillShowParameter) rule.getShownForms().get(0);
        assertEquals("wtp_attcustime", detail.getFormId());
        assertEquals(time.getPkValue(), detail.getPkId());
    }
}
