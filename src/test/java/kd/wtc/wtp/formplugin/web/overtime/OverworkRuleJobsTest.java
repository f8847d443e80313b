/*
 * Checks OverworkRuleEdit on wtp_overworkrule together with CalculRuleEditPlugin on the child form
 * wtp_otcalculrule. addrow and editrow on the parent show the child. Saving the child validates
 * its date-range and limit conditions, closes it, and writes a row into "overworkcalentry" with
 * compensation sub-rows in "overworkcaldetail". The fields org, weekday, baseSet and mode are
 * filled by seed(), which each test calls first. openCalcRule() only works after an action that
 * has shown the child. Further tests cover the employee-choice confirm, the parent's row action
 * guards, and opening a new version.
 */
package kd.wtc.wtp.formplugin.web.overtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.Store;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.wtc.wtbs.business.history.service.WTCHisService;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtp.formplugin.HostTest;

public class OverworkRuleJobsTest extends HostTest {

    /**
     * A one-condition limit of age >= 18. The control holds it with limitscope paths, while stored
     * rows use the pernontsprop.hrpi_employee path, as storedRule() shows.
     */
    private static final String LIMIT = "{\"conditionList\":[{\"name\":\"T01\",\"param\":\"limitscope.wtp_limitscope.age\","
            + "\"operators\":\">=\",\"value\":\"18\"}],\"conditionExpressStr\":\"T01\"}";
    /**
     * A date-range condition whose %s is the date value. An empty string makes T01 lack a value.
     */
    private static final String DATES = "{\"conditionList\":[{\"name\":\"T01\",\"param\":\"daterange.wtp_otdaterangestd.date\","
            + "\"operators\":\">=\",\"value\":\"%s\"}],\"conditionExpressStr\":\"T01\"}";

    /**
     * One instance serves every parent form a test opens.
     */
    private final OverworkRuleEdit rulePlugin = new OverworkRuleEdit();
    private DynamicObject org;
    private DynamicObject weekday;
    private DynamicObject baseSet;
    private DynamicObject mode;

    /**
     * Two base sets differ only in firstbsed (day 1 and day 20), so with bsed on day 10 only EARLY
     * is offered.
     */
    private void seed() {
        org = Store.add("bos_org", "number", "ORG");
        weekday = Store.add("wtbd_ottype", "number", "WD");
        baseSet = Store.add("wtp_otbaseset", "number", "EARLY", "firstbsed", day(1));
        Store.add("wtp_otbaseset", "number", "LATE", "firstbsed", day(20));
        mode = Store.add("wtbd_otcompenmode", "number", "PAY");
    }

    /**
     * May 2024 dates, with single-digit days padded, so day(10) is "2024-05-10".
     */
    private static Date day(int d) {
        return WTCDateUtils.str2Date("2024-05-" + (d < 10 ? "0" + d : d), null);
    }

    /**
     * The page kind goes in by name() as a string under WTCHisService.HIS_PAGE.
     */
    private FormView openRule(Object pk, HisPageEnum page) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("wtp_overworkrule");
        parameter.setPkId(pk);
        parameter.setCustomParam(WTCHisService.HIS_PAGE, page.name());
        return host.open(parameter, rulePlugin);
    }

    /**
     * The last shown form is the child the most recent row action opened. A fresh
     * CalculRuleEditPlugin runs it.
     */
    private FormView openCalcRule(FormView rule) {
        List<FormShowParameter> shown = rule.getShownForms();
        return host.open(shown.get(shown.size() - 1), new CalculRuleEditPlugin());
    }

    /** A stored rule with one calculation row holding two compensation sub-rows (ids 11 and 12). */
    private DynamicObject storedRule(Object dataSource, boolean empChoice) {
        // seq is id minus 10, so the sub-rows carry seq 1 and 2. dataSource and empChoice go
        // straight onto the calculation row.
        DynamicObject rule = Store.newObject("wtp_overworkrule");
        rule.set("createorg", org);
        rule.set("bsed", day(10));
        DynamicObject row = rule.getDynamicObjectCollection("overworkcalentry").addNew();
        row.set("ottype", weekday);
        row.set("otbaseset", baseSet);
        row.set("datasource", dataSource);
        row.set("isempchoice", empChoice);
        // The limit is stored in the employee path, which the child must turn back into LIMIT when
        // it opens.
        row.set("limitscope", LIMIT.replace("limitscope.wtp_limitscope.age", "pernontsprop.hrpi_employee.age"));
        for (long id = 11; id <= 12; id++) {
            DynamicObject sub = row.getDynamicObjectCollection("overworkcaldetail").addNew();
            sub.set("id", id);
            sub.set("seq", (int) id - 10);
            sub.set("otcompenmode", mode);
        }
        return Store.insert(rule);
    }

    @Test
    public void addedCalculationRuleComesBackAsANewRowWithItsCompensation() {
        seed();
        FormView rule = openRule(null, HisPageEnum.NOT_HIS_PAGE);
        host.setValue(rule, "createorg", org.getPkValue());
        host.setValue(rule, "bsed", day(10));
        // With createorg and bsed set, addrow shows the child in ADDNEW status.
        host.operate(rule, "addrow");
        FormShowParameter shown = rule.getShownForms().get(0);
        assertEquals("wtp_otcalculrule", shown.getFormId());
        assertEquals(OperationStatus.ADDNEW, shown.getStatus());

        FormView calc = openCalcRule(rule);
        // The child takes over the parent's createorg, and its base set F7 is limited by the
        // parent's bsed.
        assertEquals(org.getPkValue(), ((DynamicObject) calc.getModel().getValue("createorg")).getPkValue());
        assertEquals(java.util.Collections.singletonList("EARLY"), host.f7Rows(host.openF7(calc, "otbaseset", -1))
                .stream().map(r -> r.getString("number")).collect(Collectors.toList()));
        host.setValue(calc, "ottype", weekday.getPkValue());
        host.pickF7(calc, "otbaseset", -1, baseSet.getPkValue());
        host.setValue(calc, "otcompenmode", mode.getPkValue());
        ((Control) calc.getControl("customcontrollimit")).setState("value", LIMIT);
        ((Control) calc.getControl("customcontrolap")).setState("value", String.format(DATES, "2024-05-10"));
        // A complete child save closes the child and locks createorg on the parent now that a row
        // exists.
        host.operate(calc, "save");

        assertTrue(calc.isClosed());
        assertFalse(rule.isEnable("createorg"));
        DynamicObject row = rule.getModel().getEntryEntity("overworkcalentry").get(0);
        assertEquals("WD", row.getString("ottype.number"));
        assertEquals(baseSet.getPkValue(), row.getDynamicObject("otbaseset").getPkValue());
        // The returned row stores the limit in the employee path. calculdes shows the limit value
        // 18, and calculname shows the chosen date.
        assertTrue(row.getString("limitscope").contains("pernontsprop.hrpi_employee.age"));
        assertTrue(row.getString("calculdes").contains("18"));
        assertTrue(row.getString("calculname").contains("2024-05-10"));
        DynamicObjectCollection subs = row.getDynamicObjectCollection("overworkcaldetail");
        // A new rule gets a single sub-row with the chosen compensation and seq 1.
        assertEquals(1, subs.size());
        assertEquals(mode.getPkValue(), subs.get(0).get("otcompenmode_id"));
        assertEquals(1, subs.get(0).get("seq"));
    }

    @Test
    public void editedRuleMergesIntoItsRowAndSubRows() {
        seed();
        DynamicObject pay = Store.add("wtbd_otcompenmode", "number", "REST");
        FormView rule = openRule(storedRule(null, true).getPkValue(), HisPageEnum.NOT_HIS_PAGE);
        // Loading the stored rule already fills calculdes from its limit.
        assertTrue(rule.getModel().getEntryEntity("overworkcalentry").get(0).getString("calculdes").contains("18"));
        EntryGrid grid = rule.getControl("overworkcalentry");
        grid.selectRows(0);
        host.operate(rule, "editrow");
        FormShowParameter shown = rule.getShownForms().get(0);
        assertEquals(OperationStatus.EDIT, shown.getStatus());
        // editrow passes the row index and a CHILD_PARAM JSON that includes sub-row id 12.
        assertEquals(0, (int) shown.getCustomParam("rowIndex"));
        assertTrue(((String) ((Map<?, ?>) shown.getCustomParam("singleInfo")).get("CHILD_PARAM")).contains("\"subEntryId\":12"));

        FormView calc = openCalcRule(rule);
        // The child shows the stored limit back in limitscope paths, exactly equal to LIMIT.
        assertEquals(LIMIT, ((Control) calc.getControl("customcontrollimit")).getState().get("value"));
        // calculdes is cleared before saving, and the merge must still keep sub-rows 11 and 12 and
        // their seq.
        host.setValue(calc, "calculdes", "");
        host.operate(calc, "save");
        DynamicObjectCollection subs = rule.getModel().getEntryEntity("overworkcalentry").get(0)
                .getDynamicObjectCollection("overworkcaldetail");
        assertEquals(java.util.Arrays.asList(11L, 12L), subs.stream().map(s -> s.getLong("id")).collect(Collectors.toList()));
        assertEquals("an unchanged round trip keeps the sub-rows' order numbers", java.util.Arrays.asList(1, 2),
                subs.stream().map(s -> s.getInt("seq")).collect(Collectors.toList()));

        grid.selectRows(0);
        host.operate(rule, "editrow");
        FormView single = openCalcRule(rule);
        host.setValue(single, "isempchoice", false);
        host.setValue(single, "otcompenmode", pay.getPkValue());
        ((Control) single.getControl("customcontrollimit")).setState("value", "");
        host.operate(single, "save");
        assertTrue(rule.getModel().getEntryEntity("overworkcalentry").get(0).getString("limitscope").isEmpty());
        subs = rule.getModel().getEntryEntity("overworkcalentry").get(0).getDynamicObjectCollection("overworkcaldetail");
        assertEquals(1, subs.size());
        assertEquals(pay.getPkValue(), subs.get(0).get("otcompenmode_id"));
        // dropping employee choice keeps one compensation: the first sub-row, edited
        assertEquals(11L, subs.get(0).getLong("id"));
    }

    @Test
    public void ruleWithoutEmployeeChoiceKeepsItsCompensationSubRow() {
        seed();
        // The stored rule is trimmed to one sub-row carrying originalconf 2. Only the child's
        // header fields are edited, so this value must survive the round trip untouched.
        DynamicObject stored = storedRule(null, false);
        DynamicObjectCollection storedSubs = stored.getDynamicObjectCollection("overworkcalentry").get(0)
                .getDynamicObjectCollection("overworkcaldetail");
        storedSubs.remove(1);
        storedSubs.get(0).set("originalconf", new java.math.BigDecimal("2"));
        FormView rule = openRule(stored.getPkValue(), HisPageEnum.NOT_HIS_PAGE);
        ((EntryGrid) rule.getControl("overworkcalentry")).selectRows(0);
        host.operate(rule, "editrow");
        FormView calc = openCalcRule(rule);
        // Without employee choice, the child's header otcompenmode is filled from the single
        // sub-row.
        assertEquals(mode.getPkValue(), ((DynamicObject) calc.getModel().getValue("otcompenmode")).getPkValue());
        host.operate(calc, "save");
        DynamicObjectCollection subs = rule.getModel().getEntryEntity("overworkcalentry").get(0)
                .getDynamicObjectCollection("overworkcaldetail");
        assertEquals(1, subs.size());
        assertEquals(11L, subs.get(0).getLong("id"));
        assertEquals(mode.getPkValue(), subs.get(0).get("otcompenmode_id"));
        assertEquals(0, new java.math.BigDecimal("2").compareTo(subs.get(0).getBigDecimal("originalconf")));
    }

    @Test
    public void clockInSourceAsksBeforeDroppingEmployeeChoice() {
        seed();
        // A time source with id 1030 is stored as the rule's datasource while employee choice is
        // on.
        DynamicObject clockIn = Store.add("wtbd_ottimesource", "id", 1030L, "number", "CLOCK");
        FormView rule = openRule(storedRule(clockIn, true).getPkValue(), HisPageEnum.NOT_HIS_PAGE);
        ((EntryGrid) rule.getControl("overworkcalentry")).selectRows(0);
        host.operate(rule, "editrow");
        FormView calc = openCalcRule(rule);
        assertEquals(Boolean.TRUE, calc.getModel().getValue("isempchoice"));
        // With this source and employee choice on, the first save is cancelled and one confirm box
        // appears.
        host.operate(calc, "save");
        assertTrue(calc.getOperations().get(0).cancelled);
        assertEquals(1, calc.getConfirms().size());

        // Answering Yes turns off and locks isempchoice, finishes the save, and returns false to
        // the parent row.
        host.answer(calc, MessageBoxResult.Yes);
        assertFalse(calc.isEnable("isempchoice"));
        assertTrue(calc.isClosed());
        assertEquals(Boolean.FALSE, rule.getModel().getEntryEntity("overworkcalentry").get(0).get("isempchoice"));
    }

    @Test
    public void calculationRuleConditionsAreCheckedBeforeReturning() {
        seed();
        FormView rule = openRule(null, HisPageEnum.NOT_HIS_PAGE);
        host.setValue(rule, "bsed", day(10));
        host.operate(rule, "addrow");
        FormView calc = openCalcRule(rule);
        Control dates = calc.getControl("customcontrolap");
        Control limit = calc.getControl("customcontrollimit");
        // An empty date value stops save with the date-range tip first.
        dates.setState("value", String.format(DATES, ""));
        host.operate(calc, "save");
        assertEquals("日期范围：条件T01未填写值。", calc.getNotices("tip").get(0));

        dates.setState("value", String.format(DATES, "2024-05-10"));
        // The operator is_or_isSub in the limit is refused.
        limit.setState("value", LIMIT.replace(">=", "is_or_isSub"));
        host.operate(calc, "save");
        assertEquals("限定条件不支持分级设置。", calc.getNotices("tip").get(1));

        // This adds a T02 is_null condition on entrydate and empties the expression, so the limit
        // check asks for an expression.
        limit.setState("value", LIMIT.replace("\"conditionExpressStr\":\"T01\"", "\"conditionExpressStr\":\"\"")
                .replace("]", ",{\"name\":\"T02\",\"param\":\"limitscope.wtp_limitscope.entrydate\",\"operators\":\"is_null\"}]"));
        host.operate(calc, "save");
        assertEquals("限定条件：请填写条件表达式。", calc.getNotices("tip").get(2));
        // After every failed save, the child stays open and the parent gains no row.
        assertFalse(calc.isClosed());
        assertEquals(0, rule.getModel().getEntryRowCount("overworkcalentry"));
    }

    @Test
    public void ruleFormGuardsItsRowActionsAndSave() {
        seed();
        FormView rule = openRule(null, HisPageEnum.NOT_HIS_PAGE);
        // Without bsed, addrow gives a tip and the base set F7 is cancelled.
        host.operate(rule, "addrow");
        assertEquals("请按要求填写“生效日期”。", rule.getNotices("tip").get(0));
        assertTrue(host.openF7(rule, "otbaseset", -1).isCancel());
        host.operate(rule, "save");
        // Saving with no calculation rows puts an error under index 1 of the "error" notices.
        assertEquals("请添加至少一行数据到计算规则中。", rule.getNotices("error").get(1));

        FormView stored = openRule(storedRule(null, false).getPkValue(), HisPageEnum.NOT_HIS_PAGE);
        // editrow with no selection gives a tip.
        host.operate(stored, "editrow");
        assertEquals("请选择要执行的数据。", stored.getNotices("tip").get(0));
        host.addEntryRow(stored, "overworkcalentry");
        ((EntryGrid) stored.getControl("overworkcalentry")).selectRows(0, 1);
        host.operate(stored, "copyrow");
        assertEquals("请选择一条数据。", stored.getNotices("tip").get(1));
        assertTrue(stored.getShownForms().isEmpty());

        // The ottype hyperlink on row 0 opens a form in VIEW status.
        host.hyperLink(stored, "ottype", 0);
        assertEquals(OperationStatus.VIEW, stored.getShownForms().get(0).getStatus());
        host.deleteEntryRows(stored, "overworkcalentry", 1);
        assertEquals("删除成功。", stored.getNotices("success").get(0));

        // After the form closes, row 0's limitscope must not be flagged as a business change.
        host.close(stored);
        DynamicObject row = stored.getModel().getEntryEntity("overworkcalentry").get(0);
        assertFalse(row.getDataEntityState().isBizChanged(row.getDataEntityType().getProperty("limitscope").getOrdinal()));

        // A new version of a stored rule starts with no calculation rows but keeps a bsed value.
        FormView newVersion = openRule(Store.rows("wtp_overworkrule").get(0).getPkValue(), HisPageEnum.NEW_VERSION_PAGE);
        assertEquals(0, newVersion.getModel().getEntryRowCount("overworkcalentry"));
        assertNotNull(newVersion.getModel().getValue("bsed"));
    }
}
