/*
 * Exercises the attendance-period cycle bill through AttPeriodPlugin. The tests cover batch
 * generation of period rows, checks on edited rows, deletion, the read-only audited state with
 * maintenance, and save. Each test builds an unsaved header with header() and may add rows with
 * period(); open() then inserts it into the store and shows it by primary key in the requested
 * status. generate() clicks batch generate, edits the data map of the modal that opens and returns
 * that map to the bill, which adds the rows. column() reads the entry rows as text. Indexes into
 * getNotices count earlier messages of the same kind, so the order of steps within a test matters.
 */
package kd.wtc.wtp.formplugin.web.attperiod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.Store;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.wtc.wtp.formplugin.HostTest;

public class AttPeriodJobsTest extends HostTest {

    private static final String PERIOD = "wtp_attperiod";
    private static final String ENTRY = "attperiodentry";

    /**
     * Parses in the default time zone, the same zone text() formats in. A malformed string becomes
     * an IllegalArgumentException.
     */
    private static Date date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String text(Object date) {
        return new SimpleDateFormat("yyyy-MM-dd").format((Date) date);
    }

    /**
     * Holds the wtp_mhsascription row with id 50, found in the store or created by header().
     * period() puts it on each row it adds, so period() needs header() to have run first.
     */
    private DynamicObject mhsa;

    /**
     * Builds the header without storing it; open() inserts it. Rows from period() must therefore
     * be added before open() is called.
     */
    private DynamicObject header(String status, String loopType, Object... pairs) {
        mhsa = Store.find("wtp_mhsascription", 50L);
        if (mhsa == null) {
            mhsa = Store.add("wtp_mhsascription", "id", 50L, "name", "Std", "firstbsed", date("2023-01-01"));
        }
        DynamicObject header = Store.newObject(PERIOD);
        header.set("number", "CYC");
        header.set("status", status);
        header.set("enable", "1");
        header.set("looptype", loopType);
        header.set("defaultmhsa", mhsa);
        header.set("namemain", "A");
        header.set("nameprefix", "P");
        header.set("timerule", "A");
        header.set("floatunit", 5);
        // Reads pairs as field name and value in turn, overriding the defaults above. A trailing
        // unpaired entry is skipped because i + 1 must stay in range; with three entries only the
        // first pair is set.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            header.set((String) pairs[i], pairs[i + 1]);
        }
        return header;
    }

    /**
     * Takes year and month from the begin text, so "2024-01-01" gives year "2024" and month "01".
     * name fills both periodname and periodcode, and locked becomes quotestatus, where the tests
     * treat "1" as locked.
     */
    private DynamicObject period(DynamicObject header, String begin, String end, String name, String locked) {
        DynamicObject row = header.getDynamicObjectCollection(ENTRY).addNew();
        row.set("mhsa", mhsa);
        row.set("begindate", date(begin));
        row.set("enddate", date(end));
        row.set("periodname", name);
        row.set("periodcode", name);
        row.set("ascriptionyear", begin.substring(0, 4));
        row.set("ascriptionmonth", begin.substring(5, 7));
        row.set("quotestatus", locked);
        return row;
    }

    private FormView open(DynamicObject header, OperationStatus status) {
        // Inserting first gives the header and its rows the primary keys the bill is then loaded
        // by.
        Object pk = Store.insert(header).getPkValue();
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(PERIOD);
        parameter.setPkId(pk);
        parameter.setStatus(status);
        return host.open(parameter, new AttPeriodPlugin());
    }

    /** Clicks batch generate and answers its modal with the number of periods, from the given begin date. */
    private Map<String, Object> generate(FormView view, int number, String begin) {
        host.clickItem(view, "advcontoolbarap2", "batchgenerate", null);
        // Takes the modal as the last shown form, so forms shown earlier by the same view are not
        // picked up.
        FormShowParameter modal = view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("wtp_attperiodbatchadd", modal.getFormId());
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) modal.getCustomParam("data");
        // Copies the map as the plugin offered it, before the test's number and date are put in,
        // so callers can check the proposed begin date.
        Map<String, Object> shown = new java.util.HashMap<>(data);
        data.put("number", number);
        // Without a begin date, the periodbegindate the plugin proposed is kept.
        if (begin != null) {
            data.put("periodbegindate", date(begin));
        }
        FormView page = host.open(modal);
        // Returning the edited map to the parent is what makes the plugin add the periods.
        page.returnDataToParent(data);
        host.close(page);
        return shown;
    }

    private Map<String, Object> generate(FormView view, int number) {
        return generate(view, number, null);
    }

    private List<String> column(FormView view, String field) {
        // Formats dates as yyyy-MM-dd text and everything else with String.valueOf, so an empty
        // field reads "null".
        return view.getModel().getEntryEntity(ENTRY).stream()
                .map(r -> r.get(field) instanceof Date ? text(r.get(field)) : String.valueOf(r.get(field)))
                .collect(Collectors.toList());
    }

    @Test
    public void monthlyPeriodsAreGeneratedNewestFirst() {
        // Monthly loop A with firstperioddate "31", so each period runs to the last day of its
        // month, starting from 2024-01-01.
        FormView view = open(header("A", "A", "firstperioddate", "31", "loopbegindate", date("2024-01-01"),
                "serialnumber", 0), OperationStatus.EDIT);
        assertTrue(view.isVisible("batchgenerate"));
        assertFalse(view.isVisible("maintain"));
        Map<String, Object> data = generate(view, 3);
        // No rows exist yet, so the offered begin date is the loop begin date.
        assertEquals("2024-01-01", text(data.get("periodbegindate")));

        // Rows come newest first. February ends on the 29th in leap year 2024, giving 29 days, and
        // codes join prefix P with the year and month.
        assertEquals(Arrays.asList("2024-03-01", "2024-02-01", "2024-01-01"), column(view, "begindate"));
        assertEquals(Arrays.asList("2024-03-31", "2024-02-29", "2024-01-31"), column(view, "enddate"));
        assertEquals(Arrays.asList("31", "29", "31"), column(view, "totaldays"));
        assertEquals(Arrays.asList("P202403", "P202402", "P202401"), column(view, "periodcode"));
        assertEquals(Arrays.asList("03", "02", "01"), column(view, "ascriptionmonth"));
        // The deadline of the oldest row, at index 2, is the last second of its end date.
        assertEquals("2024-01-31 23:59:59", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(view.getModel().getEntryRowEntity(ENTRY, 2).getDate("deadline")));
        assertEquals(50L, view.getModel().getEntryRowEntity(ENTRY, 0).getDynamicObject("mhsa").getPkValue());
        assertFalse(view.isEnable("looptype"));
        assertFalse(view.isEnable("isdeadline"));

        // A second run continues after the newest row, so the next period begins on 2024-04-01.
        generate(view, 1);
        assertEquals("2024-04-01", column(view, "begindate").get(0));
    }

    @Test
    public void halfMonthAndDayLoopsAndDeadlineFloat() {
        // Half-month loop B splits each month after day 15. February gives 01 to 15 and 16 to 29,
        // then March starts again at 01.
        FormView half = open(header("A", "B", "firstperioddate", "15", "secondperioddate", "31",
                "loopbegindate", date("2024-02-01"), "timerule", "B", "serialnumber", 2), OperationStatus.EDIT);
        generate(half, 3);
        assertEquals(Arrays.asList("2024-03-01", "2024-02-16", "2024-02-01"), column(half, "begindate"));
        assertEquals(Arrays.asList("2024-03-15", "2024-02-29", "2024-02-15"), column(half, "enddate"));
        // names repeat their year and month, so the serial counts within it
        assertEquals(Arrays.asList("P20240301", "P20240202", "P20240201"), column(half, "periodname"));

        // Day loop C with 10-day periods from 2024-01-05 gives 05 to 14, then 15 to 24. With
        // naming main B and an empty prefix, the code is the begin date as yyyyMMdd.
        FormView days = open(header("A", "C", "perioddays", 10, "loopbegindate", date("2024-01-05"),
                "namemain", "B", "nameprefix", "", "isdeadline", true, "floatvalue", 2, "floatduration", 3600),
                OperationStatus.EDIT);
        generate(days, 2);
        assertEquals(Arrays.asList("2024-01-15", "2024-01-05"), column(days, "begindate"));
        assertEquals(Arrays.asList("2024-01-24", "2024-01-14"), column(days, "enddate"));
        assertEquals(Arrays.asList("20240115", "20240105"), column(days, "periodcode"));
        // Deadline of the first period: end date 2024-01-14 plus floatvalue 2 in the default
        // floatunit 5 (Calendar.DATE) gives 2024-01-16. Adding floatduration 3600 seconds gives
        // 01:00.
        assertEquals("2024-01-16 01:00:00", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(days.getModel().getEntryRowEntity(ENTRY, 1).getDate("deadline")));

        FormView hours = open(header("A", "C", "perioddays", 10, "loopbegindate", date("2024-01-05"),
                "isdeadline", true, "floatvalue", 2, "floatunit", Calendar.HOUR_OF_DAY, "floatduration", 3600),
                OperationStatus.EDIT);
        generate(hours, 2);
        // With floatunit HOUR_OF_DAY the float is 2 hours. 2024-01-14 00:00 plus 2 hours plus 3600
        // seconds gives 03:00.
        assertEquals("2024-01-14 03:00:00", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(hours.getModel().getEntryRowEntity(ENTRY, 1).getDate("deadline")));
    }

    @Test
    public void generationSkipsCoveredRangesAndStopsBeforeLockedPeriods() {
        DynamicObject header = header("A", "A", "firstperioddate", "31", "loopbegindate", date("2024-01-01"));
        period(header, "2024-01-01", "2024-01-31", "JAN", "0");
        FormView view = open(header, OperationStatus.EDIT);
        // Generating 3 months from 2023-12-01 meets the stored January row. That range is kept,
        // not duplicated, and still counts toward the 3, so only December and February are new.
        generate(view, 3, "2023-12-01");
        assertEquals(Arrays.asList("2024-02-01", "2024-01-01", "2023-12-01"), column(view, "begindate"));
        assertEquals(Arrays.asList("P202402", "JAN", "P202312"), column(view, "periodcode"));

        DynamicObject lockedHeader = header("A", "A", "firstperioddate", "31", "loopbegindate", date("2024-01-01"));
        period(lockedHeader, "2024-05-01", "2024-05-31", "MAY", "1");
        FormView locked = open(lockedHeader, OperationStatus.EDIT);
        // The locked May row lies after the requested January start, so no row is added and an
        // error is shown.
        generate(locked, 2, "2024-01-01");
        assertEquals(1, locked.getModel().getEntryRowCount(ENTRY));
        assertEquals("不能在已经“锁定”的考勤期间前面新增考勤期间。", locked.getNotices("error").get(0));
    }

    @Test
    public void batchGenerateNeedsTheLoopRulesAndCleanRows() {
        // Day loop with an empty naming main, no period days and no loop begin date. The click
        // stops with an error naming those three fields, and no modal opens.
        FormView view = open(header("A", "C", "namemain", ""), OperationStatus.EDIT);
        host.clickItem(view, "advcontoolbarap2", "batchgenerate", null);
        assertEquals("请填写“命名主体”、“期间天数”、“循环开始日期”。", view.getNotices("error").get(0));
        assertTrue(view.getShownForms().isEmpty());

        DynamicObject header = header("A", "A", "firstperioddate", "31");
        period(header, "2024-01-01", "2024-01-31", "JAN", "0");
        period(header, "2024-01-20", "2024-02-20", "FEB", "0");
        FormView overlapping = open(header, OperationStatus.EDIT);
        // Adds a blank third row next to two overlapping rows. The click removes the blank row,
        // dropping the count from 3 to 2, and reports that row 2 overlaps row 1, so no modal
        // opens.
        host.addEntryRow(overlapping, ENTRY);
        assertEquals(3, overlapping.getModel().getEntryRowCount(ENTRY));
        host.clickItem(overlapping, "advcontoolbarap2", "batchgenerate", null);
        assertEquals(2, overlapping.getModel().getEntryRowCount(ENTRY));
        assertEquals("考勤期间第2行与第1行的日期重叠，请调整。", overlapping.getNotices("error").get(0));
        assertTrue(overlapping.getShownForms().isEmpty());
    }

    @Test
    public void editedRowsAreCheckedAsTheyChange() {
        DynamicObject header = header("A", "A", "firstperioddate", "31");
        period(header, "2024-02-01", "2024-02-29", "FEB", "0");
        period(header, "2024-01-01", "2024-01-31", "JAN", "0");
        FormView view = open(header, OperationStatus.EDIT);
        // periodexample is built on open from the prefix and the current month, so it is compared
        // against today's yyyyMM.
        assertEquals("P" + new SimpleDateFormat("yyyyMM").format(new Date()), view.getModel().getValue("periodexample"));

        // A prefix with a disallowed character is cleared and reported.
        host.setValue(view, "nameprefix", "P!");
        assertEquals("", view.getModel().getValue("nameprefix"));
        assertTrue(view.getNotices("error").get(0).startsWith("“编码前缀”仅支持"));
        // A disallowed period code is reported too but, unlike the prefix, kept as typed.
        host.setValue(view, "periodcode", "J/1", 1);
        assertTrue(view.getNotices("error").get(1).startsWith("“期间编码”仅支持"));
        assertEquals("J/1", view.getModel().getValue("periodcode", 1));

        // Naming row 1 FEB, the same as row 0, only raises a tip, not an error.
        host.setValue(view, "periodname", "FEB", 1);
        assertTrue(view.getNotices("tip").get(0).contains("期间名字重复\"FEB\""));

        // Row 1 becomes 2024-01-01 to 2024-02-10, which is 31 + 10 = 41 days and overlaps row 0
        // starting 2024-02-01.
        host.setValue(view, "enddate", date("2024-02-10"), 1);
        assertEquals("41", column(view, "totaldays").get(1));
        assertEquals("考勤期间第2行与第1行的日期重叠，请调整。", view.getNotices("error").get(2));
        host.setValue(view, "begindate", date("2024-03-01"), 1);
        assertEquals("请重新填写,期间开始日期应早于或等于结束日期。", view.getNotices("error").get(3));

        // The year picker's date sets only the year text, "2024" from 2024-06-30.
        host.setValue(view, "ascriptionyearview", date("2024-06-30"), 1);
        assertEquals("2024", view.getModel().getValue("ascriptionyear", 1));
        // Month "02" on row 1 repeats row 0's 2024-02, and the error names both rows.
        host.setValue(view, "ascriptionmonth", "02", 1);
        assertTrue(view.getNotices("error").get(view.getNotices("error").size() - 1)
                .startsWith("考勤期间第1、2行归属年月“2024-02”重复"));

        // A begin in 2022 is earlier than the Std scheme's firstbsed of 2023-01-01, which is
        // reported.
        host.setValue(view, "begindate", date("2022-12-01"), 1);
        assertTrue(view.getNotices("error").stream().anyMatch(
                t -> t.startsWith("第2行考勤期间的开始日期早于考勤体系“Std”的首次生效日期")));

        // Period days must be 1 to 999, so 1000 is refused with the last error.
        host.setValue(view, "perioddays", 1000);
        assertEquals("期间天数请输入1-999的正整数。", view.getNotices("error").get(view.getNotices("error").size() - 1));
    }

    @Test
    public void weeklyPeriodsMayShareTheirYearMonth() {
        // Three 7-day periods from 2025-06-02 all fall in June, and that is allowed. Moving row
        // 0's begin from the 16th to 2025-06-17 leaves 17 to 22, which is 6 days, with no error.
        FormView view = open(header("A", "C", "perioddays", 7, "loopbegindate", date("2025-06-02")), OperationStatus.EDIT);
        generate(view, 3);
        host.setValue(view, "begindate", date("2025-06-17"), 0);
        assertEquals("6", column(view, "totaldays").get(0));
        assertTrue(view.getNotices("error").isEmpty());
    }

    @Test
    public void duplicateNameTipNamesTheRowNumbers() {
        DynamicObject header = header("A", "A", "firstperioddate", "31");
        period(header, "2024-02-01", "2024-02-29", "FEB", "0");
        period(header, "2024-01-01", "2024-01-31", "JAN", "0");
        FormView view = open(header, OperationStatus.EDIT);
        int row = host.addEntryRow(view, ENTRY);
        host.setValue(view, "periodname", "FEB", row);
        // The tip starts with the bill number CYC and gives 1-based row numbers, here rows 1 and 3
        // sharing FEB.
        assertEquals("CYC：考勤期间第1,3行期间名字重复\"FEB\"。", view.getNotices("tip").get(0));
    }

    @Test
    public void deadlinesFollowTheirPeriods() {
        DynamicObject header = header("A", "A", "firstperioddate", "31", "isdeadline", true);
        // February's deadline is 2024-03-05 and January's is 2024-02-05.
        period(header, "2024-02-01", "2024-02-29", "FEB", "0").set("deadline", date("2024-03-05"));
        period(header, "2024-01-01", "2024-01-31", "JAN", "0").set("deadline", date("2024-02-05"));
        FormView view = open(header, OperationStatus.EDIT);
        assertTrue(view.isVisible("floatvalue"));
        // January's deadline must be after its end of 2024-01-31 and before February's deadline of
        // 2024-03-05. 2024-01-20 breaks the first rule and 2024-03-06 breaks the second.
        host.setValue(view, "deadline", date("2024-01-20"), 1);
        assertEquals("JAN的截止时间需晚于当前期间的结束时间，请调整。", view.getNotices("error").get(0));
        host.setValue(view, "deadline", date("2024-03-06"), 1);
        assertEquals("JAN的截止时间需早于下个期间的截止时间，请调整。", view.getNotices("error").get(1));

        // Turning the deadline off hides the deadline field and resets floatvalue to 0.
        host.setValue(view, "isdeadline", false);
        assertFalse(view.isVisible("deadline"));
        assertEquals(0, view.getModel().getValue("floatvalue"));
    }

    @Test
    public void rowsAreDeletedOnlyAfterConfirmAndWhenFree() {
        DynamicObject header = header("A", "A", "firstperioddate", "31");
        DynamicObject mar = period(header, "2024-03-01", "2024-03-31", "MAR", "0");
        period(header, "2024-02-01", "2024-02-29", "FEB", "0");
        period(header, "2024-01-01", "2024-01-31", "JAN", "1");
        FormView view = open(header, OperationStatus.EDIT);

        // The locked JAN row at index 2 is refused with a message and no confirm is asked.
        assertFalse(host.deleteEntryRows(view, ENTRY, 2));
        assertEquals("不能删除已经被锁定的考勤期间。", view.getNotices("message").get(0));
        assertTrue(view.getConfirms().isEmpty());

        // A wtp_perattperiod row pointing at MAR marks it as referenced, which blocks its deletion
        // with a tip.
        Store.add("wtp_perattperiod", "periodentry", mar.getPkValue());
        assertFalse(host.deleteEntryRows(view, ENTRY, 0));
        assertEquals("考勤期间“MAR”已被人员考勤期间引用，不允许删除。", view.getNotices("tip").get(0));

        // A free row asks for confirmation first and is removed only after Yes, so deleteEntryRows
        // returns false here too.
        assertFalse(host.deleteEntryRows(view, ENTRY, 1));
        assertEquals("你已选择1条记录，删除后不可恢复，确定继续?", view.getConfirms().get(0).message);
        host.answer(view, MessageBoxResult.Yes);
        assertEquals(Arrays.asList("MAR", "JAN"), column(view, "periodname"));

        // Index 1 is now the locked JAN, so it is refused again with a second message and the rows
        // stay unchanged.
        assertFalse(host.deleteEntryRows(view, ENTRY, 1));
        assertEquals(2, view.getNotices("message").size());
        assertEquals(Arrays.asList("MAR", "JAN"), column(view, "periodname"));
    }

    @Test
    public void auditedPeriodsAreReadOnlyUntilMaintained() {
        // A header with status C opened in view has read-only rows, and maintain is shown instead
        // of batch generate.
        DynamicObject header = header("C", "A", "firstperioddate", "31");
        period(header, "2024-02-01", "2024-02-29", "FEB", "0");
        period(header, "2024-01-01", "2024-01-31", "JAN", "1");
        FormView view = open(header, OperationStatus.VIEW);
        assertTrue(view.isVisible("maintain"));
        assertFalse(view.isVisible("batchgenerate"));
        assertFalse(view.isEnable("begindate", 0));
        assertFalse(view.isEnable("periodcode", 0));

        // Maintain sets the isShowMaintenance param and brings back batch generate. Only unlocked
        // rows open up: FEB at index 0 becomes editable, while the locked JAN at index 1 stays
        // frozen.
        host.clickItem(view, "advcontoolbarap2", "maintain", null);
        assertEquals("true", view.getFormShowParameter().getCustomParams().get("isShowMaintenance"));
        assertTrue(view.isEnable("begindate", 0));
        assertFalse(view.isEnable("begindate", 1));
        assertTrue(view.isVisible("batchgenerate"));

        // newentry puts a blank row at index 0, and its code is editable, unlike the codes of the
        // stored rows.
        host.operate(view, "newentry");
        assertEquals(3, view.getModel().getEntryRowCount(ENTRY));
        assertEquals("null", column(view, "periodname").get(0));
        assertTrue(view.isEnable("periodcode", 0));
        assertFalse(view.isEnable("periodcode", 1));
        // rebinding keeps the new row's code editable and the stored rows' codes frozen
        host.setValue(view, "begindate", date("2024-03-01"), 0);
        host.setValue(view, "enddate", date("2024-03-31"), 0);
        host.clickItem(view, "advcontoolbarap2", "maintain", null);
        assertTrue(view.isEnable("periodcode", 0));
        assertFalse(view.isEnable("periodcode", 1));

        // The deny is undone in finally, so a failed assertion does not leave the right denied for
        // later tests.
        kd.bos.servicehelper.permission.PermissionServiceHelper.deny("wtp", PERIOD, "4715a0df000000ac");
        try {
            host.operate(view, "entrysave");
            assertEquals("无“考勤周期”的“修改”权限，请联系管理员。", view.getNotices("error").get(0));
            // entrysave is the second recorded operation, after newentry, and it is cancelled.
            assertTrue(view.getOperations().get(1).cancelled);
        } finally {
            kd.bos.servicehelper.permission.PermissionServiceHelper.grantAll();
        }

        // A hyperlink on row 1's mhsa opens the wtp_mhsascription bill with its id 50.
        host.hyperLink(view, "mhsa", 1);
        BillShowParameter shown = (BillShowParameter) view.getShownForms().get(0);
        assertEquals("wtp_mhsascription", shown.getFormId());
        assertEquals(50L, shown.getPkId());
    }

    @Test
    public void saveChecksRulesAndPeriodLengths() {
        DynamicObject header = header("A", "A", "firstperioddate", "31");
        // A row from 2020-01-01 to 2024-01-31 spans more than 999 days, so save is cancelled with
        // an error that names the row.
        period(header, "2020-01-01", "2024-01-31", "LONG", "0");
        FormView view = open(header, OperationStatus.EDIT);
        host.operate(view, "save");
        assertTrue(view.getOperations().get(0).cancelled);
        assertEquals("考勤期间第1行的期间天数需为1-999天。", view.getNotices("error").get(0));

        // Shortening the row to January 2020 lets the save run and write the new end date to the
        // stored header's rows.
        host.setValue(view, "enddate", date("2020-01-31"), 0);
        host.operate(view, "save");
        assertFalse(view.getOperations().get(1).cancelled);
        DynamicObjectCollection stored = Store.rows(PERIOD).get(0).getDynamicObjectCollection(ENTRY);
        assertEquals(date("2020-01-31"), stored.get(0).getDate("enddate"));
        // a saved-status cycle reloads and stays in maintenance
        assertEquals("refresh", view.getOperations().get(2).key);
        assertEquals("true", view.getFormShowParameter().getCustomParams().get("isShowMaintenance"));
    }
}
