/*
 * Checks OtSubEdit on wtp_otsub. Each edit to a time slot in "entryentity" is checked for overlap
 * and order, and a bad value is reset to -1. The sub type decides which fields are required and
 * whether slot rows exist. Numeric fields are cleared when out of range. Delete, add and submit
 * enforce the slot row bounds and non-empty slots. rule() stores a type "E" rule whose slots come
 * from start/end pairs.
 */
package kd.wtc.wtp.formplugin.web.overtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.wtc.wtp.formplugin.HostTest;

public class OtSubJobsTest extends HostTest {

    /**
     * A null pk opens a new, unsaved rule.
     */
    private FormView open(Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("wtp_otsub");
        parameter.setPkId(pk);
        return host.open(parameter, new OtSubEdit());
    }

    /** A stored fixed-period rule with the given slots (start, end pairs in seconds, -1 unset). */
    private Object rule(int... times) {
        DynamicObject rule = Store.newObject("wtp_otsub");
        rule.set("subtype", "E");
        // The loop stops when no full pair is left, so a trailing odd value is ignored.
        // rule(28800, 36000, -1, -1) gives two rows, and 20 values give 10 rows.
        for (int i = 0; i + 1 < times.length; i += 2) {
            DynamicObject row = rule.getDynamicObjectCollection("entryentity").addNew();
            row.set("starttime", times[i]);
            row.set("endtime", times[i + 1]);
        }
        return Store.insert(rule).getPkValue();
    }

    private static boolean mustInput(FormView view, String key) {
        return ((FieldEdit) view.getControl(key)).isMustInput();
    }

    @Test
    public void overlappingSlotIsRejectedAndReset() {
        // Row 0 runs from 28800 s to 36000 s (08:00–10:00) and row 1 is unset. The "flexpanelap"
        // panel opens with collapse false.
        FormView view = open(rule(28800, 36000, -1, -1));
        assertEquals(Boolean.FALSE, ((Container) view.getControl("flexpanelap")).getState().get("collapse"));
        // 32400 s (09:00) falls inside row 0, so the overlap tip appears and both start and end of
        // row 1 go back to -1.
        host.setValue(view, "starttime", 32400, 1);
        assertEquals("与现有时间段重叠，请重新选择。", view.getNotices("tip").get(0));
        assertEquals(-1, view.getModel().getValue("starttime", 1));
        assertEquals(-1, view.getModel().getValue("endtime", 1));

        // each edit is a request of its own: the same form checks the next slot again
        host.setValue(view, "starttime", 36000, 1);
        // A start of 36000 s, exactly where row 0 ends, is kept with no new notice, so touching
        // slots do not count as overlapping.
        assertEquals(1, view.getNotices().size());
        assertEquals(36000, view.getModel().getValue("starttime", 1));
        host.setValue(view, "endtime", 37800, 1);
        // Moving the start to 39600 s (11:00), after the 37800 s (10:30) end, gives the order tip
        // and clears the end.
        host.setValue(view, "starttime", 39600, 1);
        assertEquals("结束时间不能早于开始时间。", view.getNotices("tip").get(1));
        assertEquals(-1, view.getModel().getValue("endtime", 1));
    }

    @Test
    public void subTypeDecidesRequiredFieldsAndSlotRows() {
        FormView view = open(null);
        assertTrue(view.getControl("selectsub") instanceof ComboEdit);
        // Type D requires satisfyhours and deducthours and has no slot rows.
        host.setValue(view, "subtype", "D");
        assertTrue(mustInput(view, "satisfyhours"));
        assertTrue(mustInput(view, "deducthours"));
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));

        // Type B drops deducthours and requires selectsub, and choosing "1" in selectsub makes
        // destimes required.
        host.setValue(view, "subtype", "B");
        assertFalse(mustInput(view, "deducthours"));
        assertTrue(mustInput(view, "selectsub"));
        host.setValue(view, "selectsub", "1");
        assertTrue(mustInput(view, "destimes"));

        // Type E adds one slot row and no longer requires selectsub. Type A then requires fixtimes
        // and removes the row.
        host.setValue(view, "subtype", "E");
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        assertFalse(mustInput(view, "selectsub"));
        host.setValue(view, "subtype", "A");
        assertTrue(mustInput(view, "fixtimes"));
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    public void numbersOutsideTheirRangeAreCleared() {
        FormView view = open(null);
        // fixtimes must lie in (0, 9999], so 10000 is cleared to null with a range tip.
        host.setValue(view, "fixtimes", 10000);
        assertNull(view.getModel().getValue("fixtimes"));
        assertEquals("“fixtimes”的取值范围为(0，9999]，请重新输入。", view.getNotices("tip").get(0));

        // A second form keeps the notice count free of the first view's tip. 24 is accepted as is
        // for satisfyhours.
        FormView hours = open(null);
        host.setValue(hours, "satisfyhours", new java.math.BigDecimal("24"));
        assertEquals(new java.math.BigDecimal("24"), hours.getModel().getValue("satisfyhours"));
        assertTrue(hours.getNotices().isEmpty());
    }

    @Test
    public void slotRowsAreBoundedAndCheckedOnSave() {
        // A single unset slot blocks submit with a tip.
        FormView view = open(rule(-1, -1));
        host.operate(view, "submit");
        assertTrue(view.getOperations().get(0).cancelled);
        assertEquals("开始时间与结束时间不能为空。", view.getNotices("tip").get(0));

        EntryGrid grid = view.getControl("entryentity");
        // Deleting the only row is refused, since at least one slot must stay.
        grid.selectRows(0);
        host.operate(view, "deleteentry");
        assertEquals("最少需要保留一条时段。", view.getNotices("tip").get(1));

        // Ten ordered, non-overlapping slots are the maximum. newentry is refused, but the rule
        // still submits.
        FormView full = open(rule(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19));
        host.operate(full, "newentry");
        assertEquals("最多只允许新增10条分录数据。", full.getNotices("tip").get(0));
        host.operate(full, "submit");
        assertFalse(full.getOperations().get(1).cancelled);
    }
}
