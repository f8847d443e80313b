/*
 * Tests the attendance-file import plugins and AttFileExportPlugin by feeding JSON rows through
 * BatchImportRunner, ImportRunner and ExportRunner. Assertions cover row logs, objects saved under
 * each operation key, and the rows kept for import. seed gives every test one attendance tag with
 * attendstatus "1" and one org HQ. file() builds a usable current version on that tag and org, and
 * reference cells are nested objects built by ref. Row logs are looked up by 1-based row index
 * through logAt, so the first JSON row is row 1.
 */
package kd.wtc.wtp.formplugin.web.attfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportRunner;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.hr.expt.core.ExportRunner;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.core.ImportRunner;
import kd.wtc.wtbs.common.enums.AttFileScheduleConfig;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtp.formplugin.HostTest;
import kd.wtc.wtp.formplugin.web.attfile.schedule.AttFileScheduleImportUpdatePlugin;

/**
 * The attendance-file imports and the export, run through the stand-in import and export hosts.
 */
public class AttFileImportJobsTest extends HostTest {

    /**
     * Shared by file() and by the hand-built version rows, so every file in a test points at the
     * same tag and org.
     */
    private DynamicObject tag;
    private DynamicObject hq;

    @Before
    public void seed() {
        tag = Store.add("wtbd_atttag", "attendstatus", "1");
        hq = Store.add("bos_org", "number", "HQ");
    }

    /**
     * Parses yyyy-MM-dd in the default time zone. It turns the checked ParseException into
     * IllegalArgumentException so tests need not declare it.
     */
    static Date d(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Adds a person with only empnumber and name, so there is no firstbsed. Tests that need join
     * dates add their employees directly.
     */
    private DynamicObject employee(String empnumber) {
        return Store.add("hrpi_employee", "empnumber", empnumber, "name", "N" + empnumber);
    }

    /**
     * boid is set after Store.add because the pk exists only once the row is stored. A later
     * version row can then share the boid, as otherInfoImportMatchesTheCurrentVersionOfAFile does.
     */
    private DynamicObject file(String number, DynamicObject employee, String start, String end) {
        DynamicObject file = Store.add("wtp_attfilebase", "number", number, "employee", employee, "org", hq, "usablestatus", "0",
                "iscurrentversion", true, "atttag", tag, "startdate", d(start), "enddate", d(end));
        file.set("boid", file.getPkValue());
        return file;
    }

    private static JSONObject row(Object... pairs) {
        // The true flag keeps insertion order, and the arguments alternate key and value. An odd
        // count indexes past the end of pairs.
        JSONObject row = new JSONObject(true);
        for (int i = 0; i < pairs.length; i += 2) {
            row.put((String) pairs[i], pairs[i + 1]);
        }
        return row;
    }

    private static JSONObject ref(String key, String value) {
        // A one-key object such as {"empnumber":"E1"} that names the property used to find the
        // referenced row.
        return row(key, value);
    }

    /**
     * Every row-log message in log order, for tests that expect the whole run's list.
     */
    private static List<String> messages(ImportRunner runner) {
        return runner.getImportLog().getRowLogs().stream().map(ImportRowErrorLog::getMessage).collect(Collectors.toList());
    }

    /**
     * Joins with | the messages whose start index equals row, giving "" when that row logged
     * nothing.
     */
    private static String logAt(ImportRunner runner, int row) {
        return runner.getImportLog().getRowLogs().stream().filter(l -> l.getStartIndex() == row).map(ImportRowErrorLog::getMessage)
                .collect(Collectors.joining("|"));
    }

    // ------------------------------------------------------------------ AttFileImportPlugin

    @Test
    public void personalFileImportDropsRowsWithoutEmployeeOrRepeated() {
        // Row 1 is valid, row 2 has no employee, row 3 repeats E1, row 4 has E2 but no bsed, and
        // row 5 has an empty employee number. Only row 1 reaches the single saved batch.
        DynamicObject e1 = employee("E1");
        employee("E2");
        AttFileImportPlugin plugin = new AttFileImportPlugin();
        BatchImportRunner runner = new BatchImportRunner("wtp_attfilebase", plugin)
                .row(row("employee", ref("empnumber", "E1"), "bsed", "2024-01-01"))
                .row(row("bsed", "2024-01-01"))
                .row(row("employee", ref("empnumber", "E1"), "bsed", "2024-02-01"))
                .row(row("employee", ref("empnumber", "E2")))
                .row(row("employee", ref("empnumber", ""), "bsed", "2024-01-01")).run();

        Map<Integer, List<ImportLogger.ImportLog>> logs = runner.getLogger().getLogCache();
        assertEquals("人员不能为空。", logs.get(2).get(0).getMessage());
        assertEquals("新增导入人员不能重复。", logs.get(3).get(0).getMessage());
        assertEquals("生效日期不能为空。", logs.get(4).get(0).getMessage());
        assertEquals(1, runner.getSavedBatches().size());
        List<DynamicObject> saved = runner.getSavedBatches().get(0);
        // the row with an empty employee number passes the duplicate check and then fails to match
        assertEquals(1, saved.size());
        assertEquals(e1.getPkValue(), saved.get(0).getDynamicObject("employee").getPkValue());
        assertTrue(logs.get(5).get(0).getMessage().startsWith("employee"));
        // The plugin also locks both radio fields of the import page by default.
        assertEquals(Arrays.asList("radiofield1", "radiofield2"), plugin.getDefaultLockUIs());
    }

    @Test
    public void coreDataImportPicksAmongSameNumberEmployeesByStartDate() {
        // Three E1 employees, with firstbsed 2020-01-01, 2023-01-01 and none. Start date
        // 2022-06-01 picks the 2020 one, 2024-01-01 picks the 2023 one, and a row with no
        // startdate also gets the 2020 one.
        DynamicObject early = Store.add("hrpi_employee", "empnumber", "E1", "iscurrentversion", true, "firstbsed", d("2020-01-01"));
        DynamicObject late = Store.add("hrpi_employee", "empnumber", "E1", "iscurrentversion", true, "firstbsed", d("2023-01-01"));
        Store.add("hrpi_employee", "empnumber", "E1", "iscurrentversion", true);
        BatchImportRunner runner = new BatchImportRunner("wtp_attfilebase", new kd.bos.form.plugin.impt.BatchImportPlugin(),
                new AttFileBaseCoreDataEdit())
                .row(row("employee", ref("empnumber", "E1"), "startdate", "2022-06-01"))
                .row(row("employee", ref("empnumber", "E1"), "startdate", "2024-01-01"))
                .row(row("employee", ref("empnumber", "E1"))).run();
        List<DynamicObject> saved = runner.getSavedBatches().get(0);
        assertEquals(3, saved.size());
        assertEquals(early.getPkValue(), saved.get(0).getDynamicObject("employee").getPkValue());
        assertEquals(late.getPkValue(), saved.get(1).getDynamicObject("employee").getPkValue());
        assertEquals(early.getPkValue(), saved.get(2).getDynamicObject("employee").getPkValue());
    }

    // ------------------------------------------------------------------ AttFileImportUpdatePlugin + AttFileImportValidator

    @Test
    public void newImportRunsTheFileValidatorOnNewRows() {
        // Under the new type, row 2 lacks an employee and row 3 repeats E1, so only row 1 is saved
        // under the save key.
        employee("E1");
        ImportRunner runner = new ImportRunner("wtp_attfilebase", "new", new AttFileImportUpdatePlugin())
                .row(row("employee", ref("empnumber", "E1"), "number", "F-OLD", "bsed", "2024-01-01"))
                .row(row("number", "X", "bsed", "2024-01-01"))
                .row(row("employee", ref("empnumber", "E1"), "bsed", "2024-03-01")).run();

        assertEquals("人员不能为空。", logAt(runner, 2));
        assertEquals("新增导入人员不能重复。", logAt(runner, 3));
        List<DynamicObject> saved = runner.getSaved().get("save");
        assertEquals(1, saved.size());
        // a new object's number is cleared for the coding rule
        assertNull(saved.get(0).getString("number"));
    }

    @Test
    public void updateAndNewWritesFileNumbersAndSplitsSaveFromModify() {
        // F1 covers E1 from 2023-01-01 to 2099-12-31. Row 1's bsed 2023-06-01 falls inside that
        // period, so its kept row gets number F1 and it goes to file_modify with that bsed.
        DynamicObject e1 = employee("E1");
        employee("E2");
        file("F1", e1, "2023-01-01", "2099-12-31");
        ImportRunner runner = new ImportRunner("wtp_attfilebase", "updateandnew", new AttFileImportUpdatePlugin())
                .row(row("employee", ref("empnumber", "E1"), "bsed", "2023-06-01", "org", ref("number", "HQ")))
                .row(row("employee", ref("empnumber", "E2"), "bsed", "2024-01-01", "org", ref("number", "HQ")))
                .row(row("employee", ref("empnumber", "E1"), "bsed", "2022-06-01", "org", ref("number", "HQ"))).run();

        assertEquals("F1", runner.getKeptRows().get(0).getData().getJSONObject("wtp_attfilebase").getString("number"));
        // The kept row's bsled is written as 2999-12-31 even though F1 ends in 2099.
        assertEquals("2999-12-31", runner.getKeptRows().get(0).getData().getJSONObject("wtp_attfilebase").getString("bsled"));
        List<DynamicObject> modified = runner.getSaved().get("file_modify");
        assertEquals(1, modified.size());
        assertEquals("F1", modified.get(0).getString("number"));
        assertEquals(d("2023-06-01"), modified.get(0).getDate("bsed"));
        List<DynamicObject> created = runner.getSaved().get("save");
        // E2 has no file, and E1's 2022 row falls outside F1's period: both are new, dated from bsed
        assertEquals(2, created.size());
        assertEquals(d("2024-01-01"), created.get(0).getDate("startdate"));
        // Row 3 is saved as new, so no file number is written into its kept row.
        assertNull(runner.getKeptRows().get(2).getData().getJSONObject("wtp_attfilebase").getString("number"));
    }

    @Test
    public void employeeMatchTakesTheLatestJoinOnOrBeforeTheEffectiveDate() {
        // E1 joined twice, on 2021-03-01 and 2024-02-01. Row 1's bsed 2023-06-01 takes the 2021
        // person. Row 2's 2020-01-01 comes before both joins, so it logs the no-match message
        // followed by the repeat message.
        DynamicObject early = Store.add("hrpi_employee", "empnumber", "E1", "firstbsed", d("2021-03-01"));
        Store.add("hrpi_employee", "empnumber", "E1", "firstbsed", d("2024-02-01"));
        ImportRunner runner = new ImportRunner("wtp_attfilebase", "new", new AttFileImportUpdatePlugin())
                .row(row("employee", ref("empnumber", "E1"), "bsed", "2023-06-01"))
                .row(row("employee", ref("empnumber", "E1"), "bsed", "2020-01-01")).run();

        assertEquals(early.getPkValue(), runner.getSaved().get("save").get(0).getDynamicObject("employee").getPkValue());
        assertEquals("employee: no data matches E1|新增导入人员不能重复。", logAt(runner, 2));
    }

    @Test
    public void updateImportGoesToFileModifyAndLocksTemplateChoice() {
        // An update row that names F1 by number keeps optype update and goes to file_modify with
        // the new name. It also keeps F1's employee, although the row gives none.
        DynamicObject e1 = employee("E1");
        file("F1", e1, "2023-01-01", "2099-12-31");
        AttFileImportUpdatePlugin plugin = new AttFileImportUpdatePlugin();
        ImportRunner runner = new ImportRunner("wtp_attfilebase", "update", plugin)
                .row(row("number", "F1", "name", "renamed")).run();

        assertEquals("update", runner.getKeptRows().get(0).getOpType());
        DynamicObject modified = runner.getSaved().get("file_modify").get(0);
        assertEquals("renamed", modified.getString("name"));
        assertEquals(e1.getPkValue(), modified.getDynamicObject("employee").getPkValue());

        // For the update type, the start page lets the user choose neither the template view nor
        // the template item. A new-type runner with the same plugin still allows choosing the
        // view.
        AfterLoadStartPageEventArgs start = runner.loadStartPage(null);
        assertFalse(start.isEnableSelectModelView());
        assertFalse(start.isEnableSelectModelItem());
        assertTrue(new ImportRunner("wtp_attfilebase", "new", plugin).loadStartPage(null).isEnableSelectModelView());

        // Of the three headers offered, boid is removed and number and name stay in their order.
        List<ExportHeaderWriterFormat> headers = runner.headers(new java.util.ArrayList<>(Arrays.asList(
                new ExportHeaderWriterFormat("number", "编号", true), new ExportHeaderWriterFormat("boid", "BoId", false),
                new ExportHeaderWriterFormat("name", "名称", false))));
        assertEquals(Arrays.asList("number", "name"), headers.stream().map(ExportHeaderWriterFormat::getFieldKey).collect(Collectors.toList()));
    }

    // ------------------------------------------------------------------ template pickers

    @Test
    public void templatePickersHideNewOnlyTemplates() {
        // Five templates over two entities. The wtp_attscheva picker drops new-type T1 and keeps
        // T2 and T3, while the wtp_attfilebase picker keeps only T5, leaving out new-type T4.
        Store.add("hies_template", "number", "T1", "entity", "wtp_attscheva", "importtype", "new");
        Store.add("hies_template", "number", "T2", "entity", "wtp_attscheva", "importtype", "update");
        Store.add("hies_template", "number", "T3", "entity", "wtp_attscheva", "importtype", "updateandnew");
        Store.add("hies_template", "number", "T4", "entity", "wtp_attfilebase", "importtype", "new");
        Store.add("hies_template", "number", "T5", "entity", "wtp_attfilebase", "importtype", "update");

        List<String> schedule = new ImportRunner("wtp_attscheva", "update", new AttFileScheduleImportUpdatePlugin()).templates()
                .stream().map(t -> t.getString("number")).collect(Collectors.toList());
        assertEquals(Arrays.asList("T2", "T3"), schedule);
        List<String> files = new ImportRunner("wtp_attfilebase", "update", new AttFileImportUpdatePlugin()).templates()
                .stream().map(t -> t.getString("number")).collect(Collectors.toList());
        assertEquals(Collections.singletonList("T5"), files);
    }

    // ------------------------------------------------------------------ AttFileInfoImportPlusPlugin

    @Test
    public void otherInfoImportMatchesFilesByNumberAndDate() {
        // E1 has two files split at 2023-01-01, E2 has one and E3 has two. Row 1 (2021-05-01) hits
        // F1A, row 2 needs no date, row 3 cannot choose between E3's files, and row 4 is unknown.
        // Row 5 (2024-05-01) hits F1B, row 6 names F2 and so repeats row 2, and row 7's 1999 date
        // falls before both of E1's files.
        DynamicObject e1 = employee("E1");
        DynamicObject e2 = employee("E2");
        DynamicObject e3 = employee("E3");
        DynamicObject f1a = file("F1A", e1, "2020-01-01", "2022-12-31");
        DynamicObject f1b = file("F1B", e1, "2023-01-01", "2999-12-31");
        DynamicObject f2 = file("F2", e2, "2023-01-01", "2999-12-31");
        file("F3A", e3, "2020-01-01", "2022-12-31");
        file("F3B", e3, "2023-01-01", "2999-12-31");
        ImportRunner runner = new ImportRunner("wtp_attinfo", "new", new AttFileInfoImportPlusPlugin())
                .row(row("empnumber", "E1", "qtearliestdate", "2021-05-01"))
                .row(row("empnumber", "E2"))
                .row(row("empnumber", "E3"))
                .row(row("empnumber", "E9"))
                .row(row("empnumber", "E1", "qtearliestdate", "2024-05-01"))
                .row(row("attfile", ref("number", "F2")))
                .row(row("empnumber", "E1", "qtearliestdate", "1999-01-01")).run();

        assertEquals("根据工号查出多条考勤档案，请填写档案编号。", logAt(runner, 3));
        assertEquals("工号不存在。", logAt(runner, 4));
        assertEquals("与源文件第2行数据重复，请检查。", logAt(runner, 6));
        // no file holds the date: the match says so, and the validator then finds E1's two files
        assertEquals("工号“E1”未匹配到有效的考勤档案。|根据工号查出多条考勤档案，请填写档案编号。", logAt(runner, 7));
        // Saved files follow the accepted rows 1, 2 and 5, in that order.
        List<Object> files = runner.getSaved().get("save").stream().map(o -> o.getDynamicObject("attfile").getPkValue())
                .collect(Collectors.toList());
        assertEquals(Arrays.asList(f1a.getPkValue(), f2.getPkValue(), f1b.getPkValue()), files);
    }

    @Test
    public void otherInfoImportMatchesTheCurrentVersionOfAFile() {
        // A second, non-current version of F1 shares its boid and dates. The row still resolves to
        // the current version and logs nothing.
        DynamicObject e1 = employee("E1");
        DynamicObject f1 = file("F1", e1, "2023-01-01", "2999-12-31");
        Store.add("wtp_attfilebase", "number", "F1", "boid", f1.getPkValue(), "employee", e1, "org", hq, "usablestatus", "0",
                "iscurrentversion", false, "atttag", tag, "startdate", d("2023-01-01"), "enddate", d("2999-12-31"));
        ImportRunner runner = new ImportRunner("wtp_attinfo", "new", new AttFileInfoImportPlusPlugin())
                .row(row("empnumber", "E1", "qtearliestdate", "2024-05-01")).run();

        assertEquals("", logAt(runner, 1));
        assertEquals(f1.getPkValue(), runner.getSaved().get("save").get(0).getDynamicObject("attfile").getPkValue());
    }

    // ------------------------------------------------------------------ AttFileStateInfoImportPlusPlugin

    @Test
    public void stateInfoImportFillsSingleFileAndReportsTheRest() {
        // E1 has one file and is filled with F1, E3 has two and is refused, and E9 is unknown. The
        // E3 row with allowreaccounttime 2024-01-01 gets F3B, whose period holds that date, and
        // the row with an empty number is saved with a null fileboid.
        DynamicObject e1 = employee("E1");
        DynamicObject e3 = employee("E3");
        DynamicObject f1 = file("F1", e1, "2023-01-01", "2999-12-31");
        file("F3A", e3, "2020-01-01", "2022-12-31");
        DynamicObject f3b = file("F3B", e3, "2023-01-01", "2999-12-31");
        ImportRunner runner = new ImportRunner("wtp_attstateinfo", "new", new AttFileStateInfoImportPlusPlugin())
                .row(row("empnumber", "E1"))
                .row(row("empnumber", "E3"))
                .row(row("empnumber", "E9"))
                .row(row("empnumber", "E3", "allowreaccounttime", "2024-01-01"))
                .row(row("empnumber", "")).run();

        assertEquals("根据工号查出多条考勤档案，请填写档案编号。", logAt(runner, 2));
        assertEquals("工号不存在。", logAt(runner, 3));
        List<Object> files = runner.getSaved().get("save").stream()
                .map(o -> o.getDynamicObject("fileboid") == null ? null : o.getDynamicObject("fileboid").getPkValue())
                .collect(Collectors.toList());
        assertEquals(Arrays.asList(f1.getPkValue(), f3b.getPkValue(), null), files);
    }

    // ------------------------------------------------------------------ AttFileScheduleImportPlugin

    @Test
    public void scheduleBatchImportFillsPeriodAndOrgFromTheFile() {
        // Row 1 names F1, so the saved schedule takes HQ as org and F1's start and end as bsed and
        // bsled. Row 2 names F9, which does not exist, so it logs a message starting with
        // attfileid.
        DynamicObject e1 = employee("E1");
        file("F1", e1, "2023-01-01", "2999-12-31");
        AttFileScheduleImportPlugin plugin = new AttFileScheduleImportPlugin();
        BatchImportRunner runner = new BatchImportRunner("wtp_attschews", plugin)
                .row(row("attfileid", ref("number", "F1")))
                .row(row("attfileid", ref("number", "F9"))).run();

        List<DynamicObject> saved = runner.getSavedBatches().get(0);
        assertEquals(hq.getPkValue(), saved.get(0).getDynamicObject("org").getPkValue());
        assertEquals(d("2023-01-01"), saved.get(0).getDate("bsed"));
        assertEquals(d("2999-12-31"), saved.get(0).getDate("bsled"));
        assertTrue(runner.getLogger().getLogCache().get(2).get(0).getMessage().startsWith("attfileid"));
        assertEquals(Arrays.asList("radiofield1", "radiofield2"), plugin.getDefaultLockUIs());

        // a rule plan page gets the org but no default period
        BatchImportRunner rule = new BatchImportRunner("wtp_attscheva", new AttFileScheduleImportPlugin())
                .row(row("attfileid", ref("number", "F1"))).run();
        DynamicObject va = rule.getSavedBatches().get(0).get(0);
        assertEquals(hq.getPkValue(), va.getDynamicObject("org").getPkValue());
        assertNull(va.get("bsed"));
    }

    // ------------------------------------------------------------------ AttFileScheduleImportPlusPlugin

    @Test
    public void scheduleImportMatchesFilesAndCopiesTheirOrg() {
        // F1 is given a name so that the last row can refer to it by name. VP1 has status C and
        // VP2 status A. Row 2's startdate 2024-02-01 picks F3B, row 3 has no date to choose
        // between E3's files, and row 4's E9 has no file.
        DynamicObject e1 = employee("E1");
        DynamicObject e3 = employee("E3");
        DynamicObject f1 = file("F1", e1, "2023-01-01", "2999-12-31");
        f1.set("name", "File one");
        file("F3A", e3, "2020-01-01", "2022-12-31");
        DynamicObject f3b = file("F3B", e3, "2023-01-01", "2999-12-31");
        DynamicObject plan = Store.add("wtp_vacationplan", "number", "VP1", "status", "C");
        Store.add("wtp_vacationplan", "number", "VP2", "status", "A");
        ImportRunner runner = new ImportRunner("wtp_attscheva", "new", new AttFileScheduleImportPlusPlugin())
                .row(row("personnumber", "E1", "vp", ref("number", "VP1")))
                .row(row("personnumber", "E3", "startdate", "2024-02-01", "vp", ref("number", "VP1")))
                .row(row("personnumber", "E3", "vp", ref("number", "VP1")))
                .row(row("personnumber", "E9", "vp", ref("number", "VP1")))
                .row(row("personnumber", "E1", "vp", ref("number", "VP2")))
                // a file given by its name is matched, whatever the person number says
                .row(row("personnumber", "E9", "attfileid", ref("name", "File one"), "vp", ref("number", "VP1"))).run();

        assertEquals("根据工号查出多条考勤档案，请填写档案编号。", logAt(runner, 3));
        assertEquals("工号“E9”未匹配到有效的考勤档案。", logAt(runner, 4));
        assertEquals("vp: no data matches VP2", logAt(runner, 5));
        assertEquals("", logAt(runner, 6));
        List<DynamicObject> saved = runner.getSaved().get("save");
        // Saved rows follow JSON rows 1, 2 and 6. org is stored as a plain id, read here with
        // getLong, and row 2's enddate matches F3B's end.
        assertEquals(3, saved.size());
        assertEquals(f1.getPkValue(), saved.get(2).getDynamicObject("attfileid").getPkValue());
        assertEquals(f1.getPkValue(), saved.get(0).getDynamicObject("attfileid").getPkValue());
        assertEquals(plan.getPkValue(), saved.get(0).getDynamicObject("vp").getPkValue());
        assertEquals(hq.getPkValue(), saved.get(0).getLong("org"));
        assertEquals(f3b.getPkValue(), saved.get(1).getDynamicObject("attfileid").getPkValue());
        assertEquals(d("2999-12-31"), saved.get(1).getDate("enddate"));
    }

    @Test
    public void scheduleImportRefusesDraftPlansOnEveryPage() {
        // Every schedule config except CARD gets a status-A plan numbered DRAFT on its own plan
        // entity. Importing that plan on the config's page logs one no-match message under the
        // config key and saves nothing.
        file("F1", employee("E1"), "2023-01-01", "2999-12-31");
        for (AttFileScheduleConfig config : AttFileScheduleConfig.values()) {
            if (config != AttFileScheduleConfig.CARD) {
                Store.add(config.getPlanKey(), "number", "DRAFT", "status", "A");
                ImportRunner runner = new ImportRunner(config.getPageNumber(), "new", new AttFileScheduleImportPlusPlugin())
                        .row(row("attfileid", ref("number", "F1"), config.getKey(), ref("number", "DRAFT"))).run();
                assertEquals(Collections.singletonList(config.getKey() + ": no data matches DRAFT"), messages(runner));
                assertNull(runner.getSaved().get("save"));
            }
        }
    }

    @Test
    public void scheduleImportStartPageAndContextFollowTheListAndParameters() {
        // The list is opened with check-right app wtam so that its page id can be handed to the
        // start page. The system property set below is the value the context reports after run.
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_list");
        list.setBillFormId("wtp_attscheva");
        list.setCheckRightAppId("wtam");
        ListView view = host.open(list);
        System.setProperty("wtc.param.file_schedule_callopstandexpense", "5000");

        ImportRunner runner = new ImportRunner("wtp_attscheva", "new", new AttFileScheduleImportPlusPlugin());
        AfterLoadStartPageEventArgs start = runner.loadStartPage(view.getPageId());
        JSONObject ext = JSONObject.parseObject(start.getExtParams());
        assertEquals("wtam", ext.getString("checkRightAppId"));
        assertEquals("wtp_attscheva", ext.getString("formId"));
        assertFalse(start.isEnableSelectModelView());
        // An unknown page id gives null ext params instead of failing.
        assertNull(runner.loadStartPage("no-such-page").getExtParams());

        // After run, the context carries the 5000 from the property plus fixed batch, queue and
        // in-sequence settings.
        runner.run();
        assertEquals(5000, runner.getContext().getCallopStandExpense());
        assertEquals("1/2", runner.getContext().getCusValidateBatchSize());
        assertEquals("1000", runner.getContext().getCusQueueSize());
        assertTrue(runner.getContext().isEnableSequenceInstore());
    }

    @Test
    public void scheduleUpdateAndNewResetsWorkScheduleDates() {
        // Under updateandnew, row 1's bsed 2024-04-01 becomes startdate, and its enddate
        // 2024-12-31 is replaced by the max end date. Row 2 has no dates, so it starts at F1's
        // 2023-01-01 and takes HQ. The kept row's optype ends up as new.
        DynamicObject e1 = employee("E1");
        file("F1", e1, "2023-01-01", "2999-12-31");
        ImportRunner runner = new ImportRunner("wtp_attschews", "updateandnew", new AttFileScheduleImportPlusPlugin())
                .row(row("attfileid", ref("number", "F1"), "bsed", "2024-04-01", "enddate", "2024-12-31"))
                .row(row("attfileid", ref("number", "F1"))).run();

        List<DynamicObject> saved = runner.getSaved().get("save");
        assertEquals(d("2024-04-01"), saved.get(0).getDate("startdate"));
        assertEquals(WTCDateUtils.getMaxEndDate(), saved.get(0).getDate("enddate"));
        assertEquals(d("2023-01-01"), saved.get(1).getDate("startdate"));
        assertEquals(hq.getPkValue(), saved.get(1).getDynamicObject("org").getPkValue());
        assertEquals("new", runner.getKeptRows().get(0).getOpType());
    }

    // ------------------------------------------------------------------ AttFileExportPlugin

    @Test
    public void exportFillsQuotaFirstEffectDateFromOtherInfo() {
        // Two other-info rows point at F1: one for E1 dated 2024-03-01 and one for E2 dated
        // 2025-01-01. F2 has none.
        DynamicObject e1 = employee("E1");
        DynamicObject e2 = employee("E2");
        DynamicObject f1 = file("F1", e1, "2023-01-01", "2999-12-31");
        file("F2", e2, "2023-01-01", "2999-12-31");
        Store.add("wtp_attinfo", "attfile", f1, "employee", e1, "qtearliestdate", d("2024-03-01"));
        Store.add("wtp_attinfo", "attfile", f1, "employee", e2, "qtearliestdate", d("2025-01-01"));

        // Column 1 is qtfirsteffectdate, the second requested field. F1's row gets 2024-03-01 and
        // F2's row gets null.
        List<Map<Integer, Map<String, Object>>> rows = new ExportRunner(new AttFileExportPlugin())
                .export("wtp_attfilebase", Arrays.asList("number", "qtfirsteffectdate"));
        assertEquals("2024-03-01", rows.get(0).get(1).get("val"));
        assertNull(rows.get(1).get(1).get("val"));
    }
}
