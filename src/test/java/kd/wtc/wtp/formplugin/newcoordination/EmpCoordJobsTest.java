/*
 * Drives the employee coordination verification bill, its list, and the batch-save and batch-edit
 * pages through the form host and the in-memory Store that HostTest resets. Helpers seed Store
 * rows (bills, employees, attendance archives) and open the bill or list with their plugins. Each
 * test runs operations, opens the forms those operations showed, and checks cancel flags, notices,
 * visibility, the page cache and custom parameters. Most tests follow the rollback group 9990_S:
 * the first confirm is cancelled, a hint or discard page opens, and a success result from it
 * reruns the operation.
 */
package kd.wtc.wtp.formplugin.newcoordination;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.Store;
import kd.bos.ext.hr.ruleengine.controls.DefaultResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.constants.coordination.EmpChangeGroupEnum;
import kd.hr.hbp.common.constants.coordination.EmpChgDealResultEnum;
import kd.wtc.wtp.formplugin.HostTest;
import kd.wtc.wtp.formplugin.web.attfile.AttFileBaseDiscardConfirmSPlugin;

public class EmpCoordJobsTest extends HostTest {

    private static final String BILL = "wtp_empcoordverifbill";

    /**
     * Reuses an existing employee row with this id, so several bills for employee 7 share one
     * employee instead of adding duplicates. The deal result is stored through its status value.
     */
    private DynamicObject bill(String group, EmpChgDealResultEnum result, long coordinationType, long employeeId) {
        DynamicObject employee = Store.find("hrpi_employee", employeeId);
        return Store.add(BILL, "group", group, "dealresult", result.getStatus(), "coordinationtype", coordinationType,
                "employee", employee == null ? Store.add("hrpi_employee", "id", employeeId) : employee);
    }

    /**
     * Seeds one current, usable archive. Its boid is what business rows such as
     * wtom_otbill.attfileboid point at, and its number and textname appear in the hint text.
     */
    private void attFile(long employeeId, long boId, String number) {
        Store.add("wtp_attfilebase", "employee", employeeId, "boid", boId, "number", number, "textname", "Zhang",
                "iscurrentversion", true, "usablestatus", "1");
    }

    private FormView openBill(Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(BILL);
        parameter.setPkId(pk);
        parameter.setStatus(kd.bos.bill.OperationStatus.EDIT);
        // Opens in EDIT status with the bill's edit plugin, the way a user opens a saved bill.
        return host.open(parameter, new EmpCoordVerifyBillEdit());
    }

    private ListView openBillList() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(BILL);
        parameter.setAppId("wtp");
        // The app row is added only once, so opening the list twice in one test does not duplicate
        // it. The list caches its id as permPublishAppId.
        if (Store.rows("bos_devportal_bizapp").isEmpty()) {
            Store.add("bos_devportal_bizapp", "id", "APP-WTP", "number", "wtp");
        }
        return host.open(parameter, new EmpCoordVerifyBillList());
    }

    @Test
    public void rollbackBillOpensTheHintPageThenTakesEffect() {
        attFile(7L, 70L, "F-70");
        DynamicObject rollback = bill("9990_S", EmpChgDealResultEnum.TOBE_PROCESS, 1010L, 7L);
        FormView view = openBill(rollback.getPkValue());
        // A pending rollback bill shows submit-effect, hides save, and is opened with
        // effect_skip_validate set.
        assertTrue(view.isVisible("bar_submiteffect"));
        assertFalse(view.isVisible("bar_save"));
        assertEquals("true", view.getFormShowParameter().getCustomParam("effect_skip_validate"));

        host.operate(view, "confirmeffect");
        // The first confirm is cancelled and shows a hint form rather than a confirm box.
        assertTrue(view.getOperations().get(0).cancelled);
        assertTrue(view.getConfirms().isEmpty());
        FormView hint = host.open(view.getShownForms().get(0), new AttFileBaseDiscardConfirmSPlugin());
        // The hint gets the bill's coordination type and names the archive owner and number seeded
        // by attFile.
        assertEquals("1010", hint.getFormShowParameter().getCustomParam("coordinationType"));
        assertTrue(((Label) hint.getControl("labelap2")).getText().startsWith("Zhang的变动已回退，将废弃考勤档案：F-70。"));

        host.click(hint, "btnok");
        // Clicking OK sets confirm=true on the bill and reruns confirmeffect, which is not
        // cancelled this time.
        assertEquals("true", view.getFormShowParameter().getCustomParam("confirm"));
        assertEquals(2, view.getOperations().size());
        assertFalse(view.getOperations().get(1).cancelled);
    }

    @Test
    public void rollbackWithBusinessDataOpensDiscardPageAndRerunsOnSuccess() {
        attFile(7L, 70L, "F-70");
        // An overtime bill pointing at boid 70 counts as business data, so the discard page opens
        // instead of the hint.
        Store.add("wtom_otbill", "billno", "OT-1", "attfileboid", 70L);
        FormView view = openBill(bill("9990_S", EmpChgDealResultEnum.TOBE_COORD, 1010L, 7L).getPkValue());
        host.operate(view, "confirmeffect");
        assertTrue(view.getOperations().get(0).cancelled);
        FormShowParameter page = view.getShownForms().get(0);
        assertEquals("wtp_attfilediscardconfirmm", page.getFormId());
        assertEquals("1010", page.getCustomParam("coordinationType"));

        FormView discardPage = host.open(page);
        discardPage.returnDataToParent("cancel");
        host.close(discardPage);
        // Returning cancel closes the page without a rerun, so there is still one operation.
        assertEquals(1, view.getOperations().size());

        discardPage = host.open(view.getShownForms().get(0));
        discardPage.returnDataToParent("success");
        host.close(discardPage);
        // Returning success from the discard page adds exactly one rerun, and that rerun is not
        // cancelled.
        assertEquals(2, view.getOperations().size());
        assertFalse(view.getOperations().get(1).cancelled);
    }

    @Test
    public void rollbackChecksItsStateAndOtherGroupsPass() {
        attFile(7L, 70L, "F-70");
        FormView done = openBill(bill("9990_S", EmpChgDealResultEnum.COMPLETE_PROCESS, 1010L, 7L).getPkValue());
        host.operate(done, "confirmeffect");
        assertTrue(done.getOperations().get(0).cancelled);
        // A completed bill is refused with a state tip and keeps its save button.
        assertTrue(done.getNotices("tip").get(0).startsWith("仅支持对处理状态为"));
        assertTrue(done.isVisible("bar_save"));

        // Employee 8 has no archive, so this rollback has nothing to discard and confirm goes
        // straight through.
        FormView nothingToDiscard = openBill(bill("9990_S", EmpChgDealResultEnum.FAIL_PROCESS, 1010L, 8L).getPkValue());
        host.operate(nothingToDiscard, "confirmeffect");
        assertFalse(nothingToDiscard.getOperations().get(0).cancelled);

        FormView msgChange = openBill(bill(EmpChangeGroupEnum.MSG_CHANGE.getGroup(), EmpChgDealResultEnum.TOBE_PROCESS, 0L, 7L)
                .getPkValue());
        // A message-change bill hides submit-effect, shows one tip on open, confirms without a
        // cancel, and hides qf_qf.
        assertFalse(msgChange.isVisible("bar_submiteffect"));
        assertEquals(1, msgChange.getNotices("tip").size());
        host.operate(msgChange, "confirmeffect");
        assertFalse(msgChange.getOperations().get(0).cancelled);
        assertFalse(msgChange.isVisible("qf_qf"));
    }

    @Test
    public void planPickersFollowTheRuleParameterOrg() {
        Store.add("bos_org", "id", 100L, "number", "ORG");
        DynamicObject adminOrg = Store.add("haos_adminorghr", "number", "AD", "org", 100L);
        DynamicObject param = Store.add("wtp_coordruleparam", "adminorg_c", adminOrg);
        // Of the three schedules, only MINE is both in org 100 (the parameter's admin org) and
        // enabled. It is the only F7 row offered, opened at row -1, where the batch-edit test
        // passes entry row indexes.
        Store.add("wtp_workschedule", "number", "MINE", "createorg", 100L, "enable", "1");
        Store.add("wtp_workschedule", "number", "OFF", "createorg", 100L, "enable", "0");
        Store.add("wtp_workschedule", "number", "THEIRS", "createorg", 200L, "enable", "1");
        DynamicObject bill = Store.add(BILL, "group", "1010_S", "coordruleparam", param);
        FormView view = openBill(bill.getPkValue());
        List<String> offered = host.f7Rows(host.openF7(view, "ws_ws", -1)).stream().map(r -> r.getString("number"))
                .collect(Collectors.toList());
        assertEquals(Collections.singletonList("MINE"), offered);
    }

    @Test
    public void listRollbackMustBeConfirmedAloneThenRerunsOnSuccess() {
        attFile(7L, 70L, "F-70");
        DynamicObject r1 = bill("9990_S", EmpChgDealResultEnum.TOBE_PROCESS, 1010L, 7L);
        DynamicObject r2 = bill("9990_S", EmpChgDealResultEnum.TOBE_PROCESS, 1010L, 7L);
        DynamicObject entry = bill("1010_S", EmpChgDealResultEnum.TOBE_PROCESS, 0L, 7L);
        ListView list = openBillList();
        // The list picks up the app row that openBillList seeded.
        assertEquals("APP-WTP", list.getPageCache().get("permPublishAppId"));
        assertFalse(list.isVisible("tab_1030_s"));

        host.select(list, r1.getPkValue(), entry.getPkValue());
        host.operate(list, "confirmeffect");
        // Mixing a rollback with another group is refused with the first tip.
        assertEquals("选中记录包含多种变动分类，请单独操作“变动撤回”分类的数据。", list.getNotices("tip").get(0));
        host.select(list, r1.getPkValue(), r2.getPkValue());
        host.operate(list, "confirmeffect");
        // Two rollbacks are refused because rollback confirms one bill at a time.
        assertEquals("变动撤回不支持批量确认生效，请重新选择数据。", list.getNotices("tip").get(1));
        host.select(list, entry.getPkValue());
        host.operate(list, "confirmeffect");
        // Operation indexes count every confirm run on the list, refused or not, so the lone entry
        // bill is operation 2 and passes.
        assertFalse(list.getOperations().get(2).cancelled);

        host.select(list, r1.getPkValue());
        host.operate(list, "confirmeffect");
        assertTrue(list.getOperations().get(3).cancelled);
        // The page opened by the single rollback confirm is the last shown form. Its success
        // reruns confirmeffect as operation 4.
        FormView hint = host.open(list.getShownForms().get(list.getShownForms().size() - 1));
        hint.returnDataToParent("success");
        host.close(hint);
        assertFalse(list.getOperations().get(4).cancelled);
        assertEquals("confirmeffect", list.getOperations().get(4).key);

        host.select(list, r1.getPkValue(), r2.getPkValue());
        host.operate(list, "confirmeffect");
        // An earlier success does not carry over, so a two-rollback selection is still cancelled
        // with the same tip.
        assertTrue(list.getOperations().get(5).cancelled);
        assertEquals("变动撤回不支持批量确认生效，请重新选择数据。", list.getNotices("tip").get(2));
    }

    @Test
    public void listBatchOperationsAndOpenedBillsCarryTheirParameters() {
        DynamicObject one = bill("1010_S", EmpChgDealResultEnum.TOBE_PROCESS, 0L, 7L);
        ListView list = openBillList();
        host.operate(list, "batchsave");
        assertEquals("wtp_empcoordbatchsave", list.getPageCache().get("batchSavePageNum"));
        // Without the gray-scale property, paramKey carries no ",qf" suffix.
        assertFalse(((String) list.getFormShowParameter().getCustomParam("paramKey")).endsWith(",qf"));

        // HostTest clears wtc. properties before each test, so this setting affects only lists
        // opened after it here.
        System.setProperty("wtc.grayscale.qtformula", "true");
        ListView formulaList = openBillList();
        host.operate(formulaList, "batchsave");
        assertTrue(((String) formulaList.getFormShowParameter().getCustomParam("paramKey")).endsWith(",fm,qf"));
        host.operate(formulaList, "batchedit");
        assertEquals("wtp_empcoordbatchedit", formulaList.getPageCache().get("batchEditPageNum"));
        // Batch edit caches a serialized archive filter, and it round-trips to usablestatus = 0.
        assertEquals("usablestatus = 0", QFilter.fromSerializedString(formulaList.getPageCache().get("fileQFilter")).toString());

        BillShowParameter opened = host.showBill(list, one.getPkValue());
        // A bill opened from the list gets the same effect_skip_validate flag as one opened
        // directly.
        assertEquals("true", opened.getCustomParam("effect_skip_validate"));
    }

    private FormView openBatchEdit() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wtp_empcoordbatchedit");
        return host.open(parameter, new WtpEmpCoordBatchEditPlugin());
    }

    @Test
    public void batchEditPickersFollowTheFocusedRowOrg() {
        // Admin orgs 11 and 22 belong to orgs 100 and 200, and each org owns one enabled schedule.
        Store.add("haos_adminorghr", "id", 11L, "org", 100L);
        Store.add("haos_adminorghr", "id", 22L, "org", 200L);
        Store.add("wtp_workschedule", "number", "A", "createorg", 100L, "enable", "1");
        Store.add("wtp_workschedule", "number", "B", "createorg", 200L, "enable", "1");
        FormView view = openBatchEdit();
        assertFalse(view.isVisible("qf_qf"));
        host.addEntryRow(view, "entryentity");
        host.addEntryRow(view, "entryentity");
        // The two entry rows get different admin orgs, so each row's picker should offer a
        // different schedule.
        host.setValue(view, "adminorg", 11L, 0);
        host.setValue(view, "adminorg", 22L, 1);

        EntryGrid grid = view.getControl("entryentity");
        // The F7 follows the row it is opened for: row 1 (org 200) gives B. Going back to row 0
        // gives A, so the filter is worked out again on each open.
        grid.selectRows(1);
        assertEquals(Collections.singletonList("B"), host.f7Rows(host.openF7(view, "ws_ws", 1)).stream()
                .map(r -> r.getString("number")).collect(Collectors.toList()));
        grid.selectRows(0);
        assertEquals(Collections.singletonList("A"), host.f7Rows(host.openF7(view, "ws_ws", 0)).stream()
                .map(r -> r.getString("number")).collect(Collectors.toList()));
    }

    @Test
    public void groupSelectionKeepsItsFiltersAndAddsThePermittedTypes() {
        // Only business field 31 is enabled for wtp, so it alone should reach the added filter.
        Store.add("hbss_bussinessfield", "id", 31L, "enable", "1", "bizapp", "wtp");
        Store.add("hbss_bussinessfield", "id", 32L, "enable", "0", "bizapp", "wtp");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wtp_empcoordbatchsave");
        // Runs before the batch-save plugin and presets a number like G% filter on the
        // hbss_empgroup entry, as a designed filter would be.
        AbstractFormPlugin designed = new AbstractFormPlugin() {
            @Override
            public void afterCreateNewData(EventObject e) {
                Map<String, String> filters = new HashMap<>();
                filters.put("hbss_empgroup", SerializationUtils.toJsonString(Collections.singletonList(
                        new QFilter("number", "like", "G%").toSerializedString())));
                ((DefaultResult) getView().getControl("defaultresultap")).setFilterMap(filters);
            }
        };
        FormView view = host.open(parameter, designed, new WtpEmpCoordBatchSavePlugin());
        String stored = ((DefaultResult) view.getControl("defaultresultap")).getFilterMap().get("hbss_empgroup");
        List<QFilter> filters = SerializationUtils.fromJsonStringToList(stored, String.class).stream()
                .map(QFilter::fromSerializedString).collect(Collectors.toList());
        // The preset filter stays first, and the plugin appends a bussinessfield filter on the
        // enabled ids, [31].
        assertEquals(2, filters.size());
        assertEquals("number like G%", filters.get(0).toString());
        assertEquals("bussinessfield", filters.get(1).getProperty());
        assertEquals("[31]", String.valueOf(filters.get(1).getValue()));

        Store.add("hbss_empgroup", "number", "G1", "bussinessfield", 31L);
        Store.add("hbss_empgroup", "number", "G2", "bussinessfield", 32L);
        Store.add("hbss_empgroup", "number", "H1", "bussinessfield", 31L);
        // Only G1 passes both filters: G2 fails the field filter and H1 fails the number filter.
        assertEquals(1, Store.select("hbss_empgroup", filters.toArray(new QFilter[0]), null).size());

        FormShowParameter plain = new FormShowParameter();
        plain.setFormId("wtp_empcoordbatchsave");
        FormView empty = host.open(plain, new WtpEmpCoordBatchSavePlugin());
        // With no preset filter, the entry holds only the plugin's own filter.
        assertEquals(1, SerializationUtils.fromJsonStringToList(((DefaultResult) empty.getControl("defaultresultap"))
                .getFilterMap().get("hbss_empgroup"), String.class).size());
    }
}
