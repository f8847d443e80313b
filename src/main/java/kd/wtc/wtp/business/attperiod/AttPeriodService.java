/*
 * Static rules for attendance period setup. They build period name and code examples from prefix,
 * main part, suffix and serial number, show and require header fields by loop type, and check the
 * header before batch generation. They also step Calendar objects through monthly or half-monthly
 * cycles and validate period entries: date overlaps, duplicate year-months, start dates before the
 * attendance system's first effective date, deadlines, and period length. Day counts go through
 * calculateTotalDays, which counts whole local days. Checks either return message text or show a
 * notification and cancel the operation.
 */
package kd.wtc.wtp.business.attperiod;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtp.common.constants.attperiod.AttPeriodConstants;

/**
 * 考勤周期服务：期间的生成规则（循环方式、名称编码）与期间分录的校验。
 */
public final class AttPeriodService implements AttPeriodConstants {

    /**
     * This is the resource project passed to every ResManager.loadKDString call.
     */
    private static final String PROJECT = "wtc-wtp-business";

    /**
     * 编码、前后缀允许的字符：英文大小写、数字及 @#$%^&*[]-_.
     */
    private static final Pattern CODE_PATTERN = Pattern.compile("^[A-Za-z0-9@#$%^&*\\[\\]\\-_.]*$");

    /**
     * 判断期间分录是否为空行时看的字段
     */
    private static final String[] ENTRY_FIELDS = {"periodname", "periodcode", "begindate", "enddate", "mhsa",
        "ascriptionyear", "ascriptionmonth", "deadline"};

    private AttPeriodService() {
    }

    // ---------------------------------------------------------------- 名称与编码

    /**
     * 名称编码规则（编码、前缀、命名主体、后缀、流水号位数）变化时，或绑定数据时（key 为 null），按当前规则
     * 重新生成期间名称编码示例（以当天为期间），写入 periodexample；没有命名主体时清空示例。
     *
     * @param key   变化的属性，绑定数据时为 null
     * @param model 考勤周期数据模型
     */
    public static void generatePeriodNameOrCode(String key, IDataModel model) {
        DynamicObject header = model.getDataEntity();
        String nameMain = header.getString("namemain");
        if (WTCStringUtils.isEmpty(nameMain)) {
            // Without a main name part no example can be built, so any old example is cleared.
            model.setValue(PERIOD_EXAMPLE, null);
            return;
        }
        Date today = new Date();
        String example = generatePeriodCode(header.getString("nameprefix"), nameMain, header.getString("namepostfix"),
                header.getInt("serialnumber"), 0, main -> {
                    // The example is built with seq 0, so its serial part is always the first
                    // number.
                    switch (main) {
                        case LOOP_MONTH:
                            return new SimpleDateFormat("yyyyMM").format(today);
                        case LOOP_HALF_MONTH:
                        case LOOP_DAYS:
                            return new SimpleDateFormat("yyyyMMdd").format(today);
                        default:
                            return main;
                    }
                });
        model.setValue(PERIOD_EXAMPLE, example);
    }

    /**
     * 期间名称编码：前缀 + 命名主体（由 nameMainFunction 按命名方式转换）+ 后缀 + 流水号。流水号位数为 0
     * 时不带流水号，否则为同一年月内的序号（seq 从 0 起，显示从 1 起），按位数补零。
     */
    public static String generatePeriodCode(String namePrefix, String nameMain, String namePostfix, int serialNumber,
            int seq, Function<String, String> nameMainFunction) {
        StringBuilder code = new StringBuilder();
        if (namePrefix != null) {
            code.append(namePrefix);
        }
        // Null parts are skipped rather than appended as the text "null".
        if (nameMain != null) {
            code.append(nameMainFunction.apply(nameMain));
        }
        if (namePostfix != null) {
            code.append(namePostfix);
        }
        if (serialNumber > 0) {
            // The width comes from serialNumber and seq is shown 1-based. Example: serialNumber 3
            // and seq 4 append 005. A sequence longer than the width is not cut off.
            code.append(String.format("%0" + serialNumber + "d", seq + 1));
        }
        return code.toString();
    }

    /**
     * 编码、前缀、后缀只能包含英文大小写、数字及 @#$%^&*[]-_. ；空值合法
     */
    public static boolean validateCodeOrName(String value) {
        // A null value is accepted here. Only non-null text is matched against CODE_PATTERN.
        return value == null || CODE_PATTERN.matcher(value).matches();
    }

    // ---------------------------------------------------------------- 循环规则

    /**
     * 按循环方式显示并必录对应的规则字段：按月为期间日期，按半月为两个期间日期，按期间天数为期间天数和循环开始日期
     */
    public static void setLoopTypeMustInput(IFormView view, IDataModel model) {
        String loopType = model.getDataEntity().getString("looptype");
        boolean month = LOOP_MONTH.equals(loopType);
        boolean halfMonth = LOOP_HALF_MONTH.equals(loopType);
        boolean days = LOOP_DAYS.equals(loopType);
        // The first period date applies to both monthly and half-month loops. The second date
        // applies only to half-month loops.
        setMustInput(view, "firstperioddate", month || halfMonth);
        setMustInput(view, "secondperioddate", halfMonth);
        setMustInput(view, "perioddays", days);
        setMustInput(view, "loopbegindate", days);
    }

    private static void setMustInput(IFormView view, String key, boolean mustInput) {
        // A field that is not required is also hidden, so it cannot block saving unseen.
        view.setVisible(mustInput, key);
        FieldEdit edit = view.getControl(key);
        edit.setMustInput(mustInput);
    }

    /**
     * 批量生成（及保存、提交）前校验单据头的循环规则：循环方式、默认考勤体系、命名主体和循环方式要求的字段
     * 都要填写，且期间日期为1到31。不通过时提示并返回 false。
     */
    public static boolean validateBeforeBatchAdd(IFormView view, IDataModel model) {
        DynamicObject header = model.getDataEntity();
        String loopType = header.getString("looptype");
        // All missing fields are collected first, so one notification lists them all, joined with
        // quoted separators.
        List<String> missing = new ArrayList<>(4);
        if (WTCStringUtils.isEmpty(loopType)) {
            missing.add(ResManager.loadKDString("循环方式", "AttPeriodService_0", PROJECT));
        }
        if (header.get("defaultmhsa") == null) {
            missing.add(ResManager.loadKDString("默认考勤体系", "AttPeriodService_1", PROJECT));
        }
        if (WTCStringUtils.isEmpty(header.getString("namemain"))) {
            missing.add(ResManager.loadKDString("命名主体", "AttPeriodService_2", PROJECT));
        }
        if ((LOOP_MONTH.equals(loopType) || LOOP_HALF_MONTH.equals(loopType))
                && WTCStringUtils.isEmpty(header.getString("firstperioddate"))) {
            missing.add(ResManager.loadKDString("期间日期", "AttPeriodService_3", PROJECT));
        }
        if (LOOP_HALF_MONTH.equals(loopType) && WTCStringUtils.isEmpty(header.getString("secondperioddate"))) {
            missing.add(ResManager.loadKDString("第二期间日期", "AttPeriodService_4", PROJECT));
        }
        // A period day count of 0 or below counts as not filled.
        if (LOOP_DAYS.equals(loopType) && header.getInt("perioddays") <= 0) {
            missing.add(ResManager.loadKDString("期间天数", "AttPeriodService_5", PROJECT));
        }
        if (LOOP_DAYS.equals(loopType) && header.getDate("loopbegindate") == null) {
            missing.add(ResManager.loadKDString("循环开始日期", "AttPeriodService_6", PROJECT));
        }
        if (!missing.isEmpty()) {
            view.showErrorNotification(ResManager.loadKDString("请填写“{0}”。", "AttPeriodService_7", PROJECT,
                    String.join("”、“", missing)));
            return false;
        }
        if (LOOP_HALF_MONTH.equals(loopType)
                && dayOf(header.getString("firstperioddate")) >= dayOf(header.getString("secondperioddate"))) {
            view.showErrorNotification(ResManager.loadKDString("第二期间日期需晚于期间日期。", "AttPeriodService_8", PROJECT));
            return false;
        }
        return true;
    }

    /**
     * 批量生成页面的初始数据：循环规则与首个期间的开始日期（已有期间时为最晚结束日期的次日，否则为循环开始日期）
     */
    public static Map<String, Object> setDataBeforeBatchAdd(DynamicObject header, DynamicObjectCollection entries) {
        Map<String, Object> data = new HashMap<>(16);
        data.put("looptype", header.getString("looptype"));
        DynamicObject mhsa = header.getDynamicObject("defaultmhsa");
        // A missing default attendance system is passed as 0 rather than null.
        data.put("defaultmhsa", mhsa == null ? 0L : mhsa.getLong("id"));
        data.put("perioddays", header.getInt("perioddays"));
        data.put("timerule", header.getString("timerule"));
        data.put("firstperioddate", header.getString("firstperioddate"));
        data.put("secondperioddate", header.getString("secondperioddate"));
        Date lastEnd = null;
        for (DynamicObject entry : entries) {
            Date end = entry.getDate("enddate");
            // lastEnd is the latest end date across all entries, not that of the last row.
            if (end != null && (lastEnd == null || end.after(lastEnd))) {
                lastEnd = end;
            }
        }
        // New periods start the day after the latest existing end. With no dated entries they
        // start at the loop begin date.
        data.put("periodbegindate", lastEnd == null ? header.getDate("loopbegindate") : addDays(lastEnd, 1));
        return data;
    }

    /**
     * 按月循环：返回本期开始日期（beginCalendar 当前日期），endCalendar 置为本期结束日期，beginCalendar
     * 前进到下期开始日期。按月末时本期到当月最后一天结束，否则到下月同日的前一天结束。
     */
    public static Date cycleMonth(Calendar beginCalendar, Calendar endCalendar, boolean monthEnd) {
        Date begin = beginCalendar.getTime();
        Calendar end = Calendar.getInstance();
        end.setTime(begin);
        // For a period starting on the 10th: monthEnd ends it on the last day of that month, so
        // the next period starts on the 1st. Otherwise it ends on the 9th of the next month, so
        // the next starts on the 10th. The time of day in beginCalendar is kept.
        if (monthEnd) {
            end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
        } else {
            end.add(Calendar.MONTH, 1);
            end.add(Calendar.DATE, -1);
        }
        endCalendar.setTime(end.getTime());
        beginCalendar.setTime(addDays(end.getTime(), 1));
        return begin;
    }

    /**
     * 按半月循环：每月在期间日期和第二期间日期（31 为月末，超过当月天数按月末）结束一期。返回本期开始日期，
     * beginCalendar 前进到下期开始日期（本期结束日期的次日）。
     */
    public static Date cycleHalfMonth(Map<String, Object> data, Calendar beginCalendar) {
        Date begin = beginCalendar.getTime();
        int first = dayOf((String) data.get("firstperioddate"));
        int second = dayOf((String) data.get("secondperioddate"));
        Calendar end = Calendar.getInstance();
        end.setTime(begin);
        int day = end.get(Calendar.DAY_OF_MONTH);
        int lastDay = end.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Each limit is capped at the month's length. Example: with dates 15 and 31 in a 30-day
        // month, day 1 ends on the 15th, and day 16 ends on the 30th.
        if (day <= Math.min(first, lastDay)) {
            end.set(Calendar.DAY_OF_MONTH, Math.min(first, lastDay));
        } else if (day <= Math.min(second, lastDay)) {
            end.set(Calendar.DAY_OF_MONTH, Math.min(second, lastDay));
        } else {
            // The day is set to 1 before adding a month, so a start on the 31st cannot roll over
            // past a shorter next month.
            end.set(Calendar.DAY_OF_MONTH, 1);
            end.add(Calendar.MONTH, 1);
            end.set(Calendar.DAY_OF_MONTH, Math.min(first, end.getActualMaximum(Calendar.DAY_OF_MONTH)));
        }
        // Unlike cycleMonth, no end calendar is filled here. The caller gets the end only as the
        // next begin minus one day.
        beginCalendar.setTime(addDays(end.getTime(), 1));
        return begin;
    }

    public static Date getYesterday(Date date) {
        return addDays(date, -1);
    }

    /**
     * 相差天数（按日期，不计时间）：结束日期早于开始日期时为负数
     */
    public static int calculateTotalDays(Date beginDate, Date endDate) {
        // Adding the local zone offset before toDays aligns the division with local midnight, not
        // UTC. Two times on the same local day give 0, and consecutive days give 1.
        long begin = TimeUnit.MILLISECONDS.toDays(dayStart(beginDate).getTime() + offset(beginDate));
        long end = TimeUnit.MILLISECONDS.toDays(dayStart(endDate).getTime() + offset(endDate));
        return (int) (end - begin);
    }

    /**
     * 新期间 [beginDate, endDate] 与已有期间覆盖的区间 [beginTemp, endTemp] 不重叠时为 true；没有已有期间时为 true
     */
    public static boolean validateBeginEndDateSection(Date beginTemp, Date endTemp, Date beginDate, Date endDate) {
        if (beginTemp == null || endTemp == null) {
            return true;
        }
        // The ranges are disjoint only if the new period starts at least a day after the existing
        // end, or ends at least a day before the existing start. Example: an existing end and a
        // new start on the same day give 0, which counts as overlap.
        return calculateTotalDays(endTemp, beginDate) > 0 || calculateTotalDays(endDate, beginTemp) > 0;
    }

    // ---------------------------------------------------------------- 期间分录校验

    /**
     * 没有填写任何期间信息的分录行
     */
    public static boolean isEmptyEntry(DynamicObject entry) {
        for (String field : ENTRY_FIELDS) {
            Object value = entry.get(field);
            // Any non-null value counts, including a referenced object or a 0, unless its text is
            // blank.
            if (value != null && !"".equals(value.toString().trim())) {
                return false;
            }
        }
        return true;
    }

    /**
     * 期间日期冲突：按开始日期排序后，相邻期间的日期不能重叠。冲突时返回提示，否则返回 null。
     */
    public static String calculateDateConflict(DynamicObjectCollection entries) {
        // Only rows with both dates take part. Sorting by start date lets each row be compared
        // only with its predecessor.
        List<Integer> rows = datedRows(entries);
        rows.sort(Comparator.comparing(i -> entries.get(i).getDate("begindate")));
        StringJoiner conflicts = new StringJoiner("、");
        for (int i = 1; i < rows.size(); i++) {
            DynamicObject previous = entries.get(rows.get(i - 1));
            DynamicObject current = entries.get(rows.get(i));
            // A previous end on or after the current start gives 0 or less and is reported with
            // 1-based row numbers. Example: row 1 ends on day 10 and row 3 starts on day 10, which
            // gives rows 1 and 3.
            if (calculateTotalDays(previous.getDate("enddate"), current.getDate("begindate")) <= 0) {
                conflicts.add(ResManager.loadKDString("第{0}行与第{1}行", "AttPeriodService_9", PROJECT,
                        rows.get(i - 1) + 1, rows.get(i) + 1));
            }
        }
        if (conflicts.length() == 0) {
            // Unlike the other checks, this one returns null, not an empty string, when there is
            // no problem.
            return null;
        }
        return ResManager.loadKDString("考勤期间{0}的日期重叠，请调整。", "AttPeriodService_10", PROJECT, conflicts.toString());
    }

    private static List<Integer> datedRows(DynamicObjectCollection entries) {
        List<Integer> rows = new ArrayList<>(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).getDate("begindate") != null && entries.get(i).getDate("enddate") != null) {
                rows.add(i);
            }
        }
        return rows;
    }

    /**
     * 归属年月重复：返回提示，没有重复时返回空串。按半月、按期间天数（如每周）循环时同一年月有多个期间，
     * 只有按月循环（一个月一个期间）时重复才是错误。
     */
    public static String checkYearMouthExist(DynamicObjectCollection entries) {
        Object header = entries.getParent();
        // Only a parent header with a non-monthly loop type skips the check. If the parent is not
        // a DynamicObject, the check still runs.
        if (header instanceof DynamicObject && !LOOP_MONTH.equals(((DynamicObject) header).getString("looptype"))) {
            return "";
        }
        Map<String, List<Integer>> rowsByYearMonth = new LinkedHashMap<>(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            String year = entries.get(i).getString("ascriptionyear");
            String month = entries.get(i).getString("ascriptionmonth");
            if (WTCStringUtils.isEmpty(year) || WTCStringUtils.isEmpty(month)) {
                continue;
            }
            // Rows are grouped by year-month text with 1-based row numbers. Rows missing year or
            // month are ignored.
            rowsByYearMonth.computeIfAbsent(year + "-" + month, k -> new ArrayList<>(2)).add(i + 1);
        }
        StringJoiner tips = new StringJoiner("；");
        for (Map.Entry<String, List<Integer>> yearMonth : rowsByYearMonth.entrySet()) {
            if (yearMonth.getValue().size() > 1) {
                StringJoiner rows = new StringJoiner("、");
                yearMonth.getValue().forEach(row -> rows.add(String.valueOf(row)));
                tips.add(ResManager.loadKDString("考勤期间第{0}行归属年月“{1}”重复", "AttPeriodService_11", PROJECT,
                        rows.toString(), yearMonth.getKey()));
            }
        }
        // Tips are joined with semicolons and end with a full stop.
        return tips.length() == 0 ? "" : tips + "。";
    }

    /**
     * 期间的开始日期不能早于其考勤体系的首次生效日期：返回提示，满足时为空串
     */
    public static String checkDateAttributionRules(DynamicObjectCollection entries) {
        // Only rows that have both a system and a start date are collected, so one IN query
        // fetches every system needed.
        List<Object> mhsaIds = new ArrayList<>(entries.size());
        for (DynamicObject entry : entries) {
            DynamicObject mhsa = entry.getDynamicObject("mhsa");
            if (mhsa != null && entry.getDate("begindate") != null) {
                mhsaIds.add(mhsa.getPkValue());
            }
        }
        if (mhsaIds.isEmpty()) {
            return "";
        }
        Map<Object, DynamicObject> mhsaById = new HashMap<>(mhsaIds.size());
        for (DynamicObject mhsa : new HRBaseServiceHelper(MHSA_ENTITY).queryOriginalArray("id,name,firstbsed",
                new QFilter[] {new QFilter("id", "in", mhsaIds)})) {
            mhsaById.put(mhsa.getLong("id"), mhsa);
        }
        StringJoiner tips = new StringJoiner("；");
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            DynamicObject mhsaRef = entry.getDynamicObject("mhsa");
            // The lookup uses the same long id that keyed mhsaById. A system the query did not
            // return is skipped.
            DynamicObject mhsa = mhsaRef == null ? null : mhsaById.get(mhsaRef.getLong("id"));
            Date begin = entry.getDate("begindate");
            if (mhsa != null && begin != null && mhsa.getDate("firstbsed") != null
                    && calculateTotalDays(mhsa.getDate("firstbsed"), begin) < 0) {
                tips.add(ResManager.loadKDString("第{0}行考勤期间的开始日期早于考勤体系“{1}”的首次生效日期", "AttPeriodService_12",
                        PROJECT, i + 1, mhsa.getString("name")));
            }
        }
        return tips.length() == 0 ? "" : tips + "。";
    }

    /**
     * 单个期间的截止时间校验，返回三组期间名称：截止时间不晚于本期结束日期的、不早于下期截止时间的、不早于下期
     * 结束日期的。下期为开始日期在本期之后最近的期间。
     */
    public static List<List<String>> validateSingleEntryDeadLine(DynamicObjectCollection entries, DynamicObject entry) {
        List<List<String>> result = new ArrayList<>(3);
        // All three lists are always returned, even when the entry lacks dates, so callers can
        // index 0 to 2 without checks.
        for (int i = 0; i < 3; i++) {
            result.add(new ArrayList<>(1));
        }
        Date deadline = entry.getDate("deadline");
        Date begin = entry.getDate("begindate");
        Date end = entry.getDate("enddate");
        if (deadline == null || begin == null || end == null) {
            return result;
        }
        String label = label(entry);
        // The deadline is compared with the last millisecond of the end date. A deadline at any
        // time on the end day itself therefore counts as not later.
        if (!deadline.after(endOfDay(end))) {
            result.get(0).add(label);
        }
        DynamicObject next = null;
        for (DynamicObject other : entries) {
            Date otherBegin = other.getDate("begindate");
            // next is the entry with the nearest start strictly after this one. Identity
            // comparison keeps the entry from matching itself.
            if (other != entry && otherBegin != null && otherBegin.after(begin)
                    && (next == null || otherBegin.before(next.getDate("begindate")))) {
                next = other;
            }
        }
        if (next != null) {
            // A deadline equal to the next period's deadline or end date is flagged, since only
            // strictly earlier passes.
            if (next.getDate("deadline") != null && !deadline.before(next.getDate("deadline"))) {
                result.get(1).add(label);
            }
            if (next.getDate("enddate") != null && !deadline.before(next.getDate("enddate"))) {
                result.get(2).add(label);
            }
        }
        return result;
    }

    private static String label(DynamicObject entry) {
        String name = entry.getString("periodname");
        // Entries without a name are labelled by their code.
        return WTCStringUtils.isEmpty(name) ? entry.getString("periodcode") : name;
    }

    /**
     * 保存、提交、保存分录时，每个期间的天数需为1到999天；不满足时提示并取消操作
     */
    public static void checkPeriodDays(BeforeDoOperationEventArgs args, String operateKey, IFormView view) {
        // Other operations are left untouched and never cancelled.
        if (!"save".equals(operateKey) && !"submit".equals(operateKey) && !"entrysave".equals(operateKey)) {
            return;
        }
        DynamicObjectCollection entries = view.getModel().getEntryEntity(ATT_PERIOD_ENTRY);
        StringJoiner rows = new StringJoiner("、");
        for (int i = 0; i < entries.size(); i++) {
            Date begin = entries.get(i).getDate("begindate");
            Date end = entries.get(i).getDate("enddate");
            if (begin == null || end == null) {
                continue;
            }
            // The count is inclusive: the same begin and end give 1 day. An end before the begin
            // gives 0 or less and is flagged. The upper limit is MAX_PERIOD_DAYS from
            // AttPeriodConstants.
            int days = calculateTotalDays(begin, end) + 1;
            if (days < 1 || days > MAX_PERIOD_DAYS) {
                rows.add(String.valueOf(i + 1));
            }
        }
        if (rows.length() > 0) {
            view.showErrorNotification(ResManager.loadKDString("考勤期间第{0}行的期间天数需为1-999天。", "AttPeriodService_13",
                    PROJECT, rows.toString()));
            // Cancelling stops the save or submit after all failing rows have been listed in one
            // notification.
            args.setCancel(true);
        }
    }

    // ---------------------------------------------------------------- 日期

    private static int dayOf(String periodDate) {
        // A blank value becomes 0. Text that is not a number makes Integer.parseInt throw
        // NumberFormatException.
        return WTCStringUtils.isEmpty(periodDate) ? 0 : Integer.parseInt(periodDate.trim());
    }

    private static Date addDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, days);
        return calendar.getTime();
    }

    private static Date dayStart(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private static Date endOfDay(Date date) {
        // This is the last millisecond of the same local day.
        return new Date(dayStart(date).getTime() + TimeUnit.DAYS.toMillis(1) - 1);
    }

    /** The zone offset of the day, so whole local days are counted. */
    private static long offset(Date date) {
        // The offset is taken at the given instant, so daylight saving time at that date is
        // included.
        return java.util.TimeZone.getDefault().getOffset(date.getTime());
    }
}
