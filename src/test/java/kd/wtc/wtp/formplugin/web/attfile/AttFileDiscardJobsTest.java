/*
 * Tests AttFileBaseDiscardList and the two pages it can open. AttFileBaseDiscardConfirmMPlugin
 * lists business data still tied to the file, and AttFileBaseDiscardConfirmSPlugin shows tips.
 * Files are seeded as current, usable versions of employee 1 with a chosen start date. Depending
 * on the data, discard asks a confirm and reruns on Yes, opens one of the pages, or refuses with a
 * tip or an OK-only box. The last two tests open the pages directly with hand-built parameters to
 * check how their text is composed and toggled.
 */
package kd.wtc.wtp.formplugin.web.attfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.wtc.wtp.formplugin.HostTest;

/**
 * Discarding an attendance file from its list, through the confirm box or the confirmation pages.
 */
public class AttFileDiscardJobsTest extends HostTest {

    private static Date day(int d) {
        // Month index 0 with the deprecated constructor means day(d) is the d-th of January in one
        // fixed year, so a larger d means a later file.
        return new Date(120, 0, d);
    }

    private DynamicObject file(long boId, String number, Date bsed) {
        // id equals boid, so a file is found by either. Usable status 1 is the state that discard
        // moves to -1.
        return Store.add("wtp_attfilebase", "id", boId, "boid", boId, "number", number, "textname", "Ann", "employee", 1L,
                "usablestatus", "1", "iscurrentversion", Boolean.TRUE, "bsed", bsed);
    }

    private ListView list() {
        Store.add("hrpi_employee", "id", 1L, "name", "Ann");
        return openList("wtp_attfilebase", new AttFileBaseDiscardList());
    }

    private String status(long id) {
        return Store.find("wtp_attfilebase", id).getString("usablestatus");
    }

    private FormView openShown(FormView parent, kd.bos.form.plugin.IFormPlugin plugin) {
        List<FormShowParameter> shown = parent.getShownForms();
        // Opens the most recently shown form with the given plugin, which is the page the list has
        // just opened.
        return host.open(shown.get(shown.size() - 1), plugin);
    }

    @Test
    public void discardAsksThenRunsOnYes() {
        file(10L, "F1", day(1));
        ListView list = list();
        host.select(list, 10L);
        host.operate(list, "discard");
        // The first run is cancelled and only asks, so the file stays usable until the answer.
        assertTrue(list.getOperations().get(0).cancelled);
        assertEquals("1", status(10L));
        assertTrue(list.getConfirms().get(0).message.contains("F1"));

        host.answer(list, MessageBoxResult.Yes);
        // Yes records a second, uncancelled run that discards the file, clears the discard cache
        // key and empties the selection.
        assertFalse(list.getOperations().get(1).cancelled);
        assertEquals("-1", status(10L));
        assertEquals(null, list.getPageCache().get("discard"));
        assertTrue(list.getSelectedRows().isEmpty());
    }

    @Test
    public void businessDataOpensEntryPageWhoseOkRerunsDiscard() {
        file(10L, "F1", day(1));
        // With two overtime bills and one sign card tied to file 10, discard opens the entry page
        // rather than a confirm.
        Store.add("wtom_otbill", "billno", "OT-1", "attfileboid", 10L, "startdate", day(3));
        Store.add("wtom_otbill", "billno", "OT-2", "attfileboid", 10L, "startdate", day(4));
        Store.add("wtpd_signcard", "attfileboid", 10L, "signdate", day(5));
        ListView list = list();
        host.select(list, 10L);
        host.operate(list, "discard");
        assertEquals("wtp_attfilediscardconfirmm", list.getShownForms().get(0).getFormId());

        FormView page = openShown(list, new AttFileBaseDiscardConfirmMPlugin());
        // Rows are grouped by business type: the two bills form one OT row with count 2, and the
        // sign card forms a SIGN_CARD row.
        assertEquals(2, page.getModel().getEntryRowCount("discardentity"));
        assertEquals("OT", page.getModel().getEntryRowEntity("discardentity", 0).getString("checkbustype"));
        assertEquals(2, page.getModel().getEntryRowEntity("discardentity", 0).getInt("counts"));
        assertEquals("SIGN_CARD", page.getModel().getEntryRowEntity("discardentity", 1).getString("checkbustype"));
        assertTrue(((Label) page.getControl("labelap11")).getText().contains("F1"));
        assertFalse(page.isVisible("bottomtipsflex"));

        // The count hyperlink of row 0 opens the overtime bill list, whose filters match exactly
        // the two bills of this file.
        host.hyperLink(page, "counts", 0);
        ListShowParameter bills = (ListShowParameter) page.getShownForms().get(0);
        assertEquals("wtom_otbill", bills.getBillFormId());
        assertEquals(2, Store.load("wtom_otbill", bills.getListFilterParameter().getQFilters()
                .toArray(new kd.bos.orm.query.QFilter[0]), null).size());

        // OK closes the page and discards the file.
        host.click(page, "btnok");
        assertTrue(page.isClosed());
        assertEquals("-1", status(10L));
    }

    @Test
    public void earlierFileOfSamePersonGoesToTipPage() {
        file(5L, "F0", day(1));
        // File 10 starts after file 5 of the same person, so discarding file 10 opens the tip
        // page. That page names both numbers and leaves the second label empty.
        file(10L, "F1", day(10));
        ListView list = list();
        host.select(list, 10L);
        host.operate(list, "discard");
        FormView page = openShown(list, new AttFileBaseDiscardConfirmSPlugin());
        assertEquals("wtp_attfilediscardconfirms", page.getFormId());
        String first = ((Label) page.getControl("labelap2")).getText();
        assertTrue(first.contains("F1") && first.contains("F0"));
        assertEquals("", ((Label) page.getControl("labelap3")).getText());

        // Closing the tip page without confirming leaves file 10 usable.
        page.close();
        assertEquals("1", status(10L));
    }

    @Test
    public void discardIsRefusedOnBadSelectionsAndFiles() {
        file(5L, "F0", day(1));
        file(10L, "F1", day(10));
        ListView list = list();
        // Discarding with nothing selected and then with two files selected each adds a tip
        // notice.
        host.operate(list, "discard");
        host.select(list, 5L, 10L);
        host.operate(list, "discard");
        assertEquals(2, list.getNotices("tip").size());

        // a later file of the same person must go first: an OK-only box, nothing changes
        host.select(list, 5L);
        host.operate(list, "discard");
        assertEquals(MessageBoxOptions.OK, list.getConfirms().get(0).options);
        assertTrue(list.getConfirms().get(0).message.contains("F1"));

        // a discarded file cannot be discarded again
        Store.find("wtp_attfilebase", 10L).set("usablestatus", "-1");
        host.select(list, 10L);
        host.operate(list, "discard");
        // The third tip comes from the already discarded file. Every recorded run was cancelled,
        // and file 5 stays usable.
        assertEquals(3, list.getNotices("tip").size());
        for (FormView.OperationRun run : list.getOperations()) {
            assertTrue(run.cancelled);
        }
        assertEquals("1", status(5L));
    }

    @Test
    public void lookupListDiscardsWithoutChecks() {
        file(10L, "F1", day(1));
        Store.add("hrpi_employee", "id", 1L, "name", "Ann");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("wtp_attfilebase");
        // A lookup list discards at once, with no confirm and no page.
        parameter.setLookUp(true);
        ListView list = host.open(parameter, new AttFileBaseDiscardList());
        host.select(list, 10L);
        host.operate(list, "discard");
        assertEquals("-1", status(10L));
    }

    private FormView openPage(String formId, kd.bos.form.plugin.IFormPlugin plugin, Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParams(params);
        return host.open(parameter, plugin);
    }

    @Test
    public void tipPageSplitsMessagesPerCoordinationType() {
        Map<String, Object> params = new HashMap<>();
        // With type 1020, the second warntext element ends labelap2 and the first one becomes
        // labelap3.
        params.put("coordinationType", "1020");
        params.put("warntext", Arrays.asList("X", "请注意："));
        FormView rollback = openPage("wtp_attfilediscardconfirms", new AttFileBaseDiscardConfirmSPlugin(), params);
        assertTrue(((Label) rollback.getControl("labelap2")).getText().endsWith("请注意："));
        assertEquals("X", ((Label) rollback.getControl("labelap3")).getText());

        file(10L, "F1", day(1));
        file(11L, "F2", day(9));
        params = new HashMap<>();
        params.put("coordinationType", "1010");
        params.put("person.id", 1L);
        params.put("person.name", "Ann");
        // With type 1010, the files listed in discard_bo are loaded and their numbers are joined
        // with 、 in labelap2.
        params.put("discard_bo", new com.alibaba.fastjson.JSONArray(Arrays.asList(10L, 11L)));
        FormView entry = openPage("wtp_attfilediscardconfirms", new AttFileBaseDiscardConfirmSPlugin(), params);
        String tips = ((Label) entry.getControl("labelap2")).getText();
        assertTrue(tips.contains("F1、F2") && tips.endsWith("确认废弃吗？"));
    }

    @Test
    public void entryPageNumbersWarningsAndToggles() {
        Map<String, Object> params = new HashMap<>();
        params.put("coordinationType", "0");
        params.put("person.name", "Ann");
        params.put("number", "F1");
        // Each newline element closes a numbered line, so a and b become items 1 and 2 of
        // guidetips.
        params.put("warntext", Arrays.asList("a", "\n", "b", "\n"));
        // These entries are appended in order to the end of labelap11.
        params.put("toptipssupple", Arrays.asList("s1", "s2"));
        // An empty checkDataMap leaves the entry grid without rows and hides flexpanelap2.
        params.put("checkDataMap", new HashMap<String, Integer>());
        FormView page = openPage("wtp_attfilediscardconfirmm", new AttFileBaseDiscardConfirmMPlugin(), params);
        assertEquals("1、a\n2、b\n", ((Label) page.getControl("guidetips")).getText());
        assertTrue(((Label) page.getControl("labelap11")).getText().endsWith("s1s2"));
        assertFalse(page.isVisible("flexpanelap2"));
        assertEquals(0, page.getModel().getEntryRowCount("discardentity"));

        // dropdown hides the guide tips, and retract then shows them again and hides itself.
        host.click(page, "dropdown");
        assertFalse(page.isVisible("guidetipsflex"));
        host.click(page, "retract");
        assertTrue(page.isVisible("guidetipsflex") && !page.isVisible("retract"));
    }
}
