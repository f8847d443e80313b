/*
 * Tests AttFileBaseCoreDataEdit, which fills the core data of a new or edited attendance file.
 * Each test seeds one employee, two orgs, two assignments, an org strategy and two job records. It
 * then opens either a new file or Ann's stored file 6 for edit. Picking an employee or a job
 * record fills position, org and start date, and the pick can raise a confirm or a tip. Saving can
 * end another current file of the same person that belongs to a different org. Some tests change
 * permissions inside the test, and these are granted back after each test.
 */
package kd.wtc.wtp.formplugin.web.attfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.After;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.wtc.wtp.formplugin.HostTest;

/**
 * The attendance file core data form (person, job record, org, pickers, add-file checks).
 */
public class AttFileCoreDataJobsTest extends HostTest {

    @After
    public void grantAll() {
        // Runs after every test, so a permission change made in one test cannot carry into the
        // next.
        PermissionServiceHelper.grantAll();
    }

    private static Date day(int month, int d) {
        // The deprecated Date constructor counts years from 1900 and months from zero, so month -
        // 1 turns a calendar month into that index. Every date here falls in one fixed year.
        return new Date(120, month - 1, d);
    }

    private FormView open() {
        seed();
        return openForm();
    }

    private void seed() {
        Store.add("hrpi_employee", "id", 1L, "name", "Ann", "empnumber", "E1");
        Store.add("bos_org", "id", 100L, "name", "ORG-A");
        Store.add("bos_org", "id", 200L, "name", "ORG-B");
        // Assignment 12 in admin org 109 has no strategy row and no job record points at it.
        Store.add("hrpi_assignment", "id", 11L, "employee", 1L, "orgtype", 1010L, "adminorg", 101L, "startdate", day(1, 1));
        Store.add("hrpi_assignment", "id", 12L, "employee", 1L, "orgtype", 1010L, "adminorg", 109L, "startdate", day(1, 1));
        // Maps admin org 101 to business unit 100, so a job record in 101 yields org 100, as the
        // switch test asserts.
        Store.add("hrcs_orgstrategy", "adminorg", 101L, "biztype", 104010L, "objecttype", 1010L, "hrbu", 100L);
        // Both records are primary and belong to assignment 11. Record 21 starts in January with
        // position 31, and record 22 starts in March with position 32.
        Store.add("hrpi_empposorgrel", "id", 21L, "employee", 1L, "assignment", 11L, "isprimary", Boolean.TRUE,
                "adminorg", 101L, "position", 31L, "startdate", day(1, 1), "isdeleted", Boolean.FALSE, "isquitassignment", "1");
        Store.add("hrpi_empposorgrel", "id", 22L, "employee", 1L, "assignment", 11L, "isprimary", Boolean.TRUE,
                "adminorg", 101L, "position", 32L, "startdate", day(3, 1), "isdeleted", Boolean.FALSE, "isquitassignment", "1");
    }

    private FormView openForm() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("wtp_attfilebase");
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCheckRightAppId("wtp");
        return host.open(parameter, new AttFileBaseCoreDataEdit());
    }

    /** Ann's stored file without a job record, opened for edit: the licence refuses a change of employee. */
    private FormView openAnnsFile() {
        return openAnnsFile(new AttFileBaseCoreDataEdit());
    }

    private FormView openAnnsFile(IFormPlugin... plugins) {
        seed();
        // The employee column holds the loaded employee object, not its id, and no job record is
        // stored. The form therefore starts with a person but no empposorgrel.
        Store.add("wtp_attfilebase", "id", 6L, "boid", 6L, "employee", Store.find("hrpi_employee", 1L));
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("wtp_attfilebase");
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setPkId(6L);
        parameter.setCheckRightAppId("wtp");
        return host.open(parameter, plugins);
    }

    private long id(FormView view, String key) {
        Object value = view.getModel().getValue(key);
        // Reference fields come back as DynamicObject and plain id fields as Long. An empty value
        // maps to 0, which the data-rule test uses to show a rejected pick.
        return value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : value == null ? 0L : (Long) value;
    }

    @Test
    public void employeeChangeStopsAtLicenceRefusal() {
        FormView view = open();
        host.setValue(view, "employee", 1L);
        // The licence refusal shows an hbp_certnotice form instead of a confirm and leaves
        // employee, job record and position empty. For that reason the job record picker then
        // opens cancelled.
        assertEquals("hbp_certnotice", view.getShownForms().get(0).getFormId());
        assertTrue(view.getConfirms().isEmpty());
        assertNull(view.getModel().getValue("empposorgrel"));
        assertNull(view.getModel().getValue("position"));
        assertNull(view.getModel().getValue("employee"));
        assertTrue(host.openF7(view, "empposorgrel", -1).isCancel());
    }

    @Test
    public void laterJobRecordAsksToSwitchToFirstOne() {
        FormView view = openAnnsFile();
        BeforeF7SelectEvent f7 = host.openF7(view, "empposorgrel", -1);
        // Both of Ann's job records are offered.
        assertEquals(2, host.f7Rows(f7).size());
        host.pickF7(view, "empposorgrel", -1, 22L);
        // Picking the later record 22 while record 21 exists raises a confirm that names the
        // employee.
        assertTrue(view.getConfirms().get(0).message.contains("Ann"));

        // Yes switches to record 21 and refills position 31, org 100 through the strategy row, and
        // the start date of record 21.
        host.answer(view, MessageBoxResult.Yes);
        assertEquals(21L, id(view, "empposorgrel"));
        assertEquals(31L, id(view, "position"));
        assertEquals(100L, id(view, "org"));
        assertEquals(day(1, 1), view.getModel().getValue("startdate"));

        host.pickF7(view, "empposorgrel", -1, 22L);
        // No keeps the picked record 22 with its own position and March start date.
        host.answer(view, MessageBoxResult.No);
        assertEquals(22L, id(view, "empposorgrel"));
        assertEquals(32L, id(view, "position"));
        assertEquals(day(3, 1), view.getModel().getValue("startdate"));
    }

    @Test
    public void saveEndsOtherOrgFileAfterConfirm() {
        // File 5 is a current, usable file of Ann in org 200, while picking record 21 puts file 6
        // in org 100.
        Store.add("wtp_attfilebase", "id", 5L, "boid", 5L, "number", "F0", "employee", 1L, "org", 200L,
                "iscurrentversion", Boolean.TRUE, "usablestatus", "1");
        FormView view = openAnnsFile();
        host.pickF7(view, "empposorgrel", -1, 21L);
        assertEquals(100L, id(view, "org"));
        host.operate(view, "save");
        // The first save is cancelled while a confirm asks to end file 5, and its message carries
        // the year of that end date.
        assertTrue(view.getOperations().get(0).cancelled);
        assertTrue(view.getConfirms().get(0).message.contains("2019"));

        host.answer(view, MessageBoxResult.Yes);
        assertEquals(2, Store.rows("wtp_attfilebase").size());
        // After Yes both files are stored. File 5 ends on the day before day(1, 1), the start date
        // of record 21.
        assertEquals(new Date(119, 11, 31), Store.find("wtp_attfilebase", 5L).getDate("bsled"));
    }

    @Test
    public void refusedSaveDoesNotEndOtherOrgFile() {
        Store.add("wtp_attfilebase", "id", 5L, "boid", 5L, "number", "F0", "employee", 1L, "org", 200L,
                "iscurrentversion", Boolean.TRUE, "usablestatus", "1");
        // With AttFileBaseEdit added in front, and with saveschedule on and mode 1, the save does
        // not go through. Even after Yes, file 6 gets no number and file 5 gets no end date.
        FormView view = openAnnsFile(new AttFileBaseEdit(), new AttFileBaseCoreDataEdit());
        host.pickF7(view, "empposorgrel", -1, 21L);
        host.setValue(view, "saveschedule", Boolean.TRUE);
        host.setValue(view, "mode", "1");
        host.operate(view, "save");
        host.answer(view, MessageBoxResult.Yes);
        assertNull(Store.find("wtp_attfilebase", 6L).get("number"));
        assertNull(Store.find("wtp_attfilebase", 5L).get("bsled"));
    }

    @Test
    public void saveWithoutStartDateStillChecksItAfterInFormChecks() {
        Store.add("wtp_attfilebase", "id", 5L, "boid", 5L, "number", "F0", "employee", 1L, "org", 200L,
                "iscurrentversion", Boolean.TRUE, "usablestatus", "1");
        FormView view = openAnnsFile();
        host.pickF7(view, "empposorgrel", -1, 21L);
        // With the start date cleared, the save raises no confirm and file 5 keeps no end date.
        host.setValue(view, "startdate", null);
        host.operate(view, "save");
        assertTrue(view.getConfirms().isEmpty());
        assertNull(Store.find("wtp_attfilebase", 5L).get("bsled"));
    }

    @Test
    public void pickersFollowEmployee() {
        FormView view = open();
        BeforeF7SelectEvent noPerson = host.openF7(view, "empposorgrel", -1);
        // Without an employee, both the job record picker and the assignment picker open
        // cancelled.
        assertTrue(noPerson.isCancel());
        assertTrue(host.openF7(view, "assignment", -1).isCancel());

        Store.clear();
        // An enabled business field for app wtp makes the empgroup picker filter on
        // bussinessfield.
        Store.add("hbss_bussinessfield", "id", 5L, "enable", "1", "bizapp", "wtp");
        view = openAnnsFile();
        QFilter assignments = host.openF7(view, "assignment", -1).getCustomQFilters().get(0);
        // Only assignment 11, which Ann's job records point at, passes the filter; assignment 12
        // does not.
        assertEquals("[11]", String.valueOf(assignments.getValue()));
        QFilter groups = host.openF7(view, "empgroup", -1).getCustomQFilters().get(0);
        assertEquals("bussinessfield", groups.getProperty());
    }

    @Test
    public void dataRulesLimitJobRecordAndOrg() {
        // User 1 may see only org 999, so record 21 in admin org 101 is rejected with one tip and
        // the field stays empty (0).
        Store.add("perm_userorg", "user", 1L, "org", 999L);
        FormView view = openAnnsFile();
        host.pickF7(view, "empposorgrel", -1, 21L);
        assertEquals(0L, id(view, "empposorgrel"));
        assertEquals(1, view.getNotices("tip").size());

        Store.clear();
        // With org 101 allowed, the record is kept. Org stays empty, and the tip names ORG-A, the
        // derived org 100 that is not among the user's orgs.
        Store.add("perm_userorg", "user", 1L, "org", 101L);
        FormView second = openAnnsFile();
        host.pickF7(second, "empposorgrel", -1, 21L);
        assertEquals(21L, id(second, "empposorgrel"));
        assertNull(second.getModel().getValue("org"));
        assertTrue(second.getNotices("tip").get(0).contains("ORG-A"));
    }

    @Test
    public void startDateDrivesBsedAndScheduleGivesTimeZone() {
        Store.add("inte_timezone", "id", 8L, "number", "UTC+8");
        Store.add("wtbd_workschedule", "id", 7L, "timezoneid", Store.find("inte_timezone", 8L));
        FormView view = open();
        // Setting startdate after bsed overwrites bsed with the start date.
        host.setValue(view, "bsed", day(1, 1));
        host.setValue(view, "startdate", day(2, 1));
        assertEquals(day(2, 1), view.getModel().getValue("bsed"));
        // Schedule 7 carries time zone 8, which the form copies into tz.
        host.setValue(view, "ws", 7L);
        assertEquals(8L, id(view, "tz"));
    }
}
