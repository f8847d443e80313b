/*
 * Tests MobileRuleEdit on the mobile rule form. When the form opens it builds one checkbox for
 * each enabled selectable-bill configuration, and the workspace picks which checkboxes show. Ticks
 * are kept in "selectedbill" as a comma-wrapped list of bill numbers, which is read back into the
 * checkboxes when a stored rule is reopened. The tests also check that a rule used by a mobile
 * scheme keeps its workspace, that the F7 pickers are filtered by workspace or given a caption,
 * and the cap on how many common problems can be picked.
 */
package kd.wtc.wtp.formplugin.web.mobile.scheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.Store;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.wtc.wtp.formplugin.HostTest;

public class MobileRuleJobsTest extends HostTest {

    private static final String RULE = "wtp_mobilerule";

    /**
     * Seeds four bill configurations: K and L in workspace A, T in B, and X disabled. "index" sets
     * the checkbox order.
     */
    private void bills() {
        Store.add("wtp_selectedbillcnf", "number", "K", "name", "Clock", "workspace", "A", "enable", "1", "index", 1);
        Store.add("wtp_selectedbillcnf", "number", "L", "name", "Leave", "workspace", "A", "enable", "1", "index", 2);
        Store.add("wtp_selectedbillcnf", "number", "T", "name", "Team", "workspace", "B", "enable", "1", "index", 3);
        Store.add("wtp_selectedbillcnf", "number", "X", "name", "Off", "workspace", "A", "enable", "0", "index", 4);
    }

    private FormView open(Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(RULE);
        parameter.setPkId(pk);
        parameter.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        return host.open(parameter, new MobileRuleEdit());
    }

    @Test
    public void billCheckboxesFollowTheWorkspaceAndFillSelectedBills() {
        bills();
        FormView view = open(null);
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> items = (List<Map<String, Object>>) view.getControlMetadata().get("flexpanelap2").get("items");
        // Disabled X gets no checkbox, which leaves three controls in index order. Each key is
        // "dynamicap" followed by the lowercased bill number.
        assertEquals(3, items.size());
        assertEquals("dynamicapk", items.get(0).get("key"));
        List<String> keys = ((Container) view.getControl("flexpanelap2")).getItems().stream().map(Control::getKey)
                .collect(Collectors.toList());
        assertEquals(java.util.Arrays.asList("dynamicapk", "dynamicapl", "dynamicapt"), keys);
        assertTrue(view.getControl("dynamicapt") instanceof FieldEdit);
        // The bill panel stays hidden until a workspace is chosen.
        assertFalse(view.isVisible("fieldsetpanelap"));

        host.setValue(view, "workspace", "A");
        assertTrue(view.isVisible("fieldsetpanelap"));
        assertFalse(view.isVisible("dynamicapt"));
        assertTrue(view.isVisible("dynamicapk"));
        assertTrue(((FieldEdit) view.getControl("persumconfig")).isMustInput());
        assertTrue(((FieldEdit) view.getControl("selectedbill")).isMustInput());
        // Workspace A shows its bills, hides T's checkbox, makes both fields mandatory and starts
        // with K ticked.
        assertEquals(",K,", view.getModel().getValue("selectedbill"));

        host.setValue(view, "dynamicapl", true);
        // The value keeps a comma at each end, so ticking L appends "L,".
        assertEquals(",K,L,", view.getModel().getValue("selectedbill"));
        // Syncing ticks into "selectedbill" does not mark the model changed.
        assertFalse(view.getModel().getDataChanged());
        host.setValue(view, "dynamicapk", false);
        assertEquals(",L,", view.getModel().getValue("selectedbill"));

        // The save fails until both summary configurations have been set.
        assertFalse(host.operate(view, "save").isSuccess());
        host.setValue(view, "persumconfig", Store.add("wtp_persumconfig", "number", "PS").getPkValue());
        host.setValue(view, "dailydetconfig", Store.add("wtp_dailydetconfig", "number", "DD").getPkValue());
        assertTrue(host.operate(view, "save").isSuccess());
        DynamicObject stored = Store.rows(RULE).get(0);
        assertEquals(",L,", stored.getString("selectedbill"));
        FormView reopened = open(stored.getPkValue());
        // Reopening ticks each checkbox whose number is in the stored value and leaves the rest
        // unticked.
        assertEquals(Boolean.TRUE, reopened.getModel().getValue("dynamicapl"));
        assertEquals(Boolean.FALSE, reopened.getModel().getValue("dynamicapk"));
    }

    @Test
    public void workspaceOfARuleUsedByASchemeCannotChange() {
        bills();
        DynamicObject rule = Store.add(RULE, "workspace", "A", "selectedbill", ",K,");
        // A mobile scheme points to this rule through "staffmobilerule", so the rule counts as in
        // use.
        Store.add("wtp_mobilescheme", "workspace", "A", "staffmobilerule", rule.getPkValue());
        FormView view = open(rule.getPkValue());
        host.setValue(view, "workspace", "B");
        assertEquals("已经被方案关联的规则不允许修改作业空间。", view.getNotices("error").get(0));
        // The refused change posts an error, puts the workspace back to A and leaves no cached
        // workspace behind.
        assertEquals("A", view.getModel().getValue("workspace"));
        assertNull(view.getPageCache().get("page_cache_f_workspace"));

        DynamicObject free = Store.add(RULE, "workspace", "B", "quotaconfig", Store.add("wtp_mobquotaconfig", "workspace", "B"));
        FormView freeView = open(free.getPkValue());
        host.setValue(freeView, "workspace", "A");
        assertTrue(freeView.getNotices("error").isEmpty());
        // For a rule no scheme uses, the workspace change goes through and clears the quota
        // configuration that was tied to the old workspace.
        assertNull(freeView.getModel().getValue("quotaconfig"));
    }

    @Test
    public void pickersAreNamedFilteredAndLimited() {
        Store.add("wtp_mobquotaconfig", "number", "QA", "workspace", "A");
        Store.add("wtp_mobquotaconfig", "number", "QB", "workspace", "B");
        for (int i = 0; i < 5; i++) {
            Store.add("wtp_attcommproblem", "number", "P" + i);
        }
        FormView view = open(null);
        // Row -1 asks for the F7 of the header field, which is cancelled while no workspace is
        // set.
        BeforeF7SelectEvent noSpace = host.openF7(view, "quotaconfig", -1);
        assertTrue(noSpace.isCancel());
        assertEquals("请先输入作业空间", view.getNotices("tip").get(0));
        host.setValue(view, "workspace", "B");
        // The quota picker lists only the configurations in the current workspace.
        assertEquals(java.util.Collections.singletonList("QB"), host.f7Rows(host.openF7(view, "quotaconfig", -1)).stream()
                .map(r -> r.getString("number")).collect(Collectors.toList()));
        assertEquals("期间汇总组合", host.openF7(view, "persumconfig", -1).getFormShowParameter().getCaption());

        host.setValue(view, "showproblem", true);
        assertTrue(view.isVisible("attcommproblem"));
        assertTrue(((FieldEdit) view.getControl("attcommproblem")).isMustInput());
        BeforeF7SelectEvent problems = host.openF7(view, "attcommproblem", -1);
        ListShowParameter pickerParameter = (ListShowParameter) problems.getFormShowParameter();
        ListView picker = host.open(pickerParameter);
        host.select(picker, picker.getRows().stream().map(DynamicObject::getPkValue).toArray());
        picker.returnDataToParent(picker.getSelectedRows());
        host.close(picker);
        // Picking all five problems is over the limit of 4, so a tip is posted and none of them
        // are kept, not even the first four.
        assertEquals("最多可选4个常用问题。", view.getNotices("tip").get(1));
        assertEquals(0, ((DynamicObjectCollection) view.getModel().getValue("attcommproblem")).size());

        ListView again = host.open(host.openF7(view, "attcommproblem", -1).getFormShowParameter());
        host.select(again, again.getRows().get(0).getPkValue(), again.getRows().get(1).getPkValue());
        again.returnDataToParent(again.getSelectedRows());
        host.close(again);
        // Two picks are within the limit and are all kept.
        assertEquals(2, ((DynamicObjectCollection) view.getModel().getValue("attcommproblem")).size());

        host.setValue(view, "showproblem", false);
        assertFalse(view.isVisible("attcommproblem"));
        // Turning the problem switch off hides the field and clears the problems already picked.
        assertEquals(0, ((DynamicObjectCollection) view.getModel().getValue("attcommproblem")).size());
    }
}
