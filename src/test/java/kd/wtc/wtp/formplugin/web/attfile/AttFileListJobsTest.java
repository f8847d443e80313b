/*
 * Tests the attendance file list plugin AttFileBaseList by seeding rows into the in-memory Store,
 * opening the list through the host, selecting rows and running operations. Each test then checks
 * the shown forms, notices, confirms and client actions that result, plus who holds the revise
 * lock. seed() builds one file, boid 10, with two versions: id 10 starts 1 Jan 2020 and is not
 * current, and id 11 starts 1 Mar 2020 and is current. Both versions point at tag 1, whose
 * attendstatus is "1". cleanUp runs after every test, so a denial or a held lock cannot leak into
 * the next one.
 */
package kd.wtc.wtp.formplugin.web.attfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.db.Store;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.list.ListShowParameter;
import kd.bos.mutex.DataMutex;
import kd.bos.mvc.ClientViewProxy;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.wtc.wtp.formplugin.HostTest;

/**
 * The attendance file version list and the pages it opens (edit, add version, adjust, revise).
 */
public class AttFileListJobsTest extends HostTest {

    @After
    public void cleanUp() {
        // Undoes the deny in the edit test and frees revise locks on both version ids, since a
        // failing assertion can leave the lock taken.
        PermissionServiceHelper.grantAll();
        DataMutex.create().release("10", "wtp_attfilebase", "revisefile");
        DataMutex.create().release("11", "wtp_attfilebase", "revisefile");
    }

    private static Date day(int month, int d) {
        // The deprecated Date constructor counts years from 1900 and months from 0, so day(3, 1)
        // is 1 March 2020 at local midnight.
        return new Date(120, month - 1, d);
    }

    private void seed() {
        // Tag 1 has attendstatus "1" and tag 2 has "0"; the adjust test moves the current version
        // to tag 2 to get the refusal.
        Store.add("wtbd_atttag", "id", 1L, "attendstatus", "1");
        Store.add("wtbd_atttag", "id", 2L, "attendstatus", "0");
        Store.add("hrpi_empposorgrel", "id", 21L, "startdate", day(1, 1));
        // Version 10 shares boid 10 with version 11 but has datastatus "2" and is not current; the
        // edit test expects it to be refused.
        Store.add("wtp_attfilebase", "id", 10L, "boid", 10L, "number", "F1", "textname", "Ann", "usablestatus", "0",
                "datastatus", "2", "iscurrentversion", Boolean.FALSE, "bsed", day(1, 1), "empposorgrel", 21L, "atttag", 1L);
        Store.add("wtp_attfilebase", "id", 11L, "boid", 10L, "number", "F1", "textname", "Ann", "usablestatus", "0",
                "datastatus", "1", "iscurrentversion", Boolean.TRUE, "bsed", day(3, 1), "empposorgrel", 21L, "atttag", 1L);
    }

    /**
     * A null map leaves the custom params unset; passing embedform_joinfieldvalue opens the list
     * in the embedded per-file mode.
     */
    private ListView open(Map<String, Object> params) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("wtp_attfilebase");
        parameter.setAppId("wtp");
        if (params != null) {
            parameter.setCustomParams(params);
        }
        return host.open(parameter, new AttFileBaseList());
    }

    private FormShowParameter lastShown(FormView view) {
        // Returns the most recently shown form; with none shown, get(-1) throws
        // IndexOutOfBoundsException, so call it only after a form is expected.
        return view.getShownForms().get(view.getShownForms().size() - 1);
    }

    @Test
    public void reviseTakesLockOpensAdjustAndReleasesOnClose() {
        seed();
        ListView list = open(null);
        // Two versions are seeded but only one row is expected in the plain list.
        assertEquals(1, list.getRows().size());
        // The first client action recorded on open must be setSlideBillFormId; the revise-record
        // test relies on this to find its own action at index 1.
        assertEquals("setSlideBillFormId", ((ClientViewProxy) list.getService(IClientViewProxy.class)).getActions().get(0)[0]);
        host.select(list, 11L);
        host.operate(list, "revisefile");
        FormShowParameter adjust = lastShown(list);
        assertEquals("wtp_attfilebaseadjust", adjust.getFormId());
        // The adjust form gets both the selected version id (11) and its boid (10) as custom
        // params.
        assertEquals(11L, (long) (Long) adjust.getCustomParam("selectattfileversionid"));
        assertEquals(10L, (long) (Long) adjust.getCustomParam("cache_boid"));
        // The revise lock is keyed by the version id as a string, the entity and the operation,
        // and is held by user 1, the current user here.
        assertEquals(1L, (long) DataMutex.create().getLockHolder("11", "wtp_attfilebase", "revisefile"));

        // The request context switches to user 2, so the same revise runs as a different user
        // while user 1 still holds the lock.
        RequestContext other = new RequestContext();
        other.setCurrUserId(2L);
        RequestContext.set(other);
        ListView second = open(null);
        host.select(second, 11L);
        host.operate(second, "revisefile");
        // The second user gets exactly one error notice and no form, meaning the lock is checked
        // before anything opens.
        assertEquals(1, second.getNotices("error").size());
        assertTrue(second.getShownForms().isEmpty());

        // Closing the adjust form must free the lock that the revise took.
        host.open(adjust).close();
        assertNull(DataMutex.create().getLockHolder("11", "wtp_attfilebase", "revisefile"));
    }

    @Test
    public void settledOrDiscardedVersionIsNotRevised() {
        seed();
        // A state row for file boid 10 with lockto 1 Feb 2020 makes revise stop with a tip, open
        // nothing and take no lock.
        Store.add("wtp_attstateinfo", "fileboid", 10L, "lockto", day(2, 1));
        ListView list = open(null);
        host.select(list, 11L);
        host.operate(list, "revisefile");
        assertEquals(1, list.getNotices("tip").size());
        assertTrue(list.getShownForms().isEmpty());
        assertNull(DataMutex.create().getLockHolder("11", "wtp_attfilebase", "revisefile"));

        // Setting this system property to "true" turns the check off, so the same operation now
        // opens the adjust form.
        System.setProperty("wtc.param.kd.wtc.wtp.attfile.isCloseAdjustCheck", "true");
        host.operate(list, "revisefile");
        assertEquals("wtp_attfilebaseadjust", lastShown(list).getFormId());
    }

    @Test
    public void adjustOpensOnlyForFileInAttendance() {
        seed();
        ListView list = open(null);
        // With no row selected, adjust still opens, marked by cache_type "adjust".
        host.operate(list, "adjust");
        assertEquals("adjust", lastShown(list).getCustomParam("cache_type"));

        // The current version moves to tag 2 (attendstatus "0"), so adjust shows no new form (the
        // count stays 1) and instead shows an OK message box naming the file number F1.
        Store.find("wtp_attfilebase", 11L).set("atttag", 2L);
        host.operate(list, "adjust");
        assertEquals(1, list.getShownForms().size());
        assertEquals(MessageBoxOptions.OK, list.getConfirms().get(0).options);
        assertTrue(list.getConfirms().get(0).message.contains("F1"));
    }

    @Test
    public void editOpensModifyFormForOneEffectiveVersion() {
        seed();
        ListView list = open(null);
        // Edit with nothing selected and edit with two rows selected each give one tip, so two
        // tips are expected.
        host.operate(list, "edit");
        host.select(list, 10L, 11L);
        host.operate(list, "edit");
        assertEquals(2, list.getNotices("tip").size());

        host.select(list, 11L);
        host.operate(list, "edit");
        BillShowParameter edit = (BillShowParameter) lastShown(list);
        assertEquals("wtp_attfilebase_mod_ly", edit.getFormId());
        assertEquals("edit", edit.getCustomParam("operation"));
        assertEquals(11L, (long) (Long) edit.getCustomParam("attfileid"));
        // The modify form opens inline, and its style map sets the width to "960px".
        assertEquals("960px", ((Map<?, ?>) edit.getOpenStyle().getInlineStyleCss()).get("width"));

        // Version 10 is not current and has datastatus "2", so edit on it gives an error and opens
        // no form.
        host.select(list, 10L);
        host.operate(list, "edit");
        assertEquals(1, list.getNotices("error").size());

        // Denies a permission item on the bill; the same edit on version 11 now gives a second
        // error, and the shown-form count stays at one.
        PermissionServiceHelper.deny("wtp", "wtp_attfilebase", "4715a0df000000ac");
        host.select(list, 11L);
        host.operate(list, "edit");
        assertEquals(2, list.getNotices("error").size());
        assertEquals(1, list.getShownForms().size());
    }

    @Test
    public void embeddedListShowsOtherVersionsAndBlocksDiscardedFile() {
        seed();
        Map<String, Object> params = new java.util.HashMap<>();
        // The join field value is the boid as a string; the embedded list then shows only version
        // 10, the one other than current version 11.
        params.put("embedform_joinfieldvalue", "10");
        ListView list = open(params);
        assertEquals(1, list.getRows().size());
        assertEquals(10L, list.getRows().get(0).getLong("id"));
        host.operate(list, "addversion");
        BillShowParameter add = (BillShowParameter) lastShown(list);
        assertEquals("addversion", add.getCustomParam("operation"));
        // Addversion opens the bill with pk 10, the boid, and passes the operation as a custom
        // param.
        assertEquals(10L, (long) (Long) add.getPkId());

        // Marking the current version discarded (usablestatus "-1") hides bar_adjust and makes
        // addversion fail with an error.
        Store.find("wtp_attfilebase", 11L).set("usablestatus", "-1");
        ListView discarded = open(params);
        assertFalse(discarded.isVisible("bar_adjust"));
        host.operate(discarded, "addversion");
        assertEquals(1, discarded.getNotices("error").size());
        assertTrue(discarded.getShownForms().isEmpty());
    }

    @SuppressWarnings("unchecked")
    private static boolean shows(ListView list, int row, String item) {
        for (kd.bos.form.operatecol.OperationColItem colItem : (java.util.List<kd.bos.form.operatecol.OperationColItem>) list
                .getShownValues().get(row).get("listoperationcolumnap1")) {
            if (colItem.getOperationKey().equals(item)) {
                return colItem.isVisible();
            }
        }
        return false;
    }

    @Test
    public void versionListHidesRowItemsByReviseLogAndDiscard() {
        seed();
        // Version 10 gets a modify revise log whose modifycontent is "bsed".
        Store.add("hbp_hisreviselog", "entitynumber", "wtp_attfilebase", "opobjid", 10L, "operatetype", "modify",
                "operatetime", day(4, 1), "modifycontent", "bsed");
        // a later log without content does not hide a version that has a qualifying one
        Store.add("hbp_hisreviselog", "entitynumber", "wtp_attfilebase", "opobjid", 10L, "operatetype", "modify",
                "operatetime", day(5, 1));
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("wtp_attfilebase_mod_ly");
        parameter.setCustomParam("embedform_joinfieldvalue", "10");
        // Version 12 is a third version of boid 10 with datastatus "0". Of the three versions, two
        // rows are expected: the first offers reviserecord and the second offers edit but not
        // reviserecord.
        Store.add("wtp_attfilebase", "id", 12L, "boid", 10L, "number", "F1", "datastatus", "0", "iscurrentversion", Boolean.FALSE);
        ListView list = host.open(parameter, new AttFileBaseList());
        assertEquals(2, list.getRows().size());
        assertTrue(shows(list, 0, "reviserecord"));
        assertFalse(shows(list, 1, "reviserecord"));
        assertTrue(shows(list, 1, "edit"));

        // Once the current version is discarded and the list refreshes, the first row hides both
        // edit and revisefile.
        Store.find("wtp_attfilebase", 11L).set("usablestatus", "-1");
        list.refresh();
        assertFalse(shows(list, 0, "edit"));
        assertFalse(shows(list, 0, "revisefile"));
    }

    @Test
    public void nameLinkOpensDetailAndClosingItReloads() {
        seed();
        ListView list = open(null);
        host.select(list, 11L);
        // Clicks the textname link on row 0, which must open the detail form.
        host.hyperLink(list, "textname", 0);
        FormShowParameter detail = lastShown(list);
        assertEquals("wtp_attfiledetail", detail.getFormId());
        // The Store changes behind the list, so the new number can only appear if closing the
        // detail reloads the list.
        Store.find("wtp_attfilebase", 11L).set("number", "F1-new");
        host.open(detail, new AttFileDetailPlugin()).close();
        assertEquals("F1-new", list.getRows().get(0).getString("number"));

        // With datastatus "-1", clicking the same link gives an error instead.
        Store.find("wtp_attfilebase", 11L).set("datastatus", "-1");
        host.hyperLink(list, "textname", 0);
        assertEquals(1, list.getNotices("error").size());
    }

    @Test
    public void reviseRecordOpensSlideBillAndHistoryViewsOpen() {
        seed();
        ListView list = open(null);
        host.select(list, 11L);
        host.operate(list, "reviserecord");
        // Index 1 is used because index 0 holds the setSlideBillFormId action from opening; the
        // slide receives boid "10" as a string.
        Object[] slide = ((ClientViewProxy) list.getService(IClientViewProxy.class)).getActions().get(1);
        assertEquals("showSlideBill", slide[0]);
        assertEquals("10", ((Map<?, ?>) ((Map<?, ?>) slide[1]).get("params")).get("boid"));

        // The history-authority view is checked through its listHisView custom param, and batch
        // revise through the form id it opens.
        host.operate(list, "hisauthview");
        assertEquals("listHisView", lastShown(list).getCustomParam("listHisView"));
        host.operate(list, "batchreviseview");
        assertEquals("wtp_filebatchrevise", lastShown(list).getFormId());
    }
}
