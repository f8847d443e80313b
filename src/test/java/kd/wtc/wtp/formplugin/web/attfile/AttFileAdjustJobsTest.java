/*
 * Drives AttFileBaseAdjustPlugin and AttFileBaseRevisePlugin over one employee's attendance file
 * with two versions, checking org moves, relinks to a job record and effective-date revisions.
 * openAdjust seeds the store, opens a page chain of main page, detail page and file list, then
 * opens the adjust dialog under the list, so success notices are read from the list and header
 * data from the main page. Permission changes and the revisefile lock on key 11 are reset after
 * each test.
 */
package kd.wtc.wtp.formplugin.web.attfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.mutex.DataMutex;
import kd.bos.mvc.ClientViewProxy;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.wtc.wtbs.common.enums.AttFileScheduleConfig;
import kd.wtc.wtp.formplugin.HostTest;

/**
 * The adjust dialog: moving a file to another attendance org, relinking a version to a job
 * record, or revising a version's effective date.
 */
public class AttFileAdjustJobsTest extends HostTest {

    private FormView root;
    private ListView list;

    /**
     * Runs after every test so a denied permission or a held revisefile lock on key 11 does not
     * carry into the next one.
     */
    @After
    public void grantAll() {
        PermissionServiceHelper.grantAll();
        DataMutex.create().release("11", "wtp_attfilebase", "revisefile");
    }

    /**
     * The deprecated Date constructor counts years from 1900 and months from 0, so this is 31 Dec
     * 2799, used as an open end date; day below follows the same rule, e.g. day(2, 1) is 1 Feb
     * 2020.
     */
    private static final Date END = new Date(899, 11, 31);

    private static Date day(int month, int d) {
        return new Date(120, month - 1, d);
    }

    /**
     * Employee 1 has assignment 11 with two primary job records: 21 from 1 Jan 2020 with position
     * 31, and 22 from 1 Mar 2020 with position 32. File boid 10 has version 10 (1 Feb to 31 May
     * 2020) and version 11 (from 1 Jun 2020), both in org 100 and linked to job record 21.
     */
    private void seed() {
        Store.add("hrpi_employee", "id", 1L, "name", "Ann");
        Store.add("bos_org", "id", 100L, "name", "ORG-A");
        Store.add("bos_org", "id", 200L, "name", "ORG-B");
        Store.add("hrpi_employment", "employee", 1L, "startdate", day(1, 1), "entrydate", day(1, 1));
        Store.add("hrpi_assignment", "id", 11L, "employee", 1L, "orgtype", 1010L, "adminorg", 101L);
        Store.add("hrpi_empposorgrel", "id", 21L, "employee", 1L, "assignment", 11L, "isprimary", Boolean.TRUE,
                "adminorg", 101L, "position", 31L, "startdate", day(1, 1), "enddate", END, "isquitassignment", "1");
        Store.add("hrpi_empposorgrel", "id", 22L, "employee", 1L, "assignment", 11L, "isprimary", Boolean.TRUE,
                "adminorg", 102L, "position", 32L, "startdate", day(3, 1), "enddate", END, "isquitassignment", "1");
        Store.add("wtp_attfilebase", "id", 10L, "boid", 10L, "number", "F1", "employee", 1L, "org", 100L,
                "usablestatus", "0", "startdate", day(2, 1), "bsed", day(2, 1), "bsled", day(5, 31),
                "empposorgrel", 21L, "assignment", 11L);
        Store.add("wtp_attfilebase", "id", 11L, "boid", 10L, "number", "F1", "employee", 1L, "org", 100L,
                "usablestatus", "0", "startdate", day(2, 1), "bsed", day(6, 1), "bsled", END, "empposorgrel", 21L,
                "assignment", 11L);
        root = host.open(form("wtp_attfilemain", null));
        FormView detail = host.open(form("wtp_attfiledetail", root));
        FormShowParameter listParameter = new kd.bos.list.ListShowParameter();
        listParameter.setFormId("bos_list");
        ((kd.bos.list.ListShowParameter) listParameter).setBillFormId("wtp_attfilebase");
        listParameter.setParentPageId(detail.getPageId());
        list = host.open(listParameter);
    }

    private static FormShowParameter form(String formId, FormView parent) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
        }
        return parameter;
    }

    /**
     * Seeds on every call, so each test opens one dialog. Without a version id the dialog runs in
     * the mode named by type over the whole file; with one it also gets the revisefile operation
     * and the version's key as primaryKey.
     */
    private FormView openAdjust(String type, Long versionId) {
        seed();
        FormShowParameter parameter = form("wtp_attfilebaseadjust", list);
        parameter.setAppId("wtp");
        parameter.setCustomParam("cache_type", type);
        parameter.setCustomParam("cache_boid", 10L);
        if (versionId != null) {
            parameter.setCustomParam("selectattfileversionid", versionId);
            parameter.setCustomParam("operation", "revisefile");
            parameter.setCustomParam("primaryKey", String.valueOf(versionId));
        }
        return host.open(parameter, new AttFileBaseAdjustPlugin());
    }

    /**
     * Reference fields may come back as a DynamicObject or as a raw Long; both are reduced to the
     * id.
     */
    private long stored(long id, String key) {
        Object value = Store.find("wtp_attfilebase", id).get(key);
        return value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : (Long) value;
    }

    @Test
    public void moveFileToAnotherOrg() {
        FormView dlg = openAdjust("adjust", null);
        // In adjust mode only the org field is shown, and its picker offers org 200 alone, not the
        // file's current org 100.
        assertTrue(dlg.isVisible("org"));
        assertFalse(dlg.isVisible("empposorgrel"));
        List<DynamicObject> offered = host.f7Rows(host.openF7(dlg, "org", -1));
        assertEquals(1, offered.size());
        assertEquals(200L, offered.get(0).getLong("id"));

        host.setValue(dlg, "org", 200L);
        host.operate(dlg, "btnok");
        assertEquals(200L, stored(10L, "org"));
        assertEquals(200L, stored(11L, "org"));
        assertEquals(1, list.getNotices("success").size());
        assertTrue(dlg.isClosed());
        // Both versions move to org 200 in one step, and the main page's person header is
        // refreshed with data still naming job record 21.
        String header = (String) ((ClientViewProxy) root.getService(IClientViewProxy.class)).getEntryProperty("personheader", "data");
        assertTrue(header.contains("\"empposorgrel\":21"));
    }

    @Test
    public void adjustNeedsRightOnEveryVersion() {
        FormView dlg = openAdjust("adjust", null);
        // Denying one permission item makes the move fail with an error notice on the dialog, and
        // version 10 keeps org 100.
        PermissionServiceHelper.deny("wtp", "wtp_attfilebase", "0A3J+YT5CUD4");
        host.setValue(dlg, "org", 200L);
        host.operate(dlg, "btnok");
        assertEquals(1, dlg.getNotices("error").size());
        assertEquals(100L, stored(10L, "org"));
    }

    @Test
    public void relinkVersionToJobRecordCoveringIt() {
        // Revising version 11 hides the org, pre-fills job record 21 and disables the revise
        // choice, and the job-record picker offers both records of assignment 11.
        FormView dlg = openAdjust("revisefile", 11L);
        assertFalse(dlg.isVisible("org"));
        assertEquals(21L, ((DynamicObject) dlg.getModel().getValue("empposorgrel")).getLong("id"));
        assertFalse(dlg.isEnable("revise"));
        assertEquals(2, host.f7Rows(host.openF7(dlg, "empposorgrel", -1)).size());

        // Picking job record 22 also fills its position 32; both are saved to version 11, which
        // starts after record 22 does.
        host.pickF7(dlg, "empposorgrel", -1, 22L);
        assertEquals(32L, ((DynamicObject) dlg.getModel().getValue("position")).getLong("id"));
        host.setValue(dlg, "revise", "1");
        host.operate(dlg, "btnok");
        assertEquals(22L, stored(11L, "empposorgrel"));
        assertEquals(32L, stored(11L, "position"));
        assertTrue(dlg.isClosed());
    }

    @Test
    public void relinkRefusesJobStartingAfterVersionAndMissingFields() {
        Store.add("wtp_attfilebase", "id", 12L, "boid", 12L);
        FormView dlg = openAdjust("revisefile", 10L);
        // Version 10 starts 1 Feb 2020, before job record 22 starts on 1 Mar 2020, so the relink
        // is refused with a tip naming the year and record 21 stays.
        host.pickF7(dlg, "empposorgrel", -1, 22L);
        host.setValue(dlg, "revise", "1");
        host.operate(dlg, "btnok");
        assertTrue(dlg.getNotices("tip").get(0).contains("2020"));
        assertEquals(21L, stored(10L, "empposorgrel"));

        // Clearing the assignment makes the second OK cancel its operation and keep the dialog
        // open.
        host.setValue(dlg, "assignment", null);
        host.operate(dlg, "btnok");
        assertTrue(dlg.getOperations().get(1).cancelled);
        assertFalse(dlg.isClosed());
    }

    @Test
    public void reviseEffectiveDateWithoutPlansSavesAtOnce() {
        FormView dlg = openAdjust("revisefile", 10L);
        // Revise is enabled for version 10; choosing mode 2 fills bsed with the version's current
        // start, 1 Feb 2020.
        assertTrue(dlg.isEnable("revise"));
        host.setValue(dlg, "revise", "2");
        assertEquals(day(2, 1), dlg.getModel().getValue("bsed"));
        host.setValue(dlg, "bsed", day(1, 15));
        host.operate(dlg, "btnok");
        // With no schedule plans on the file, OK writes the new date to both bsed and startdate at
        // once.
        assertEquals(day(1, 15), Store.find("wtp_attfilebase", 10L).getDate("bsed"));
        assertEquals(day(1, 15), Store.find("wtp_attfilebase", 10L).getDate("startdate"));
        assertTrue(dlg.isClosed());
    }

    @Test
    public void reviseEffectiveDateWithPlansGoesThroughConfirmDialog() {
        FormView dlg = openAdjust("revisefile", 10L);
        // A work-schedule plan row for file 10 starting 1 Feb 2020 makes OK open a confirm dialog
        // whose tips quote the new date instead of saving.
        Store.add(AttFileScheduleConfig.WS.getPageNumber(), "attfileid", 10L, "startdate", day(2, 1), "enddate", day(12, 31));
        host.setValue(dlg, "revise", "2");
        host.setValue(dlg, "bsed", day(1, 15));
        host.operate(dlg, "btnok");
        FormShowParameter confirm = dlg.getShownForms().get(0);
        assertEquals("wtp_adjustattconfirmdlg", confirm.getFormId());
        assertTrue(((String) confirm.getCustomParam("tips")).contains("2020-01-15"));

        FormView confirmDlg = host.open(confirm, new AttFileBaseRevisePlugin());
        // Confirming with syncplan moves the plan's start to 15 Jan 2020 along with the file,
        // closes the adjust dialog and leaves one success notice on the list.
        host.setValue(confirmDlg, "syncplan", Boolean.TRUE);
        host.operate(confirmDlg, "btnok");
        assertEquals(day(1, 15), Store.find("wtp_attfilebase", 10L).getDate("bsed"));
        assertEquals(day(1, 15), Store.find("wtp_attfilebase", 10L).getDate("startdate"));
        assertEquals(day(1, 15), Store.rows(AttFileScheduleConfig.WS.getPageNumber()).get(0).getDate("startdate"));
        assertTrue(dlg.isClosed());
        assertEquals(1, list.getNotices("success").size());
    }

    @Test
    public void closingReviseDialogReleasesRevisefileLock() {
        FormView dlg = openAdjust("revisefile", 11L);
        // require succeeds for the current user and then fails for user 2, so the lock on key 11
        // is held; switching back to user 1 before closing the dialog frees it, and user 2 can
        // then take it.
        assertTrue(DataMutex.create().require("11", "wtp_attfilebase", "revisefile"));
        RequestContextSwitch.to(2L);
        assertFalse(DataMutex.create().require("11", "wtp_attfilebase", "revisefile"));
        RequestContextSwitch.to(1L);
        dlg.close();
        RequestContextSwitch.to(2L);
        assertTrue(DataMutex.create().require("11", "wtp_attfilebase", "revisefile"));
    }

    /**
     * Replaces the request context with a new one that carries only the given user id.
     */
    private static final class RequestContextSwitch {
        static void to(long user) {
            kd.bos.context.RequestContext context = new kd.bos.context.RequestContext();
            context.setCurrUserId(user);
            kd.bos.context.RequestContext.set(context);
        }
    }
}
