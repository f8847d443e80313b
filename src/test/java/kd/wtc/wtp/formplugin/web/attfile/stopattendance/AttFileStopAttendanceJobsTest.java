/*
 * Tests drive the attendance-file edit form through the host harness with
 * AttFileStopAttendanceEdit. Each test seeds two tags and one file in Store, then moves the file
 * from tag 1 (attendstatus "1") to tag 2 (attendstatus "0") in the form model only. The
 * file_modify operation is then checked on three paths. With no related bills, the first save is
 * cancelled behind a confirm and runs only on Yes. With the tag set back, the save goes straight
 * through. With overtime or sign-card rows, the wtp_stopattconfirmdlg dialog opens under
 * AttFileStopAttendanceDlgPlugin, and its OK button saves.
 */
package kd.wtc.wtp.formplugin.web.attfile.stopattendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.wtc.wtp.formplugin.HostTest;

/**
 * Stopping attendance on a file (file_modify held back until confirmed) and its dialog.
 */
public class AttFileStopAttendanceJobsTest extends HostTest {

    /**
     * Runs after each test so the permission denied in
     * dialogRefreshCountsOnlyPermittedDataAndJumpsByBillNo does not carry into other tests.
     */
    @After
    public void grantAll() {
        PermissionServiceHelper.grantAll();
    }

    /**
     * The deprecated Date(year-1900, month, day) constructor is used, so year 120 is 2020 and
     * month 0 is January; day(3) is 3 January 2020 at local midnight.
     */
    private static Date day(int d) {
        return new Date(120, 0, d);
    }

    private FormView openFile() {
        // Tag 1 counts as attending and tag 2 does not, so switching from 1 to 2 is the stop that
        // the plugin intercepts.
        Store.add("wtbd_atttag", "id", 1L, "attendstatus", "1");
        Store.add("wtbd_atttag", "id", 2L, "attendstatus", "0");
        // Id and boid are both 10 so that bills keyed by attfileboid 10 belong to this file; the
        // number F1 is what the confirm and the dialog tips must show.
        Store.add("wtp_attfilebase", "id", 10L, "boid", 10L, "number", "F1", "name", "Ann", "usablestatus", "1",
                "atttag", Store.find("wtbd_atttag", 1L), "bsed", day(1), "bsled", day(20));
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("wtp_attfilebase");
        parameter.setPkId(10L);
        FormView view = host.open(parameter, new AttFileStopAttendanceEdit());
        // This changes only the form model, so storedTag() still reads 1 until a save actually
        // runs.
        host.setValue(view, "atttag", 2L);
        return view;
    }

    private long storedTag() {
        // Reads the atttag reference persisted in Store rather than the form model, so it reports
        // only what was saved.
        return ((DynamicObject) Store.find("wtp_attfilebase", 10L).get("atttag")).getLong("id");
    }

    @Test
    public void stopWithoutBusinessDataAsksThenSaves() {
        FormView view = openFile();
        host.operate(view, "file_modify");
        // The first file_modify is cancelled and nothing is written, because it waits for the
        // confirm.
        assertTrue(view.getOperations().get(0).cancelled);
        assertEquals(1L, storedTag());
        assertTrue(view.getConfirms().get(0).message.contains("F1"));

        // Answering No leaves the stored tag at 1; Yes reissues the operation as entry 1, which is
        // not cancelled, and then clears the stopAttendanceConfirm cache key.
        host.answer(view, MessageBoxResult.No);
        assertEquals(1L, storedTag());
        host.answer(view, MessageBoxResult.Yes);
        assertFalse(view.getOperations().get(1).cancelled);
        assertEquals(2L, storedTag());
        assertEquals(null, view.getPageCache().get("stopAttendanceConfirm"));
    }

    @Test
    public void normalModifyPassesStraightThrough() {
        FormView view = openFile();
        // Setting the tag back to 1 removes the stop, so the name change saves at once with no
        // confirm.
        host.setValue(view, "atttag", 1L);
        host.setValue(view, "name", "Bo");
        host.operate(view, "file_modify");
        assertEquals("Bo", Store.find("wtp_attfilebase", 10L).getString("name"));
        assertTrue(view.getConfirms().isEmpty());
    }

    @Test
    public void businessDataOpensDialogWhoseOkSaves() {
        // Adds one overtime bill on day 3 and two sign cards, one on day 4 inside the file's day 1
        // to day 20 range and one on day 25 after it.
        Store.add("wtom_otbill", "billno", "OT-1", "attfileboid", 10L, "startdate", day(3));
        Store.add("wtpd_signcard", "attfileboid", 10L, "signdate", day(4));
        Store.add("wtpd_signcard", "attfileboid", 10L, "signdate", day(25));
        FormView view = openFile();
        host.operate(view, "file_modify");
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("wtp_stopattconfirmdlg", shown.getFormId());
        assertEquals("420px", ((java.util.Map<?, ?>) shown.getOpenStyle().getInlineStyleCss()).get("height"));

        FormView dlg = host.open(shown, new AttFileStopAttendanceDlgPlugin());
        assertTrue(((Label) dlg.getControl("tips")).getText().contains("F1"));
        // The dialog holds two rows; row 0 is the overtime row, with one bill to process and one
        // that can be processed.
        assertEquals(2, dlg.getModel().getEntryRowCount("entryentity"));
        DynamicObject ot = dlg.getModel().getEntryRowEntity("entryentity", 0);
        assertEquals("OT", ot.getString("checkbustype"));
        assertEquals(1, ot.getInt("tobeprocessednum"));
        assertEquals(1, ot.getInt("processablenum"));
        EntryGrid grid = dlg.getControl("entryentity");
        // The grid state key is spelled operatecolunm#1 as the plugin writes it, and it must offer
        // changebill.
        assertTrue(((Set<?>) grid.getState().get("operatecolunm#1")).contains("changebill"));

        // OK both closes the dialog and performs the held save, so the stored tag becomes 2.
        host.click(dlg, "btnok");
        assertTrue(dlg.isClosed());
        assertEquals(2L, storedTag());
    }

    @Test
    public void dialogRefreshCountsOnlyPermittedDataAndJumpsByBillNo() {
        Store.add("wtom_otbill", "billno", "OT-1", "attfileboid", 10L, "startdate", day(3));
        Store.add("wtom_otbatchbill", "billno", "BOT-1", "attfileboid", 10L, "startdate", day(3));
        FormView view = openFile();
        host.operate(view, "file_modify");
        // The deny is made after file_modify but before the dialog opens, so only the dialog's
        // counts see it: row 1, the batch overtime bill, shows 0 processable.
        PermissionServiceHelper.deny(null, "wtom_otbatchbill", "4715a0df000000ac");
        FormView dlg = host.open(view.getShownForms().get(0), new AttFileStopAttendanceDlgPlugin());
        assertEquals(0, dlg.getModel().getEntryRowEntity("entryentity", 1).getInt("processablenum"));

        // changebill acts on the current row, so row 0 jumps to the wtom_otbill list whose first
        // filter is on billno.
        dlg.getModel().setEntryCurrentRowIndex("entryentity", 0);
        host.operate(dlg, "changebill");
        ListShowParameter jump = (ListShowParameter) dlg.getShownForms().get(0);
        assertEquals("wtom_otbill", jump.getBillFormId());
        QFilter byBillNo = jump.getListFilterParameter().getQFilters().get(0);
        assertEquals("billno", byBillNo.getProperty());

        // With every bill deleted, refresh empties the grid, leaves btnok visible and hides
        // btncancel.
        Store.delete("wtom_otbill", new QFilter[0]);
        Store.delete("wtom_otbatchbill", new QFilter[0]);
        host.click(dlg, "refresh");
        assertEquals(0, dlg.getModel().getEntryRowCount("entryentity"));
        assertTrue(dlg.isVisible("btnok"));
        assertFalse(dlg.isVisible("btncancel"));
    }
}
