/*
 * Tests InValidExBillList on the invalid-exception bill list. Filters are passed in through the
 * list filter parameter, and each test then reads back the rows the list shows. A "billdate"
 * filter is turned into an overlap test against each bill's start and end dates, nested filters
 * included. The "handle" operation opens the source list for the selected bills' single type, and
 * "recover" clears the selection and reloads the list.
 */
package kd.wtc.wtp.formplugin.web.invalidexbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtp.formplugin.HostTest;

public class InValidExBillListJobsTest extends HostTest {

    /**
     * Day d as a Date d whole days after the epoch, with 86400000 ms in a day, so day(2) is
     * 172800000 ms.
     */
    private static Date day(int d) {
        return new Date(86400000L * d);
    }

    /**
     * The filters are added before the list opens, so the plugin sees them when the list loads.
     */
    private ListView open(QFilter... filters) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("wtp_invalidexbill");
        parameter.getListFilterParameter().getQFilters().addAll(Arrays.asList(filters));
        return host.open(parameter, new InValidExBillList());
    }

    /**
     * Stores one bill with its source bill id, its source entry id and a start and end day.
     */
    private DynamicObject bill(String number, String type, long billId, long entryId, int start, int end) {
        return Store.add("wtp_invalidexbill", "number", number, "billtype", type, "billid", billId,
                "billentryid", entryId, "startdate", day(start), "enddate", day(end));
    }

    private List<String> shown(ListView list) {
        return list.getRows().stream().map(r -> r.getString("number")).sorted().collect(Collectors.toList());
    }

    @Test
    public void billDateFiltersBecomeRangeOverlapTests() {
        bill("EARLY", "VA", 1L, 0L, 1, 3);
        bill("SPAN", "VA", 2L, 0L, 4, 12);
        bill("LATE", "VA", 3L, 0L, 11, 15);
        // ">= 10" keeps the bills that end on day 10 or later: SPAN ends on 12 and LATE on 15, and
        // EARLY, which ends on 3, drops out.
        assertEquals(Arrays.asList("LATE", "SPAN"), shown(open(new QFilter("billdate", ">=", day(10)))));
        // "<= 5" keeps the bills that start by day 5: EARLY starts on 1 and SPAN on 4, and LATE,
        // which starts on 11, drops out.
        assertEquals(Arrays.asList("EARLY", "SPAN"), shown(open(new QFilter("billdate", "<=", day(5)))));
        QFilter nested = new QFilter("billtype", "=", "VA").and(new QFilter("billdate", ">=", day(5)))
                .and(new QFilter("billdate", "<=", day(10)));
        // Inside an AND chain both date bounds still apply, and only SPAN (4 to 12) overlaps days
        // 5 to 10.
        assertEquals(Arrays.asList("SPAN"), shown(open(nested)));
        // a billdate value that is not a date no longer restricts the list
        assertEquals(3, open(new QFilter("billdate", "=", "x")).getRows().size());
    }

    @Test
    public void handleOpensTheSourceListOfOneBillType() {
        DynamicObject va1 = bill("V1", "VA", 501L, 0L, 1, 2);
        DynamicObject va2 = bill("V2", "VA", 502L, 0L, 1, 2);
        DynamicObject sc = bill("S1", "SC", 601L, 6011L, 1, 2);
        DynamicObject bad = bill("B1", "BAD", 701L, 7011L, 1, 2);
        ListView list = open();

        host.select(list, va1.getPkValue(), va2.getPkValue());
        host.operate(list, "handle");
        ListShowParameter shown = (ListShowParameter) list.getShownForms().get(0);
        assertEquals("wtam_vabilllist", shown.getBillFormId());
        assertEquals("wtam", shown.getAppId());
        // For type "VA" the source bill ids become the link-query pks, and as strings they become
        // the "billIds" parameter too.
        assertEquals(Arrays.asList(501L, 502L), shown.getLinkQueryPkIds());
        assertEquals(Arrays.asList("501", "502"), shown.getCustomParam("billIds"));

        host.select(list, sc.getPkValue());
        host.operate(list, "handle");
        shown = (ListShowParameter) list.getShownForms().get(1);
        assertEquals("wtpm_signcardlist", shown.getBillFormId());
        assertEquals("wtpm", shown.getAppId());
        // For type "SC" the entry id, 6011, is the link key, not the bill id.
        assertEquals(Arrays.asList(6011L), shown.getLinkQueryPkIds());

        host.select(list, bad.getPkValue());
        host.operate(list, "handle");
        shown = (ListShowParameter) list.getShownForms().get(2);
        // A type with no match of its own falls through to the supplementary sign-card list under
        // app "wtam".
        assertEquals("wtpm_supsignlist", shown.getBillFormId());
        assertEquals("wtam", shown.getAppId());

        host.select(list, va1.getPkValue(), sc.getPkValue());
        host.operate(list, "handle");
        // Mixed bill types open nothing, so the shown-form count stays at 3 and a tip is posted.
        assertEquals(3, list.getShownForms().size());
        assertEquals("请选择相同单据类型。", list.getNotices("tip").get(0));
    }

    @Test
    public void recoverClearsSelectionAndReloads() {
        DynamicObject one = bill("V1", "VA", 501L, 0L, 1, 2);
        ListView list = open();
        host.select(list, one.getPkValue());
        // This row is added after the list has loaded, so only a reload can show it.
        Store.add("wtp_invalidexbill", "number", "NEW");
        host.operate(list, "recover");
        assertTrue(list.getSelectedRows().isEmpty());
        assertEquals(2, list.getRows().size());
    }
}
