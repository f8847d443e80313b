/*
 * Drives VacationBaseSetPlugin through the in-memory host. seed stores a wtp_vabaseset record,
 * open shows it as a bill in a chosen history-page mode, and each test then sets values or runs
 * operations through host and checks model values, control states, notices and stored rows.
 * Notices, operations and shown forms are read by index, so the order of calls in a test fixes
 * which entry each assertion checks.
 */
package kd.wtc.wtp.formplugin.web.vacation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.Store;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.wtc.wtbs.business.history.service.WTCHisService;
import kd.wtc.wtp.formplugin.HostTest;

public class VacationBaseSetJobsTest extends HostTest {

    /**
     * Stores a record with eight defaults (unit "B", five flags false, timecalctype and
     * halfdaytype "A") and then lays the given key/value pairs over them, so seed("unit", "A")
     * gives unit "A" and keeps the rest.
     */
    private DynamicObject seed(Object... pairs) {
        DynamicObject stored = Store.add("wtp_vabaseset", "unit", "B", "isahead", false, "isrepair", false,
                "isaheadmax", false, "isspecialholiday", false, "isallowoverlap", false, "timecalctype", "A",
                "halfdaytype", "A");
        // The i + 1 < length bound drops a trailing key that has no value, and the cast makes a
        // non-String key throw ClassCastException.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            stored.set((String) pairs[i], pairs[i + 1]);
        }
        return stored;
    }

    /**
     * The stored record's pk makes the plugin load that record. The history mode travels as the
     * enum name under WTCHisService.HIS_PAGE.
     */
    private FormView open(DynamicObject stored, HisPageEnum page) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("wtp_vabaseset");
        parameter.setPkId(stored.getPkValue());
        parameter.setCustomParam(WTCHisService.HIS_PAGE, page.name());
        return host.open(parameter, new VacationBaseSetPlugin());
    }

    /**
     * Casts to FieldEdit, so a key whose control is of another type throws ClassCastException.
     */
    private static boolean mustInput(FormView view, String key) {
        return ((FieldEdit) view.getControl(key)).isMustInput();
    }

    @Test
    public void repairAndAheadRulesAreRequiredAndStored() {
        // Scene field configs whose ids the plugin must map the stored personinfo paths to.
        Store.add("wtbd_scenefieldcfg", "id", 1800047119101350912L, "name", "结婚登记日期");
        Store.add("wtbd_scenefieldcfg", "id", 1800059615736517632L, "name", "出生日期");
        // The *_real fields hold what is stored, and the plain fields are what the form shows.
        // personinfo is stored as field paths and shown as config ids.
        FormView view = open(seed("maxrepairtime_real", 3, "excessval_real", 5, "personinfo",
                "hrpi_fertilityinfo.birthday,hrpi_pernontspro.marriageregistdate"), HisPageEnum.NOT_HIS_PAGE);
        assertEquals(3, view.getModel().getValue("maxrepairtime"));
        assertEquals(5, view.getModel().getValue("excessval"));
        // The ids follow the stored path order (birthday first, then marriage date).
        assertEquals("1800059615736517632,1800047119101350912", view.getModel().getValue("personinfo"));
        // The combo captions follow the order the configs were added to Store, not the stored
        // order.
        assertEquals(java.util.Arrays.asList("结婚登记日期", "出生日期"), ((ComboEdit) view.getControl("personinfo"))
                .getComboItems().stream().map(item -> item.getCaption().getLocaleValue()).collect(Collectors.toList()));
        // specialdaytype is not seeded, yet it must show "A".
        assertEquals("A", view.getModel().getValue("specialdaytype"));
        // Filling display fields on load must not mark the model as changed.
        assertFalse(view.getModel().getDataChanged());

        // Turning repair on must make both repair fields required.
        host.setValue(view, "isrepair", true);
        assertTrue(mustInput(view, "repairperiod"));
        assertTrue(mustInput(view, "maxrepairtime"));
        host.setValue(view, "repairperiod", "A");
        // The fraction is dropped, not rounded: 2.7 stores 2.
        host.setValue(view, "maxrepairtime", new BigDecimal("2.7"));
        assertEquals(2, view.getModel().getValue("maxrepairtime_real"));

        host.setValue(view, "isahead", true);
        host.setValue(view, "maxaheadtime", new BigDecimal("4"));
        // With ahead on and no aheadperiod, the plugin cancels save (operation 0) and posts the
        // first tip.
        host.operate(view, "save");
        assertTrue(view.getOperations().get(0).cancelled);
        assertEquals("请按要求填写“提前调休周期”。", view.getNotices("tip").get(0));

        host.setValue(view, "aheadperiod", "B");
        host.setValue(view, "isaheadmax", true);
        host.setValue(view, "aheadmaxvalfield", 6);
        // Here the plugin lets save run, and it fails on the missing unit: the message is in
        // operation 1's result, not a cancel.
        host.operate(view, "save");
        assertEquals("[aheadmaxunit] is required.", view.getOperations().get(1).result.getMessage());
        host.setValue(view, "aheadmaxunit", "B");
        host.operate(view, "save");
        assertTrue(view.getOperations().get(2).result.isSuccess());
        // Reads the record back from Store to show the displayed values were written to their
        // stored twins.
        DynamicObject saved = Store.find("wtp_vabaseset", view.getModel().getDataEntity().getPkValue());
        // maxaheadtime 4 is saved as 4, aheadmaxvalfield 6 as aheadmaxval, and the repair value 2
        // set earlier is kept.
        assertEquals(4, saved.get("maxaheadtime_real"));
        assertEquals(6, saved.get("aheadmaxval"));
        assertEquals(2, saved.get("maxrepairtime_real"));
    }

    @Test
    public void reopenedAheadRuleRequiresTheFieldsItsEditRequired() {
        // Ahead is already on when the form opens, so its fields must be required from load and
        // not only after an edit.
        FormView view = open(seed("isahead", true, "aheadperiod", "B", "maxaheadtime_real", 4), HisPageEnum.NOT_HIS_PAGE);
        assertTrue(mustInput(view, "aheadperiod") && mustInput(view, "maxaheadtime"));
        assertFalse("the stored twin is not typed into", mustInput(view, "maxaheadtime_real"));
    }

    @Test
    public void specialHolidayNeedsHoursAndKeepsBabyRowsInOrder() {
        // Unit "A" (not hours) must make the plugin refuse special holiday: the flag reverts to
        // false and a tip is posted.
        FormView view = open(seed("unit", "A"), HisPageEnum.NOT_HIS_PAGE);
        host.setValue(view, "isspecialholiday", true);
        assertEquals(Boolean.FALSE, view.getModel().getValue("isspecialholiday"));
        assertEquals("特殊假期的时长单位须为“小时”。", view.getNotices("tip").get(0));

        // With unit "B" the switch is accepted. It clears isapplyspan, makes breasttime required
        // and fills three baby rows numbered 1 to 3, and row 3 has offtimeperday 3.
        host.setValue(view, "unit", "B");
        host.setValue(view, "isapplyspan", true);
        host.setValue(view, "isspecialholiday", true);
        assertEquals(Boolean.FALSE, view.getModel().getValue("isapplyspan"));
        assertTrue(mustInput(view, "breasttime"));
        DynamicObjectCollection babies = view.getModel().getEntryEntity("wtp_vabasesetbreast");
        assertEquals(java.util.Arrays.asList(1, 2, 3), babies.stream().map(r -> r.get("babynum")).collect(Collectors.toList()));
        assertEquals(3, babies.get(2).get("offtimeperday"));

        EntryGrid grid = view.getControl("wtp_vabasesetbreast");
        // Row index 1 is not the last row, so deleteentry is refused with the second tip.
        grid.selectRows(1);
        host.operate(view, "deleteentry");
        assertEquals("只能删除最后一条宝宝信息。", view.getNotices("tip").get(1));
        // Index 2 is the last row, so this delete (operation 1) is not cancelled.
        grid.selectRows(2);
        host.operate(view, "deleteentry");
        assertFalse(view.getOperations().get(1).cancelled);

        // Seven more rows bring the entry to the cap, so the following newentry (operation 2) is
        // cancelled with the limit tip.
        for (int i = 0; i < 7; i++) {
            host.addEntryRow(view, "wtp_vabasesetbreast");
        }
        host.operate(view, "newentry");
        assertTrue(view.getOperations().get(2).cancelled);
        assertEquals("最多只能添加10条宝宝信息。", view.getNotices("tip").get(2));

        // Overlap is allowed but no overlap type is listed, so submit posts the fourth tip.
        host.setValue(view, "isallowoverlap", true);
        host.operate(view, "submit");
        assertEquals("哺乳假允许与其他假期重叠时，请添加可重叠的假期类型。", view.getNotices("tip").get(3));

        // Turning special holiday off empties the baby entry.
        host.setValue(view, "isspecialholiday", false);
        assertEquals(0, view.getModel().getEntryRowCount("wtp_vabasesetbreast"));
    }

    @Test
    public void overlapTypesComeFromThePickerAndRowPickerHidesThem() {
        // Three types; only ANNUAL and SICK are picked, and MARRIAGE is left to show what the row
        // picker still offers.
        DynamicObject annual = Store.add("wtbd_vacationtype", "number", "ANNUAL");
        DynamicObject sick = Store.add("wtbd_vacationtype", "number", "SICK");
        Store.add("wtbd_vacationtype", "number", "MARRIAGE");
        FormView view = open(seed(), HisPageEnum.NOT_HIS_PAGE);

        assertTrue(view.getControl("overlapvatype") instanceof MulBasedataEdit);
        // newtypeentry opens a multi-select list of types; its returned rows fill vatypeentry in
        // picked order.
        host.operate(view, "newtypeentry");
        ListShowParameter shown = (ListShowParameter) view.getShownForms().get(0);
        assertTrue(shown.isMultiSelect());
        ListView picker = host.open(shown);
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(annual.getPkValue()));
        picked.add(new ListSelectedRow(sick.getPkValue()));
        picker.returnDataToParent(picked);
        host.close(picker);
        assertEquals(java.util.Arrays.asList("ANNUAL", "SICK"), typeNumbers(view));

        // The second picker comes preselected with the pks already in the entry, in row order.
        host.operate(view, "newtypeentry");
        ListShowParameter again = (ListShowParameter) view.getShownForms().get(1);
        assertEquals(java.util.Arrays.asList(annual.getPkValue(), sick.getPkValue()), again.getSelectedRows());
        ListView second = host.open(again);
        ListSelectedRowCollection onlySick = new ListSelectedRowCollection();
        onlySick.add(new ListSelectedRow(sick.getPkValue()));
        // Returning only SICK replaces the entry rather than adding to it, so ANNUAL is gone.
        second.returnDataToParent(onlySick);
        host.close(second);
        assertEquals(java.util.Collections.singletonList("SICK"), typeNumbers(view));

        // The F7 on the new row 1 leaves out types used by other rows (SICK). The list is sorted,
        // so host order does not matter.
        host.addEntryRow(view, "vatypeentry");
        List<String> offered = host.f7Rows(host.openF7(view, "vacationtype", 1)).stream()
                .map(r -> r.getString("number")).sorted().collect(Collectors.toList());
        assertEquals(java.util.Arrays.asList("ANNUAL", "MARRIAGE"), offered);
    }

    private static List<String> typeNumbers(FormView view) {
        // Reads each row's type number through the reference path vacationtype.number.
        return view.getModel().getEntryEntity("vatypeentry").stream().map(r -> r.getString("vacationtype.number"))
                .collect(Collectors.toList());
    }

    @Test
    public void halfDayOptionsFollowTimeCalcTypeAndSpecialHolidayLocksOnNewVersion() {
        DynamicObject stored = seed("isspecialholiday", true, "unit", "B");
        // boid equal to its own pk makes the record its own base version before the new-version
        // page opens.
        stored.set("boid", stored.getPkValue());
        FormView view = open(stored, HisPageEnum.NEW_VERSION_PAGE);
        // A special holiday already stored stays locked on a new version.
        assertFalse(view.isEnable("isspecialholiday"));
        ComboEdit halfDay = view.getControl("halfdaytype");
        assertEquals(java.util.Arrays.asList("A", "B"),
                halfDay.getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList()));

        // timecalctype "B" narrows the half-day options to "C" and moves the current value from
        // "A" to "C".
        host.setValue(view, "timecalctype", "B");
        assertEquals(java.util.Collections.singletonList("C"),
                halfDay.getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList()));
        assertEquals("C", view.getModel().getValue("halfdaytype"));
    }
}
