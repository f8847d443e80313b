/*
 * Drives the quota qualification form with its edit plugin and the plugin for the condition logic
 * control. A qualification is either item based, with condition rows in condsubentryentity, or
 * variable based, with a rule condition; setting varcheckbox clears attitemcheckbox and moves the
 * required marks. For item qualifications the first save is cancelled while the form asks the
 * conditionlogic custom control for its data, and only the reply sent by answerGetData lets a
 * second pass check the rows and store the record. Tests read the outcome from the
 * wtp_qtqualification store rows or from the notices left on the view.
 */
package kd.wtc.wtp.formplugin.web.quota.qulification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.form.control.CustomControl;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.mvc.form.FormView;
import kd.wtc.wtbs.business.rulecontrol.RuleConditionService;
import kd.wtc.wtp.formplugin.HostTest;

/**
 * The quota qualification form (QTQualificationEdit with its logic-control plugin).
 */
public class QTQualificationJobsTest extends HostTest {

    private static final Date JAN = new Date(1704067200000L);
    private static final Date JUN = new Date(1717200000000L);
    /**
     * DEC is larger than JUN, the effective date the tests set, so an item starting at DEC fails
     * the start-date check.
     */
    private static final Date DEC = new Date(1733011200000L);

    private FormView open() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("wtp_qtqualification");
        parameter.setStatus(OperationStatus.ADDNEW);
        return host.open(parameter, new QTQualificationEdit(), new QTQualificationCusEdit());
    }

    /**
     * Builds a one-condition JSON with operator >=; the expression string is passed separately so
     * a test can send one that does not fit the list, such as T01 and.
     */
    private static String condition(String name, String param, String value, String express) {
        return "{\"conditionList\":[{\"name\":\"" + name + "\",\"param\":\"" + param + "\",\"operators\":\">=\","
                + "\"value\":\"" + value + "\",\"displayValue\":\"" + value + "\"}],"
                + "\"conditionExpressList\":[{\"name\":\"" + name + "\"}],\"conditionExpressStr\":\"" + express + "\"}";
    }

    /** An attendance-item qualification with one condition row on an item of the given start. */
    private FormView fillItemQualification(Date itemStart) {
        // One condition row on an item of unit A, compared >= 5; limit method A makes the quantity
        // 10 the limit that counts.
        DynamicObject item = Store.add("wtbd_attitem", "name", "出勤天数", "unit", "A", "firstbsed", itemStart);
        FormView view = open();
        host.setValue(view, "attitemcheckbox", true);
        host.setValue(view, "bsed", JUN);
        host.setValue(view, "limitmethodm", "A");
        host.setValue(view, "limitquatityv", new BigDecimal("10"));
        int row = host.addEntryRow(view, "condsubentryentity");
        host.pickF7(view, "condattitem", row, item.getPkValue());
        host.setValue(view, "condrel", ">=", row);
        host.setValue(view, "condvalue", new BigDecimal("5"), row);
        return view;
    }

    /**
     * Reads the request the form left on the conditionlogic control, checks it asks for getData,
     * and replies through a custom event that echoes its operateKey, tying the reply to the
     * pending save.
     */
    private void answerGetData(FormView view, String express) {
        @SuppressWarnings("unchecked")
        Map<String, Object> request = (Map<String, Object>) ((CustomControl) view.getControl("conditionlogic")).getData();
        assertEquals("getData", request.get("method"));
        host.customEvent(view, "conditionlogic", "getData", "{\"operateKey\":\"" + request.get("operateKey")
                + "\",\"data\":" + condition("T01", "1", "5", express) + "}");
    }

    @Test
    public void itemQualificationIsSavedOnceTheLogicControlSendsItsCondition() {
        FormView view = fillItemQualification(JAN);
        assertFalse(view.getModel().getDataEntity().getBoolean("varcheckbox"));
        assertTrue(((FieldEdit) view.getControl("limitquatityv")).isMustInput());
        assertFalse(((FieldEdit) view.getControl("limitprecentgv")).isMustInput());

        // The first save pass is cancelled until the control replies, after which a second pass
        // runs uncancelled.
        host.operate(view, "save");
        assertTrue("the first pass waits for the control's data", view.getOperations().get(0).cancelled);
        answerGetData(view, "T01");
        assertFalse(view.getOperations().get(1).cancelled);
        DynamicObject stored = Store.rows("wtp_qtqualification").get(0);
        // An item qualification stores type A and puts the input 10 in limitquatitym; the result
        // text joins item name, comparison, value, unit text and limit, and the save leaves no
        // pending change.
        assertEquals("A", stored.getString("qualitytypem"));
        assertEquals(0, new BigDecimal("10").compareTo(stored.getBigDecimal("limitquatitym")));
        assertEquals("满足【出勤天数】大于等于“5”天的人员，限额为10。", view.getModel().getValue("resultm"));
        assertFalse(view.getModel().getDataChanged());
    }

    @Test
    public void variableQualificationTakesItsConditionFromTheRuleControl() {
        Store.add("wtbd_scenefieldcfg", "id", 3603L, "name", "年龄");
        FormView view = open();
        // Turning on varcheckbox clears attitemcheckbox and moves the required mark from the item
        // column to varconditionm.
        host.setValue(view, "varcheckbox", true);
        assertFalse(view.getModel().getDataEntity().getBoolean("attitemcheckbox"));
        assertTrue(((FieldEdit) view.getControl("varconditionm")).isMustInput());
        assertFalse(((FieldEdit) view.getControl("condattitem")).isMustInput());
        host.setValue(view, "bsed", JUN);
        host.setValue(view, "limitmethodm", "B");
        host.setValue(view, "limitprecentgv", new BigDecimal("20"));
        // The condition comes from the rule condition service, so a single save stores the record
        // with no getData reply; the result text shows the name of the scene field record seeded
        // above.
        RuleConditionService.getInstance("conditionfilterlap").setView(view)
                .setValue(condition("T01", "CT_1308_S.hrpi_employee.age", "18", "T01"));

        host.operate(view, "save");
        DynamicObject stored = Store.rows("wtp_qtqualification").get(0);
        // A variable qualification stores type B and the percentage 20 in limitprecentgm, shown
        // with a percent sign in the result.
        assertEquals("B", stored.getString("qualitytypem"));
        assertEquals(0, new BigDecimal("20").compareTo(stored.getBigDecimal("limitprecentgm")));
        assertEquals("满足【年龄】大于等于“18”的人员，限额为20%。", view.getModel().getValue("resultm"));
    }

    @Test
    public void itemStartingAfterTheEffectiveDateOrAnIncompleteRowCancelsTheSave() {
        // An item starting at DEC is refused after the reply; a second form with its comparison
        // cleared fails submit with a row-1 error, and neither is stored.
        FormView view = fillItemQualification(DEC);
        host.operate(view, "save");
        answerGetData(view, "T01");
        assertEquals(Arrays.asList("请注意，第1行的考勤项目的最早生效时间应早于“生效时间”。"), view.getNotices("error"));

        FormView other = fillItemQualification(JAN);
        host.setValue(other, "condrel", null, 0);
        host.operate(other, "submit");
        answerGetData(other, "T01");
        assertEquals(Arrays.asList("第1行：请填写“比较符”。"), other.getNotices("error"));
        assertTrue(Store.rows("wtp_qtqualification").isEmpty());
    }

    @Test
    public void malformedExpressionIsRejected() {
        FormView view = fillItemQualification(JAN);
        host.operate(view, "save");
        // T01 and ends on a dangling operator, so the expression check refuses it with a tip.
        answerGetData(view, "T01 and");
        assertEquals(Arrays.asList("条件表达式格式不正确，请检查。"), view.getNotices("tip"));
        assertTrue(Store.rows("wtp_qtqualification").isEmpty());
    }

    @Test
    public void itemPickerNeedsTheDateAndLimitMethodSwitchClearsTheOtherLimit() {
        Store.add("wtbd_attitem", "name", "早", "firstbsed", JAN);
        Store.add("wtbd_attitem", "name", "晚", "firstbsed", DEC);
        FormView view = open();
        host.setValue(view, "attitemcheckbox", true);
        int row = host.addEntryRow(view, "condsubentryentity");
        // The item lookup is cancelled while the effective date is empty; with the date JUN only
        // the item starting at JAN is offered.
        BeforeF7SelectEvent refused = host.openF7(view, "condattitem", row);
        assertTrue(refused.isCancel());
        assertEquals(Arrays.asList("请按要求填写“生效日期”。"), view.getNotices("tip"));
        host.setValue(view, "bsed", JUN);
        List<DynamicObject> offered = host.f7Rows(host.openF7(view, "condattitem", row));
        assertEquals(1, offered.size());

        // Switching from method B back to A clears the percentage entered under B and makes the
        // quantity required again.
        host.setValue(view, "limitmethodm", "B");
        host.setValue(view, "limitprecentgv", new BigDecimal("30"));
        host.setValue(view, "limitmethodm", "A");
        assertNull(view.getModel().getValue("limitprecentgv"));
        assertTrue(((FieldEdit) view.getControl("limitquatityv")).isMustInput());
    }
}
