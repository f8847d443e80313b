/*
 * Covers two forms: the quota rule pop-up run by QTCalRulePlugin, and the quota deduction rule
 * bill run by QuotaDeducRuleEdit. The rule tests seed two quota types and open a scheme in edit
 * mode whose single row holds the day type. They then open the pop-up with the scheme as parent,
 * passing operation, entryRow and rowIndex, and check how the row loads, how picking a generation
 * config sets or rejects the type, and what save returns or refuses. The deduction tests drive
 * unit, the multi-select type picker, entry rows and the save checks.
 */
package kd.wtc.wtp.formplugin.web.quota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtp.formplugin.HostTest;

/**
 * The quota rule pop-up (QTCalRulePlugin) and the quota deduction rule (QuotaDeducRuleEdit).
 */
public class QuotaRuleJobsTest extends HostTest {

    /**
     * Only the order matters: JAN comes before the scheme's bsed JUN, so configs and items stamped
     * JAN count as started by it.
     */
    private static final Date JAN = new Date(1704067200000L);
    private static final Date JUN = new Date(1717200000000L);

    private DynamicObject dayType;
    private DynamicObject hourType;

    /**
     * The day type has unit A and gentype A, and the hour type has unit B and gentype B. Tests
     * rely on the units differing and on gentype B taking no conversion.
     */
    private void seedTypes() {
        dayType = Store.add("wtp_qttype", "name", "年假", "unit", "A", "gentype", "A");
        hourType = Store.add("wtp_qttype", "name", "调休假", "unit", "B", "gentype", "B");
    }

    /**
     * The scheme's bsed JUN is the cut-off the config pickers use. Its one row, seq 1 and so index
     * 0, holds the day type that the clash check compares against.
     */
    private FormView openScheme() {
        DynamicObject scheme = Store.add("wtp_qtscheme", "bsed", JUN);
        DynamicObject row = scheme.getDynamicObjectCollection("entryentity").addNew();
        row.set("seq", 1);
        row.set("qttype", dayType);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("wtp_qtscheme");
        parameter.setPkId(scheme.getPkValue());
        parameter.setStatus(OperationStatus.EDIT);
        return host.open(parameter);
    }

    /**
     * The scheme is set as parent page, and the three custom parameters seed the pop-up. entryRow
     * fills its fields, and rowIndex names the edited row, null for add and copy.
     */
    private FormView openRule(FormView scheme, String operation, Map<String, Object> entryRow, Integer rowIndex) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wtp_qtcalrule");
        parameter.setParentPageId(scheme.getPageId());
        parameter.setCustomParam("operation", operation);
        parameter.setCustomParam("entryRow", entryRow);
        parameter.setCustomParam("rowIndex", rowIndex);
        return host.open(parameter, new QTCalRulePlugin());
    }

    /**
     * Every item starts at JAN, so it has started before the scheme date.
     */
    private DynamicObject item(String name, String unit) {
        return Store.add("wtbd_attitem", "name", name, "unit", unit, "firstbsed", JAN);
    }

    @Test
    public void editedRuleRowGoesBackToTheSchemeAndTheFormCloses() {
        seedTypes();
        FormView scheme = openScheme();
        // The generation config carries the hour type, and the config pickers keep it because it
        // starts at JAN.
        DynamicObject genConfig = Store.add("wtp_qtgenconfig", "qttype", hourType, "firstbsed", JAN);
        DynamicObject useConfig = Store.add("wtp_qtuseconfig", "useduration", item("使用时长", "B"), "firstbsed", JAN);
        DynamicObject carryDown = Store.add("wtp_qtcarrydown", "cdduration", item("结转时长", "B"));
        DynamicObject toConvert = Store.add("wtp_qttoconvert");
        Map<String, Object> entryRow = new HashMap<>();
        entryRow.put("qtuseconfig", useConfig);
        entryRow.put("qtcarrydown", carryDown);
        entryRow.put("toconvert", toConvert);
        entryRow.put("ruledesc", "规则说明");
        entryRow.put("createorg", 100L);
        FormView rule = openRule(scheme, "editrow", entryRow, 1);
        assertEquals("规则说明", rule.getModel().getValue("ruledesc"));
        assertEquals(toConvert.getPkValue(), ((DynamicObject) rule.getModel().getValue("toconvert")).getPkValue());

        // Picking the config replaces the type with its hour type and clears the loaded toconvert,
        // since a gentype B type takes no conversion.
        host.pickF7(rule, "qtgenconfig", -1, genConfig.getPkValue());
        assertEquals(hourType.getPkValue(), ((DynamicObject) rule.getModel().getValue("qttype")).getPkValue());
        assertNull("a dynamic (B) type takes no conversion", rule.getModel().getValue("toconvert"));

        // Save closes the pop-up and returns a map that echoes rowIndex 1, carries the picked
        // config and holds every key of QTRuleConstants.QT_RULE_ENTRY.
        host.operate(rule, "save");
        assertTrue(rule.isClosed());
        @SuppressWarnings("unchecked")
        Map<String, Object> back = (Map<String, Object>) rule.getReturnData();
        assertEquals(1, back.get("rowIndex"));
        assertEquals("规则说明", back.get("ruledesc"));
        assertEquals(genConfig.getPkValue(), ((DynamicObject) back.get("qtgenconfig")).getPkValue());
        assertTrue(back.keySet().containsAll(QTRuleConstants.QT_RULE_ENTRY));
    }

    @Test
    public void typeUsedOnAnotherSchemeRowIsRejected() {
        seedTypes();
        FormView scheme = openScheme();
        DynamicObject genConfig = Store.add("wtp_qtgenconfig", "qttype", dayType);
        FormView rule = openRule(scheme, "addrow", new HashMap<>(), null);
        // A new row defaults createorg to the org of the current request context.
        assertEquals(kd.bos.context.RequestContext.get().getOrgId(), ((DynamicObject) rule.getModel().getValue("createorg")).getLong("id"));

        // The config's day type already sits on scheme row 0, so adding a row with it clears both
        // type and config and gives exactly one tip.
        host.pickF7(rule, "qtgenconfig", -1, genConfig.getPkValue());
        assertNull(rule.getModel().getValue("qttype"));
        assertNull(rule.getModel().getValue("qtgenconfig"));
        assertEquals(Arrays.asList("已存在该定额类型的规则，请重新选择。"), rule.getNotices("tip"));

        // Editing the row that holds the type itself (row index 0 is seq 1) is no clash.
        FormView own = openRule(scheme, "editrow", new HashMap<>(), 0);
        // Editing row 0 itself leaves that row out of the clash check, so the same type is
        // accepted.
        host.pickF7(own, "qtgenconfig", -1, genConfig.getPkValue());
        assertEquals(dayType.getPkValue(), ((DynamicObject) own.getModel().getValue("qttype")).getPkValue());
    }

    @Test
    public void copiedRowLosesTypeAndConfigAndSaveNeedsAllThreeConfigs() {
        seedTypes();
        FormView scheme = openScheme();
        DynamicObject genConfig = Store.add("wtp_qtgenconfig", "qttype", hourType);
        Map<String, Object> entryRow = new HashMap<>();
        entryRow.put("qttype", hourType);
        entryRow.put("qtgenconfig", genConfig);
        entryRow.put("qtuseconfig", Store.add("wtp_qtuseconfig"));
        // Copying drops the type and generation config that the source row carried.
        FormView rule = openRule(scheme, "copyrow", entryRow, null);
        assertNull(rule.getModel().getValue("qttype"));
        assertNull(rule.getModel().getValue("qtgenconfig"));

        // Save is cancelled even after a config is picked, because no carry-down config was given.
        // It adds no notice and the pop-up stays open.
        host.pickF7(rule, "qtgenconfig", -1, genConfig.getPkValue());
        host.operate(rule, "save");
        assertTrue("no carry-down config: cancelled", rule.getOperations().get(0).cancelled);
        assertTrue(rule.getNotices().isEmpty());
        assertFalse(rule.isClosed());
    }

    @Test
    public void itemWithAnotherUnitThanTheTypeCancelsTheSave() {
        seedTypes();
        FormView scheme = openScheme();
        DynamicObject genConfig = Store.add("wtp_qtgenconfig", "qttype", dayType);
        // The generation config's result item uses unit A like the day type, while the use
        // config's item uses B.
        genConfig.getDynamicObjectCollection("entryentity").addNew().set("resultattitem", item("生成天数", "A"));
        Map<String, Object> entryRow = new HashMap<>();
        entryRow.put("qtuseconfig", Store.add("wtp_qtuseconfig", "useduration", item("使用小时", "B")));
        entryRow.put("qtcarrydown", Store.add("wtp_qtcarrydown"));
        FormView rule = openRule(scheme, "editrow", entryRow, 0);
        host.pickF7(rule, "qtgenconfig", -1, genConfig.getPkValue());

        // The unit mismatch cancels save with exactly one error naming the use item, the quota
        // type and the type's unit as 天, and the form stays open.
        host.operate(rule, "save");
        assertTrue(rule.getOperations().get(0).cancelled);
        assertEquals(Arrays.asList("使用配置“使用小时”项目的单位和生成配置下“年假”定额类型的单位“天”不一致，请统一后再保存。"),
                rule.getNotices("error"));
        assertFalse(rule.isClosed());
    }

    @Test
    public void configPickerOffersOnlyVersionsStartedByTheSchemeDateAndNotTheCurrentOne() {
        seedTypes();
        FormView scheme = openScheme();
        DynamicObject early = Store.add("wtp_qtuseconfig", "name", "early", "firstbsed", JAN);
        // late starts one day after the scheme date, and early is the row's current config. Of the
        // three, only other is offered.
        Store.add("wtp_qtuseconfig", "name", "late", "firstbsed", new Date(JUN.getTime() + 86400000L));
        DynamicObject other = Store.add("wtp_qtuseconfig", "name", "other", "firstbsed", JAN);
        Map<String, Object> entryRow = new HashMap<>();
        entryRow.put("qtuseconfig", early);
        FormView rule = openRule(scheme, "editrow", entryRow, 0);

        BeforeF7SelectEvent event = host.openF7(rule, "qtuseconfig", -1);
        List<DynamicObject> offered = host.f7Rows(event);
        assertEquals(1, offered.size());
        assertEquals(other.getPkValue(), offered.get(0).getPkValue());

        // The quota type picker is not limited by the effective date.
        assertEquals(2, host.f7Rows(host.openF7(rule, "qttype", -1)).size());
    }

    /**
     * No pk is set, so this opens an empty deduction rule bill.
     */
    private FormView openDeducRule() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("wtp_qtdeducrule");
        return host.open(parameter, new QuotaDeducRuleEdit());
    }

    /**
     * Takes the picker the form showed last, opens it as a list, returns the given ids as selected
     * rows and closes it, handing the selection back to the form through the picker's close
     * callback.
     */
    private void pick(FormView view, Object... ids) {
        ListShowParameter picker = (ListShowParameter) view.getShownForms().get(view.getShownForms().size() - 1);
        ListView list = host.open(picker);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object id : ids) {
            rows.add(new ListSelectedRow(id));
        }
        list.returnDataToParent(rows);
        list.close();
    }

    @Test
    public void deductionRuleAddsTypesOfItsUnitThroughThePickerAndSaves() {
        seedTypes();
        DynamicObject otherDay = Store.add("wtp_qttype", "name", "婚假", "unit", "A");
        FormView view = openDeducRule();
        // Without a unit, the add button shows a tip and opens no picker.
        host.clickItem(view, "advcontoolbarap", "entry_add", null);
        assertEquals(Arrays.asList("请先选择“定额单位”。"), view.getNotices("tip"));
        assertTrue(view.getShownForms().isEmpty());

        host.setValue(view, "unit", "A");
        // With unit A, the picker is multi-select and its close callback uses action id qttype.
        host.clickItem(view, "advcontoolbarap", "entry_add", null);
        ListShowParameter picker = (ListShowParameter) view.getShownForms().get(0);
        assertTrue(picker.isMultiSelect());
        assertEquals("qttype", picker.getCloseCallBack().getActionId());
        // Both unit-A types become rows in the order given, so the second id lands at row 1.
        pick(view, dayType.getPkValue(), otherDay.getPkValue());
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("婚假", view.getModel().getEntryRowEntity("entryentity", 1).getString("qttype.name"));

        // Reopening preselects the rows; the picker's result replaces the entry.
        host.clickItem(view, "advcontoolbarap", "entry_add", null);
        // The second picker preselects the two existing rows. The qttypef7 lookup offers only the
        // two unit-A types, not the unit-B one.
        ListShowParameter again = (ListShowParameter) view.getShownForms().get(1);
        assertEquals(2, again.getSelectedRows().size());
        List<DynamicObject> offered = host.f7Rows(host.openF7(view, "qttypef7", -1));
        assertEquals(2, offered.size());
        // Returning one id replaces the entry instead of appending, which leaves one row.
        pick(view, otherDay.getPkValue());
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));

        assertFalse(host.operate(view, "save").getSuccessPkIds().isEmpty());
        assertEquals(1, Store.rows("wtp_qtdeducrule").size());
    }

    @Test
    public void unitChangeAsksBeforeClearingTypesAndCancelRestoresTheUnit() {
        seedTypes();
        FormView view = openDeducRule();
        host.setValue(view, "unit", "A");
        host.clickItem(view, "advcontoolbarap", "entry_add", null);
        pick(view, dayType.getPkValue());

        // Changing unit while types are selected asks first, and the message shows the field key
        // unit as it is. Cancel puts A back without a second prompt and keeps the row.
        host.setValue(view, "unit", "B");
        assertEquals("修改“unit”将清空已选择的定额类型，是否继续？", view.getConfirms().get(0).message);
        host.answer(view, MessageBoxResult.Cancel);
        assertEquals("A", view.getModel().getValue("unit"));
        assertEquals(1, view.getConfirms().size());
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));

        // Yes keeps B and empties the entry.
        host.setValue(view, "unit", "B");
        host.answer(view, MessageBoxResult.Yes);
        assertEquals("B", view.getModel().getValue("unit"));
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    public void deductionRuleSaveChecksDuplicateTypesMissingTypesAndSortFields() {
        seedTypes();
        FormView view = openDeducRule();
        host.setValue(view, "unit", "A");
        int first = host.addEntryRow(view, "entryentity");
        host.setValue(view, "qttype", dayType.getPkValue(), first);
        int second = host.addEntryRow(view, "entryentity");
        host.setValue(view, "qttype", dayType.getPkValue(), second);
        host.operate(view, "save");
        // Two rows with the same type fail save with the first error.
        assertEquals("请选择不同的定额类型。", view.getNotices("error").get(0));

        host.setValue(view, "qttype", hourType.getPkValue(), second);
        // Deleting the hour type from the store makes submit report that a type is missing or
        // invalid.
        Store.delete("wtp_qttype", new QFilter[] {new QFilter("id", "=", hourType.getPkValue())});
        host.operate(view, "submit");
        assertEquals("定额类型不存在或者已失效，请核对后再重新提交。", view.getNotices("error").get(1));

        host.deleteEntryRows(view, "entryentity", second);
        // The sort rows number, blank and number repeat a field, so saveandnew is refused and
        // nothing is stored. The blank row is not the cause: once row 2 becomes name, save passes.
        for (String field : new String[] {"number", "", "number"}) {
            int row = host.addEntryRow(view, "orderentity");
            host.setValue(view, "sortfield", field, row);
        }
        host.operate(view, "saveandnew");
        assertEquals("所选择的排序字段需保持唯一。", view.getNotices("error").get(2));
        assertTrue(Store.rows("wtp_qtdeducrule").isEmpty());

        host.setValue(view, "sortfield", "name", 2);
        host.operate(view, "save");
        // The error count stays at three, so the last save added no error, and one rule is stored.
        assertEquals(3, view.getNotices("error").size());
        assertEquals(1, Store.rows("wtp_qtdeducrule").size());
    }
}
