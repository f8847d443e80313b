/*
 * Tests the attendance-file picker opened from the wtp_attinfo form, and the lookup list served by
 * AttFileBaseList. seed stores six file versions, each differing from baseline A in one attribute,
 * so each assertion isolates one rule: org, current flag, end date, tag attend status or usable
 * status. The list tests page through a lookup of size 2. They check that the count and rows keep
 * coming from the query made at the first refresh, even after new rows are stored.
 */
package kd.wtc.wtp.formplugin.web.attfile;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.db.Store;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtp.formplugin.HostTest;

/**
 * The attendance-file pickers.
 */
public class AttFileF7JobsTest extends HostTest {

    /**
     * PAST is one day after the epoch, so every version has already started. FUTURE is the max end
     * date WTCDateUtils supplies.
     */
    private static final Date PAST = new Date(86400000L);
    private static final Date FUTURE = WTCDateUtils.getMaxEndDate();

    /**
     * Adds one version row with a boid but no id. Every version starts at PAST, so only end
     * decides whether it is still in effect.
     */
    private void version(long boid, String number, long org, long tag, String usable, boolean current, Date end) {
        Store.add("wtp_attfilebase", "boid", boid, "number", number, "org", org, "atttag", tag, "usablestatus", usable,
                "iscurrentversion", current, "bsed", PAST, "bsled", end);
    }

    /**
     * A is the baseline. B differs only by org 2, C by ending two days after the epoch, D by
     * iscurrentversion true, E by tag 8 whose attendstatus is "0", and F by usablestatus "-1". The
     * picker is expected to offer only A and B.
     */
    private void seed() {
        Store.add("wtbd_atttag", "id", 7L, "attendstatus", "1");
        Store.add("wtbd_atttag", "id", 8L, "attendstatus", "0");
        version(10L, "A", 1L, 7L, "0", false, FUTURE);
        version(20L, "B", 2L, 7L, "0", false, FUTURE);
        version(30L, "C", 1L, 7L, "0", false, new Date(2 * 86400000L));
        version(40L, "D", 1L, 7L, "0", true, FUTURE);
        version(50L, "E", 1L, 8L, "0", false, FUTURE);
        version(60L, "F", 1L, 7L, "-1", false, FUTURE);
    }

    private FormView openForm() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wtp_attinfo");
        return host.open(parameter);
    }

    private static List<String> numbers(List<kd.bos.dataentity.entity.DynamicObject> rows) {
        return rows.stream().map(r -> r.getString("number")).sorted().collect(Collectors.toList());
    }

    @Test
    public void filePickerOffersUsableNormalVersionsInEffect() {
        seed();
        FormView form = openForm();
        BeforeF7SelectEvent f7 = host.openF7(form, "attfile", -1);
        // Also checks that the base data controller registered for wtp_attfilebase is
        // AttFileBaseF7FastFilter.
        assertEquals(AttFileBaseF7FastFilter.class.getName(),
                kd.bos.entity.EntityMetadataCache.getBaseDataController("wtp_attfilebase"));
        assertEquals(Arrays.asList("A", "B"), numbers(host.f7Rows(f7)));
    }

    @Test
    public void filePickerKeepsToTheOrgOfTheForm() {
        seed();
        FormView form = openForm();
        // The form's org narrows the picker: org 2 leaves only B, and org 3 matches nothing,
        // giving an empty list rather than every org.
        host.setValue(form, "org", 2L);
        assertEquals(Arrays.asList("B"), numbers(host.f7Rows(host.openF7(form, "attfile", -1))));
        host.setValue(form, "org", 3L);
        assertEquals(Arrays.asList(), numbers(host.f7Rows(host.openF7(form, "attfile", -1))));
    }

    /**
     * Opens bos_listf7 as a lookup of wtp_attfilebase under AttFileBaseList, with filter as its
     * only preset QFilter.
     */
    private ListView openPicker(kd.bos.orm.query.QFilter filter) {
        kd.bos.list.ListShowParameter picker = new kd.bos.list.ListShowParameter();
        picker.setFormId("bos_listf7");
        picker.setBillFormId("wtp_attfilebase");
        picker.setLookUp(true);
        picker.getListFilterParameter().getQFilters().add(filter);
        return host.open(picker, new AttFileBaseList());
    }

    /**
     * Renders each row as number:description, so any description the list fills in shows after the
     * colon.
     */
    private static List<String> shown(ListView list) {
        return list.getRows().stream().map(r -> r.getString("number") + ":" + r.getString("description")).collect(Collectors.toList());
    }

    @Test
    public void filePickerListServesPagesFromItsCachedQuery() {
        // With page size 2, the five rows fall into pages A-B, C-D and E. B and C share boid 2 and
        // both carry the same description, while rows whose boid appears once show none.
        String[][] files = {{"A", "1"}, {"B", "2"}, {"C", "2"}, {"D", "3"}, {"E", "4"}};
        for (String[] file : files) {
            Store.add("wtp_attfilebase", "boid", Long.valueOf(file[1]), "number", file[0], "usablestatus", "0");
        }
        ListView list = openPicker(new kd.bos.orm.query.QFilter("usablestatus", "=", "0"));
        list.setPageSize(2);
        list.refresh();
        String cacheId = list.getPageCache().get("cacheId");
        assertEquals(5, list.getQueryResult().getDataCount());
        assertEquals(Arrays.asList("A:", "B:查看"), shown(list));
        host.turnPage(list, 1);
        assertEquals(Arrays.asList("C:查看", "D:"), shown(list));

        // F is stored after the first refresh. Refreshing keeps the same cacheId and the count of
        // 5, so page 2 still holds only E and page 3 is empty.
        Store.add("wtp_attfilebase", "boid", 5L, "number", "F", "usablestatus", "0");
        list.refresh();
        assertEquals(cacheId, list.getPageCache().get("cacheId"));
        assertEquals(5, list.getQueryResult().getDataCount());
        host.turnPage(list, 2);
        assertEquals(Arrays.asList("E:"), shown(list));
        host.turnPage(list, 3);
        assertEquals(0, list.getRows().size());

        // A new picker runs its own query, so F appears here, the count is 2, and C, now alone on
        // boid 2, has no description.
        ListView narrowed = openPicker(new kd.bos.orm.query.QFilter("number", "in", Arrays.asList("C", "F")));
        assertEquals(Arrays.asList("C:", "F:"), shown(narrowed));
        assertEquals(2, narrowed.getQueryResult().getDataCount());
    }

    @Test
    public void filePickerListServesNothingPastItsCachedQuery() {
        for (String number : new String[] {"A", "B", "C"}) {
            Store.add("wtp_attfilebase", "boid", 1L, "number", number, "usablestatus", "0");
        }
        ListView list = openPicker(new kd.bos.orm.query.QFilter("usablestatus", "=", "0"));
        list.setPageSize(2);
        list.refresh();
        // D and E are stored after the refresh. Page 2 (the third page, since page 1 held C-D
        // earlier) would hold E under a fresh query, but it stays empty because only the cached
        // three rows are served.
        Store.add("wtp_attfilebase", "boid", 2L, "number", "D", "usablestatus", "0");
        Store.add("wtp_attfilebase", "boid", 3L, "number", "E", "usablestatus", "0");
        host.turnPage(list, 2);
        assertEquals(Arrays.asList(), shown(list));
    }
}
