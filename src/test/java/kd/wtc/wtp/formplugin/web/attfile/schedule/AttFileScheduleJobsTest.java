/*
 * Tests the attendance-file schedule pages through the form host: the caption page, the schedule
 * list and the schedule edit form. Each test starts from a usable current file F1 of employee E1
 * in org HQ, built in seed, and adds schedule rows with schedule. openScheduleList opens a list
 * embedded for one file, or a list of all archives when no file is given. openEdit opens the edit
 * form for an existing row or a new one. The checks cover ordering, counts, permissions, discarded
 * files, the edit lock, gap confirmation before saving, card uniqueness, import and the refresh
 * after a save.
 */
package kd.wtc.wtp.formplugin.web.attfile.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.BatchImportRunner;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.wtc.wtbs.common.enums.AttFileScheduleConfig;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtp.formplugin.HostTest;

/**
 * The attendance-file schedule list and edit form, and the caption page, run through FormHost.
 */
public class AttFileScheduleJobsTest extends HostTest {

    /**
     * The schedule page that openScheduleList uses by default and that most tests use.
     */
    private static final String VA = "wtp_attscheva";

    /**
     * New org, employee and file rows are created before every test, so tests never share them.
     */
    private DynamicObject hq;
    private DynamicObject employee;
    private DynamicObject file;

    /**
     * Parses yyyy-MM-dd in the default time zone. A bad text becomes an unchecked exception, so
     * callers need no throws clause.
     */
    static Date d(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Before
    public void seed() {
        hq = Store.add("bos_org", "number", "HQ");
        employee = Store.add("hrpi_employee", "empnumber", "E1", "name", "张三");
        file = file("F1", "0");
    }

    /**
     * Resets permissions after each test, because some tests deny items.
     */
    @After
    public void grantAll() {
        PermissionServiceHelper.grantAll();
    }

    private DynamicObject file(String number, String usableStatus) {
        DynamicObject row = Store.add("wtp_attfilebase", "number", number, "employee", employee, "org", hq,
                "usablestatus", usableStatus, "iscurrentversion", true, "startdate", d("2024-01-01"),
                "enddate", WTCDateUtils.getMaxEndDate());
        // The pk is known only after the row is added, so boid is set afterwards; the file serves
        // as its own business object id.
        row.set("boid", row.getPkValue());
        return row;
    }

    /**
     * A null end means open-ended and stores the latest end date.
     */
    private DynamicObject schedule(String page, DynamicObject owner, String start, String end) {
        return Store.add(page, "attfileid", owner, "org", hq, "startdate", d(start),
                "enddate", end == null ? WTCDateUtils.getMaxEndDate() : d(end));
    }

    private ListView openScheduleList(Object fileBoId, String caption) {
        return openScheduleList(VA, fileBoId, caption);
    }

    private ListView openScheduleList(String page, Object fileBoId, String caption) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(page);
        parameter.setCaption(caption);
        // Without a file the list is not embedded and shows the schedules of all archives. A given
        // file id is passed as a String.
        if (fileBoId != null) {
            parameter.setCustomParam("embedform_joinfieldvalue", String.valueOf(fileBoId));
        }
        return host.open(parameter, new AttFileScheduleList());
    }

    private FormView openEdit(String page, DynamicObject record, String operation) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(page);
        // A null record opens a new schedule. Otherwise the record opens in edit mode, with rowid
        // and the list operation that opened it.
        parameter.setStatus(record == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        // Every form opened here belongs to the seeded file F1, whatever the record.
        parameter.setCustomParam("attfileid", file.getPkValue());
        if (record != null) {
            parameter.setPkId(record.getPkValue());
            parameter.setCustomParam("rowid", record.getPkValue());
            parameter.setCustomParam("operation", operation);
        }
        return host.open(parameter, new AttFileScheduleEdit());
    }

    private static List<String> dates(ListView list) {
        // Formats each row's start date in list order, so order can be compared as text.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return list.getRows().stream().map(r -> format.format(r.getDate("startdate"))).collect(Collectors.toList());
    }

    // ------------------------------------------------------------------ AttFileSchNoFilterList

    @Test
    public void captionBecomesThePanelHeading() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wtp_attfileschnofilter");
        parameter.setCaption("休假计划");
        FormView view = host.open(parameter, new AttFileSchNoFilterList());
        // The caption given to the page becomes the text of flexpanelap2.
        assertEquals("休假计划", view.getControlMetadata().get("flexpanelap2").get("text").toString());

        FormShowParameter bare = new FormShowParameter();
        bare.setFormId("wtp_attfileschnofilter");
        // Without a caption no control metadata is written.
        assertTrue(((FormView) host.open(bare, new AttFileSchNoFilterList())).getControlMetadata().isEmpty());
    }

    // ------------------------------------------------------------------ AttFileScheduleList

    @Test
    public void singleArchiveListShowsItsSchedulesNewestFirst() {
        // A second file, whose schedule must not appear in F1's list.
        DynamicObject other = file("F2", "0");
        schedule(VA, file, "2024-01-01", "2024-03-31");
        schedule(VA, file, "2024-04-01", null);
        schedule(VA, other, "2024-02-01", null);
        ListView list = openScheduleList(file.getPkValue(), "休假计划");

        // Newest start comes first, and F2's row is filtered out by the join value.
        assertEquals(Arrays.asList("2024-04-01", "2024-01-01"), dates(list));
        assertEquals("startdate desc,modifytime desc", list.getFilterEvent().getOrderBy());
        // The file column is removed, because every row belongs to the same file.
        assertFalse(list.getColumns().stream().anyMatch(c -> c.getListFieldKey().startsWith("attfileid")));
        assertEquals(Boolean.FALSE, list.getRows().get(0).get("isdiscard"));
        // Two rows in total, one of them counted as valid; the prefix is the list caption.
        assertEquals("休假计划总的变动次数：2。其中，有效记录数：1。", list.getModel().getValue("showinfo1"));
        assertTrue(list.isVisible("baritemap1"));
        assertFalse(list.isVisible("tblnew"));
    }

    @Test
    public void everySchedulePageOpensAndItsListSumsUp() {
        // One pass for each schedule kind in AttFileScheduleConfig, each with its own page, edit
        // form and count text.
        for (AttFileScheduleConfig config : AttFileScheduleConfig.values()) {
            DynamicObject row = schedule(config.getPageNumber(), file, "2024-01-01", null);
            FormView edit = openEdit(config.getPageNumber(), row, "edit");
            // Editing an existing row shows the org stored on it.
            assertEquals(hq.getPkValue(), ((DynamicObject) edit.getModel().getValue("org")).getPkValue());
            host.close(edit);
            ListView list = openScheduleList(config.getPageNumber(), file.getPkValue(), config.getScheduleName());
            assertEquals(config.getScheduleName() + "总的变动次数：1。其中，有效记录数：1。", list.getModel().getValue("showinfo1"));
        }
    }

    @Test
    public void allArchivesListKeepsUsableArchivesAndTheUsersOrgs() {
        // A discarded file and a usable file in another org, BR, each get one schedule.
        DynamicObject discarded = file("F2", "-1");
        DynamicObject branch = Store.add("bos_org", "number", "BR");
        DynamicObject elsewhere = Store.add("wtp_attfilebase", "number", "F3", "employee", employee, "org", branch,
                "usablestatus", "0", "iscurrentversion", true, "startdate", d("2024-01-01"));
        schedule(VA, file, "2024-01-01", null);
        schedule(VA, discarded, "2024-02-01", null);
        schedule(VA, elsewhere, "2024-03-01", null);
        // With no org rows for the user, every usable archive is listed: F3 and F1, but not the
        // discarded F2.
        assertEquals(Arrays.asList("2024-03-01", "2024-01-01"), dates(openScheduleList(null, "休假计划")));

        Store.add("perm_userorg", "user", RequestContext.get().getCurrUserId(), "org", hq);
        // Once the user holds only org HQ, F3 in BR drops out.
        assertEquals(Arrays.asList("2024-01-01"), dates(openScheduleList(null, "休假计划")));
        // Naming both checks in this system property brings both rows back. The property is
        // cleared right after, so later lists run with the checks again.
        System.setProperty("wtc.param.ignorevalidatetype", "hisright,fileversionright");
        assertEquals(2, openScheduleList(null, "休假计划").getRows().size());
        System.clearProperty("wtc.param.ignorevalidatetype");
        // A super user also sees both rows.
        Store.add("bos_user", "id", RequestContext.get().getCurrUserId(), "issuperuser", true);
        assertEquals(2, openScheduleList(null, "休假计划").getRows().size());
    }

    @Test
    public void discardedArchiveRefusesMaintenance() {
        DynamicObject discarded = file("F2", "-1");
        DynamicObject row = schedule(VA, discarded, "2024-01-01", null);
        ListView list = openScheduleList(discarded.getPkValue(), "休假计划");

        // A discarded file hides add and delete.
        assertFalse(list.isVisible("add"));
        assertFalse(list.isVisible("tbldelete"));
        assertEquals(Boolean.TRUE, list.getRows().get(0).get("isdiscard"));
        // The operation column keeps only the entry for viewing the schedule log.
        assertEquals(Arrays.asList("viewschlog"), ((List<?>) list.getShownValues().get(0).get("showhisversion")).stream()
                .map(i -> ((kd.bos.form.operatecol.OperationColItem) i).getOperationKey()).collect(Collectors.toList()));
        host.select(list, row.getPkValue());
        host.operate(list, "delete");
        // Delete is cancelled before any confirmation, with an empty confirm message, and the row
        // stays.
        assertTrue(list.getOperations().get(0).cancelled);
        assertEquals("", list.getOperations().get(0).confirmMessage);
        assertEquals("档案已废弃，不支持该操作。", list.getNotices("error").get(0));
        assertEquals(1, Store.rows(VA).size());
    }

    @Test
    public void listOperationsReopenTheScheduleForm() {
        DynamicObject row = schedule(VA, file, "2024-01-01", null);
        ListView list = openScheduleList(file.getPkValue(), "休假计划");

        host.operate(list, "add");
        // add opens a new schedule form for the same file, marked as a base schedule.
        BillShowParameter add = (BillShowParameter) list.getShownForms().get(0);
        assertEquals(VA, add.getFormId());
        assertEquals(OperationStatus.ADDNEW, add.getStatus());
        assertEquals(file.getPkValue(), add.getCustomParam("attfileid"));
        assertEquals("true", add.getCustomParam("isBaseSche"));

        host.select(list, row.getPkValue());
        host.operate(list, "edit");
        // edit reopens the selected row with its pk and the operation name.
        BillShowParameter edit = (BillShowParameter) list.getShownForms().get(1);
        assertEquals(row.getPkValue(), edit.getPkId());
        assertEquals("edit", edit.getCustomParam("operation"));

        host.operate(list, "editrule");
        assertEquals("editrule", list.getShownForms().get(2).getCustomParam("operation"));

        host.operate(list, "viewschlog");
        ListShowParameter log = (ListShowParameter) list.getShownForms().get(3);
        assertEquals("hbp_timelinelog", log.getBillFormId());
        // The log list gets a page id that joins the list's page id and the row pk, so each row's
        // log has a page of its own.
        assertEquals(list.getPageId() + "_" + row.getPkValue(), log.getPageId());

        host.operate(list, "delete");
        // delete removes the row and clears the selection.
        assertTrue(Store.rows(VA).isEmpty());
        assertTrue(list.getSelectedRows().isEmpty());
    }

    @Test
    public void hyperlinkOpensThePlanInOneTabPerPlan() {
        DynamicObject plan = Store.add("wtp_vacationplan", "number", "VP1");
        DynamicObject row = schedule(VA, file, "2024-01-01", null);
        row.set("vp", plan);
        ListView list = openScheduleList(file.getPkValue(), "休假计划");

        // Clicks the vp link of row 0 twice.
        host.hyperLink(list, "vp", 0);
        host.hyperLink(list, "vp", 0);
        BillShowParameter first = (BillShowParameter) list.getShownForms().get(0);
        assertEquals("wtp_vacationplan", first.getFormId());
        assertEquals(plan.getPkValue(), first.getPkId());
        assertEquals(OperationStatus.VIEW, first.getStatus());
        assertNotNull(first.getPageId());
        // Both opens reuse one page id, so the plan shows in a single tab.
        assertEquals(first.getPageId(), list.getShownForms().get(1).getPageId());
    }

    @Test
    public void filterPickersAreNarrowed() {
        // An enabled business field for app wtp, on which the employee group picker is filtered.
        Store.add("hbss_bussinessfield", "enable", "1", "bizapp", "wtp");
        ListView list = openScheduleList(null, "休假计划");

        // The column filter picker for employee group names is restricted by bussinessfield.
        List<QFilter> groups = host.filterColumnF7(list, "attfilevid.empgroup.name").getQFilters();
        assertEquals("bussinessfield", groups.get(0).getProperty());
        assertEquals(1, host.filterContainerF7(list, "attfilevid.empgroup.id").getQfilters().size());
        host.filterContainerF7(list, "attfilevid.adminorg.name");
        // The admin org picker records adminorg as the parent prop, and any other field resets it
        // to empty.
        assertEquals("adminorg", list.getFormShowParameter().getCustomParam("custom_parent_f7_prop"));
        host.filterContainerF7(list, "number");
        assertEquals("", list.getFormShowParameter().getCustomParam("custom_parent_f7_prop"));
    }

    // ------------------------------------------------------------------ AttFileScheduleEdit

    @Test
    public void editTakesTheMutexAndReleasesItOnClose() {
        DynamicObject row = schedule(VA, file, "2024-01-01", null);
        FormView first = openEdit(VA, row, "edit");
        // The file field is hidden and the org is taken from the row.
        assertFalse(first.isVisible("attfileid"));
        assertEquals(hq.getPkValue(), ((DynamicObject) first.getModel().getValue("org")).getPkValue());

        // A second user who opens the same row is refused while the first user still holds it.
        RequestContext.get().setCurrUserId(2L);
        FormView refused = openEdit(VA, row, "edit");
        assertTrue(refused.getNotices("error").get(0).contains("for 编辑"));
        // The first user must close the form under their own id to release the lock.
        RequestContext.get().setCurrUserId(1L);
        host.close(first);
        RequestContext.get().setCurrUserId(2L);
        // After the release, the second user opens the form without notices.
        assertTrue(openEdit(VA, row, "edit").getNotices().isEmpty());
    }

    @Test
    public void gapWithBillsAsksBeforeSaving() {
        DynamicObject first = schedule(VA, file, "2024-01-01", "2024-03-31");
        schedule(VA, file, "2024-04-01", null);
        // A bill from 10 to 12 March for the same employee.
        Store.add("wtabm_vaapply", "employee", employee.getPkValue(), "startdate", d("2024-03-10"), "enddate", d("2024-03-12"));
        FormView view = openEdit(VA, first, "edit");

        // Cutting the end to 29 Feb leaves 1 to 31 March uncovered before the next row on 1 April,
        // and the bill lies inside that gap.
        host.setValue(view, "enddate", d("2024-02-29"));
        host.operate(view, "save");
        // The save is cancelled and the user is asked instead; the message names the person and
        // the dates of the gap.
        assertTrue(view.getOperations().get(0).cancelled);
        assertEquals("张三（E1）的休假计划在2024-03-01至2024-03-31期间不连续，期间存在休假相关单据，单据将无法匹配休假方案，是否继续？",
                view.getConfirms().get(0).message);
        // Until the question is answered, the stored end stays 31 March.
        assertEquals(d("2024-03-31"), Store.find(VA, first.getPkValue()).getDate("enddate"));

        // Answering yes runs the save again, which now passes and stores 29 Feb.
        host.answer(view, MessageBoxResult.Yes);
        assertFalse(view.getOperations().get(1).cancelled);
        assertEquals(d("2024-02-29"), Store.find(VA, first.getPkValue()).getDate("enddate"));
    }

    @Test
    public void gapWithoutBillsOrOnHistoryPagesSavesDirectly() {
        DynamicObject first = schedule(VA, file, "2024-01-01", "2024-03-31");
        schedule(VA, file, "2024-04-01", null);
        // This bill falls in May, outside the March gap, so no question is asked.
        Store.add("wtabm_vaapply", "employee", employee.getPkValue(), "startdate", d("2024-05-10"), "enddate", d("2024-05-12"));
        FormView view = openEdit(VA, first, "edit");
        host.setValue(view, "enddate", d("2024-02-29"));
        host.operate(view, "save");
        assertTrue(view.getConfirms().isEmpty());
        assertEquals(d("2024-02-29"), Store.find(VA, first.getPkValue()).getDate("enddate"));

        // quota plans also ask the overtime service; exception plans use their own text
        DynamicObject ex = schedule("wtp_attscheex", file, "2024-01-01", "2024-03-31");
        schedule("wtp_attscheex", file, "2024-05-01", null);
        // A bill on 2 April falls in the April gap between 31 March and 1 May.
        Store.add("wtpm_supsignpc", "employee", employee.getPkValue(), "startdate", d("2024-04-02"), "enddate", d("2024-04-02"));
        FormView exView = openEdit("wtp_attscheex", ex, "edit");
        // The save asks even without a field change, because the stored rows already leave a gap.
        host.operate(exView, "save");
        assertTrue(exView.getConfirms().get(0).message.startsWith("张三（E1）的异常计划在2024-04-01至2024-04-30期间不连续"));
    }

    @Test
    public void emptiedEndDateIsSavedAsTheLatestDate() {
        DynamicObject ex = schedule("wtp_attscheex", file, "2024-01-01", "2024-03-31");
        FormView view = openEdit("wtp_attscheex", ex, "edit");
        // Clearing the end date is allowed, and the save stores the latest end date instead of
        // null.
        host.setValue(view, "enddate", null);
        host.operate(view, "save");
        assertFalse(view.getOperations().get(0).cancelled);
        assertEquals(WTCDateUtils.getMaxEndDate(), Store.find("wtp_attscheex", ex.getPkValue()).get("enddate"));
    }

    @Test
    public void firstPlanOfAnArchiveStartsWithTheArchive() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("wtp_attschews");
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParam("attfileid", file.getPkValue());
        // With isHavePlan set, the new plan starts at the file's start, is open-ended and cannot
        // change its start.
        parameter.setCustomParam("isHavePlan", "true");
        FormView view = host.open(parameter, new AttFileScheduleEdit());

        assertEquals(d("2024-01-01"), view.getModel().getValue("startdate"));
        assertEquals(WTCDateUtils.getMaxEndDate(), view.getModel().getValue("enddate"));
        assertFalse(view.isEnable("startdate"));
        // The new row already has an id before it is saved.
        assertTrue(view.getModel().getDataEntity().getLong("id") != 0L);
        assertEquals(file.getPkValue(), view.getModel().getDataEntity().getDynamicObject("attfileid").getPkValue());

        host.operate(view, "save");
        DynamicObject saved = Store.find("wtp_attschews", view.getModel().getDataEntity().getPkValue());
        // Saving copies the file's org, HQ, onto the plan.
        assertEquals(hq.getPkValue(), ((DynamicObject) saved.get("org")).getPkValue());
    }

    @Test
    public void pickingAFileOnAHistoryPageTakesItsDatesAndOrg() {
        DynamicObject other = file("F2", "0");
        // The file to be picked starts on 1 June 2024, so the form must take over that start date.
        other.set("startdate", d("2024-06-01"));
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("wtp_attschews");
        parameter.setStatus(OperationStatus.ADDNEW);
        // is_show_top_common_search marks the history page, where the file is chosen on the form
        // itself.
        parameter.setCustomParam("is_show_top_common_search", Boolean.TRUE);
        FormView view = host.open(parameter, new AttFileScheduleEdit());
        // bsed is read-only here.
        assertFalse(view.isEnable("bsed"));

        // Opening the ws picker before a file is chosen is cancelled with a tip.
        BeforeF7SelectEvent noFile = host.openF7(view, "ws", -1);
        assertTrue(noFile.isCancel());
        assertEquals("请先选择“档案”。", view.getNotices("tip").get(0));

        BeforeF7SelectEvent files = host.openF7(view, "attfileid", -1);
        // The file picker is scoped by affiliateadminorg.
        assertEquals("affiliateadminorg", files.getFormShowParameter().getCustomParam("orgField"));
        host.pickF7(view, "attfileid", -1, other.getPkValue());
        assertEquals(d("2024-06-01"), view.getModel().getValue("startdate"));
        assertEquals(WTCDateUtils.getMaxEndDate(), view.getModel().getValue("enddate"));
        assertEquals(hq.getPkValue(), ((DynamicObject) view.getModel().getValue("org")).getPkValue());
        BeforeF7SelectEvent plans = host.openF7(view, "ws", -1);
        // After the pick, the ws picker uses the picked file's org as its use org.
        assertEquals(hq.getPkValue(), ((ListShowParameter) plans.getFormShowParameter()).getUseOrgId());
    }

    @Test
    public void saveWithoutPermissionIsRefused() {
        DynamicObject row = schedule(VA, file, "2024-01-01", null);
        FormView view = openEdit(VA, row, "edit");
        // Denies one permission item on the schedule page. The save is then refused, and the
        // message names the entity and the operation.
        PermissionServiceHelper.deny(null, VA, "47156aff000000ac");
        host.operate(view, "save");
        assertTrue(view.getOperations().get(0).cancelled);
        assertEquals("无“考勤档案-休假计划”的“修改”权限，请联系管理员。", view.getNotices("error").get(0));

        // In view status the edit operation checks a second item and is refused with the same
        // message.
        view.getFormShowParameter().setStatus(OperationStatus.VIEW);
        PermissionServiceHelper.deny(null, VA, "4715a0df000000ac");
        host.operate(view, "edit");
        assertTrue(view.getOperations().get(1).cancelled);
        assertEquals("无“考勤档案-休假计划”的“修改”权限，请联系管理员。", view.getNotices("error").get(1));
    }

    @Test
    public void cardUsedByAnotherPersonStopsTheSave() {
        DynamicObject someone = Store.add("hrpi_employee", "empnumber", "E2");
        DynamicObject theirs = Store.add("wtp_attfilebase", "number", "F9", "employee", someone, "org", hq);
        // Another employee's file already uses card C-100 from 1 Jan 2024.
        Store.add("wtp_attschecard", "attfileid", theirs, "card", "C-100", "startdate", d("2024-01-01"));
        DynamicObject mine = Store.add("wtp_attschecard", "attfileid", file, "card", "C-1", "startdate", d("2024-01-01"));
        FormView view = openEdit("wtp_attschecard", mine, "edit");

        host.setValue(view, "card", "C-100");
        // The clash is reported as soon as the field changes, before any save.
        assertEquals("考勤卡号“C-100”已被使用。", view.getNotices("error").get(0));
        host.operate(view, "save");
        assertTrue(view.getOperations().get(0).cancelled);
        // The cancelled save leaves C-1 stored.
        assertEquals("C-1", Store.find("wtp_attschecard", mine.getPkValue()).getString("card"));
    }

    @Test
    public void importedRowOfACurrentFileIsAddedWithTheFilesOrg() {
        // a plain batch import: the org comes from the form plugin's beforeImportData alone
        BatchImportRunner runner = new BatchImportRunner(VA, new BatchImportPlugin(), new AttFileScheduleEdit())
                .row(rowOf("attfileid", "F1", "startdate", "2024-02-01")).row(rowOf("attfileid", "F9", "startdate", "2024-02-01")).run();

        // Of the rows for F1 and F9 only F1 is saved, because no file F9 exists in this test.
        List<DynamicObject> saved = runner.getSavedBatches().get(0);
        assertEquals(1, saved.size());
        assertEquals(hq.getPkValue(), ((DynamicObject) saved.get(0).get("org")).getPkValue());
        assertEquals(d("2024-02-01"), saved.get(0).getDate("startdate"));
        // The rejected row leaves a log entry under key 2 that starts with the field name
        // attfileid.
        assertTrue(runner.getLogger().getLogCache().get(2).get(0).getMessage().startsWith("attfileid"));
    }

    private static JSONObject rowOf(String fileKey, String fileNumber, String dateKey, String date) {
        // The file is referenced by number inside a nested object, as an imported row carries base
        // data.
        JSONObject file = new JSONObject();
        file.put("number", fileNumber);
        JSONObject row = new JSONObject();
        row.put(fileKey, file);
        row.put(dateKey, date);
        return row;
    }

    @Test
    public void saveFromTheListRefreshesIt() {
        DynamicObject row = schedule(VA, file, "2024-01-01", null);
        ListView list = openScheduleList(file.getPkValue(), "休假计划");
        host.select(list, row.getPkValue());
        host.operate(list, "edit");
        // The edit form is opened from the list's shown parameter, so its save reports back to the
        // list.
        FormView edit = host.open(list.getShownForms().get(0), new AttFileScheduleEdit());

        host.setValue(edit, "description", "changed");
        host.operate(edit, "save");
        // A successful save hands the list a success flag and ends with a refresh.
        assertEquals("op_save_success_flg", list.getReturnData());
        assertEquals("refresh", list.getOperations().get(list.getOperations().size() - 1).key);
        // No confirm result is left behind in the edit form's parameters.
        assertNull(edit.getFormShowParameter().getCustomParam("confirmresult"));
    }
}
