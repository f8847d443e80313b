/*
 * Tests two attendance-file actions against the in-memory Store. The first is the modify form run
 * by AttFileModifyBasePlugin, which saves a changed name and returns the form to view status. The
 * second is the resignation rollback on a list run by AttFileBaseResignRollBackList. Each test
 * seeds Store rows, opens the form or list through the host and drives operations. It then checks
 * the stored rows, the view state and the notices.
 */
package kd.wtc.wtp.formplugin.web.attfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.db.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.wtc.wtp.formplugin.HostTest;

/**
 * Changing a file version (modify form) and rolling back a resignation from the list.
 */
public class AttFileChangeJobsTest extends HostTest {

    private FormView openModify(String usableStatus) {
        // The usable status is the only input that varies: "1" keeps the change bar visible and
        // "-1" hides it, as the two tests below check.
        Store.add("wtp_attfilebase", "id", 10L, "boid", 10L, "number", "F1", "name", "Ann", "usablestatus", usableStatus);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("wtp_attfilebase");
        parameter.setPkId(10L);
        parameter.setStatus(OperationStatus.EDIT);
        return host.open(parameter, new AttFileModifyBasePlugin());
    }

    @Test
    public void modifySavesAndReturnsToView() {
        FormView view = openModify("1");
        assertTrue(view.isVisible("bar_changemodify"));
        host.setValue(view, "name", "Bo");
        host.operate(view, "file_modify");
        assertEquals("Bo", Store.find("wtp_attfilebase", 10L).getString("name"));
        assertEquals(OperationStatus.VIEW, view.getFormShowParameter().getStatus());
        // After the modify, a refresh is recorded as the second operation, which is how the form
        // reloads the saved version.
        assertEquals("refresh", view.getOperations().get(1).key);
    }

    @Test
    public void discardedFileHidesChange() {
        assertFalse(openModify("-1").isVisible("bar_changemodify"));
    }

    @Test
    public void resignRollBackWarnsAndReloads() {
        Store.add("hrpi_employee", "id", 1L, "isresigned", Boolean.TRUE);
        // The employee is flagged resigned and the file has an end date; this is the state in
        // which the first rollback warns and clears bsled.
        Store.add("wtp_attfilebase", "id", 10L, "boid", 10L, "number", "F1", "employee", 1L, "bsled", new Date(120, 5, 1));
        ListView list = openList("wtp_attfilebase", new AttFileBaseResignRollBackList());
        host.select(list, 10L);
        host.operate(list, "resigrollback");
        assertTrue(list.getNotices("tip").get(0).contains("F1"));
        assertNull(list.getRows().get(0).get("bsled"));

        // a second rollback fails (no end date left): it neither warns nor reloads
        list.getRows().get(0).set("number", "shown");
        host.operate(list, "resigrollback");
        assertEquals(1, list.getNotices("tip").size());
        // The number was changed on the displayed row only, so if the list had reloaded, the row
        // would show the stored F1 again.
        assertEquals("shown", list.getRows().get(0).getString("number"));
    }
}
