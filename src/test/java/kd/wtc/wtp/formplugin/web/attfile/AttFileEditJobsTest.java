/*
 * Tests the attendance file edit plugin AttFileBaseEdit, and AttFileBaseList for the list's new
 * operation, by seeding rows in Store and opening forms through the inherited host. Each test then
 * drives field changes, operations, confirm answers or F7 pickers and asserts on the view and the
 * stored rows. Most tests start from openNew, which fills a new file with employee 1, org 100,
 * admin org 101 and mode "2". Because grantAll runs after each test, permissions always return to
 * fully granted before the next one.
 */
package kd.wtc.wtp.formplugin.web.attfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.wtc.wtp.formplugin.HostTest;

/**
 * The attendance file edit form (licence check before save, org change, must-input states, pickers).
 */
public class AttFileEditJobsTest extends HostTest {

    /**
     * Runs after every test, so each test ends with all permissions granted again, whatever the
     * test or the plugin changed.
     */
    @After
    public void grantAll() {
        PermissionServiceHelper.grantAll();
    }

    private FormView openNew() {
        return openNew("wtp_attfilebase");
    }

    /**
     * Seeds the rows the new file refers to, then opens formId in ADDNEW under AttFileBaseEdit.
     * The values set below are the ones later tests depend on: org 100 (ORG-A) as the starting
     * org, admin org 101 for the picker rule, and mode "2", under which card is not must-input.
     */
    private FormView openNew(String formId) {
        Store.add("hrpi_employee", "id", 1L, "name", "Ann");
        Store.add("bos_org", "id", 100L, "number", "ORG-A");
        Store.add("bos_org", "id", 200L, "number", "ORG-B");
        Store.add("haos_adminorghr", "id", 101L, "number", "DEP");
        Store.add("wtbd_atttag", "id", 1L, "attendstatus", "1");
        Store.add("wtbd_workschedule", "id", 7L, "number", "WS");
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setStatus(OperationStatus.ADDNEW);
        FormView view = host.open(parameter, new AttFileBaseEdit());
        host.setValue(view, "employee", 1L);
        host.setValue(view, "org", 100L);
        host.setValue(view, "affiliateadminorg", 101L);
        host.setValue(view, "mode", "2");
        host.setValue(view, "number", "F9");
        return view;
    }

    @Test
    public void saveOfNewPersonStopsAtLicenceRefusal() {
        // Employee 1 has no stored file, so save is refused. The operation is cancelled, an
        // hbp_certnotice form is shown with infoType "error", and no row reaches wtp_attfilebase.
        FormView view = openNew();
        host.operate(view, "save");
        assertTrue(view.getOperations().get(0).cancelled);
        assertEquals("hbp_certnotice", view.getShownForms().get(0).getFormId());
        assertEquals("error", view.getShownForms().get(0).getCustomParam("infoType"));
        assertTrue(Store.rows("wtp_attfilebase").isEmpty());
    }

    @Test
    public void addLayoutOfTheListsNewEditsAFileUpToTheLicenceRefusal() {
        // The list's new operation shows a form. Reusing that form's id in openNew checks that an
        // edit opened from the list stops at the same refusal.
        ListShowParameter listParameter = new ListShowParameter();
        listParameter.setFormId("bos_list");
        listParameter.setBillFormId("wtp_attfilebase");
        ListView list = host.open(listParameter, new AttFileBaseList());
        host.operate(list, "new");
        FormView view = openNew(list.getShownForms().get(0).getFormId());
        host.operate(view, "save");
        assertTrue(view.getOperations().get(0).cancelled);
        assertEquals("hbp_certnotice", view.getShownForms().get(0).getFormId());
        assertTrue(Store.rows("wtp_attfilebase").isEmpty());
    }

    @Test
    public void personWithLicensedFileSavesAndCardIsDroppedWithoutSchedule() {
        // A stored file for employee 1 with usablestatus "1" lets the new file save. saveschedule
        // is never set in this test.
        Store.add("wtp_attfilebase", "id", 5L, "boid", 5L, "number", "F0", "employee", 1L, "usablestatus", "1");
        FormView view = openNew();
        host.setValue(view, "card", "C-1");
        host.operate(view, "save");
        assertFalse(view.getOperations().get(0).cancelled);
        // Row 0 is the seeded F0, so the new save is row 1; it keeps the typed number F9 but not
        // the card C-1.
        assertEquals(2, Store.rows("wtp_attfilebase").size());
        DynamicObject saved = Store.rows("wtp_attfilebase").get(1);
        assertEquals("F9", saved.getString("number"));
        assertNull(saved.get("card"));
    }

    @Test
    public void orgChangeAsksAndEitherClearsPlansOrRestores() {
        // Changing org while atttag and ws are filled raises one confirm. Answering No puts org
        // back to 100 and keeps atttag; answering Yes keeps org 200 and clears both plans.
        FormView view = openNew();
        host.setValue(view, "atttag", 1L);
        host.setValue(view, "ws", 7L);
        host.setValue(view, "org", 200L);
        assertEquals(1, view.getConfirms().size());

        host.answer(view, MessageBoxResult.No);
        assertEquals(100L, ((DynamicObject) view.getModel().getValue("org")).getLong("id"));
        // The count stays at 1, so restoring org after No does not raise a second confirm.
        assertEquals(1, view.getConfirms().size());
        assertEquals(1L, ((DynamicObject) view.getModel().getValue("atttag")).getLong("id"));

        // ws is filled again so that the Yes branch starts with a work schedule present.
        host.setValue(view, "ws", 7L);
        host.setValue(view, "org", 200L);
        host.answer(view, MessageBoxResult.Yes);
        assertEquals(200L, ((DynamicObject) view.getModel().getValue("org")).getLong("id"));
        assertNull(view.getModel().getValue("ws"));
        assertNull(view.getModel().getValue("atttag"));
    }

    @Test
    public void orgChangeOnAStoredFileAsks() {
        // The orgs are seeded here because openNew is not used. A stored file opened in EDIT by pk
        // 5 asks about an org change just as a new file does.
        Store.add("bos_org", "id", 100L, "number", "ORG-A");
        Store.add("bos_org", "id", 200L, "number", "ORG-B");
        Store.add("wtp_attfilebase", "id", 5L, "boid", 5L, "number", "F0", "org", 100L);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("wtp_attfilebase");
        parameter.setPkId(5L);
        parameter.setStatus(OperationStatus.EDIT);
        FormView view = host.open(parameter, new AttFileBaseEdit());
        host.setValue(view, "org", 200L);
        assertEquals(1, view.getConfirms().size());
    }

    @Test
    public void storedPlansStayWhileScheduleSavingIsOn() {
        Store.add("wtbd_workschedule", "id", 7L, "number", "WS");
        // With saveschedule true, the stored ws 7 loads into the form. Turning saveschedule off
        // clears ws straight away.
        Store.add("wtp_attfilebase", "id", 5L, "boid", 5L, "number", "F0", "saveschedule", Boolean.TRUE, "ws", 7L);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("wtp_attfilebase");
        parameter.setPkId(5L);
        parameter.setStatus(OperationStatus.EDIT);
        FormView view = host.open(parameter, new AttFileBaseEdit());
        assertEquals(7L, ((DynamicObject) view.getModel().getValue("ws")).getLong("id"));
        host.setValue(view, "saveschedule", Boolean.FALSE);
        assertNull(view.getModel().getValue("ws"));
    }

    @Test
    public void closingCountsAnEmployeeEditButNotItsDates() {
        FormView view = openNew();
        // new Date(120, 0, 1) is 2020-01-01 through the year-since-1900 constructor. After
        // closing, employee counts as a business change but this bsed edit does not.
        host.setValue(view, "bsed", new Date(120, 0, 1));
        host.close(view);
        DynamicObject file = view.getModel().getDataEntity();
        assertTrue(file.getDataEntityState().isBizChanged(file.getDataEntityType().getProperty("employee").getOrdinal()));
        assertFalse(file.getDataEntityState().isBizChanged(file.getDataEntityType().getProperty("bsed").getOrdinal()));
    }

    @Test
    public void mustInputFollowsModeAndSaveSchedule() {
        FormView view = openNew();
        // card starts optional under mode "2" and becomes must-input under mode "1", along with
        // affiliateadminorg. ws is must-input only once saveschedule is true.
        FieldEdit card = view.getControl("card");
        assertFalse(card.isMustInput());
        host.setValue(view, "mode", "1");
        assertTrue(card.isMustInput());
        assertTrue(((FieldEdit) view.getControl("affiliateadminorg")).isMustInput());

        FieldEdit workSchedule = view.getControl("ws");
        assertFalse(workSchedule.isMustInput());
        host.setValue(view, "saveschedule", Boolean.TRUE);
        assertTrue(workSchedule.isMustInput());
    }

    @Test
    public void plansPickOnlyAfterOrgAndUseIt() {
        FormView view = openNew();
        // The period picker opens with the form's org 100 as its use org. Once org is cleared, the
        // ws picker is cancelled and exactly one error notice is raised.
        BeforeF7SelectEvent plan = host.openF7(view, "period", -1);
        assertEquals(100L, (long) ((ListShowParameter) plan.getFormShowParameter()).getUseOrgId());

        host.setValue(view, "org", null);
        BeforeF7SelectEvent refused = host.openF7(view, "ws", -1);
        assertTrue(refused.isCancel());
        assertEquals(1, view.getNotices("error").size());
    }

    @Test
    public void rulePlanPickerIsLimitedToTheOrgAndRefusedWithoutIt() {
        FormView view = openNew();
        // The vp picker follows the same rule: it is limited to org 100 while an org is set, and
        // with no org it is cancelled and the notice text is checked word for word.
        BeforeF7SelectEvent plan = host.openF7(view, "vp", -1);
        assertFalse(plan.isCancel());
        assertEquals(100L, (long) ((ListShowParameter) plan.getFormShowParameter()).getUseOrgId());

        host.setValue(view, "org", null);
        assertTrue(host.openF7(view, "vp", -1).isCancel());
        assertEquals("请先选择“考勤管理组织”。", view.getNotices("error").get(0));
    }

    @Test
    public void employeePickerFollowsAdminOrgDataRule() {
        FormView view = openNew();
        // With no perm_userorg row the employee picker gets no custom filter. Once user 1 is
        // mapped to org 101, the filter is on hrpi_empposorgrel.adminorg with value [101], which
        // leaves out 102 even though 102 has a haos_adminorghrf7 row.
        assertTrue(host.openF7(view, "employee", -1).getCustomQFilters().isEmpty());
        Store.add("perm_userorg", "user", 1L, "org", 101L);
        Store.add("hrpi_employee", "id", 2L, "name", "Bo");
        Store.add("hrpi_empposorgrel", "id", 21L, "employee", 1L, "adminorg", 101L);
        Store.add("hrpi_empposorgrel", "id", 22L, "employee", 2L, "adminorg", 102L);
        Store.add("haos_adminorghrf7", "id", 101L);
        Store.add("haos_adminorghrf7", "id", 102L);
        QFilter filter = host.openF7(view, "employee", -1).getCustomQFilters().get(0);
        assertEquals("hrpi_empposorgrel.adminorg", filter.getProperty());
        assertEquals("[101]", String.valueOf(filter.getValue()));
    }

    @Test
    public void employeePickerListsNoOneWhenTheRuleMatchesNoAdminOrg() {
        FormView view = openNew();
        // A rule that points only at org 999, which has no admin org rows, gives an empty picker
        // instead of an unfiltered one.
        Store.add("perm_userorg", "user", 1L, "org", 999L);
        assertTrue(host.f7Rows(host.openF7(view, "employee", -1)).isEmpty());
    }

    @Test
    public void savedFileInViewStatusOpensDetailInstead() {
        // Opening a stored file in VIEW closes the edit form and shows wtp_attfiledetail in its
        // place.
        Store.add("wtp_attfilebase", "id", 5L, "boid", 5L, "number", "F0", "bsed", new Date(120, 0, 1));
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("wtp_attfilebase");
        parameter.setPkId(5L);
        parameter.setStatus(OperationStatus.VIEW);
        FormView view = host.open(parameter, new AttFileBaseEdit());
        assertTrue(view.isClosed());
        assertEquals("wtp_attfiledetail", view.getShownForms().get(0).getFormId());
    }
}
