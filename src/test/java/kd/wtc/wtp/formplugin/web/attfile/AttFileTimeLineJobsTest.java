/*
 * Tests the timeline list embedded in a file page, which lists the versions of boid 100 and sums
 * up their changes in showinfo1. open sets the join value and the timeline flag that the plugin
 * reads. Switching billlistap between gridview and cardview toggles that flag, the version panel,
 * the valid-only filter and the fseq numbering. The timeline of a discarded file hides its editing
 * buttons and counts nothing.
 */
package kd.wtc.wtp.formplugin.web.attfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.db.Store;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtp.formplugin.HostTest;

/**
 * The history timeline of one attendance file, in grid and card view.
 */
public class AttFileTimeLineJobsTest extends HostTest {

    private static Date day(int d) {
        return new Date(86400000L * d);
    }

    /** File boid 100: three versions (expired, in effect, discarded) and its current row; another file's version. */
    private void seed(String usable) {
        Store.add("wtbd_atttag", "id", 7L, "attendstatus", "1");
        // Every row is seeded with fseq 5, so any other value shows that the card view renumbered
        // the rows.
        Store.add("wtp_attfilebase", "id", 100L, "boid", 100L, "number", "F0", "iscurrentversion", true, "datastatus", "1",
                "usablestatus", usable, "atttag", 7L, "fseq", 5);
        Store.add("wtp_attfilebase", "boid", 100L, "number", "F1", "iscurrentversion", false, "datastatus", "2",
                "usablestatus", usable, "atttag", 7L, "fseq", 5);
        Store.add("wtp_attfilebase", "boid", 100L, "number", "F2", "iscurrentversion", false, "datastatus", "1",
                "usablestatus", usable, "atttag", 7L, "fseq", 5);
        Store.add("wtp_attfilebase", "boid", 100L, "number", "F3", "iscurrentversion", false, "datastatus", "-1",
                "usablestatus", usable, "atttag", 7L, "fseq", 5);
        Store.add("wtp_attfilebase", "boid", 200L, "number", "G1", "iscurrentversion", false, "datastatus", "1",
                "usablestatus", usable, "atttag", 7L, "fseq", 5);
    }

    /** The timeline is embedded in the file's page, joined on boid. */
    private ListView open(Object joinValue, String timeline) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("wtp_attfilebase");
        parameter.setCustomParam("embedform_joinfieldvalue", joinValue);
        parameter.setCustomParam("timeline", timeline);
        // The list itself is filtered to boid 100 and ordered by number, so rows come back as F0
        // to F3 and G1 never appears.
        parameter.getListFilterParameter().setFilter(new QFilter("boid", "=", 100L));
        parameter.getListFilterParameter().setOrderBy("number");
        return host.open(parameter, new AttFileTimeLineList());
    }

    private static List<String> numbers(ListView list) {
        return list.getRows().stream().map(r -> r.getString("number")).collect(Collectors.toList());
    }

    private static List<Integer> seqs(ListView list) {
        return list.getRows().stream().map(r -> r.getInt("fseq")).collect(Collectors.toList());
    }

    @Test
    public void timelineCountsChangesAndSwitchesToCardsWithValidOnly() {
        seed("0");
        ListView list = open("100", null);
        // Three matches the non-current rows F1 to F3 of boid 100. Two leaves out F3, whose
        // datastatus is -1.
        assertEquals("考勤管理信息总的变动次数：3。其中，有效记录数：2。", list.getModel().getValue("showinfo1"));
        // The summary field is also sent to the client as an updated key.
        assertTrue(list.getUpdatedKeys().contains("showinfo1"));
        assertTrue(list.isVisible("modify"));
        // Grid view shows the stored fseq unchanged.
        assertEquals(Arrays.asList(5, 5, 5, 5), seqs(list));

        host.select(list, list.getRows().get(0).getPkValue());
        // Switching to cards sets the timeline flag, shows the version panel and clears the
        // earlier selection.
        host.activeView(list, "billlistap", "cardview");
        assertEquals("true", list.getFormShowParameter().getCustomParam("timeline"));
        assertTrue(list.isVisible("textempposorgrelpanelap"));
        assertTrue(list.getSelectedRows().isEmpty());
        // In card view fseq is 1 only on the last row of the page: 0,0,0,1 for four rows, and 0,1
        // below for a page of two.
        assertEquals(Arrays.asList(0, 0, 0, 1), seqs(list));

        host.setValue(list, "showvalid", true);
        // The valid-only switch drops F3, whose datastatus is -1.
        assertEquals(Arrays.asList("F0", "F1", "F2"), numbers(list));
        list.setPageSize(2);
        list.refresh();
        assertEquals(Arrays.asList(0, 1), seqs(list));

        list.setPageSize(1000);
        host.activeView(list, "billlistap", "gridview");
        assertNull(list.getFormShowParameter().getCustomParam("timeline"));
        assertFalse(list.isVisible("textempposorgrelpanelap"));
        // Back in grid view all four rows return, even though showvalid is still set.
        assertEquals(Arrays.asList("F0", "F1", "F2", "F3"), numbers(list));
    }

    @Test
    public void timelineOpenedAsCardsOfADiscardedFile() {
        seed("-1");
        // Here the flag arrives already set and the join value is a Long, so the list opens
        // directly in card view.
        ListView list = open(100L, "true");
        assertFalse(list.isVisible("modify"));
        assertFalse(list.isVisible("edit"));
        assertFalse(list.isVisible("new"));
        assertFalse(list.isVisible("tbexport"));
        // The list allows only a single selection.
        assertFalse(((BillList) list.getControl("billlistap")).isMulti());
        assertEquals(Arrays.asList(0, 0, 0, 1), seqs(list));
        // discarded files are not counted
        assertEquals("考勤管理信息总的变动次数：0。其中，有效记录数：0。", list.getModel().getValue("showinfo1"));
    }

    @Test
    public void timelineWithoutANumericFileCountsNothing() {
        seed("0");
        // A join value that is not a number counts zero, while the modify button stays for the
        // usable file.
        ListView list = open("abc", null);
        assertEquals("考勤管理信息总的变动次数：0。其中，有效记录数：0。", list.getModel().getValue("showinfo1"));
        assertTrue(list.isVisible("modify"));
    }
}
