/*
 * Drives the quota generation configuration form and its detail child form through the test host,
 * with records seeded in Store before a form opens. Most tests open a fresh configuration in
 * add-new status, set the effective date, then pick a quota type and a cycle through F7 lookups,
 * because the detail add operation and the item pickers depend on those values. Details are
 * entered in the child form taken from the parent's most recently shown form, and confirming it
 * writes a summary row into the parent's entryentity. Saving persists the configuration, and later
 * assertions read it back from the wtp_qtgenconfig store rows.
 */
package kd.wtc.wtp.formplugin.web.quota.genconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.wtc.wtbs.business.rulecontrol.RuleConditionService;
import kd.wtc.wtp.formplugin.HostTest;

/**
 * The quota generation configuration (QTGenConfigEdit) with its detail child form
 * (QTGenConfigDetailPlugin), joined through QTGenConfigService.
 */
public class QTGenConfigJobsTest extends HostTest {

    /**
     * Fixed instants used as item start dates and as the configuration's effective date; JAN is
     * smaller than JUN, so items seeded by item() already start before the JUN effective date.
     */
    private static final Date JAN = new Date(1704067200000L);
    private static final Date JUN = new Date(1717200000000L);

    /**
     * Seeds an attendance item with the given id and name and returns the stored object; each one
     * gets unit A and starts at JAN, so it matches the annual-leave type's unit A and precedes the
     * effective date.
     */
    private DynamicObject item(long id, String name) {
        return Store.add("wtbd_attitem", "id", id, "name", name, "unit", "A", "datatype", "1", "isorginattitem", false,
                "issave", true, "firstbsed", JAN);
    }

    /**
     * Opens a blank configuration bill in add-new status with only the edit plugin attached; each
     * test reaches its form through this method.
     */
    private FormView openConfig() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("wtp_qtgenconfig");
        parameter.setStatus(OperationStatus.ADDNEW);
        return host.open(parameter, new QTGenConfigEdit());
    }

    /** The annual-leave type (a preset with its own items) and a yearly cycle. */
    private FormView openAnnualConfig() {
        // Type 1010 has unit A and gentype A; the first test shows the three items seeded next
        // filled in as the generation, enjoyment and usable items of a new detail.
        Store.add("wtp_qttype", "id", 1010L, "name", "年假", "unit", "A", "gentype", "A");
        item(1011L, "年假生成");
        item(1012L, "年假享有");
        item(1013L, "年假可用");
        Store.add("wtbd_cycset", "id", 7L, "cyctype", "A", "cycunit", "A");
        FormView view = openConfig();
        // The date is set before the type is picked, since the add operation refuses to run
        // without it.
        host.setValue(view, "bsed", JUN);
        host.pickF7(view, "qttype", -1, 1010L);
        host.pickF7(view, "cycset", -1, 7L);
        return view;
    }

    /**
     * Opens the form the parent asked to show last, so after each add, modifyentry or see
     * operation it picks up the newest detail form rather than an earlier one still in the list.
     */
    private FormView openShown(FormView parent) {
        List<FormShowParameter> shown = parent.getShownForms();
        return host.open(shown.get(shown.size() - 1), new QTGenConfigDetailPlugin());
    }

    /**
     * Builds a rule JSON with one condition and the single expression T01; displayValue repeats
     * value, so condition("age", ">=", "18") shows up in the row summary as the age clause with
     * 18.
     */
    private static String condition(String param, String operator, String value) {
        return "{\"conditionList\":[{\"name\":\"T01\",\"param\":\"" + param + "\",\"operators\":\"" + operator
                + "\",\"value\":\"" + value + "\",\"displayValue\":\"" + value + "\"}],"
                + "\"conditionExpressList\":[{\"name\":\"T01\"}],\"conditionExpressStr\":\"T01\"}";
    }

    @Test
    public void detailAddedAndEditedInTheChildFormLandsInTheEntry() {
        FormView view = openAnnualConfig();
        host.operate(view, "add");
        FormView detail = openShown(view);
        assertEquals("wtp_qtgenconfigdetail", detail.getFormId());
        // The unit label shows the text for unit A, taken from the type picked in the parent, and
        // the generation item is already filled in from that type.
        assertEquals("天", ((Label) detail.getControl("unit")).getState().get("text"));
        assertEquals("年假生成", detail.getModel().getDataEntity().getString("resultattitem.name"));
        assertFalse(detail.isVisible("grantrule"));

        // Confirming closes the detail and hands its values back to the parent, which builds the
        // display strings of a new entry row.
        host.setValue(detail, "itemvalue", new BigDecimal("5"));
        RuleConditionService.getInstance("conditionfilterlap").setView(detail).setValue(condition("age", ">=", "18"));
        host.operate(detail, "sure");
        assertTrue(detail.isClosed());
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        DynamicObject row = view.getModel().getEntryRowEntity("entryentity", 0);
        // The row keeps display summaries only: the quota value with its unit text, the three item
        // names, and the condition rendered from its displayValue.
        assertEquals("额度：5天", row.getString("resultshow"));
        assertEquals("生成：年假生成；享有：年假享有；可用：年假可用", row.getString("attitemshow"));
        assertEquals("【age】大于等于“18”", row.getString("conditionfiltershow"));

        // modifyentry edits the current row, so the row index is set first; the close callback
        // action id carries that index, editconfiguredetail0 for row 0.
        view.getModel().setEntryCurrentRowIndex("entryentity", 0);
        host.operate(view, "modifyentry");
        FormView edit = openShown(view);
        assertEquals("editconfiguredetail0", edit.getFormShowParameter().getCloseCallBack().getActionId());
        assertEquals(0, new BigDecimal("5").compareTo((BigDecimal) edit.getModel().getValue("itemvalue")));
        assertEquals(condition("age", ">=", "18"), ((Control) edit.getControl("conditionfilterlap")).getState().get("value"));
        host.setValue(edit, "itemvalue", new BigDecimal("7"));
        // An empty condition string makes the summary fall back to the unrestricted text.
        RuleConditionService.getInstance("conditionfilterlap").setView(edit).setValue("");
        host.operate(edit, "sure");
        // Editing overwrites the same row, so the count stays 1 and the row object read earlier
        // now shows the value 7.
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("额度：7天", row.getString("resultshow"));
        assertEquals("不限", row.getString("conditionfiltershow"));
        // The see operation opens the detail in view status, where close is shown and sure is
        // hidden.
        host.operate(view, "see");
        FormView seen = openShown(view);
        assertEquals(OperationStatus.VIEW, seen.getFormShowParameter().getStatus());
        assertTrue(seen.isVisible("close"));
        assertFalse(seen.isVisible("sure"));

        // Issue method B with a full-issue value of 3; the save stores it under
        // installmentfullissue, not under the v-suffixed field name used on the form.
        host.setValue(view, "installmentissue", "B");
        host.setValue(view, "installmentfullissuev", new BigDecimal("3"));
        assertFalse(host.operate(view, "save").getSuccessPkIds().isEmpty());
        DynamicObject stored = Store.rows("wtp_qtgenconfig").get(0);
        assertEquals(0, new BigDecimal("3").compareTo(stored.getBigDecimal("installmentfullissue")));
        assertEquals(1, stored.getDynamicObjectCollection("entryentity").size());
    }

    @Test
    public void addingADetailNeedsTheDateAndTheTypeFirst() {
        Store.add("wtp_qttype", "id", 1L, "name", "事假", "unit", "B", "gentype", "A");
        FormView view = openConfig();
        // The first add runs with neither date nor type, the second with only the date; the two
        // tips below come in that order and no form is shown.
        host.operate(view, "add");
        host.setValue(view, "bsed", JUN);
        host.operate(view, "add");
        assertEquals(Arrays.asList("请按要求填写“生效日期”。", "请先选择“定额类型”。"), view.getNotices("tip"));
        assertTrue(view.getShownForms().isEmpty());

        host.pickF7(view, "qttype", -1, 1L);
        host.operate(view, "add");
        // With date and type set, add passes the type's unit B to the child as a custom parameter
        // and registers addCallBack, distinct from the row-indexed callback used for edits.
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("B", shown.getCustomParam("unit"));
        assertEquals("addCallBack", shown.getCloseCallBack().getActionId());
    }

    @Test
    public void detailChecksRequiredItemsRepeatedItemsAndConditionValues() {
        FormView view = openAnnualConfig();
        host.operate(view, "add");
        FormView detail = openShown(view);
        // A cleared required item stops the confirm with a field tip on that one field, and the
        // form stays open.
        host.setValue(detail, "usableattitem", null);
        host.operate(detail, "sure");
        List<String> tips = detail.getFieldTips().stream().map(FieldTip::getFieldKey).collect(Collectors.toList());
        assertEquals(Arrays.asList("usableattitem"), tips);

        // 1011 is also the generation item, so using it as the usable item raises the same-item
        // error.
        host.setValue(detail, "usableattitem", 1011L);
        host.operate(detail, "sure");
        assertEquals(Arrays.asList("“可用时长”、“生成时长”不能为同一个考勤项目。"), detail.getNotices("error"));

        host.setValue(detail, "usableattitem", 1013L);
        // An age value with three decimals is refused with the range tip, then a condition with an
        // empty value is refused with the completeness tip; the tips accumulate in that order.
        RuleConditionService.getInstance("conditionfilterlap").setView(detail).setValue(condition("age", ">=", "12.345"));
        host.operate(detail, "sure");
        assertEquals("年龄的值请输入[0，9999]范围内的小数点后两位数值。", detail.getNotices("tip").get(0));
        RuleConditionService.getInstance("conditionfilterlap").setView(detail).setValue(condition("dept", "=", ""));
        host.operate(detail, "sure");
        assertEquals("请完整填写条件的字段、比较符和值。", detail.getNotices("tip").get(1));
        // None of the refused confirms closes the detail or adds a row to the parent.
        assertFalse(detail.isClosed());
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    public void itemPickerOfTheDetailFollowsTheUnitAndTheParentDate() {
        FormView view = openAnnualConfig();
        // Two items that the picker leaves out: one has unit B against the type's unit A, the
        // other starts one day after the JUN effective date.
        Store.add("wtbd_attitem", "name", "小时项目", "unit", "B", "datatype", "1", "isorginattitem", false, "issave", true,
                "firstbsed", JAN);
        Store.add("wtbd_attitem", "name", "未来项目", "unit", "A", "datatype", "1", "isorginattitem", false, "issave", true,
                "firstbsed", new Date(JUN.getTime() + 86400000L));
        host.operate(view, "add");
        FormView detail = openShown(view);
        // Names are sorted so the comparison does not depend on the order the lookup returns rows.
        List<String> offered = host.f7Rows(host.openF7(detail, "enjoyattitem", -1)).stream()
                .map(row -> row.getString("name")).sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList("年假享有", "年假可用", "年假生成"), offered);

        // Only one of the three cycle sets now stored passes the cycle lookup; the two new ones
        // differ from set 7 in cycle unit or in cycle type.
        Store.add("wtbd_cycset", "cyctype", "A", "cycunit", "E");
        Store.add("wtbd_cycset", "cyctype", "B", "cycunit", "A");
        assertEquals(1, host.f7Rows(host.openF7(view, "cycset", -1)).size());
    }

    @Test
    public void changingTheTypeWithDetailsAsksAndCancelKeepsTheOldType() {
        FormView view = openAnnualConfig();
        host.operate(view, "add");
        // Confirming the prefilled detail unchanged is enough to add one entry row.
        host.operate(openShown(view), "sure");
        Store.add("wtp_qttype", "id", 2L, "name", "调休", "unit", "B", "gentype", "B");

        // Picking another type while rows exist asks for confirmation; Cancel puts type 1010 back,
        // keeps the row and raises no second prompt.
        host.pickF7(view, "qttype", -1, 2L);
        assertEquals("修改定额类型将清空配置明细，是否继续？", view.getConfirms().get(0).message);
        host.answer(view, MessageBoxResult.Cancel);
        assertEquals(1010L, ((DynamicObject) view.getModel().getValue("qttype")).getPkValue());
        assertEquals(1, view.getConfirms().size());
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));

        // Yes clears the entry and applies type 2's gentype B, which shows isgendetails, hides
        // installmentissue and drops the required mark on convert.
        host.pickF7(view, "qttype", -1, 2L);
        host.answer(view, MessageBoxResult.Yes);
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
        assertTrue(view.isVisible("isgendetails"));
        assertFalse(view.isVisible("installmentissue"));
        assertFalse(((ComboEdit) view.getControl("convert")).isMustInput());
    }

    @Test
    public void issueMethodDrivesTheInstallmentDateAndTheCycleHidesQuarterIssue() {
        FormView view = openAnnualConfig();
        // With the annual setup installmentissue is shown and required; method C defaults the
        // issue date to B and leaves only B and D visible in its list.
        assertTrue(view.isVisible("installmentissue") && ((FieldEdit) view.getControl("installmentissue")).isMustInput());
        host.setValue(view, "installmentissue", "C");
        assertEquals("B", view.getModel().getValue("installmentissuedate"));
        List<String> dates = ((ComboEdit) view.getControl("installmentissuedate")).getComboItems().stream()
                .filter(ComboItem::isItemVisible).map(ComboItem::getValue).collect(Collectors.toList());
        assertEquals(Arrays.asList("B", "D"), dates);

        // Cycle unit C clears the chosen method and leaves only A and B visible; cycle unit D
        // hides the field, and the save then stores A for it.
        Store.add("wtbd_cycset", "id", 8L, "cyctype", "A", "cycunit", "C");
        host.pickF7(view, "cycset", -1, 8L);
        assertNull(view.getModel().getValue("installmentissue"));
        List<String> methods = ((ComboEdit) view.getControl("installmentissue")).getComboItems().stream()
                .filter(ComboItem::isItemVisible).map(ComboItem::getValue).collect(Collectors.toList());
        assertEquals(Arrays.asList("A", "B"), methods);

        Store.add("wtbd_cycset", "id", 9L, "cyctype", "A", "cycunit", "D");
        host.pickF7(view, "cycset", -1, 9L);
        assertFalse(view.isVisible("installmentissue"));
        host.operate(view, "save");
        assertEquals("A", Store.rows("wtp_qtgenconfig").get(0).getString("installmentissue"));
    }

    @Test
    public void dynamicConfigRejectsTwoRowsWithTheSameItemAndCondition() {
        // Type 3 has gentype B; here rows are filled directly in the entry instead of through the
        // detail form, and transferorg is hidden.
        Store.add("wtp_qttype", "id", 3L, "name", "加班调休", "unit", "A", "gentype", "B");
        DynamicObject source = item(31L, "加班时长");
        FormView view = openConfig();
        host.setValue(view, "bsed", JUN);
        host.pickF7(view, "qttype", -1, 3L);
        assertFalse(view.isVisible("transferorg"));
        // Ids for each row's result, enjoy, usable and max items start at 40 and grow by one, so
        // row 0 uses 40 to 43 and row 1 uses 44 to 47.
        long next = 40L;
        // Both rows share the source item and the same two conditions, joined in opposite order;
        // substring(0, 3) and substring(8) pick the first and second names, T01 then T02 for the
        // first expression, so the duplicate check has to treat both orders as one rule.
        for (String expression : new String[] {"T01 and T02", "T02 and T01"}) {
            int row = host.addEntryRow(view, "entryentity");
            host.setValue(view, "attitem", source.getPkValue(), row);
            for (String field : new String[] {"resultattitem", "enjoyattitem", "usableattitem", "maxattitem"}) {
                host.setValue(view, field, item(next++, field).getPkValue(), row);
            }
            host.setValue(view, "conditionfilter", "{\"conditionList\":["
                    + "{\"name\":\"T01\",\"param\":\"age\",\"operators\":\">\",\"value\":\"20\",\"displayValue\":\"20\"},"
                    + "{\"name\":\"T02\",\"param\":\"workage\",\"operators\":\"<\",\"value\":\"5\",\"displayValue\":\"5\"}],"
                    + "\"conditionExpressList\":[{\"name\":\"" + expression.substring(0, 3) + "\",\"logical\":\"and\"},"
                    + "{\"name\":\"" + expression.substring(8) + "\"}],\"conditionExpressStr\":\"" + expression + "\"}", row);
        }
        // The save is refused with one tip naming the conditions and the source item, and nothing
        // is stored.
        host.operate(view, "save");
        assertEquals(Arrays.asList("当前场景条件下【age】大于“20” 且 【workage】小于“5”，加班时长的已存在相同的计算规则，"
                + "请更换动态生成的考勤项目或修改场景条件。"), view.getNotices("tip"));
        assertTrue(Store.rows("wtp_qtgenconfig").isEmpty());

        // Row 1's max item becomes 44, the id of its own result item, and the save then reports
        // the same-item error for entry #2.
        host.setValue(view, "maxattitem", 44L, 1);
        host.operate(view, "save");
        assertEquals("分录中#2,“生成时长”、“上限时长”不能为同一个考勤项目。", view.getNotices("error").get(0));
    }
}
