/*
 * Tests AttFileBaseModifyEdit, the change form wtp_attfilebase_mod_ly, opened for file boid 10
 * with an operation ("edit", "addversion" or null) and an optional source version id. The first
 * open() call in a test seeds tags and two versions and opens the parent list; later calls reuse
 * that list. Opening for a change takes an edit lock keyed by boid "10". The tests check that the
 * lock is held by the opener, refused to another user, and freed on close or after a confirmed
 * save. Saving with file_modify is cancelled at first and routed through a confirm dialog, and a
 * "Yes" answer writes the change.
 */
package kd.wtc.wtp.formplugin.web.attfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.mutex.DataMutex;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.wtc.wtp.formplugin.HostTest;

/**
 * Changing, editing or adding a version of a file, under the edit lock keyed by its boid.
 */
public class AttFileModifyJobsTest extends HostTest {

    /**
     * JUnit creates a new instance for each test, so this starts null and the seeding in open()
     * runs once per test.
     */
    private ListView list;

    /**
     * Frees the boid lock after each test so a failed assertion cannot block the next test's open.
     */
    @After
    public void releaseLock() {
        DataMutex.create().release("10", "wtp_attfilebase", "edit");
    }

    private FormView open(String operation, Object attFileId) {
        if (list == null) {
            Store.add("wtbd_atttag", "id", 1L, "attendstatus", "1");
            Store.add("wtbd_atttag", "id", 2L, "attendstatus", "0");
            // Version 10 runs from 1 Jan 2020 to 30 Jun 2020 with org 3; version 11 is an older,
            // non-current version with name Ann-old and position P0.
            Store.add("wtp_attfilebase", "id", 10L, "boid", 10L, "number", "F1", "name", "Ann", "usablestatus", "1",
                    "position", "P1", "bsed", new Date(120, 0, 1), "bsled", new Date(120, 5, 30), "org", 3L);
            Store.add("wtp_attfilebase", "id", 11L, "boid", 10L, "number", "F1", "name", "Ann-old", "usablestatus", "1",
                    "position", "P0", "iscurrentversion", Boolean.FALSE);
            list = openList("wtp_attfilebase");
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("wtp_attfilebase_mod_ly");
        parameter.setPkId(10L);
        // The change form opens as a child of the seeded list page.
        parameter.setParentPageId(list.getPageId());
        parameter.setCustomParam("operation", operation);
        parameter.setCustomParam("attfileid", attFileId);
        parameter.setCustomParam("boid", 10L);
        return host.open(parameter, new AttFileBaseModifyEdit());
    }

    private Long lockHolder() {
        return DataMutex.create().getLockHolder("10", "wtp_attfilebase", "edit");
    }

    @Test
    public void editAsksInConfirmDialogThenSavesAndReleasesLock() {
        FormView view = open("edit", null);
        // Opening in edit mode makes the current user the lock holder.
        assertEquals(RequestContext.get().getCurrUserId(), (long) lockHolder());
        assertFalse(view.isEnable("org"));
        assertTrue(view.isVisible("changedescription"));
        host.setValue(view, "name", "Bo");
        host.operate(view, "file_modify");
        // The first file_modify is cancelled and shows the confirm dialog instead; its message
        // includes "2020", the year of the version dates.
        assertTrue(view.getOperations().get(0).cancelled);
        FormShowParameter confirm = view.getShownForms().get(0);
        assertEquals("wtbs_confirmdlg", confirm.getFormId());
        assertTrue(((String) confirm.getCustomParam("message")).contains("2020"));

        FormView dialog = host.open(confirm);
        // A "Yes" answer saves the new name, closes the change form and frees the lock.
        dialog.returnDataToParent("Yes");
        dialog.close();
        assertEquals("Bo", Store.find("wtp_attfilebase", 10L).getString("name"));
        assertTrue(view.isClosed());
        assertNull(lockHolder());
    }

    @Test
    public void configuredTipShowsOnTheChangeForm() {
        // An enabled tips-config row for wtp_attfilebase must appear in the form's tips label.
        Store.add("wtbs_tipsconfig", "formid", "wtp_attfilebase", "content", "Changes start a new version.", "enable", "1");
        FormView view = open("edit", null);
        assertTrue(view.isVisible("tips"));
        assertEquals("Changes start a new version.", ((Label) view.getControl("tips")).getText());
    }

    @Test
    public void noAnswerLeavesFileUnchanged() {
        FormView view = open("edit", null);
        host.setValue(view, "name", "Bo");
        host.operate(view, "file_modify");
        FormView dialog = host.open(view.getShownForms().get(0));
        // A "No" answer writes nothing and leaves the form open.
        dialog.returnDataToParent("No");
        dialog.close();
        assertEquals("Ann", Store.find("wtp_attfilebase", 10L).getString("name"));
        assertFalse(view.isClosed());

        // a file discarded meanwhile is refused outright
        Store.find("wtp_attfilebase", 11L).set("usablestatus", "-1");
        // The second operation record, at index 1, must be cancelled with an error, and the stored
        // name is unchanged.
        Store.find("wtp_attfilebase", 10L).set("usablestatus", "-1");
        host.operate(view, "file_modify");
        assertEquals(1, view.getNotices("error").size());
        assertTrue(view.getOperations().get(1).cancelled);
        assertEquals("Ann", Store.find("wtp_attfilebase", 10L).getString("name"));
    }

    @Test
    public void secondUserIsRefusedWhileLockHeld() {
        FormView first = open("edit", null);
        // The context switches to user 99, whose addversion is refused while the first form holds
        // the lock; the error text must contain the expected word.
        RequestContext other = new RequestContext();
        other.setCurrUserId(99L);
        RequestContext.set(other);
        FormView refused = open("addversion", null);
        assertTrue(refused.getNotices("error").get(0).contains("编辑"));
        // The context is now user 99, so even the change on the first form is cancelled.
        host.operate(first, "change");
        assertTrue(first.getOperations().get(0).cancelled);

        // Closing the first form frees the lock, after which user 99 can take it; a refresh must
        // keep that lock rather than drop it.
        host.close(first);
        assertNull(lockHolder());
        FormView second = open("edit", null);
        assertEquals(99L, (long) lockHolder());
        host.operate(second, "refresh");
        assertEquals(99L, (long) lockHolder());
        host.close(second);
        assertNull(lockHolder());
    }

    @Test
    public void refusedChangeDoesNotFreeTheHoldersLockOnClose() {
        open("edit", null);
        Long holder = lockHolder();
        RequestContext other = new RequestContext();
        other.setCurrUserId(99L);
        RequestContext.set(other);
        // User 99 opens with no operation while the first user holds the lock. The refused change,
        // the refresh and the close must all leave the holder's lock in place.
        FormView viewer = open(null, null);
        host.operate(viewer, "change");
        assertTrue(viewer.getOperations().get(0).cancelled);
        host.operate(viewer, "refresh");
        assertEquals(holder, lockHolder());
        host.close(viewer);
        assertEquals(holder, lockHolder());
    }

    @Test
    public void addVersionCopiesChosenVersionThenClearsVersionFields() {
        // Addversion from version 11 copies its values (name Ann-old) but clears position and
        // bsed. The entity id stays the pk 10, the model is not marked dirty, and closing frees
        // the lock.
        FormView view = open("addversion", 11L);
        assertEquals("Ann-old", view.getModel().getValue("name"));
        assertNull(view.getModel().getValue("position"));
        assertNull(view.getModel().getValue("bsed"));
        assertEquals(10L, view.getModel().getDataEntity().getLong("id"));
        assertFalse(view.getModel().getDataChanged());
        host.close(view);
        assertNull(lockHolder());
    }

    @Test
    public void addedVersionBecomesCurrentAndKeepsEarlierAsHistory() {
        FormView view = open("addversion", 10L);
        // The new start date is 1 Mar 2020. The confirm must mention 2999, the open end the
        // current version gets: Date(1099, 11, 31) is 31 Dec 2999. The earlier version, kept as
        // the third stored row, keeps its 1 Jan 2020 start and ends on 29 Feb 2020, the day before
        // the new start in a leap year.
        host.setValue(view, "bsed", new Date(120, 2, 1));
        host.operate(view, "file_modify");
        FormView dialog = host.open(view.getShownForms().get(0));
        assertTrue(((String) dialog.getFormShowParameter().getCustomParam("message")).contains("2999"));
        dialog.returnDataToParent("Yes");
        dialog.close();
        DynamicObject current = Store.find("wtp_attfilebase", 10L);
        assertEquals(new Date(120, 2, 1), current.getDate("bsed"));
        assertEquals(new Date(1099, 11, 31), current.getDate("bsled"));
        assertTrue(current.getBoolean("iscurrentversion"));
        DynamicObject history = Store.rows("wtp_attfilebase").get(2);
        assertEquals(10L, history.getLong("boid"));
        assertEquals("F1", history.getString("number"));
        assertFalse(history.getBoolean("iscurrentversion"));
        assertEquals(new Date(120, 0, 1), history.getDate("bsed"));
        assertEquals(new Date(120, 1, 29), history.getDate("bsled"));
    }

    @Test
    public void stopAttendanceOrNoStartDateSkipsConfirm() {
        FormView view = open("edit", null);
        // Tag 2 (attendstatus "0") saves at once without a confirm; a null start date also saves
        // without one, so no dialog is ever shown.
        host.setValue(view, "atttag", 2L);
        host.operate(view, "file_modify");
        assertEquals(2L, Store.find("wtp_attfilebase", 10L).getDynamicObject("atttag").getLong("id"));
        host.setValue(view, "atttag", 1L);
        host.setValue(view, "bsed", null);
        host.operate(view, "file_modify");
        assertTrue(view.getShownForms().isEmpty());
        assertNull(Store.find("wtp_attfilebase", 10L).get("bsed"));
    }

    @Test
    public void empGroupPickerOffersAttendanceGroupsOnly() {
        // Field 5 belongs to app wtp and field 6 to hr; only group G-att, on field 5, may be
        // offered.
        Store.add("hbss_bussinessfield", "id", 5L, "enable", "1", "bizapp", "wtp");
        Store.add("hbss_bussinessfield", "id", 6L, "enable", "1", "bizapp", "hr");
        Store.add("hbss_empgroup", "id", 50L, "number", "G-att", "bussinessfield", 5L);
        Store.add("hbss_empgroup", "id", 60L, "number", "G-hr", "bussinessfield", 6L);
        FormView view = open("edit", null);
        List<String> offered = host.f7Rows(host.openF7(view, "empgroup", -1)).stream().map(r -> r.getString("number"))
                .collect(Collectors.toList());
        assertEquals(1, offered.size());
        assertEquals("G-att", offered.get(0));
    }

    @Test
    public void empGroupPickerFollowsTheUsersPermission() {
        Store.add("hbss_bussinessfield", "id", 5L, "enable", "1", "bizapp", "wtp");
        Store.add("hbss_empgroup", "id", 50L, "number", "G-att", "bussinessfield", 5L);
        // Denying view permission on hbss_empgroup empties the picker; finally restores the grant
        // because this class has no @After that does it.
        PermissionServiceHelper.deny("wtp", "hbss_empgroup", PermissionServiceHelper.VIEW_PERM_ITEM);
        try {
            FormView view = open("edit", null);
            assertTrue(host.f7Rows(host.openF7(view, "empgroup", -1)).isEmpty());
        } finally {
            PermissionServiceHelper.grantAll();
        }
    }
}
