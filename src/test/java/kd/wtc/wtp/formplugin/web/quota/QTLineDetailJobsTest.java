/*
 * Exercises the quota line detail list run by QTLineDetailListPlugin: which stored rows it shows,
 * how carry-down figures are added into the shown totals, how a use-date filter is applied, which
 * lines discard and enable refuse, and which forms the add button and hyperlinked cells open. Each
 * test seeds rows with line, which stores a default line that pairs can override, and carryRecord,
 * which links a carry-down record to a line. openList then opens the list over the store.
 */
package kd.wtc.wtp.formplugin.web.quota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.wtc.wtp.formplugin.HostTest;

/**
 * The quota line detail list (QTLineDetailListPlugin) and its data provider.
 */
public class QTLineDetailJobsTest extends HostTest {

    /**
     * Only the order of these four values is used, JAN before MAR before JUN before DEC, as
     * use-period bounds and filter limits.
     */
    private static final Date JAN = new Date(1704067200000L);
    private static final Date MAR = new Date(1709251200000L);
    private static final Date JUN = new Date(1717200000000L);
    private static final Date DEC = new Date(1733011200000L);

    private static BigDecimal dec(String value) {
        return new BigDecimal(value);
    }

    /**
     * Every line defaults to org 1, busstatus 0, source DT-001, a JAN-to-DEC use period,
     * invalidvalue 2 and invalidodvalue 1, with used, frozen and useod values zero. Pairs
     * alternate field name and value, and the i + 1 bound skips a trailing name that has no value.
     */
    private DynamicObject line(String number, Object... pairs) {
        DynamicObject line = Store.add("wtte_qtlinedetail", "number", number, "org", 1L, "busstatus", "0",
                "source", "DT-001", "usestartdate", JAN, "useenddate", DEC, "invalidvalue", dec("2"),
                "invalidodvalue", dec("1"), "usedvalue", BigDecimal.ZERO, "freezevalue", BigDecimal.ZERO,
                "useodvalue", BigDecimal.ZERO);
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            line.set((String) pairs[i], pairs[i + 1]);
        }
        return line;
    }

    /**
     * The record points at the line through qtlinedetail, and the line's carrydownrecord is set to
     * the record, so the link exists from both sides.
     */
    private DynamicObject carryRecord(DynamicObject line, Object... pairs) {
        DynamicObject record = Store.add("wtte_qtcarrydownrecord", "qtlinedetail", line.getPkValue());
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            record.set((String) pairs[i], pairs[i + 1]);
        }
        line.set("carrydownrecord", record);
        return record;
    }

    /**
     * The user filter is placed in the list filter parameter. Null leaves that parameter
     * untouched.
     */
    private ListView openList(QFilter userFilter) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("wtte_qtlinedetail");
        if (userFilter != null) {
            parameter.getListFilterParameter().setFilter(userFilter);
        }
        return host.open(parameter, new QTLineDetailListPlugin());
    }

    /**
     * Finds a shown row by number. get throws if the list left that row out, which fails the test.
     */
    private DynamicObject row(ListView list, String number) {
        return list.getRows().stream().filter(r -> number.equals(r.getString("number"))).findFirst().get();
    }

    @Test
    public void listRowsShowInvalidAndCarriedDownTotalsFromTheCarryRecordsAndLines() {
        DynamicObject carried = line("L1", "fmcdinvalidvalue", dec("0.5"));
        carryRecord(carried, "pastvalue", dec("1"), "canbeodinvlidvalue", dec("0.25"), "settlementvalue", dec("3"),
                "cdedvalue", dec("4"), "carrymethod", "A");
        // L3 has another source and L4 another org, and neither is expected among the shown rows.
        line("L2");
        line("L3", "source", "DT-006");
        line("L4", "org", 2L);
        ListView list = openList(null);

        assertEquals(Arrays.asList("L1", "L2"),
                list.getRows().stream().map(r -> r.getString("number")).sorted().collect(Collectors.toList()));
        DynamicObject l1 = row(list, "L1");
        // 3.75 matches L1's stored 2 plus fmcdinvalidvalue 0.5, pastvalue 1 and canbeodinvlidvalue
        // 0.25. Likewise 1.25 is the stored 1 plus that 0.25, and cdedvalue 7 is settlement 3 plus
        // carried 4.
        assertEquals(0, dec("3.75").compareTo(l1.getBigDecimal("invalidvalue")));
        assertEquals(0, dec("1.25").compareTo(l1.getBigDecimal("invalidodvalue")));
        assertEquals(0, dec("7").compareTo((BigDecimal) l1.get("carrydownrecord.cdedvalue")));
        DynamicObject l2 = row(list, "L2");
        // L2 has no carry record, so its invalid value stays 2 and its carried total shows as zero
        // instead of empty.
        assertEquals(0, dec("2").compareTo(l2.getBigDecimal("invalidvalue")));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) l2.get("carrydownrecord.cdedvalue")));
        // The stored rows keep their own values.
        assertEquals(0, dec("2").compareTo(Store.find("wtte_qtlinedetail", carried.getPkValue()).getBigDecimal("invalidvalue")));
    }

    @Test
    public void useDateFilterKeepsLinesWhoseUsePeriodOverlapsTheRange() {
        line("FIRST_HALF", "useenddate", MAR);
        line("WHOLE_YEAR");
        line("LATER", "usestartdate", new Date(DEC.getTime() + 40L * 86400000L),
                "useenddate", new Date(DEC.getTime() + 90L * 86400000L));
        // Only WHOLE_YEAR overlaps the JUN-to-DEC range. FIRST_HALF ends at MAR, and LATER starts
        // 40 days after DEC.
        QFilter usedate = new QFilter("usedate", ">=", JUN).and(new QFilter("usedate", "<", DEC));
        ListView list = openList(usedate);
        assertEquals(Arrays.asList("WHOLE_YEAR"),
                list.getRows().stream().map(r -> r.getString("number")).collect(Collectors.toList()));
    }

    @Test
    public void discardIsRefusedForCarriedUsedOrSystemInvalidLinesAndConfirmedOtherwise() {
        DynamicObject carried = line("C1");
        carryRecord(carried, "carrymethod", "A");
        DynamicObject used = line("U1", "freezevalue", dec("1.5"));
        DynamicObject system = line("S1", "busstatus", "2");
        DynamicObject clean = line("OK1");
        ListView list = openList(null);

        // With nothing selected, discard only asks for a selection.
        host.operate(list, "discard");
        assertEquals("请选择需要失效的数据。", list.getNotices("tip").get(0));
        // Each refused run adds exactly one tip, naming the first blocking line: C1 because it has
        // a carry record, then U1 whose frozen 1.5 counts as consumed, then S1 whose busstatus 2
        // is system-invalid, which also blocks enabling.
        host.select(list, carried.getPkValue(), used.getPkValue());
        host.operate(list, "discard");
        assertEquals("【C1】明细已结转，无法变更状态。", list.getNotices("tip").get(1));
        host.select(list, used.getPkValue(), system.getPkValue());
        host.operate(list, "discard");
        assertEquals("【U1】明细已被消费，无法变更状态。", list.getNotices("tip").get(2));
        host.select(list, system.getPkValue());
        host.operate(list, "discard");
        assertEquals("【S1】明细的状态是“系统失效”，不允许失效。", list.getNotices("tip").get(3));
        host.operate(list, "qtenable");
        assertEquals("【S1】明细的状态是“系统失效”，不允许生效。", list.getNotices("tip").get(4));

        // A line with no blocker gets a confirm. Answering Yes lets the last operation run
        // uncancelled, shows one success notice and clears the selection.
        host.select(list, clean.getPkValue());
        host.operate(list, "discard");
        assertEquals("失效数据后，状态将变更为失效。失效数据将不再使用。是否继续？", list.getConfirms().get(0).message);
        host.answer(list, MessageBoxResult.Yes);
        List<kd.bos.mvc.form.FormView.OperationRun> runs = list.getOperations();
        assertFalse(runs.get(runs.size() - 1).cancelled);
        assertEquals(Arrays.asList("所选明细数据已失效。"), list.getNotices("success"));
        assertTrue(list.getSelectedRows().isEmpty());
    }

    @Test
    public void addOpensTheAddFormForTheListOrganisation() {
        line("L1");
        ListView list = openList(null);
        // The add form receives the org 1 of the seeded lines as its org custom parameter.
        host.operate(list, "qtadd");
        FormShowParameter shown = list.getShownForms().get(0);
        assertEquals("wtte_qtadd", shown.getFormId());
        assertEquals(1L, (long) (Long) shown.getCustomParam("org"));
    }

    @Test
    public void quotaCellOpensItsDetailFormWhenTheUserMayViewIt() {
        // boid 77 is what the attendance-file link later passes as attfileid, and usedvalueid 501
        // on the line is the detail id the used-value link passes.
        DynamicObject person = Store.add("wtp_attfilebase", "textname", "张三", "boid", 77L);
        DynamicObject used = line("L1", "attfilebo", person, "attfileid", person, "usedvalue", dec("2"), "usedvalueid", 501L,
                "genstartdate", JAN);
        line("L2", "invalidvalue", dec("1"));
        ListView list = openList(null);
        int usedRow = list.getRows().indexOf(row(list, "L1"));

        // The used-value link opens wtte_useddetail with a caption ending in the person's
        // textname. It also passes the detail ids, a map from line pk to detail id, and the
        // clicked field name.
        host.hyperLink(list, "usedvalue", usedRow);
        FormShowParameter shown = list.getShownForms().get(0);
        assertEquals("wtte_useddetail", shown.getFormId());
        assertEquals("已使用明细-张三", shown.getCaption());
        assertEquals(Collections.singletonList(501L), shown.getCustomParam("detailIds"));
        assertEquals(501L, ((Map<?, ?>) shown.getCustomParam("lineToDetailMap")).get(used.getPkValue()));
        assertEquals("usedvalue", shown.getCustomParam("fieldName"));

        // L2 has an invalid value but no generated detail id, so the jump is refused with a tip.
        host.hyperLink(list, "invalidvalue", list.getRows().indexOf(row(list, "L2")));
        assertEquals("定额核算未生成此数据，无法跳转。", list.getNotices("tip").get(0));

        // The person's name opens the attendance file the line belongs to.
        host.hyperLink(list, "attfileid_name", usedRow);
        assertEquals("wtp_attfiledetail", list.getShownForms().get(1).getFormId());
        assertEquals((Object) 77L, list.getShownForms().get(1).getCustomParam("attfileid"));

        // With view permission on the entity denied, the same link gives a permission tip and
        // opens no third form. grantAll in finally restores permissions even when an assert fails.
        PermissionServiceHelper.deny(null, "wtte_qtlinedetail", "47150e89000000ac");
        try {
            host.hyperLink(list, "usedvalue", usedRow);
            assertEquals("无“考勤核算>定额记录>定额明细”的“查看”权限，请检查授权。", list.getNotices("tip").get(1));
            assertEquals(2, list.getShownForms().size());
        } finally {
            PermissionServiceHelper.grantAll();
        }
    }
}
