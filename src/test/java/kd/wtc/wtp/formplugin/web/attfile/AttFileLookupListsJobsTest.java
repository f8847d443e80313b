/*
 * Tests the lookup lists over wtp_attfilebase. Two query lists show only the ids their opener
 * passes, the F7 version picker takes a name and pins a column, and a history list sorts and
 * filters versions. The last test covers the no-permission page and its label. open() builds a
 * list parameter with at most one custom param and the given plugin, while openHis() puts a filter
 * into the list filter parameter as the filter panel would. Rows are seeded straight into the
 * in-memory Store.
 */
package kd.wtc.wtp.formplugin.web.attfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.db.Store;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtp.formplugin.HostTest;
import kd.wtc.wtp.formplugin.web.attfile.rp.AttFileNoPermDefaultPagePlugin;

/**
 * The attendance-file query lists opened with the ids their opener passes, the history
 * lists and the no-permission page.
 */
public class AttFileLookupListsJobsTest extends HostTest {

    private static Date day(int d) {
        // Gives d whole days after 1 Jan 1970 UTC as millis, for example day(5) = 432,000,000 ms.
        return new Date(86400000L * d);
    }

    private ListView open(String key, Object value, IFormPlugin plugin) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("wtp_attfilebase");
        if (key != null) {
            // A null key opens the list with no custom param, which the empty-result test uses.
            parameter.setCustomParam(key, value);
        }
        return host.open(parameter, plugin);
    }

    private static List<String> numbers(ListView list) {
        return list.getRows().stream().map(r -> r.getString("number")).collect(Collectors.toList());
    }

    private void seedThree() {
        Store.add("wtp_attfilebase", "id", 1L, "number", "A");
        Store.add("wtp_attfilebase", "id", 2L, "number", "B");
        Store.add("wtp_attfilebase", "id", 3L, "number", "C");
    }

    @Test
    public void queryListsShowOnlyTheFilesPassedIn() {
        seedThree();
        // The ids are Integers inside a fastjson array, while the stored ids are Longs; the lists
        // must still match ids 1 and 3 to rows A and C.
        JSONArray ids = new JSONArray(Arrays.asList(1, 3));
        assertEquals(Arrays.asList("A", "C"), numbers(open("ids", ids, new AttFileInfoQueryList())));
        assertEquals(Arrays.asList("A", "C"), numbers(open("ids", ids, new SettleAttFileInfoQueryList())));
    }

    @Test
    public void queryListsWithoutIdsShowNothing() {
        seedThree();
        // Both an empty id array and a missing param give an empty list rather than every file.
        assertTrue(open("ids", new JSONArray(), new SettleAttFileInfoQueryList()).getRows().isEmpty());
        assertTrue(open(null, null, new SettleAttFileInfoQueryList()).getRows().isEmpty());
        assertTrue(open(null, null, new AttFileInfoQueryList()).getRows().isEmpty());
    }

    @Test
    public void versionPickerTakesTheNameAndPinsTheVersionColumn() {
        ListView list = open("name", "Alice", new AttFileF7VersionListPlugin());
        assertEquals("Alice", list.getModel().getValue("name"));
        for (IListColumn column : list.getColumns()) {
            // Each column must be fixed exactly when its key is hisversion; the key is the failure
            // message.
            assertEquals(column.getListFieldKey(), "hisversion".equals(column.getListFieldKey()), column.isFixed());
        }
        // Guards against the loop passing only because no column is fixed at all.
        assertTrue(list.getColumns().stream().anyMatch(IListColumn::isFixed));
        // Without the name param, the model's name stays null.
        assertNull(open(null, null, new AttFileF7VersionListPlugin()).getModel().getValue("name"));
    }

    @Test
    public void historyListShowsUsableVersionsByNumberThenNewestStart() {
        // The seeded rows are B [1,9], A [1,4], A [5,9] and a discarded A [6,9]. The expected
        // result A, A, B drops the discarded row and sorts by number, then newest start first, so
        // A starting on day 5 comes first.
        Store.add("wtp_attfilebase", "number", "B", "usablestatus", "0", "bsed", day(1), "bsled", day(9), "modifytime", day(1));
        Store.add("wtp_attfilebase", "number", "A", "usablestatus", "0", "bsed", day(1), "bsled", day(4), "modifytime", day(1));
        Store.add("wtp_attfilebase", "number", "A", "usablestatus", "0", "bsed", day(5), "bsled", day(9), "modifytime", day(2));
        Store.add("wtp_attfilebase", "number", "A", "usablestatus", "-1", "bsed", day(6), "bsled", day(9), "modifytime", day(3));
        ListView list = open(null, null, new AttFileHisList());
        assertEquals(Arrays.asList("A", "A", "B"), numbers(list));
        assertEquals(day(5), list.getRows().get(0).getDate("bsed"));
    }

    @Test
    public void historyListReadsTheStartDateFilterAsOverlap() {
        // A spans days 1–4, B spans 5–9 and C spans 6–7. The filter on bsed is matched against
        // each version's range: a filter from day 3 to day 5 overlaps A and B, a filter equal to
        // day 6 falls inside B and C, and a filter up to day 4 reaches only A.
        Store.add("wtp_attfilebase", "number", "A", "usablestatus", "0", "bsed", day(1), "bsled", day(4));
        Store.add("wtp_attfilebase", "number", "B", "usablestatus", "0", "bsed", day(5), "bsled", day(9));
        Store.add("wtp_attfilebase", "number", "C", "usablestatus", "0", "bsed", day(6), "bsled", day(7));
        assertEquals(Arrays.asList("A", "B"), numbers(openHis(new QFilter("bsed", ">=", day(3)).and(new QFilter("bsed", "<=", day(5))))));
        assertEquals(Arrays.asList("B", "C"), numbers(openHis(new QFilter("bsed", "=", day(6)))));
        assertEquals(Arrays.asList("A"), numbers(openHis(new QFilter("bsed", "<=", day(4)))));
    }

    private ListView openHis(QFilter panelFilter) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("wtp_attfilebase");
        // The filter is added to the list filter parameter, where a filter-panel choice would
        // arrive.
        parameter.getListFilterParameter().getQFilters().add(panelFilter);
        return host.open(parameter, new AttFileHisList());
    }

    @Test
    public void noPermissionPageNamesTheForm() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wtp_attfilenopermpage");
        // The label param carries the form name, and the page must place it inside its fixed
        // message.
        parameter.setCustomParam("tipslabelap", "考勤档案");
        FormView page = host.open(parameter, new AttFileNoPermDefaultPagePlugin());
        assertEquals("对不起，您的\"考勤档案\"查询权限已发生变更，无法进行查看，请重新打开页面。",
                ((Label) page.getControl("tipslabelap")).getText());

        FormShowParameter plain = new FormShowParameter();
        plain.setFormId("wtp_attfilenopermpage");
        FormView without = host.open(plain, new AttFileNoPermDefaultPagePlugin());
        // Without the param, the label text stays null and no message is built.
        assertNull(((Label) without.getControl("tipslabelap")).getText());
    }
}
