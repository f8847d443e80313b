/*
 * Tests two business-trip setting forms through the shared host. TripBaseSetEdit, on the base
 * settings form, sets the apply-span choices from the unit, blocks a save when the minimum trip
 * length is above the maximum, and clears the number and unit fields paired with each apply
 * toggle. TripBaseSetDataRangeEdit, on the date range form, keeps a condition JSON in a custom
 * control. It checks the JSON on save and stores it with the entity name in each param path
 * swapped, then swaps it back when a stored record is opened. Store rows are read after each
 * operation to see whether the save went through.
 */
package kd.wtc.wtp.formplugin.web.busitrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;
import kd.wtc.wtp.formplugin.HostTest;

public class TripBaseSetJobsTest extends HostTest {

    /**
     * Both forms and both plugins share this helper, so the caller passes the form id, the pk, the
     * status and the plugin instance.
     */
    private FormView open(String formId, Object pk, OperationStatus status, kd.bos.form.plugin.IFormPlugin plugin) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        parameter.setStatus(status);
        return host.open(parameter, plugin);
    }

    /**
     * Returns the values of the combo items in the order the control holds them.
     */
    private static List<String> items(FormView view, String key) {
        return ((ComboEdit) view.getControl(key)).getComboItems().stream().map(ComboItem::getValue)
                .collect(Collectors.toList());
    }

    @Test
    public void unitPicksSpanOptionsAndMinAboveMaxBlocksSave() {
        FormView view = open("wtp_travelbaseset", null, OperationStatus.ADDNEW, new TripBaseSetEdit());
        // Unit "A" offers spans "1" and "2", and unit "B" offers "4" and "8".
        host.setValue(view, "unit", "A");
        assertEquals(java.util.Arrays.asList("1", "2"), items(view, "applyspan"));
        host.setValue(view, "applyspan", "2");
        host.setValue(view, "unit", "B");
        assertEquals(java.util.Arrays.asList("4", "8"), items(view, "applyspan"));
        // Switching the unit also clears the span picked for the old unit, even though "2" was a
        // valid choice for it.
        assertNull(view.getModel().getValue("applyspan"));

        host.setValue(view, "travelminnumber", new BigDecimal("5"));
        host.setValue(view, "travelmaxnumber", new BigDecimal("3"));
        host.operate(view, "save");
        // A minimum of 5 over a maximum of 3 cancels the save with an error notice, and nothing is
        // written.
        assertTrue(view.getOperations().get(0).cancelled);
        assertEquals("“最大出差时长”必须大于等于“最小出差时长”。", view.getNotices("error").get(0));
        assertTrue(Store.rows("wtp_travelbaseset").isEmpty());

        // With the maximum set to zero the save goes through, though the minimum is still 5.
        host.setValue(view, "travelmaxnumber", BigDecimal.ZERO);
        host.operate(view, "save");
        DynamicObject saved = Store.rows("wtp_travelbaseset").get(0);
        // The advance and after numbers were never set, yet they are stored as zero and not left
        // empty.
        assertEquals(0, saved.getBigDecimal("advancenumber").signum());
        assertEquals(0, saved.getBigDecimal("afternumber").signum());
        assertEquals(new BigDecimal("5"), saved.get("travelminnumber"));
    }

    @Test
    public void emptyMinSkipsComparisonAndTogglesClearTheirPair() {
        FormView view = open("wtp_travelbaseset", null, OperationStatus.ADDNEW, new TripBaseSetEdit());
        host.setValue(view, "advancenumber", new BigDecimal("2"));
        host.setValue(view, "advanceunit", "A");
        // Turning the advance toggle on clears both its number and its unit.
        host.setValue(view, "isadvanceapple", true);
        assertNull(view.getModel().getValue("advancenumber"));
        assertNull(view.getModel().getValue("advanceunit"));
        host.setValue(view, "afternumber", new BigDecimal("1"));
        // Turning the after toggle on clears its number.
        host.setValue(view, "isafterapple", true);
        assertNull(view.getModel().getValue("afternumber"));

        // Only a maximum is set here, so there is no minimum to compare with it.
        host.setValue(view, "travelmaxnumber", new BigDecimal("3"));
        host.operate(view, "submit");
        assertFalse(view.getOperations().get(0).cancelled);
        // The empty minimum passes submit and is stored as zero.
        assertEquals(0, Store.rows("wtp_travelbaseset").get(0).getBigDecimal("travelminnumber").signum());
    }

    /**
     * Builds a condition JSON with one condition named T01 and an expression of just "T01". The
     * arguments go in without escaping, so none of them may contain a double quote.
     */
    private static String condition(String param, String operator, String value) {
        return "{\"conditionList\":[{\"name\":\"T01\",\"param\":\"" + param + "\",\"operators\":\"" + operator
                + "\",\"value\":\"" + value + "\"}],\"conditionExpressStr\":\"T01\"}";
    }

    @Test
    public void dateRangeConditionIsCheckedStoredAndReloaded() {
        FormView view = open("wtp_traveldaterange", null, OperationStatus.ADDNEW, new TripBaseSetDataRangeEdit());
        Control control = view.getControl("customcontrolap");
        // A new bill starts the control with an empty value and the "edit" page state.
        assertEquals("", control.getState().get("value"));
        assertEquals("edit", control.getState().get("pageState"));

        control.setState("value", condition("simpledaterange.wtp_travelsimpledaterange.startdate", ">=", ""));
        host.operate(view, "save");
        assertTrue(view.getOperations().get(0).cancelled);
        // A condition with an empty value cancels the save, and the tip names the field and the
        // condition.
        assertEquals("适用日期范围:条件T01未填写值。", view.getNotices("tip").get(0));

        control.setState("value", condition("simpledaterange.wtp_travelsimpledaterange.startdate", "is_or_isSub", "1"));
        host.operate(view, "save");
        // The "is_or_isSub" operator is refused as well, which gives a second cancelled save and a
        // second tip.
        assertTrue(view.getOperations().get(1).cancelled);
        assertEquals("条件不支持分级设置。", view.getNotices("tip").get(1));

        String local = condition("simpledaterange.wtp_travelsimpledaterange.startdate", ">=", "2024-01-01");
        control.setState("value", local);
        host.operate(view, "save");
        DynamicObject saved = Store.rows("wtp_traveldaterange").get(0);
        // On save the form's own entity name in the param path is replaced by "wtbd_stddaterange",
        // and the rest of the JSON is kept as it was.
        assertEquals(condition("simpledaterange.wtbd_stddaterange.startdate", ">=", "2024-01-01"),
                saved.getString("daterangecondition"));

        FormView shown = open("wtp_traveldaterange", saved.getPkValue(), OperationStatus.VIEW, new TripBaseSetDataRangeEdit());
        Control shownControl = shown.getControl("customcontrolap");
        // Opening the stored bill in VIEW status restores the form's own path and sets the control
        // to "view".
        assertEquals(local, shownControl.getState().get("value"));
        assertEquals("view", shownControl.getState().get("pageState"));
    }
}
