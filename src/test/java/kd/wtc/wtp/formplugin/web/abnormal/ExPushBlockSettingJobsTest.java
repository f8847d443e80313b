/*
 * Drives the block-setting bill through ExPushBlockSettingPlugin: the openblock flag controls a
 * threshold panel and whether the notice template is required, and the template picker is filtered
 * to one message entity. Each test opens the bill with the open helper, either on a stored row or
 * with a null key for a new bill.
 */
package kd.wtc.wtp.formplugin.web.abnormal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.wtc.wtp.formplugin.HostTest;

public class ExPushBlockSettingJobsTest extends HostTest {

    private FormView open(Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("wtp_expushblockset");
        parameter.setPkId(pk);
        return host.open(parameter, new ExPushBlockSettingPlugin());
    }

    @Test
    public void openBlockDrivesThresholdPanelAndMandatoryTemplate() {
        // A stored row with openblock true shows panel flexpanelap22 and makes noticetpl mandatory
        // on open; turning the flag off at runtime reverses both, and a new bill starts with the
        // panel hidden.
        DynamicObject stored = Store.add("wtp_expushblockset", "openblock", true);
        FormView view = open(stored.getPkValue());
        BasedataEdit template = view.getControl("noticetpl");
        assertTrue(view.isVisible("flexpanelap22"));
        assertTrue(template.isMustInput());

        host.setValue(view, "openblock", false);
        assertFalse(view.isVisible("flexpanelap22"));
        assertFalse(template.isMustInput());

        FormView fresh = open(null);
        assertFalse(fresh.isVisible("flexpanelap22"));
    }

    @Test
    public void templatePickerListsOnlyBlockRecordTemplates() {
        // Only the template whose msgentity is wtte_epblockrecord is expected in the picker; the
        // one bound to wtte_other must be filtered out.
        Store.add("msg_template", "number", "BLOCK", "msgentity", "wtte_epblockrecord");
        Store.add("msg_template", "number", "OTHER", "msgentity", "wtte_other");
        FormView view = open(null);
        List<String> offered = host.f7Rows(host.openF7(view, "noticetpl", -1)).stream()
                .map(r -> r.getString("number")).collect(Collectors.toList());
        assertEquals(java.util.Collections.singletonList("BLOCK"), offered);
    }
}
