/*
 * Stand-in for the attendance base app's list of attendance-file schedules (plans): for each, the
 * page (entity) that holds its schedule records, the key of the plan field on the file and on the
 * schedule record, its name, the form of the plan itself, whether its records keep time history,
 * and whether it is a base plan or a rule plan. Every schedule record holds attfileid, org and
 * its period from startdate to enddate.
 */
package kd.wtc.wtbs.common.enums;

import java.util.Arrays;

public enum AttFileScheduleConfig {

    WS("wtp_attschews", "ws", "排班计划", "wtp_workschedule", true, true),
    CARD("wtp_attschecard", "card", "考勤卡号计划", "wtp_attschecard", false, true),
    VP("wtp_attscheva", "vp", "休假计划", "wtp_vacationplan", false, false),
    QT("wtp_attscheqt", "qt", "定额计划", "wtp_qtplan", false, false),
    QF("wtp_attscheqf", "qf", "定额公式计划", "wtp_qfplan", false, false),
    TP("wtp_attschetp", "tp", "出差计划", "wtp_tripplan", false, false),
    OTP("wtp_attscheot", "otp", "加班计划", "wtp_otplan", false, false),
    EX("wtp_attscheex", "ex", "异常计划", "wtp_explan", false, false),
    AD("wtp_attschead", "ad", "补签计划", "wtp_supsignplan", false, false);

    private final String pageNumber;
    private final String key;
    private final String scheduleName;
    private final String planKey;
    private final boolean timeHis;
    private final boolean basePlan;

    AttFileScheduleConfig(String pageNumber, String key, String scheduleName, String planKey, boolean timeHis,
            boolean basePlan) {
        this.pageNumber = pageNumber;
        this.key = key;
        this.scheduleName = scheduleName;
        this.planKey = planKey;
        this.timeHis = timeHis;
        this.basePlan = basePlan;
    }

    public String getPageNumber() {
        return pageNumber;
    }

    /** The plan field's key, on the file and on the schedule record. */
    public String getKey() {
        return key;
    }

    public String getScheduleName() {
        return scheduleName;
    }

    /** The form of the plan a schedule record points to. */
    public String getPlanKey() {
        return planKey;
    }

    public boolean isTimeHis() {
        return timeHis;
    }

    public static AttFileScheduleConfig[] getAllBasePlanScheduleEnum() {
        return Arrays.stream(values()).filter(v -> v.basePlan).toArray(AttFileScheduleConfig[]::new);
    }

    public static AttFileScheduleConfig[] getAllRulePlanScheduleEnum() {
        return Arrays.stream(values()).filter(v -> !v.basePlan).toArray(AttFileScheduleConfig[]::new);
    }

    /** The schedule whose page is the given one, or null. */
    public static AttFileScheduleConfig getAttFileScheduleEnumByPageId(String pageId) {
        return Arrays.stream(values()).filter(v -> v.pageNumber.equals(pageId)).findFirst().orElse(null);
    }

    /** The plan key of the page's schedule, or null. */
    public static String getScheduleKeyByPageNumber(String pageNumber) {
        AttFileScheduleConfig config = getAttFileScheduleEnumByPageId(pageNumber);
        return config == null ? null : config.key;
    }

    /** Whether the page keeps time history; a page that is no schedule page counts as one that does. */
    public static boolean getIsTimeHisByPageNumber(String pageNumber) {
        AttFileScheduleConfig config = getAttFileScheduleEnumByPageId(pageNumber);
        return config == null || config.timeHis;
    }

    /** The start (true) or end (false) date field of the page's schedule records. */
    public static String getDateStrByPageNumber(boolean start, String pageNumber) {
        return start ? "startdate" : "enddate";
    }
}
