/*
 * Checks that the other-info and state-info lists show only rows of attendance files the current
 * user may see. Each test seeds files and info rows, opens a bos_list page with AttInfoList or
 * AttStateInfoList as plugin, and reads its rows. Rights come from store rows and
 * PermissionServiceHelper. A perm_userorg row narrows the list to that org, a bos_user super-user
 * row lifts the limit, and a deny on the file view right empties the lists. grantBack restores
 * every right after each test. The last test checks which parent page the close button closes.
 */
package kd.wtc.wtp.formplugin.web.attinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.Store;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.wtc.wtp.formplugin.HostTest;
import kd.wtc.wtp.formplugin.web.attstateinfo.AttStateInfoList;

/**
 * The "other info" and state-info lists narrowed by the user's attendance-file permission.
 */
public class AttInfoListsJobsTest extends HostTest {

    /**
     * Runs after every test, including failed ones, so a deny made in one test does not carry into
     * the next.
     */
    @After
    public void grantBack() {
        PermissionServiceHelper.grantAll();
    }

    private static Date day(int d) {
        return new Date(86400000L * d);
    }

    /** Two usable files with normal attendance: boid 100 in org 1 (HQ), boid 200 in org 2. */
    private void seedFiles() {
        Store.add("bos_org", "id", 1L, "name", "HQ");
        Store.add("bos_org", "id", 2L, "name", "Branch");
        Store.add("wtbd_atttag", "id", 7L, "attendstatus", "1");
        // Both files are usable, with usablestatus "0", and carry tag 7; only their org differs.
        Store.add("wtp_attfilebase", "id", 100L, "boid", 100L, "number", "F100", "org", 1L, "atttag", 7L, "usablestatus", "0");
        Store.add("wtp_attfilebase", "id", 200L, "boid", 200L, "number", "F200", "org", 2L, "atttag", 7L, "usablestatus", "0");
    }

    private ListView open(String entity, kd.bos.form.plugin.IFormPlugin plugin, String parentPageId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(entity);
        parameter.setParentPageId(parentPageId);
        return host.open(parameter, plugin);
    }

    private static List<String> numbers(ListView list) {
        return list.getRows().stream().map(r -> r.getString("number")).collect(Collectors.toList());
    }

    @Test
    public void otherInfoListShowsPermittedFilesNewestFirst() {
        seedFiles();
        Store.add("wtp_attinfo", "number", "I1", "attfile", 100L, "createtime", day(1));
        Store.add("wtp_attinfo", "number", "I2", "attfile", 200L, "createtime", day(2));
        Store.add("wtp_attinfo", "number", "I3", "attfile", 100L, "createtime", day(3));
        // With no org rows for the user, every file is visible. Rows come newest createtime first:
        // I3 (day 3), I2 (day 2), I1 (day 1).
        assertEquals(Arrays.asList("I3", "I2", "I1"), numbers(open("wtp_attinfo", new AttInfoList(), null)));

        // One perm_userorg row for org 2 limits the list to file 200, so only I2 remains.
        Store.add("perm_userorg", "user", RequestContext.get().getCurrUserId(), "org", 2L);
        assertEquals(Arrays.asList("I2"), numbers(open("wtp_attinfo", new AttInfoList(), null)));

        // Flagging the current user as a super user shows all three rows again, even though the
        // org row is still there.
        Store.add("bos_user", "id", RequestContext.get().getCurrUserId(), "issuperuser", true);
        assertEquals(Arrays.asList("I3", "I2", "I1"), numbers(open("wtp_attinfo", new AttInfoList(), null)));
    }

    @Test
    public void noViewRightOnFilesLeavesNoRows() {
        seedFiles();
        Store.add("wtp_attinfo", "number", "I1", "attfile", 100L);
        Store.add("wtp_attstateinfo", "number", "S1", "fileboid", 100L);
        // Denying view on wtp_attfilebase empties both lists, even though no org limit is set.
        PermissionServiceHelper.deny(null, "wtp_attfilebase", PermissionServiceHelper.VIEW_PERM_ITEM);
        assertTrue(open("wtp_attinfo", new AttInfoList(), null).getRows().isEmpty());
        assertTrue(open("wtp_attstateinfo", new AttStateInfoList(), null).getRows().isEmpty());
    }

    @Test
    public void stateInfoListShowsRowsOfPermittedAndUsableFiles() {
        seedFiles();
        // File 300 is in org 1 but has usablestatus "-1", so S3 is left out of the state list even
        // with full rights.
        Store.add("wtp_attfilebase", "id", 300L, "boid", 300L, "number", "F300", "org", 1L, "atttag", 7L, "usablestatus", "-1");
        Store.add("wtp_attstateinfo", "number", "S1", "fileboid", 100L);
        Store.add("wtp_attstateinfo", "number", "S2", "fileboid", 200L);
        Store.add("wtp_attstateinfo", "number", "S3", "fileboid", 300L);
        assertEquals(Arrays.asList("S1", "S2"), numbers(open("wtp_attstateinfo", new AttStateInfoList(), null)));

        // Restricting the user to org 1 keeps S1 only. S3 stays out even though its file is also
        // in org 1.
        Store.add("perm_userorg", "user", RequestContext.get().getCurrUserId(), "org", 1L);
        assertEquals(Arrays.asList("S1"), numbers(open("wtp_attstateinfo", new AttStateInfoList(), null)));
    }

    @Test
    public void listsDropTheDefaultOrgNameOfTheirFilterPanel() {
        seedFiles();
        Store.add("wtp_attstateinfo", "number", "S2", "fileboid", 200L);
        Store.add("wtp_attinfo", "number", "I2", "attfile", 200L);
        // without the plugins the panel's default org name "HQ" would leave the Branch rows out
        assertTrue(open("wtp_attstateinfo", new kd.hr.hbp.formplugin.web.HRDataBaseList() { }, null).getRows().isEmpty());
        // Both plugins show the Branch rows that the plain HRDataBaseList subclass above returns
        // empty.
        assertEquals(Arrays.asList("S2"), numbers(open("wtp_attstateinfo", new AttStateInfoList(), null)));
        assertEquals(Arrays.asList("I2"), numbers(open("wtp_attinfo", new AttInfoList(), null)));
    }

    @Test
    public void closeItemClosesOnlyTheRightParent() {
        FormShowParameter relate = new FormShowParameter();
        relate.setFormId("wtp_attfilebaserelateb");
        FormView parent = host.open(relate);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("wtp_attinfo");
        // The list's parent is named by both its page id and the form id wtp_attfilebaserelateb,
        // and close then closes that parent.
        parameter.setParentPageId(parent.getPageId());
        parameter.setParentFormId("wtp_attfilebaserelateb");
        ListView list = host.open(parameter, new AttInfoList());
        host.clickItem(list, "toolbarap", "close", "close");
        assertTrue(parent.isClosed());

        FormView other = host.open(new FormShowParameter());
        // The state list closes its parent even when the parent is a page with no form id.
        ListView stateList = open("wtp_attstateinfo", new AttStateInfoList(), other.getPageId());
        host.clickItem(stateList, "toolbarap", "close", "close");
        assertTrue(other.isClosed());

        FormView third = host.open(new FormShowParameter());
        // The other-info list leaves a parent open when that parent is not wtp_attfilebaserelateb.
        ListView infoList = open("wtp_attinfo", new AttInfoList(), third.getPageId());
        host.clickItem(infoList, "toolbarap", "close", "close");
        assertFalse(third.isClosed());
    }
}
