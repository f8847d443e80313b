/*
 * Exercises the carry-down configuration bill run by QTCarryDownEdit. It checks which fields show
 * and become required for each carry-down mode cdmode and leaving mode dpmode, how stored values
 * map to display fields, how item pickers depend on the effective date, and what save refuses.
 * open makes a new bill when pk is null and edits otherwise. fillFullCarryDown builds a complete
 * mode C form that tests then change.
 */
package kd.wtc.wtp.formplugin.web.quota.carrydown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.mvc.form.FormView;
import kd.wtc.wtp.formplugin.HostTest;

/**
 * The carry-down configuration form (QTCarryDownEdit).
 */
public class QTCarryDownJobsTest extends HostTest {

    /**
     * Only the order matters: JAN comes before the bsed JUN and DEC after it, which decides
     * whether an item has started.
     */
    private static final Date JAN = new Date(1704067200000L);
    private static final Date JUN = new Date(1717200000000L);
    private static final Date DEC = new Date(1733011200000L);

    /**
     * Items default to datatype 1, not organisational and saved. The picker test shows that items
     * with another datatype or marked organisational are not offered.
     */
    private DynamicObject item(String name, Date firstBsed) {
        return Store.add("wtbd_attitem", "name", name, "datatype", "1", "isorginattitem", false, "issave", true,
                "firstbsed", firstBsed);
    }

    private FormView open(Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("wtp_qtcarrydown");
        parameter.setPkId(pk);
        parameter.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        return host.open(parameter, new QTCarryDownEdit());
    }

    /**
     * The cast assumes every key passed here is a field editor.
     */
    private boolean mustInput(FormView view, String key) {
        return ((FieldEdit) view.getControl(key)).isMustInput();
    }

    /** A full carry-down (C) with leaving by duration (A): the fields both modes need. */
    private FormView fillFullCarryDown(DynamicObject carry, DynamicObject settle, DynamicObject depart) {
        FormView view = open(null);
        host.setValue(view, "bsed", JUN);
        host.setValue(view, "cdmode", "C");
        host.setValue(view, "dpmode", "A");
        host.setValue(view, "cdvdelay", "0");
        host.setValue(view, "cdvestday", 3);
        host.setValue(view, "dpvdelay", "0");
        host.setValue(view, "dpvestday", 5);
        host.pickF7(view, "cdduration", -1, carry.getPkValue());
        host.pickF7(view, "slmentattitem", -1, settle.getPkValue());
        host.pickF7(view, "departduration", -1, depart.getPkValue());
        return view;
    }

    @Test
    public void fullCarryDownIsSavedWithItsStoredValues() {
        FormView view = fillFullCarryDown(item("结转", JAN), item("结算", JAN), item("离职", JAN));
        // In mode C with dpmode A, the carry and leaving durations are shown and required, and the
        // past duration, delay value and expiry mode are hidden.
        assertTrue(view.isVisible("cdduration") && mustInput(view, "cdduration"));
        assertFalse(view.isVisible("cdpastduration"));
        assertTrue(view.isVisible("cdvdelay") && mustInput(view, "cdvestday"));
        assertFalse(view.isVisible("scdvdelayvalue"));
        assertTrue(mustInput(view, "departduration") && mustInput(view, "dpvestday"));
        assertFalse(view.isVisible("dpexpiremode"));

        // cdvdelay 1 shows the delay value field and makes its unit required.
        host.setValue(view, "cdvdelay", "1");
        assertTrue(view.isVisible("scdvdelayvalue") && mustInput(view, "cdvdelayunit"));
        host.setValue(view, "scdvdelayvalue", new BigDecimal("2"));
        host.setValue(view, "cdvdelayunit", "B");

        // Save stores rqmode A and moves display value 2 into cdvdelayvalue. cdsdelayvalue and
        // cdvalue stay zero, and ccdmode stays null.
        assertFalse(host.operate(view, "save").getSuccessPkIds().isEmpty());
        DynamicObject stored = Store.rows("wtp_qtcarrydown").get(0);
        assertEquals("A", stored.getString("rqmode"));
        assertEquals(0, new BigDecimal("2").compareTo(stored.getBigDecimal("cdvdelayvalue")));
        assertEquals(0, stored.getInt("cdsdelayvalue"));
        assertEquals(0, BigDecimal.ZERO.compareTo(stored.getBigDecimal("cdvalue")));
        assertNull(stored.get("ccdmode"));
    }

    @Test
    public void storedValuesShowInTheDisplayFieldsWithZeroAsEmpty() {
        // The stored zeros, cdsdelayvalue 0 and ccdvalue 0.00, should show as empty display
        // fields, while 1.5 and 2 carry over unchanged.
        DynamicObject record = Store.add("wtp_qtcarrydown", "cdmode", "D", "dpmode", "B", "dpexpiremode", "B",
                "cdvalue", new BigDecimal("1.5"), "cdsdelayvalue", 0, "cdedelayvalue", 2, "cdedelay", "1",
                "ccdvalue", new BigDecimal("0.00"));
        FormView view = open(record.getPkValue());
        assertEquals(new BigDecimal("1.5"), view.getModel().getValue("scdvalue"));
        assertNull(view.getModel().getValue("scdsdelayvalue"));
        assertEquals(2, view.getModel().getValue("scdedelayvalue"));
        assertNull(view.getModel().getValue("sccdvalue"));
        // Mode D shows the required carry value and hides the percent. dpmode B with dpexpiremode
        // B shows a required expiry duration in place of departduration.
        assertTrue(view.isVisible("scdvalue") && mustInput(view, "scdvalue"));
        assertFalse(view.isVisible("cdpercent"));
        assertTrue(view.isVisible("scdedelayvalue") && mustInput(view, "cdedelayunit"));
        assertTrue(view.isVisible("dpexpireduration") && mustInput(view, "dpexpireduration"));
        assertFalse(view.isVisible("departduration"));
        // Filling the display fields on load must not mark the model as changed.
        assertFalse(view.getModel().getDataChanged());
    }

    @Test
    public void itemPickersNeedTheEffectiveDateAndOfferOnlyItemsStartedByIt() {
        DynamicObject started = item("已生效", JAN);
        item("未生效", DEC);
        Store.add("wtbd_attitem", "name", "组织项目", "datatype", "1", "isorginattitem", true, "issave", true,
                "firstbsed", JAN);
        Store.add("wtbd_attitem", "name", "次数", "datatype", "2", "isorginattitem", false, "issave", true,
                "firstbsed", JAN);
        FormView view = open(null);
        // Before bsed is set, opening an item picker is cancelled with an error asking for the
        // effective date.
        BeforeF7SelectEvent refused = host.openF7(view, "pastduration", -1);
        assertTrue(refused.isCancel());
        assertEquals(Arrays.asList("请按要求填写“生效日期”。"), view.getNotices("error"));

        // With bsed JUN, only the JAN item of datatype 1 that is not organisational is offered.
        // The DEC item has not started yet.
        host.setValue(view, "bsed", JUN);
        List<DynamicObject> offered = host.f7Rows(host.openF7(view, "cdduration", -1));
        assertEquals(1, offered.size());
        assertEquals(started.getPkValue(), offered.get(0).getPkValue());
    }

    @Test
    public void saveRejectsMissingLateAndRepeatedItems() {
        DynamicObject carry = item("结转", JAN);
        FormView view = fillFullCarryDown(carry, item("结算", JAN), item("离职", JAN));
        // Each failure cancels its run: an empty settlement item, then one starting after bsed,
        // then the carry item reused for settlement. Nothing is stored, and three runs are
        // cancelled.
        host.setValue(view, "slmentattitem", null);
        host.operate(view, "save");
        assertEquals("请按要求填写“跨考勤管理组织结算时长”。", view.getNotices("error").get(0));

        host.pickF7(view, "slmentattitem", -1, item("晚生效", DEC).getPkValue());
        host.operate(view, "submit");
        assertEquals("“跨考勤管理组织结算时长”的最早生效日期需早于“生效日期”。", view.getNotices("error").get(1));

        host.pickF7(view, "slmentattitem", -1, carry.getPkValue());
        host.operate(view, "save");
        assertEquals("“跨考勤管理组织结算时长”、“结转时长”不能为同一个考勤项目。", view.getNotices("error").get(2));
        assertTrue(Store.rows("wtp_qtcarrydown").isEmpty());
        assertEquals(3, view.getOperations().stream().filter(run -> run.cancelled).count());
    }

    @Test
    public void proportionalCarryDownKeepsTheComplementAndNeedsTheExpiryItem() {
        FormView view = fillFullCarryDown(item("结转", JAN), item("结算", JAN), item("离职", JAN));
        // Mode B shows the percent pair and the past duration as required, makes offsetmode
        // required and defaults cdstartdate to B.
        host.setValue(view, "cdmode", "B");
        assertTrue(view.isVisible("cdpercent") && mustInput(view, "cdpastpercent"));
        assertTrue(view.isVisible("cdpastduration") && mustInput(view, "cdpastduration"));
        assertEquals("B", view.getModel().getValue("cdstartdate"));
        assertTrue(mustInput(view, "offsetmode"));

        // Typing 60 as the expired share sets the carried share to 40. After carried is set to 30,
        // the expired share reads 70 once save runs, and save is refused because the expiry item
        // is missing.
        host.setValue(view, "cdpastpercent", new BigDecimal("60"));
        assertEquals("the carried share follows the expired share as it is typed", 0,
                new BigDecimal("40").compareTo((BigDecimal) view.getModel().getValue("cdpercent")));
        host.setValue(view, "cdpercent", new BigDecimal("30"));
        host.operate(view, "save");
        assertEquals(0, new BigDecimal("70").compareTo((BigDecimal) view.getModel().getValue("cdpastpercent")));
        assertEquals(Arrays.asList("请按要求填写“过期时长”。"), view.getNotices("error"));
        assertTrue(Store.rows("wtp_qtcarrydown").isEmpty());

        // A stored record opened for edit keeps its cdenddate A.
        DynamicObject stored = Store.add("wtp_qtcarrydown", "cdmode", "B", "cdstartdate", "A", "cdenddate", "A");
        assertEquals("the stored end date setting is kept on opening", "A", open(stored.getPkValue()).getModel().getValue("cdenddate"));
    }
}
