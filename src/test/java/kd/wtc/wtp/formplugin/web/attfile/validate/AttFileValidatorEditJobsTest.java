/*
 * Checks which validation steps the validator edit form offers, using a test host over an
 * in-memory store. Each test seeds validation types and steps, then opens the form with a new
 * AttFileValidatorEdit plugin. It sets the header validatetype and acts through the host, opening
 * pickers, selecting rows and opening F7s, then reads the model and the shown forms. The picker's
 * rows depend on the chosen type, so the type is set before any picking. The second test checks
 * that the F7 is refused when no type is set and that changing the type resets the grid.
 */
package kd.wtc.wtp.formplugin.web.attfile.validate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.wtc.wtp.constants.attfile.ValidateConst;
import kd.wtc.wtp.formplugin.HostTest;

/**
 * The validation steps of one validation type.
 */
public class AttFileValidatorEditJobsTest extends HostTest {

    /**
     * Each call creates its own AttFileValidatorEdit instance, so two views opened in one test do
     * not share a plugin object.
     */
    private FormView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wtp_attfilevalidate");
        return host.open(parameter, new AttFileValidatorEdit());
    }

    /**
     * Sorts the numbers so the assertions do not depend on the order the rows come back in. For
     * example, rows S5 and S1 give [S1, S5].
     */
    private static List<String> numbers(List<DynamicObject> rows) {
        return rows.stream().map(r -> r.getString("number")).sorted().collect(Collectors.toList());
    }

    @Test
    public void addEntryOffersStepsOfTheTypeAndAddsThePickedOnes() {
        // Seeds three types, one of them the general type. Five steps follow: S1 and S5 enabled
        // under type 1, S2 under the general type, S3 under type 2, and S4 under type 1 but
        // disabled.
        Store.add("wtp_validatetype", "id", 1L, "number", "T1");
        Store.add("wtp_validatetype", "id", ValidateConst.GENERAL_VALIDATETYPE_ID, "number", "GEN");
        Store.add("wtp_validatetype", "id", 2L, "number", "T2");
        DynamicObject s1 = Store.add("wtp_validatestep", "number", "S1", "validatetype", 1L, "enable", true);
        DynamicObject s2 = Store.add("wtp_validatestep", "number", "S2", "validatetype", ValidateConst.GENERAL_VALIDATETYPE_ID, "enable", true);
        Store.add("wtp_validatestep", "number", "S3", "validatetype", 2L, "enable", true);
        Store.add("wtp_validatestep", "number", "S4", "validatetype", 1L, "enable", false);
        DynamicObject s5 = Store.add("wtp_validatestep", "number", "S5", "validatetype", 1L, "enable", true);
        FormView view = open();
        host.setValue(view, "validatetype", 1L);

        // Add-entry shows a list picker as the first shown form, and the test opens that picker
        // itself to read its rows.
        host.operate(view, "addentry");
        ListShowParameter picker = (ListShowParameter) view.getShownForms().get(0);
        ListView pickerView = host.open(picker);
        // The picker offers the enabled steps of type 1 together with the general-type step S2. S3
        // belongs to another type and S4 is disabled, so both are left out.
        assertEquals(Arrays.asList("S1", "S2", "S5"), numbers(pickerView.getRows()));
        host.select(pickerView, s1.getPkValue(), s2.getPkValue());
        // Returning the two selected rows adds one grid row for each, and the row at index 1 holds
        // S2.
        pickerView.returnDataToParent(pickerView.getSelectedRows());
        host.close(pickerView);
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("S2", ((DynamicObject) view.getModel().getValue("validatestep", 1)).getString("number"));
        assertNull(view.getModel().getValue("validatorclassf7"));

        // Reopening the step F7 on row 0 offers only S5. S1 and S2 are already in the grid, so
        // they drop out of the offer.
        BeforeF7SelectEvent again = host.openF7(view, "validatestep", 0);
        assertEquals(Arrays.asList("S5"), numbers(host.f7Rows(again)));
        assertEquals(s5.getPkValue(), host.f7Rows(again).get(0).getPkValue());
    }

    @Test
    public void changingTheTypeEmptiesTheGridAndNoTypeRefusesThePicker() {
        Store.add("wtp_validatetype", "id", 1L, "number", "T1");
        Store.add("wtp_validatetype", "id", 2L, "number", "T2");
        DynamicObject step = Store.add("wtp_validatestep", "number", "S1", "validatetype", 1L, "enable", true);
        FormView view = open();
        // With no validatetype set, the validatorclassf7 F7 is cancelled and a tip notice asks the
        // user to pick a type first.
        BeforeF7SelectEvent refused = host.openF7(view, "validatorclassf7", -1);
        assertTrue(refused.isCancel());
        assertEquals("请先选择校验类型。", view.getNotices("tip").get(0));

        host.setValue(view, "validatetype", 1L);
        int row = host.addEntryRow(view, "entryentity");
        host.setValue(view, "validatestep", step.getPkValue(), row);
        // Switching the type from 1 to 2 drops every grid row, here the single S1 row added under
        // type 1.
        host.setValue(view, "validatetype", 2L);
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
    }
}
