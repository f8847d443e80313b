/*
 * Checks how OtBaseSetDataRangeEdit moves a date-range condition between the "customcontrolap"
 * control and the model field "daterangecondition" on the wtp_otbaseset form. The control holds
 * the condition with local parameter paths, and the stored value uses the standard paths that
 * local() rewrites. open() builds a bill show parameter that carries the history page kind. The
 * first test runs invalid and then valid conditions through save. The second test checks what each
 * history page kind puts into the control.
 */
package kd.wtc.wtp.formplugin.web.overtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.wtc.wtbs.business.history.service.WTCHisService;
import kd.wtc.wtp.formplugin.HostTest;

public class OtBaseSetDataRangeJobsTest extends HostTest {

    /**
     * A condition template whose %s fills the value of T02, so String.format(STD, "") gives a T02
     * with no value and String.format(STD, "2024-12-31") gives a complete range.
     */
    private static final String STD = "{\"conditionList\":[{\"name\":\"T01\",\"param\":\"otsimpledaterange.wtbd_stddaterange.date\","
            + "\"operators\":\">=\",\"value\":\"2024-01-01\"},{\"name\":\"T02\",\"param\":\"otsimpledaterange.wtbd_stddaterange.date\","
            + "\"operators\":\"<=\",\"value\":\"%s\"}],\"conditionExpressStr\":\"T01 and T02\"}";

    /**
     * A null pk opens a new bill. The page kind goes in as the enum itself under
     * WTCHisService.HIS_PAGE.
     */
    private FormView open(Object pk, HisPageEnum page) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("wtp_otbaseset");
        parameter.setPkId(pk);
        parameter.setCustomParam(WTCHisService.HIS_PAGE, page);
        return host.open(parameter, new OtBaseSetDataRangeEdit());
    }

    /**
     * Only the param prefix changes, so local(x) differs from x in nothing but the two parameter
     * paths.
     */
    private static String local(String std) {
        return std.replace("otsimpledaterange.wtbd_stddaterange", "otsimpledaterange.wtp_otsimpledaterangestd");
    }

    @Test
    public void conditionIsValidatedAndStoredInStandardPaths() {
        FormView view = open(null, HisPageEnum.NOT_HIS_PAGE);
        Control control = view.getControl("customcontrolap");
        assertEquals("", control.getState().get("value"));
        assertNull(view.getModel().getValue("daterangecondition"));

        // T02 has an empty value here, so save must be cancelled with the first tip.
        control.setState("value", local(String.format(STD, "")));
        host.operate(view, "save");
        assertTrue(view.getOperations().get(0).cancelled);
        assertEquals("条件T02未填写值。", view.getNotices("tip").get(0));

        // Cutting the expression to "T01 and" leaves a dangling operator. The tip lands at index 1
        // because notices collect across operations on the same view.
        control.setState("value", local(String.format(STD, "2024-12-31").replace("T01 and T02", "T01 and")));
        host.operate(view, "save");
        assertEquals("条件表达式不正确。", view.getNotices("tip").get(1));

        // A valid condition is given in local paths, yet the assertion below expects the stored
        // text in standard paths, so save must convert it back.
        control.setState("value", local(String.format(STD, "2024-12-31")));
        host.operate(view, "save");
        DynamicObject saved = Store.rows("wtp_otbaseset").get(0);
        assertEquals(String.format(STD, "2024-12-31"), saved.getString("daterangecondition"));
    }

    @Test
    public void historyPagesKeepOrClearTheConditionAndVersionViewIsLocked() {
        // The row is stored with standard paths, and the version view must show it in local paths
        // and read-only ("view").
        DynamicObject stored = Store.add("wtp_otbaseset", "daterangecondition", String.format(STD, "2024-06-30"));
        FormView versionView = open(stored.getPkValue(), HisPageEnum.VERSION_VIEW_PAGE);
        Control control = versionView.getControl("customcontrolap");
        assertEquals(local(String.format(STD, "2024-06-30")), control.getState().get("value"));
        assertEquals("view", control.getState().get("pageState"));

        // A new version starts with an empty string, while a copied version leaves the value null
        // and the control editable.
        FormView newVersion = open(null, HisPageEnum.NEW_VERSION_PAGE);
        assertEquals("", ((Control) newVersion.getControl("customcontrolap")).getState().get("value"));
        FormView copied = open(null, HisPageEnum.COPY_VERSION_PAGE);
        assertNull(((Control) copied.getControl("customcontrolap")).getState().get("value"));
        assertEquals("edit", ((Control) copied.getControl("customcontrolap")).getState().get("pageState"));
    }
}
