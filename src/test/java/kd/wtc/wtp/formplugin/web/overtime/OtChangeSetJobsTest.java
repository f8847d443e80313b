/*
 * Checks OtChangeSetEdit on wtp_otchangeset, where switching "ischangetype" on opens the
 * overtime-type grid "entryentity". Rows come in through a multi-select list of wtbd_ottype, or
 * one at a time through the row F7. The tests also check that the grid empties when the flag goes
 * off and that saveandnew stores the bill and then resets the form. numbers() gives sorted numbers
 * for comparing sets, and typesInGrid() keeps the grid order.
 */
package kd.wtc.wtp.formplugin.web.overtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.wtc.wtp.formplugin.HostTest;

public class OtChangeSetJobsTest extends HostTest {

    private FormView open() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("wtp_otchangeset");
        return host.open(parameter, new OtChangeSetEdit());
    }

    /**
     * Sorting makes the comparison independent of the order in which the store or picker returns
     * rows.
     */
    private static List<String> numbers(List<DynamicObject> rows) {
        return rows.stream().map(r -> r.getString("number")).sorted().collect(Collectors.toList());
    }

    /**
     * Grid order is kept on purpose, and a row with no type maps to null, so a leftover empty row
     * would show up as a null entry.
     */
    private List<String> typesInGrid(FormView view) {
        return view.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getDynamicObject("ottype") == null ? null : r.getString("ottype.number"))
                .collect(Collectors.toList());
    }

    @Test
    public void addEntryPicksAuditedTypesIntoTheGrid() {
        DynamicObject org = Store.add("bos_org", "number", "ORG");
        // Of the four seeded types, only WD and HD are both enabled ("1") and in status C. DRAFT
        // (status A) and OFF (enable "0") must not be offered by the list picker.
        DynamicObject weekday = Store.add("wtbd_ottype", "number", "WD", "masterid", 11L, "enable", "1", "status", "C");
        DynamicObject holiday = Store.add("wtbd_ottype", "number", "HD", "masterid", 12L, "enable", "1", "status", "C");
        Store.add("wtbd_ottype", "number", "DRAFT", "masterid", 13L, "enable", "1", "status", "A");
        Store.add("wtbd_ottype", "number", "OFF", "masterid", 14L, "enable", "0", "status", "C");
        FormView view = open();
        host.setValue(view, "createorg", org.getPkValue());
        host.setValue(view, "ischangetype", true);
        // Switching the flag on creates a single empty row.
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));

        // addentry shows a multi-select list of wtbd_ottype scoped to the chosen createorg.
        host.operate(view, "addentry");
        ListShowParameter shown = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("wtbd_ottype", shown.getBillFormId());
        assertTrue(shown.isMultiSelect());
        assertEquals(org.getPkValue(), shown.getUseOrgId());
        ListView picker = host.open(shown);
        assertEquals(java.util.Arrays.asList("HD", "WD"), numbers(picker.getRows()));
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(weekday.getPkValue()));
        picked.add(new ListSelectedRow(holiday.getPkValue()));
        picker.returnDataToParent(picked);
        host.close(picker);
        // After the pick, the grid holds exactly WD and HD in pick order, so the initial empty row
        // does not remain.
        assertEquals(java.util.Arrays.asList("WD", "HD"), typesInGrid(view));

        // A new row at index 2 gets an F7 offering only DRAFT and OFF. These are the types not yet
        // in the grid, and the list picker's enable/status rule is not applied here.
        host.addEntryRow(view, "entryentity");
        assertEquals(java.util.Arrays.asList("DRAFT", "OFF"), numbers(host.f7Rows(host.openF7(view, "ottype", 2))));

        // A second addentry preselects the types already in the grid, in grid order.
        host.operate(view, "addentry");
        ListShowParameter again = (ListShowParameter) view.getShownForms().get(1);
        assertEquals(java.util.Arrays.asList(weekday.getPkValue(), holiday.getPkValue()), again.getSelectedRows());
    }

    @Test
    public void flagOffEmptiesTheGridAndSaveAndNewResetsIt() {
        DynamicObject weekday = Store.add("wtbd_ottype", "number", "WD", "masterid", 11L, "enable", "1", "status", "C");
        FormView view = open();
        host.setValue(view, "ischangetype", true);
        host.setValue(view, "ottype", weekday.getPkValue(), 0);
        // Turning the flag off removes every row, including the one just filled.
        host.setValue(view, "ischangetype", false);
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));

        host.setValue(view, "ischangetype", true);
        host.setValue(view, "ottype", weekday.getPkValue(), 0);
        // saveandnew stores one bill with its single row, then opens a clean form: flag false, no
        // rows and no unsaved changes.
        host.operate(view, "saveandnew");
        assertEquals(1, Store.rows("wtp_otchangeset").size());
        assertEquals(1, Store.rows("wtp_otchangeset").get(0).getDynamicObjectCollection("entryentity").size());
        assertEquals(Boolean.FALSE, view.getModel().getValue("ischangetype"));
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
        assertFalse(view.getModel().getDataChanged());
    }
}
