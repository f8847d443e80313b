/*
 * Tests open the attendance-file list on bos_treelist, either as a plain list with
 * AttFileAdminOrgPermTreeListPlugin or as a picker with AttFileAdminOrgPermF7TreeListPlugin. Each
 * test seeds a four-org tree and four files. The plain-list tests check tree-node filtering with
 * and without chkincludechild, restriction to orgs granted in perm_userorg, and which filter popup
 * each button opens. The picker tests check date-scope filtering, the stopped-file toggle carried
 * through the list's page cache, and the parent page's org custom params, which are swapped while
 * the picker is open and restored on close. They also check the row cap read from a system
 * property and the onlyShowList and hidden-date layouts.
 */
package kd.wtc.wtp.formplugin.web.attfile.treelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.Store;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.wtc.wtp.formplugin.HostTest;

/**
 * The attendance-file lists on the admin-org tree, as a list and as a picker, and the
 * tree's filter popup.
 */
public class AttFileOrgTreeListJobsTest extends HostTest {

    /**
     * The value is in epoch milliseconds, so day(d) is d days after 1970-01-01 UTC; day(10) and
     * day(20) are the 1970-01-11 and 1970-01-21 bounds used in the dateScope below.
     */
    private static Date day(int d) {
        return new Date(86400000L * d);
    }

    /** Orgs 1 (root), 2 and 3 under it, 4 under 2; files by number F1..F4 on those orgs, F3 stopped. */
    private void seed() {
        Store.add("haos_adminorghr", "id", 1L, "name", "Group");
        Store.add("haos_adminorghr", "id", 2L, "name", "North", "parentorg", 1L);
        Store.add("haos_adminorghr", "id", 3L, "name", "South", "parentorg", 1L);
        Store.add("haos_adminorghr", "id", 4L, "name", "North-A", "parentorg", 2L);
        // Tag 7 is attending and tag 8 is not, which makes F3 the stopped file that the picker
        // hides unless chkshowdisablefile is on.
        Store.add("wtbd_atttag", "id", 7L, "attendstatus", "1");
        Store.add("wtbd_atttag", "id", 8L, "attendstatus", "0");
        // The ranges are F1 days 1–30, F2 days 1–5, F3 days 1–30 and F4 days 25–30. Against a
        // scope of days 10–20, only F1 overlaps: F2 ends earlier, F4 starts later and F3 is
        // stopped.
        file("F1", 1L, 7L, day(1), day(30));
        file("F2", 2L, 7L, day(1), day(5));
        file("F3", 3L, 8L, day(1), day(30));
        file("F4", 4L, 7L, day(25), day(30));
    }

    private void file(String number, long org, long tag, Date start, Date end) {
        Store.add("wtp_attfilebase", "number", number, "affiliateadminorg", org, "atttag", tag, "bsed", start, "bsled", end);
    }

    private static List<String> numbers(ListView list) {
        // Sorting makes the assertions independent of the order in which rows come back.
        return list.getRows().stream().map(r -> r.getString("number")).sorted().collect(Collectors.toList());
    }

    private ListShowParameter parameter(boolean lookUp) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_treelist");
        parameter.setBillFormId("wtp_attfilebase");
        // lookUp true turns the same form into the picker used by the F7 tests.
        parameter.setLookUp(lookUp);
        return parameter;
    }

    @Test
    public void treeListFollowsTheClickedNodeAndIncludeChild() {
        seed();
        ListView list = host.open(parameter(false), new AttFileAdminOrgPermTreeListPlugin());
        // The plain list shows the stopped F3 as well, unlike the picker.
        assertEquals(Arrays.asList("F1", "F2", "F3", "F4"), numbers(list));
        host.clickTreeNode(list, "2");
        assertEquals(Arrays.asList("F2"), numbers(list));
        // Ticking the checkbox does not requery by itself; the node is clicked again to bring in
        // F4 from org 4 under org 2.
        host.setValue(list, "chkincludechild", true);
        host.clickTreeNode(list, "2");
        assertEquals(Arrays.asList("F2", "F4"), numbers(list));
        host.clickTreeNode(list, "1");
        assertEquals(Arrays.asList("F1", "F2", "F3", "F4"), numbers(list));
    }

    @Test
    public void treeListKeepsToTheOrgsTheUserMayView() {
        seed();
        // The user is granted org 2 only, yet F4 appears at open, so the org 4 child under 2 also
        // counts; clicking the root with include-child still never yields F1 or F3.
        Store.add("perm_userorg", "user", RequestContext.get().getCurrUserId(), "org", 2L);
        ListView list = host.open(parameter(false), new AttFileAdminOrgPermTreeListPlugin());
        assertEquals(Arrays.asList("F2", "F4"), numbers(list));
        host.clickTreeNode(list, "2");
        host.operate(list, "refresh");
        assertEquals(Arrays.asList("F2"), numbers(list));
        host.setValue(list, "chkincludechild", true);
        host.clickTreeNode(list, "1");
        assertEquals(Arrays.asList("F2", "F4"), numbers(list));
    }

    @Test
    public void treeFilterButtonOpensThePopupOfItsMode() {
        seed();
        ListView list = host.open(parameter(false), new AttFileAdminOrgPermTreeListPlugin());
        // In list mode the F7 filter button opens nothing; only btntreefilter opens
        // wtbs_orgtreefiter, floating right-center and anchored to that button.
        host.click(list, "btntreefilterf7");
        assertTrue(list.getShownForms().isEmpty());
        host.click(list, "btntreefilter");
        FormShowParameter popup = list.getShownForms().get(0);
        assertEquals("wtbs_orgtreefiter", popup.getFormId());
        assertEquals(FloatingDirection.RightCenter, popup.getOpenStyle().getFloatingDirection());
        assertEquals("btntreefilter", popup.getOpenStyle().getTargetKey());
    }

    @Test
    public void pickerListsNormalFilesInTheDateScopeAndSwapsTheParentsOrgParams() {
        seed();
        FormShowParameter parentParameter = new FormShowParameter();
        parentParameter.setFormId("wtp_attfilebase");
        // The parent page starts with haos_adminorghr and adminorg; while the picker is open these
        // are replaced by its orgEntityId and orgField values.
        parentParameter.setCustomParam("customHREntityNumber", "haos_adminorghr");
        parentParameter.setCustomParam("custom_parent_f7_prop", "adminorg");
        FormView parent = host.open(parentParameter);
        ListShowParameter picker = parameter(true);
        picker.setParentPageId(parent.getPageId());
        picker.setMultiSelect(true);
        picker.setCustomParam("orgEntityId", "haos_adminorgstruct");
        picker.setCustomParam("orgField", "affiliateadminorg");
        picker.setCustomParam("orgAppId", "wtam");
        // allowEdit false makes daterange disabled, and multi-select shows the selected-list
        // panel.
        picker.setCustomParam("dateScope", "{\"startDate\":\"1970-01-11\",\"endDate\":\"1970-01-21\",\"allowCustomDate\":true,\"allowEdit\":false}");
        ListView list = host.open(picker, new AttFileAdminOrgPermF7TreeListPlugin());

        assertEquals("haos_adminorgstruct", parentParameter.getCustomParam("customHREntityNumber"));
        assertEquals("affiliateadminorg", parentParameter.getCustomParam("custom_parent_f7_prop"));
        assertEquals("wtam", picker.getAppId());
        assertFalse(list.isEnable("daterange"));
        assertTrue(list.isVisible("selectedlistap"));
        assertEquals(Arrays.asList("F1"), numbers(list));

        // Moving the end to day 26 refilters without a loading state and brings in F4, which
        // starts on day 25.
        host.setValue(list, "enddate", day(26));
        assertFalse(list.isLoading());
        assertEquals(Arrays.asList("F1", "F4"), numbers(list));

        host.click(list, "btntreefilterf7");
        FormShowParameter popupParameter = list.getShownForms().get(0);
        assertEquals("wtc_attfileorgtreefiter", popupParameter.getFormId());
        FormView popup = host.open(popupParameter, new AttFileOrgTreeListFilterTemplatePlugin());
        assertEquals(Boolean.FALSE, popup.getModel().getValue("chkshowdisablefile"));
        // Ticking the box closes the popup, stores "true" in the list's page cache and shows the
        // stopped F3.
        host.setValue(popup, "chkshowdisablefile", true);
        assertTrue(popup.isClosed());
        assertFalse(popup.isLoading());
        assertEquals("true", list.getPageCache().get("chkshowdisablefile"));
        assertEquals(Arrays.asList("F1", "F3", "F4"), numbers(list));

        host.click(list, "btntreefilterf7");
        // Reopening the popup passes the cached flag back as a custom param, so the box reopens
        // ticked.
        assertEquals("true", list.getShownForms().get(1).getCustomParam("chkshowdisablefile"));

        host.close(list);
        assertEquals("haos_adminorghr", parentParameter.getCustomParam("customHREntityNumber"));
        assertEquals("adminorg", parentParameter.getCustomParam("custom_parent_f7_prop"));
    }

    @Test
    public void pickerWithoutOrgParamsLeavesTheParentsParamsOnClose() {
        seed();
        FormShowParameter parentParameter = new FormShowParameter();
        parentParameter.setFormId("wtp_attfilebase");
        // The picker sets no orgEntityId or orgField, so closing it must leave this param
        // unchanged.
        parentParameter.setCustomParam("custom_parent_f7_prop", "affiliateadminorg");
        ListShowParameter picker = parameter(true);
        picker.setParentPageId(host.open(parentParameter).getPageId());
        host.close(host.open(picker, new AttFileAdminOrgPermF7TreeListPlugin()));
        assertEquals("affiliateadminorg", parentParameter.getCustomParam("custom_parent_f7_prop"));
    }

    @Test
    public void pickerWithoutDateScopeCoversTodayAndCapsTheRowsItReturns() {
        seed();
        // Only NOW falls on today, against the 1970 seed files, which shows that the scope
        // defaults to cover today when none is given.
        Date today = kd.wtc.wtbs.common.util.WTCDateUtils.getZeroDate(new Date());
        file("NOW", 1L, 7L, today, today);
        // Caps selection at 1 row through a system property that this test sets and never clears.
        System.setProperty("wtc.param.kd.wtc.wtp.attfile.maxSelectRows", "1");
        ListShowParameter picker = parameter(true);
        // onlyShowList collapses the tree pane to a 0% split, so clicking node 2 leaves the rows
        // unchanged.
        picker.setCustomParam("onlyShowList", "true");
        ListView list = host.open(picker, new AttFileAdminOrgPermF7TreeListPlugin());
        assertEquals(Arrays.asList("NOW"), numbers(list));
        assertEquals("0%", list.getControlMetadata().get("splitcontainerap").get("splitPosition"));
        host.clickTreeNode(list, "2");
        assertEquals(Arrays.asList("NOW"), numbers(list));

        host.select(list, list.getRows().get(0).getPkValue());
        host.click(list, "btnok");
        assertTrue(list.getNotices("error").isEmpty());
        // Selecting primary keys 1 and 2 exceeds the cap of 1, so OK posts an error notice naming
        // that cap.
        host.select(list, 1L, 2L);
        host.click(list, "btnok");
        assertEquals("不能选择超过1条。", list.getNotices("error").get(0));

        ListShowParameter hidden = parameter(true);
        hidden.setMultiSelect(false);
        // visible false hides datescopeflex and leaves startdate null, and single select hides
        // selectedlistap.
        hidden.setCustomParam("dateScope", "{\"visible\":false}");
        ListView noDates = host.open(hidden, new AttFileAdminOrgPermF7TreeListPlugin());
        assertFalse(noDates.isVisible("datescopeflex"));
        assertNull(noDates.getModel().getValue("startdate"));
        assertFalse(noDates.isVisible("selectedlistap"));
    }
}
