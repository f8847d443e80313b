/*
 * Tests batch revision of files started from their list, and the slide-bill and log events of the
 * revise page. The batch dialog reads the selected files from its parent list. On ensure it copies
 * the chosen fields from each file's job record and reports the outcome on the list; a discarded
 * file fails on its own. The revise page answers custom events in two ways: it pushes a history
 * model to customcontrolap, or it shows a log detail or version form.
 */
package kd.wtc.wtp.formplugin.web.attfile.revise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.Store;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.ClientViewProxy;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.wtc.wtp.formplugin.HostTest;
import kd.wtc.wtp.formplugin.web.attfile.AttFileBaseList;

/**
 * Batch revision of files from their list, and the revise page's client events.
 */
public class AttFileReviseJobsTest extends HostTest {

    private ListView seedList(IFormPlugin... plugins) {
        // Job record 7 holds the new position. Both files point to it but still carry P-old.
        Store.add("hrpi_empposorgrel", "id", 7L, "position", "P-new");
        Store.add("wtp_attfilebase", "id", 10L, "boid", 10L, "number", "F1", "usablestatus", "1", "empposorgrel", 7L,
                "position", "P-old", "iscurrentversion", Boolean.TRUE);
        Store.add("wtp_attfilebase", "id", 20L, "boid", 20L, "number", "F2", "usablestatus", "1", "empposorgrel", 7L,
                "position", "P-old", "iscurrentversion", Boolean.TRUE);
        // Extra plugins are needed only when a test runs list operations itself.
        return openList("wtp_attfilebase", plugins);
    }

    private FormView openBatch(ListView list) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wtp_filebatchrevise");
        parameter.setParentPageId(list.getPageId());
        return host.open(parameter, new AttFileBatchRevisePlugin());
    }

    @Test
    public void batchReviseTakesFieldsFromJobRecords() {
        ListView list = seedList(new AttFileBaseList());
        host.select(list, 10L, 20L);
        // The operation only records the dialog on the list's shown forms; the test then opens
        // that parameter with the dialog plugin.
        host.operate(list, "batchreviseview");
        FormView dlg = host.open(list.getShownForms().get(0), new AttFileBatchRevisePlugin());
        assertEquals(2, dlg.getModel().getDataEntity().getDynamicObjectCollection("attfiles").size());
        // fields names the file fields to take over from the job record.
        host.setValue(dlg, "fields", "position");
        host.operate(dlg, "ensure");

        assertEquals("P-new", Store.find("wtp_attfilebase", 10L).getString("position"));
        assertEquals("P-new", Store.find("wtp_attfilebase", 20L).getString("position"));
        assertEquals("批量修订成功。", list.getNotices("success").get(0));
        // The dialog returns the operation result, with one success id for each revised file.
        assertEquals(2, ((OperationResult) dlg.getReturnData()).getSuccessPkIds().size());
        assertTrue(dlg.isClosed());
    }

    @Test
    public void discardedFileFailsAndParentShowsResult() {
        ListView list = seedList();
        // File 20 is discarded after the list has opened, so only the revision itself rejects it.
        Store.find("wtp_attfilebase", 20L).set("usablestatus", "-1");
        host.select(list, 10L, 20L);
        FormView dlg = openBatch(list);
        host.setValue(dlg, "fields", "position");
        host.operate(dlg, "ensure");
        // The failure is reported on the parent list, and file 10 is still revised.
        assertEquals(1, list.getNotices("error").size());
        assertEquals("P-old", Store.find("wtp_attfilebase", 20L).getString("position"));
        assertEquals("P-new", Store.find("wtp_attfilebase", 10L).getString("position"));
    }

    @Test
    public void dialogFromOtherPageStartsEmpty() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wtp_filebatchrevise");
        FormView dlg = host.open(parameter, new AttFileBatchRevisePlugin());
        // Without a parent list the file collection stays empty, and ensure keeps the dialog open.
        assertTrue(dlg.getModel().getDataEntity().getDynamicObjectCollection("attfiles").isEmpty());
        host.operate(dlg, "ensure");
        assertFalse(dlg.isClosed());
    }

    private FormView openRevisePage() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(ReviseFormPlugin.FORM_ID);
        return host.open(parameter, new ReviseFormPlugin());
    }

    @Test
    public void slideBillGetsModifyLogsOldestFirst() {
        // Seeds three log rows of version 11: two modify logs, added newest first, and one new
        // log.
        Store.add("hbp_hisreviselog", "entitynumber", "wtp_attfilebase", "opobjid", 11L, "operatetype", "modify",
                "operatetime", new Date(120, 3, 1), "modifycontent", "later");
        Store.add("hbp_hisreviselog", "entitynumber", "wtp_attfilebase", "opobjid", 11L, "operatetype", "modify",
                "operatetime", new Date(120, 2, 1), "modifycontent", "earlier");
        Store.add("hbp_hisreviselog", "entitynumber", "wtp_attfilebase", "opobjid", 11L, "operatetype", "new",
                "operatetime", new Date(120, 1, 1));
        FormView page = openRevisePage();
        // The event names the entity, the boid and the version pk of the slide bill.
        host.customEvent(page, ReviseFormPlugin.AFTER_SHOW_SLIDE_BILL, "load",
                "{\"params\":{\"boid\":\"10\",\"entity\":\"wtp_attfilebase\",\"pkId\":\"11\"}}");
        ClientViewProxy proxy = (ClientViewProxy) page.getService(IClientViewProxy.class);
        JSONArray logs = JSONObject.parseObject((String) proxy.getEntryProperty("customcontrolap", "data"))
                .getJSONArray("hisModel");
        // Only the modify logs are sent, oldest first, so the March entry comes before the April
        // one.
        assertEquals(2, logs.size());
        assertEquals("earlier", logs.getJSONObject(0).getString("modifyContent"));

        // Without boid and entity, the control receives an empty history model.
        host.customEvent(page, ReviseFormPlugin.AFTER_SHOW_SLIDE_BILL, "load", "{\"params\":{\"pkId\":\"11\"}}");
        assertEquals("{\"hisModel\":[]}", proxy.getEntryProperty("customcontrolap", "data"));
    }

    @Test
    public void logDetailAndVersionOpenOnlyWithEntityAndLogId() {
        Store.add("wtp_attfilebase", "id", 11L, "boid", 10L);
        FormView page = openRevisePage();
        // Sends four events, of which two carry both entity and logId. The other two, one without
        // logId and one with an empty body, open nothing.
        host.customEvent(page, "customcontrolap", ReviseFormPlugin.SHOW_LOG_DETAIL, "{\"entity\":\"x\",\"logId\":\"5\"}");
        host.customEvent(page, "customcontrolap", ReviseFormPlugin.SHOW_LOG_DETAIL, "{\"entity\":\"x\"}");
        host.customEvent(page, "customcontrolap", ReviseFormPlugin.SHOW_DETAIL_VERSION, "{\"entity\":\"x\",\"logId\":\"11\"}");
        host.customEvent(page, "customcontrolap", ReviseFormPlugin.SHOW_DETAIL_VERSION, "");
        assertEquals(2, page.getShownForms().size());
        FormShowParameter log = page.getShownForms().get(0);
        assertEquals("hbp_timelinelogdetail", log.getFormId());
        // logId is passed on as a Long pkId.
        assertEquals(5L, (long) (Long) log.getCustomParam("pkId"));
        FormShowParameter version = page.getShownForms().get(1);
        assertEquals("wtp_attfiledetail", version.getFormId());
        // The version form gets the boid of version 11, not the log id.
        assertEquals(10L, (long) (Long) version.getCustomParam("attfileid"));
        // The version form is opened without a close callback.
        assertNull(version.getCloseCallBack());
    }
}
