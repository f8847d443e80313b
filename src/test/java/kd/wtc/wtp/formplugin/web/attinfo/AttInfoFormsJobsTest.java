/*
 * Checks three forms shown for one attendance file, each opened through the test host with its
 * plugin over seeded store rows. The employee detail form receives a file id inside a
 * customvariables map; it resolves the file's boid and the version that is in effect. The
 * other-info form receives a file id and an employee; it loads their newest record and switches
 * between view and edit. The state-info bill is opened by primary key; it blanks dates that fall
 * before the file's firstbsed and shows the exception panel. tag() seeds the tag 7 that the seeded
 * files refer to through atttag.
 */
package kd.wtc.wtp.formplugin.web.attinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtp.formplugin.HostTest;
import kd.wtc.wtp.formplugin.web.attendperson.EmployeeDetailEdit;
import kd.wtc.wtp.formplugin.web.attstateinfo.AttStateInfoPlugin;

/**
 * The forms of one attendance file's employee, other info and state info.
 */
public class AttInfoFormsJobsTest extends HostTest {

    /**
     * Counts whole days in milliseconds from the epoch. For example, day(10) is 1970-01-11, as the
     * state-info error text shows.
     */
    private static Date day(int d) {
        return new Date(86400000L * d);
    }

    private void tag() {
        Store.add("wtbd_atttag", "id", 7L, "attendstatus", "1");
    }

    /** Versions of the file with boid 100: expired (day 1), in effect (day 5), waiting (day 9). */
    private void seedVersions() {
        tag();
        Store.add("wtp_attfilebase", "id", 101L, "boid", 100L, "number", "F", "employee", 5L, "atttag", 7L,
                "usablestatus", "0", "datastatus", "2", "bsed", day(1));
        Store.add("wtp_attfilebase", "id", 102L, "boid", 100L, "number", "F", "employee", 5L, "atttag", 7L,
                "usablestatus", "0", "datastatus", "1", "bsed", day(5));
        Store.add("wtp_attfilebase", "id", 103L, "boid", 100L, "number", "F", "employee", 5L, "atttag", 7L,
                "usablestatus", "0", "datastatus", "0", "bsed", day(9));
    }

    private FormView openEmployee(Object attFileId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wtp_employeedetail");
        // With a null id no customvariables map is set at all, which is the case the last open
        // call in the no-effective-version test uses.
        if (attFileId != null) {
            Map<String, Object> variables = new HashMap<>();
            variables.put("attfileid", attFileId);
            parameter.setCustomParam("customvariables", variables);
        }
        return host.open(parameter, new EmployeeDetailEdit());
    }

    @Test
    public void employeeDetailTakesTheLatestEffectiveVersion() {
        seedVersions();
        FormView view = openEmployee(101L);
        // Opening by the expired version 101 still finds boid 100. It then picks 102, the version
        // with datastatus "1", not the later waiting version 103.
        assertEquals(100L, view.getModel().getDataEntity().getLong("attfilebo"));
        assertEquals(102L, view.getModel().getDataEntity().getLong("attfile"));
    }

    @Test
    public void employeeDetailKeepsItsFieldsWithoutAnEffectiveVersion() {
        seedVersions();
        // Marks 102 as expired as well, so boid 100 has no version in effect. An unknown id 999,
        // or no id at all, also leaves attfile empty and raises no error.
        Store.find("wtp_attfilebase", 102L).set("datastatus", "2");
        assertNull(openEmployee(101L).getModel().getValue("attfile"));
        assertNull(openEmployee(999L).getModel().getValue("attfile"));
        assertNull(openEmployee(null).getModel().getValue("attfile"));
    }

    private FormView openOtherInfo(Object attFileId, Object employee) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wtp_attinfo");
        // Both values are passed as plain custom params, unlike the employee form's
        // customvariables map.
        parameter.setCustomParam("attfileid", attFileId);
        parameter.setCustomParam("employee", employee);
        return host.open(parameter, new AttInfoEdit());
    }

    @Test
    public void otherInfoShowsTheNewestRecordAndSwitchesBetweenViewAndEdit() {
        tag();
        Store.add("wtp_attfilebase", "id", 100L, "boid", 100L, "usablestatus", "0");
        // Seeds two records for employee 5, created on days 1 and 2, and one for employee 6 on day
        // 3. The form matches the record by both file and employee, so it loads the day-2 record
        // even though the day-3 record is newer.
        Store.add("wtp_attinfo", "attfile", 100L, "employee", 5L, "remark", "old", "createtime", day(1));
        DynamicObject newest = Store.add("wtp_attinfo", "attfile", 100L, "employee", 5L, "remark", "new", "createtime", day(2));
        Store.add("wtp_attinfo", "attfile", 100L, "employee", 6L, "remark", "other", "createtime", day(3));
        FormView view = openOtherInfo(100L, 5L);
        assertEquals(newest.getPkValue(), view.getModel().getDataEntity().getPkValue());
        assertEquals("new", view.getModel().getValue("remark"));
        // An existing record opens in view: the field panel is disabled and only the edit button
        // is shown.
        assertEquals(OperationStatus.VIEW, view.getFormShowParameter().getStatus());
        assertFalse(view.isEnable("fieldsetpanelap"));
        assertTrue(view.isVisible("bar_otherinfo_edit"));
        assertFalse(view.isVisible("bar_otherinfo_save"));

        host.operate(view, "edit");
        assertEquals(OperationStatus.EDIT, view.getFormShowParameter().getStatus());
        assertTrue(view.isEnable("fieldsetpanelap"));
        assertFalse(view.isVisible("bar_otherinfo_edit"));
        assertTrue(view.isVisible("bar_otherinfo_cancle"));

        host.setValue(view, "remark", "changed");
        // Cancel returns to view and restores the stored remark "new", dropping the unsaved
        // change.
        host.operate(view, "cancel");
        assertEquals(OperationStatus.VIEW, view.getFormShowParameter().getStatus());
        assertEquals("new", view.getModel().getValue("remark"));

        host.operate(view, "edit");
        host.setValue(view, "remark", "saved");
        // Save writes "saved" to the store and goes back to view.
        host.operate(view, "save");
        assertEquals(OperationStatus.VIEW, view.getFormShowParameter().getStatus());
        assertEquals("saved", Store.find("wtp_attinfo", newest.getPkValue()).getString("remark"));

        host.operate(view, "viewhis");
        ListShowParameter his = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("wtp_attinfolog", his.getBillFormId());
        // History rows are added after the list parameter is built. Only the row matching both
        // file 100 and employee 5 is listed, so the list filters on the pair.
        Store.add("wtp_attinfolog", "attfile", 100L, "employee", 5L);
        Store.add("wtp_attinfolog", "attfile", 200L, "employee", 5L);
        Store.add("wtp_attinfolog", "attfile", 100L, "employee", 6L);
        assertEquals(1, ((kd.bos.mvc.list.ListView) host.open(his)).getRows().size());
    }

    @Test
    public void otherInfoOfANewPairOrADiscardedFile() {
        tag();
        // No record exists for this file with usablestatus "-1". The form builds a new entity with
        // attfile and employee prefilled and keeps the edit button hidden.
        Store.add("wtp_attfilebase", "id", 100L, "boid", 100L, "usablestatus", "-1");
        FormView view = openOtherInfo(100L, 5L);
        assertNull(view.getModel().getDataEntity().getPkValue());
        assertEquals(100L, WTCDynamicObjectUtils.getBaseDataId(view.getModel().getDataEntity(), "attfile"));
        assertEquals(5L, WTCDynamicObjectUtils.getBaseDataId(view.getModel().getDataEntity(), "employee"));
        assertFalse(view.isVisible("bar_otherinfo_edit"));

        FormView without = openOtherInfo(null, 5L);
        assertNull(without.getModel().getValue("attfile"));
        // Viewing history with no file fails with a RuntimeException carrying this message,
        // instead of showing the list.
        try {
            host.operate(without, "viewhis");
            org.junit.Assert.fail();
        } catch (RuntimeException e) {
            assertEquals("attfileInfo is null.", e.getMessage());
        }
    }

    private FormView openStateInfo(Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("wtp_attstateinfo");
        parameter.setPkId(pk);
        return host.open(parameter, new AttStateInfoPlugin());
    }

    @Test
    public void stateInfoClearsDatesBeforeTheFirstStartAndShowsTheException() {
        tag();
        // firstbsed is day 5. accountto (day 4) and storageto (day 3) fall before it and are
        // cleared, while lockto on day 5 itself is kept, so only strictly earlier dates are
        // dropped.
        Store.add("wtp_attfilebase", "id", 100L, "boid", 100L, "atttag", 7L, "usablestatus", "0", "firstbsed", day(5));
        DynamicObject info = Store.add("wtp_attstateinfo", "fileboid", 100L, "accountto", day(4), "lockto", day(5),
                "storageto", day(3), "isinfoexc", true, "excstartdate", day(10), "excenddate", day(11));
        FormView view = openStateInfo(info.getPkValue());
        assertNull(view.getModel().getValue("accountto"));
        assertEquals(day(5), view.getModel().getValue("lockto"));
        assertNull(view.getModel().getValue("storageto"));
        assertTrue(view.isVisible("excinfo"));
        // The message embeds excstartdate and excenddate formatted as yyyy-MM-dd.
        assertEquals("1970-01-11至1970-01-12的考勤状态信息异常，请检查核算、锁定与存储日期。",
                ((Label) view.getControl("errmsg")).getText());
        assertTrue(view.isVisible("bar_edit"));

        // donothing_edit switches to edit and enables allowreaccounttime; save then returns the
        // bill to view.
        host.operate(view, "donothing_edit");
        assertEquals(OperationStatus.EDIT, view.getFormShowParameter().getStatus());
        assertTrue(view.isEnable("allowreaccounttime"));
        host.operate(view, "save");
        assertEquals(OperationStatus.VIEW, view.getFormShowParameter().getStatus());

        // donothing opens the wtp_attinfoconfhis list as a multi-select list.
        host.operate(view, "donothing");
        ListShowParameter his = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("wtp_attinfoconfhis", his.getBillFormId());
        assertTrue(his.isMultiSelect());
    }

    @Test
    public void stateInfoOfADiscardedFileWithoutException() {
        tag();
        // For a file with usablestatus "-1", accountto on day 4 is kept even though it is before
        // firstbsed. The edit button and the exception panel are hidden, while history stays
        // visible.
        Store.add("wtp_attfilebase", "id", 100L, "boid", 100L, "atttag", 7L, "usablestatus", "-1", "firstbsed", day(5));
        DynamicObject info = Store.add("wtp_attstateinfo", "fileboid", 100L, "accountto", day(4), "isinfoexc", false);
        FormView view = openStateInfo(info.getPkValue());
        assertEquals(day(4), view.getModel().getValue("accountto"));
        assertFalse(view.isVisible("excinfo"));
        assertFalse(view.isVisible("bar_edit"));
        assertTrue(view.isVisible("bar_viewhis"));
    }
}
