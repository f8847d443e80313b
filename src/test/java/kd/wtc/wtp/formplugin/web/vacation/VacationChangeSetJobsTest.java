/*
 * Drives VacationChangeSetPlugin on wtp_vachangeset forms through the in-memory host. The tests
 * check that changeval turns required with its flag, that addentry opens a type picker whose
 * choices fill entryentity, that row F7s and later pickers account for types already used, that
 * confirmchange with the type flag off empties the entry, and that saveandnew stores the rows and
 * resets the form.
 */
package kd.wtc.wtp.formplugin.web.vacation;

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
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.wtc.wtp.formplugin.HostTest;

public class VacationChangeSetJobsTest extends HostTest {

    /**
     * No pk is set, so the form opens on a new record.
     */
    private FormView open() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("wtp_vachangeset");
        return host.open(parameter, new VacationChangeSetPlugin());
    }

    /**
     * Sorted so that assertions do not rely on the host's row order.
     */
    private static List<String> numbers(List<DynamicObject> rows) {
        return rows.stream().map(r -> r.getString("number")).sorted().collect(Collectors.toList());
    }

    @Test
    public void changeRuleTakesPickedTypesAndHidesUsedOnes() {
        // All three types are enabled with status "C", and the picker below must list all three.
        DynamicObject annual = Store.add("wtbd_vacationtype", "number", "ANNUAL", "masterid", 21L, "enable", "1", "status", "C");
        DynamicObject sick = Store.add("wtbd_vacationtype", "number", "SICK", "masterid", 22L, "enable", "1", "status", "C");
        Store.add("wtbd_vacationtype", "number", "MARRIAGE", "masterid", 23L, "enable", "1", "status", "C");
        FormView view = open();
        FieldEdit changeVal = view.getControl("changeval");
        assertFalse(changeVal.isMustInput());
        // changeval is optional until its flag is turned on.
        host.setValue(view, "iscloudchangeval", true);
        assertTrue(changeVal.isMustInput());

        host.setValue(view, "iscloudchangetype", true);
        // addentry with the type flag on opens the list form, read as shown form 0.
        host.operate(view, "addentry");
        ListView picker = host.open(view.getShownForms().get(0));
        assertEquals(java.util.Arrays.asList("ANNUAL", "MARRIAGE", "SICK"), numbers(picker.getRows()));
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(annual.getPkValue()));
        picker.returnDataToParent(picked);
        host.close(picker);
        // The picked type lands in entry row 0.
        assertEquals("ANNUAL", view.getModel().getEntryEntity("entryentity").get(0).getString("votypenumber.number"));

        host.addEntryRow(view, "entryentity");
        // The last argument is the entry row index.
        host.setValue(view, "votypenumber", sick.getPkValue(), 1);
        host.addEntryRow(view, "entryentity");
        // Rows 0 and 1 hold ANNUAL and SICK, so the F7 on row 2 offers only MARRIAGE.
        assertEquals(java.util.Collections.singletonList("MARRIAGE"), numbers(host.f7Rows(host.openF7(view, "votypenumber", 2))));
        // A later addentry preselects the used types' pks in row order.
        assertEquals(java.util.Arrays.asList(annual.getPkValue(), sick.getPkValue()),
                ((ListShowParameter) openAgain(view)).getSelectedRows());
    }

    /**
     * Each addentry adds a shown form, so the newest is the last in the list.
     */
    private Object openAgain(FormView view) {
        host.operate(view, "addentry");
        return view.getShownForms().get(view.getShownForms().size() - 1);
    }

    @Test
    public void confirmChangeWithTypeFlagOffDropsRows() {
        DynamicObject annual = Store.add("wtbd_vacationtype", "number", "ANNUAL", "masterid", 21L);
        // Built with newObject and insert so the record has an entry row but its type flag is off.
        DynamicObject stored = Store.newObject("wtp_vachangeset");
        stored.set("iscloudchangetype", false);
        stored.getDynamicObjectCollection("entryentity").addNew().set("votypenumber", annual);
        Store.insert(stored);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("wtp_vachangeset");
        parameter.setPkId(stored.getPkValue());
        FormView changed = host.open(parameter, new VacationChangeSetPlugin());
        // confirmchange with the flag off removes every entry row from the model.
        host.operate(changed, "confirmchange");
        assertEquals(0, changed.getModel().getEntryRowCount("entryentity"));

        FormView view = open();

        host.setValue(view, "iscloudchangetype", true);
        host.setValue(view, "votypenumber", annual.getPkValue(), 0);
        host.operate(view, "saveandnew");
        assertEquals(1, Store.rows("wtp_vachangeset").get(0).getDynamicObjectCollection("entryentity").size());
        // After saveandnew the form is back on a new record: the type flag is false and no change
        // is pending.
        assertEquals(Boolean.FALSE, view.getModel().getValue("iscloudchangetype"));
        assertFalse(view.getModel().getDataChanged());
    }
}
