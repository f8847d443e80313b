/*
 * Runs the attendance record transfer configuration form (AttRecordTransConfEdit) and its column
 * picker (AttRecordTransShowColPlugin) through the shared test host. Each test seeds Store, opens
 * a view with a fresh plugin instance, drives values and operations through host, and then checks
 * the model, the notices and the forms the view asked to show. Forms that a view shows are
 * collected in call order, so index 0 is the first picker opened and index 1 the second. The tests
 * cover main fields chosen in the picker, attendance items that spill into a second table, guards
 * on published rows and release, the number prefix, a change of transfer type, and copying.
 */
package kd.wtc.wtp.formplugin.web.attrecordtrans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.Store;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.wtc.wtp.formplugin.HostTest;

public class AttRecordTransJobsTest extends HostTest {

    private static final String CONF = "wtp_attrectransconf";

    /**
     * A null pk opens a new bill in ADDNEW status, and any other pk loads that stored bill in EDIT
     * status.
     */
    private FormView open(Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(CONF);
        parameter.setPkId(pk);
        parameter.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        return host.open(parameter, new AttRecordTransConfEdit());
    }

    /**
     * The values come back in row order, so a list index is also the row index that the model and
     * grid calls take.
     */
    private List<Object> column(FormView view, String entry, String field) {
        return view.getModel().getEntryEntity(entry).stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    @Test
    public void physicalFieldsArePickedIntoTheMainEntry() {
        FormView view = open(null);
        assertEquals("wtte_rectrans_", view.getModel().getValue("number"));
        // Without a transfer type, the new-entry operation only posts a tip and opens no picker.
        host.operate(view, "mainnewentry");
        assertEquals("请先选择转存类型。", view.getNotices("tip").get(0));
        assertTrue(view.getShownForms().isEmpty());

        host.setValue(view, "transtype", "A");
        host.operate(view, "mainnewentry");
        FormShowParameter pickerParameter = view.getShownForms().get(0);
        assertEquals("wtp_attrectransshowcol", pickerParameter.getFormId());
        // The picker only gets its rows once it is opened with its own plugin, so its shown-form
        // parameter alone is not enough.
        FormView picker = host.open(pickerParameter, new AttRecordTransShowColPlugin());
        // the template's fields (attfile, recorddate) are not offered
        assertEquals(Arrays.asList("latetimes", "shift", "workhours"),
                column(picker, "entryentity", "key").stream().map(String::valueOf).sorted().collect(Collectors.toList()));
        // Each offered key has a physical column name in "field", and "shift" maps to "fshift".
        assertEquals("fshift", picker.getModel().getValue("field", column(picker, "entryentity", "key").indexOf("shift")));

        EntryGrid grid = picker.getControl("entryentity");
        // The grid row is found by key because the picker's row order is not fixed; the sorted
        // comparison above does not depend on it.
        grid.selectRows(column(picker, "entryentity", "key").indexOf("shift"));
        host.operate(picker, "confirm");
        assertTrue(picker.isClosed());
        // Confirming one picked key gives one main row with its property, its field type "text"
        // and table suffix 1.
        assertEquals(Arrays.asList("shift"), column(view, "mainentry", "mainproperty"));
        assertEquals(Arrays.asList("text"), column(view, "mainentry", "mainfieldtype"));
        assertEquals(Arrays.asList(1), column(view, "mainentry", "maintablesuffix"));

        host.operate(view, "mainnewentry");
        // This is the second picker the view showed, hence index 1.
        FormView again = host.open(view.getShownForms().get(1), new AttRecordTransShowColPlugin());
        assertFalse(column(again, "entryentity", "key").contains("shift"));
        host.operate(again, "confirm");
        // Confirming with nothing selected adds no row, so the count stays at 1.
        assertEquals(1, view.getModel().getEntryRowCount("mainentry"));
    }

    /**
     * Stores a type-A, status-A configuration with the given number of item rows named item0,
     * item1 and so on, all in table suffix 1. Row 0 alone has release status "B", which the
     * deletion test treats as published.
     */
    private DynamicObject storedConfWithItems(int items) {
        DynamicObject conf = Store.newObject(CONF);
        conf.set("number", "wtte_rectrans_x");
        conf.set("transtype", "A");
        conf.set("status", "A");
        DynamicObjectCollection rows = conf.getDynamicObjectCollection("itementry");
        for (int i = 0; i < items; i++) {
            DynamicObject row = rows.addNew();
            row.set("property", "item" + i);
            row.set("itemtablesuffix", 1);
            row.set("itemreleasestatus", i == 0 ? "B" : "A");
        }
        return Store.insert(conf);
    }

    @Test
    public void attendanceItemsFillTheEntryAndOverflowIntoTheNextTable() {
        // 99 stored rows all sit in table 1, so this tests the point where the table fills.
        DynamicObject conf = storedConfWithItems(99);
        Store.add("wtbd_attitem", "number", "I1", "itemtype", "1");
        Store.add("wtbd_attitem", "number", "I2", "itemtype", "2");
        Store.add("wtbd_attitem", "number", "I3", "itemtype", "1");
        // I4 has item type 3 and is the one item the picker leaves out.
        Store.add("wtbd_attitem", "number", "I4", "itemtype", "3");
        FormView view = open(conf.getPkValue());
        // A stored configuration keeps its transfer type locked.
        assertFalse(view.isEnable("transtype"));

        host.operate(view, "itemnewentry");
        ListShowParameter listParameter = (ListShowParameter) view.getShownForms().get(0);
        ListView list = host.open(listParameter);
        assertEquals(Arrays.asList("I1", "I2", "I3"),
                list.getRows().stream().map(r -> r.getString("number")).sorted().collect(Collectors.toList()));
        host.select(list, list.getRows().stream().map(DynamicObject::getPkValue).toArray());
        list.returnDataToParent(list.getSelectedRows());
        host.close(list);

        // 99 stored rows plus 3 picked items give 102 rows.
        assertEquals(102, view.getModel().getEntryRowCount("itementry"));
        List<Object> properties = column(view, "itementry", "property");
        // New rows carry on the item numbering from their row position, whatever attendance item
        // was picked.
        assertEquals(Arrays.asList("item99", "item100", "item101"), properties.subList(99, 102));
        // Row 99 still goes to table 1, which then holds 100 rows, so the two rows after it spill
        // into table 2.
        assertEquals(Arrays.asList(1, 2, 2), column(view, "itementry", "itemtablesuffix").subList(99, 102));

        host.operate(view, "itemnewentry");
        ListView second = host.open(view.getShownForms().get(1));
        // Once every offered item is in the entry, the next picker lists nothing.
        assertTrue(second.getRows().isEmpty());
    }

    @Test
    public void publishedRowsGuardDeletionAndReleaseNeedsAudit() {
        DynamicObject conf = storedConfWithItems(2);
        FormView view = open(conf.getPkValue());
        // A deletion that takes in published row 0 is refused as a whole, so unpublished row 1 is
        // not removed either.
        assertFalse(host.deleteEntryRows(view, "itementry", 0, 1));
        assertEquals("已发布的分录行不允许删除。", view.getNotices("tip").get(0));
        // Deleting only the unpublished row is allowed, which leaves the published row 0.
        assertTrue(host.deleteEntryRows(view, "itementry", 1));
        assertEquals(1, view.getModel().getEntryRowCount("itementry"));

        // While the status is "A", the release click returns null and asks for submit and audit
        // first.
        assertNull(host.clickItem(view, "tbmain", "release", "release"));
        assertEquals("请将配置提交并审核，再进行发布。", view.getNotices("tip").get(1));
        host.setValue(view, "status", "C");
        host.clickItem(view, "tbmain", "release", "release");
        // With status "C", the same click runs the release operation, and an update with an empty
        // key is recorded.
        assertEquals("release", view.getOperations().get(0).key);
        assertTrue(view.getUpdatedKeys().contains(""));
    }

    @Test
    public void numberKeepsItsPrefixAndTypeChangeClearsEntries() {
        FormView view = open(storedConfWithItems(0).getPkValue());
        // A number without the required prefix is rolled back to the value stored before it and a
        // tip is posted.
        host.setValue(view, "number", "other_1");
        assertEquals("wtte_rectrans_x", view.getModel().getValue("number"));
        assertEquals("转存实体编码应以【wtte_rectrans_】开头，请检查。", view.getNotices("tip").get(0));
        host.setValue(view, "number", "wtte_rectrans_y");
        assertEquals("wtte_rectrans_y", view.getModel().getValue("number"));

        int row = host.addEntryRow(view, "mainentry");
        host.setValue(view, "mainproperty", "shift", row);
        // Changing the transfer type clears the main rows already entered.
        host.setValue(view, "transtype", "B");
        assertEquals(0, view.getModel().getEntryRowCount("mainentry"));
        host.operate(view, "mainnewentry");
        FormView picker = host.open(view.getShownForms().get(0), new AttRecordTransShowColPlugin());
        // Type "B" offers a different set of fields from type "A".
        assertEquals(Arrays.asList("perioddate", "totalhours"),
                column(picker, "entryentity", "key").stream().map(String::valueOf).sorted().collect(Collectors.toList()));
        // The field data reaches the picker as the custom parameter "dynamicData".
        Map<String, Object> params = view.getShownForms().get(0).getCustomParams();
        assertTrue(params.containsKey("dynamicData"));
    }

    @Test
    public void copiedConfigurationStartsEmptyWithThePrefix() {
        DynamicObject source = storedConfWithItems(2);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(CONF);
        parameter.setPkId(source.getPkValue());
        // The "iscopy" custom parameter opens the stored bill as a copy and not as an edit.
        parameter.setCustomParam("iscopy", Boolean.TRUE);
        FormView copy = host.open(parameter, new AttRecordTransConfEdit());
        // The copy gets the bare prefix as its number, no item rows and no primary key.
        assertEquals("wtte_rectrans_", copy.getModel().getValue("number"));
        assertEquals(0, copy.getModel().getEntryRowCount("itementry"));
        assertNull(copy.getModel().getDataEntity().getPkValue());
        // The source row in Store keeps its two item rows after the copy is opened.
        assertEquals(2, Store.find(CONF, source.getPkValue()).getDynamicObjectCollection("itementry").size());
    }
}
