/*
 * Tests AttFileDetailPlugin, the detail form of attendance file 100. The form is opened with the
 * file id and a customvariables map that holds the job record id and the boid. Each test seeds an
 * org, job record 40 and the file, and may deny view rights on chosen plan forms. It then checks
 * which anchors and tabs remain and which error notices the job record gives. It also checks what
 * the roster, period, employee and refresh operations open or clear.
 */
package kd.wtc.wtp.formplugin.web.attfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;

import kd.bos.db.Store;
import kd.bos.entity.AnchorItems;
import kd.bos.ext.form.control.AnchorControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.container.Container;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.ClientViewProxy;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.wtc.wtp.formplugin.HostTest;

/**
 * The detail form of one attendance file.
 */
public class AttFileDetailJobsTest extends HostTest {

    @After
    public void grantBack() {
        // Undoes the deny calls made inside each test.
        PermissionServiceHelper.grantAll();
    }

    private void seed(boolean primary, boolean deleted) {
        Store.add("bos_org", "id", 1L, "name", "Att Org");
        // The primary and deleted flags are the two inputs that select the job record warnings.
        Store.add("hrpi_empposorgrel", "id", 40L, "isprimary", primary, "isdeleted", deleted);
        Store.add("wtp_attfilebase", "id", 100L, "boid", 100L, "textname", "Eve", "org", 1L, "usablestatus", "0");
    }

    private FormView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wtp_attfiledetail");
        parameter.setCheckRightAppId("wtam");
        // attfileid is passed as a string and read back as the long 100 on the data entity.
        parameter.setCustomParam("attfileid", "100");
        Map<String, Object> variables = new HashMap<>();
        variables.put("empposorgrel", 40L);
        variables.put("boid", 100L);
        parameter.setCustomParam("customvariables", variables);
        return host.open(parameter, new AttFileDetailPlugin());
    }

    private static List<String> anchors(FormView view, String key) {
        return ((AnchorControl) view.getControl(key)).getItems().stream().map(AnchorItems::getCaption).collect(Collectors.toList());
    }

    @Test
    public void detailShowsTheTabsAndAnchorsTheUserMayView() {
        seed(true, false);
        // With these two view rights denied, the first anchor control keeps two captions and the
        // third keeps one. The qf item is recorded as deleted from flexpanelap4, and only
        // tabpageap1 is hidden.
        PermissionServiceHelper.deny(null, "wtp_attscheot", PermissionServiceHelper.VIEW_PERM_ITEM);
        PermissionServiceHelper.deny(null, "wtp_attinfo", PermissionServiceHelper.VIEW_PERM_ITEM);
        FormView view = open();
        assertTrue(view.getNotices().isEmpty());
        assertEquals(100L, view.getModel().getDataEntity().getLong("attfileid"));
        assertEquals(Arrays.asList("排班计划", "考勤卡号计划"), anchors(view, "anchorcontrolap1"));
        assertEquals(Arrays.asList("休假计划"), anchors(view, "anchorcontrolap3"));
        assertEquals(Arrays.asList("qf"), ((Container) view.getControl("flexpanelap4")).getState().get("deleted"));
        assertTrue(view.isVisible("tabbaseplan"));
        assertTrue(view.isVisible("tabruleplan"));
        assertTrue(view.isVisible("tabpageap"));
        assertFalse(view.isVisible("tabpageap1"));
    }

    @Test
    public void detailWithTheFormulaSwitchOnAndNoRulePlanRight() {
        seed(true, false);
        // With wtc.grayscale.qtformula set and two other view rights denied, the third anchor
        // control keeps a single caption.
        System.setProperty("wtc.grayscale.qtformula", "true");
        PermissionServiceHelper.deny(null, "wtp_attscheot", PermissionServiceHelper.VIEW_PERM_ITEM);
        PermissionServiceHelper.deny(null, "wtp_attscheva", PermissionServiceHelper.VIEW_PERM_ITEM);
        FormView view = open();
        assertEquals(Arrays.asList("定额公式计划"), anchors(view, "anchorcontrolap3"));
        // Once wtp_attscheqf is also denied, the rule plan tab is hidden.
        PermissionServiceHelper.deny(null, "wtp_attscheqf", PermissionServiceHelper.VIEW_PERM_ITEM);
        assertFalse(open().isVisible("tabruleplan"));
    }

    @Test
    public void detailWarnsAboutTheJobRecord() {
        seed(false, false);
        // A job record that is not primary gives one error notice.
        assertEquals(Arrays.asList("当前档案的任职已由主任职变为非主任职，请关注任职信息。"), open().getNotices("error"));
        // Marking the same record deleted gives a different single notice.
        Store.find("hrpi_empposorgrel", 40L).set("isdeleted", true);
        assertEquals(Arrays.asList("当前档案的任职已失效，请关注任职信息。"), open().getNotices("error"));
        Store.clear();
        // A file with no org and no job record row at all gives the same notice as a deleted
        // record.
        Store.add("wtp_attfilebase", "id", 100L, "boid", 100L);
        assertEquals(Arrays.asList("当前档案的任职已失效，请关注任职信息。"), open().getNotices("error"));
    }

    @Test
    public void detailOperationsOpenTheRosterPeriodsAndEmployee() {
        seed(true, false);
        FormView view = open();
        host.operate(view, "viewroster");
        FormShowParameter roster = view.getShownForms().get(0);
        assertEquals("wts_rosterview", roster.getFormId());
        assertEquals("wts", roster.getAppId());
        // The roster form in app wts receives 100 as its employee parameter and the file's org 1
        // as its org.
        assertEquals(100L, (long) roster.getCustomParam("employee"));
        assertEquals(1L, (long) roster.getCustomParam("org"));

        host.operate(view, "viewperperiod");
        ListShowParameter periods = (ListShowParameter) view.getShownForms().get(1);
        assertEquals("wtp_perattperiod", periods.getBillFormId());
        // The period list page id is the detail page id followed by the form id. The org id and
        // the usable status are passed as strings.
        assertEquals(view.getPageId() + "wtp_perattperiod", periods.getPageId());
        assertEquals("1", periods.getCustomParam("perAttPeriodListDefaultOrg"));
        assertEquals("0", periods.getCustomParam("usablestatus"));
        Store.add("wtp_perattperiod", "attfile", 100L);
        Store.add("wtp_perattperiod", "attfile", 200L);
        // Of the two period rows, only the one pointing at file 100 passes the list filter.
        assertEquals(1, ((kd.bos.mvc.list.ListView) host.open(periods)).getRows().size());

        host.operate(view, "viewemployee");
        FormShowParameter employee = view.getShownForms().get(2);
        assertEquals("员工基本信息-Eve", employee.getCaption());
        // This page id also comes from the detail page id, here with an underscore, and the
        // caption ends with the file's textname.
        assertEquals(view.getPageId() + "_wtp_employeebaseinfo", employee.getPageId());
        assertEquals("100", employee.getCustomParam("attfileid"));

        Map<String, Object> state = new HashMap<>();
        state.put("keys", "ws,card");
        state.put("other", 1);
        ((ClientViewProxy) view.getService(IClientViewProxy.class)).setControlMetaState("embedform.state", state);
        // Refresh removes only the keys entry from the embedded form state and keeps the other
        // entries.
        host.operate(view, "refresh");
        assertFalse(state.containsKey("keys"));
        assertTrue(state.containsKey("other"));
    }
}
