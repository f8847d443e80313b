/*
 * Supplies the attendance file messages for discard, stop, adjust, revise, detail and plan checks.
 * Each method loads one text from the resource project by its own key, with the Chinese text as
 * default, and fills numbered placeholders from its arguments in order.
 */
package kd.wtc.wtp.common.kdstring;

import kd.bos.dataentity.resource.ResManager;

/**
 * 考勤档案多语言文案
 */
public final class AttFileKDString {

    /**
     * Every method loads from this project; keys are unique within it and not sequential, so a new
     * message needs an unused key.
     */
    private static final String PROJECT = "wtc-wtp-common";

    private AttFileKDString() {
    }

    // ------------------------------------------------------------------ 废弃

    public static String discardNothing() {
        return ResManager.loadKDString("请选择要废弃的考勤档案。", "AttFileKDString_0", PROJECT);
    }

    public static String discardTooMuch() {
        return ResManager.loadKDString("每次只能废弃一条考勤档案。", "AttFileKDString_1", PROJECT);
    }

    public static String discardConfirm() {
        return ResManager.loadKDString("确认废弃吗？", "AttFileKDString_2", PROJECT);
    }

    /** 标准版废弃确认页顶部文案：人员与档案编号 */
    public static String discardNormalAttBase(String personName, String number) {
        // Fills {0} with personName and {1} with number, e.g. "A" and "F001" give a message about
        // A's file (F001); unlike discardNormalAttBase1 it also warns that the file cannot be
        // restored.
        return ResManager.loadKDString("即将废弃{0}的考勤档案（{1}），废弃后档案不可恢复。", "AttFileKDString_3", PROJECT,
                personName, number);
    }

    /** 专业版废弃确认页顶部文案：人员与档案编号 */
    public static String discardNormalAttBase1(String personName, String number) {
        // Same two placeholders, without the restore warning.
        return ResManager.loadKDString("即将废弃{0}的考勤档案（{1}）。", "AttFileKDString_4", PROJECT, personName, number);
    }

    public static String needNotice() {
        return ResManager.loadKDString("需注意：", "AttFileKDString_5", PROJECT);
    }

    public static String pleaseNotice() {
        return ResManager.loadKDString("请注意：", "AttFileKDString_6", PROJECT);
    }

    public static String rollbackBaseMsg() {
        return ResManager.loadKDString("员工变动已回退，对应的考勤档案将被废弃。", "AttFileKDString_7", PROJECT);
    }

    /** 档案已废弃 */
    public static String discardedAttFile() {
        return ResManager.loadKDString("考勤档案已废弃，不能进行此操作。", "AttFileKDString_8", PROJECT);
    }

    /** 同一人员后续档案未废弃 */
    public static String laterFileNotDiscarded(String number) {
        // Only {0}, the later file's number.
        return ResManager.loadKDString("该人员存在后续的考勤档案（{0}），请先废弃后续档案。", "AttFileKDString_9", PROJECT, number);
    }

    /** 当前版本已废弃 */
    public static String versionDiscarded(String number) {
        return ResManager.loadKDString("考勤档案（{0}）的当前版本已废弃。", "AttFileKDString_10", PROJECT, number);
    }

    /** 同一人员的其他档案 */
    public static String samePersonOtherFile(String number) {
        // {0} is the other file's number.
        return ResManager.loadKDString("该人员还有其他考勤档案（{0}），废弃后将以其为最新档案。", "AttFileKDString_11", PROJECT, number);
    }

    /** 协同回退时的废弃档案提示 */
    public static String coordinationDiscardTips(String personName, String numbers) {
        // numbers is inserted as one string, so a caller listing several files joins them before
        // the call.
        return ResManager.loadKDString("{0}的变动已回退，将废弃考勤档案：{1}。", "AttFileKDString_12", PROJECT, personName, numbers);
    }

    // ------------------------------------------------------------------ 停考勤

    public static String getStopAttendanceTips(String name, String number, String startDate, String endDate) {
        // Four placeholders in order: name, number, start date and end date, with the dates
        // already formatted as text.
        return ResManager.loadKDString("{0}（{1}）将于{2}至{3}停止考勤，确认继续吗？", "AttFileKDString_20", PROJECT,
                name, number, startDate, endDate);
    }

    // ------------------------------------------------------------------ 调整、修订

    public static String getAdminOrgReviseStartDateTips(String date) {
        // {0} is the earliest allowed date as text; the paired end-date message below uses the
        // latest.
        return ResManager.loadKDString("生效日期不能早于{0}。", "AttFileKDString_30", PROJECT, date);
    }

    public static String getAdminOrgReviseEndDateDateTips(String date) {
        return ResManager.loadKDString("生效日期不能晚于{0}。", "AttFileKDString_31", PROJECT, date);
    }

    /** %s 为字段名 */
    public static String getPositionEmptyTips() {
        // Returns the text with %s still in it; the caller must insert the field name before
        // display, because this message has no numbered placeholders.
        return ResManager.loadKDString("请填写“%s”。", "AttFileKDString_32", PROJECT);
    }

    /** 修订联动排班时，计划在新生效日期前已结束 */
    public static String getScheduleEndBeforeReviseTips(String scheduleName, String date) {
        // {0} is the schedule name and {1} the new effective date as text.
        return ResManager.loadKDString("{0}在新生效日期{1}前已结束，不能联动修订。", "AttFileKDString_36", PROJECT,
                scheduleName, date);
    }

    /** 调整生效日期时，计划首段开始日期随之调整 */
    public static String getScheduleStartMoveTips(String oldDate, String newDate) {
        // {0} is the old start date and {1} the new one.
        return ResManager.loadKDString("首段计划的开始日期将由{0}调整为{1}。", "AttFileKDString_39", PROJECT, oldDate, newDate);
    }

    public static String getAdjustStoppedTips(String number) {
        // {0} is the file number; this key and the next two are out of numeric order, each tied to
        // its own text.
        return ResManager.loadKDString("考勤档案（{0}）已停止考勤，不能调整考勤管理组织。", "AttFileKDString_40", PROJECT, number);
    }

    public static String getAdjustDiscardVersionTips() {
        return ResManager.loadKDString("已废弃的档案版本不能调整。", "AttFileKDString_33", PROJECT);
    }

    public static String getAdjustHaveBeenSettledTips() {
        return ResManager.loadKDString("档案所在期间已封存，不能调整。", "AttFileKDString_34", PROJECT);
    }

    // ------------------------------------------------------------------ 详情

    /** 档案关联的任职已删除或不存在 */
    public static String empPosOrgRelNotEffect() {
        // Fixed text without placeholders.
        return ResManager.loadKDString("当前档案的任职已失效，请关注任职信息。", "AttFileKDString_41", PROJECT);
    }

    public static String getStartDateEmptyTips() {
        return ResManager.loadKDString("请填写“档案开始日期”。", "AttFileKDString_37", PROJECT);
    }

    public static String getSameOrgFileExistsTips(String number) {
        // {0} is the number of the open file already in that organization.
        return ResManager.loadKDString("该人员在当前考勤管理组织已有未结束的考勤档案（{0}）。", "AttFileKDString_38", PROJECT, number);
    }

    public static String getNoAuthEmpPosOrg() {
        return ResManager.loadKDString("无该任职经历的权限。", "AttFileKDString_35", PROJECT);
    }

    // ------------------------------------------------------------------ 档案计划

    /** 档案已废弃，不支持该操作 */
    public static String discardTip() {
        return ResManager.loadKDString("档案已废弃，不支持该操作。", "AttFileKDString_60", PROJECT);
    }

    /** 异常计划调整后两段不连续时间内存在业务单据：人员、工号、两段起止日期 */
    public static String getExNonSequenceDateTips(Object[] args) {
        // args is spread into the varargs: {0} person, {1} number and {2}-{5} the two date ranges,
        // so at least six values are needed.
        return ResManager.loadKDString("{0}（{1}）的异常计划在{2}至{3}、{4}至{5}期间不连续，期间存在休假、出差或补签单据，单据将无法匹配异常方案，是否继续？",
                "AttFileKDString_61", PROJECT, args);
    }

    /** 异常计划调整后一段不连续时间内存在业务单据：人员、工号、起止日期 */
    public static String getExNonSequenceDateTips2(Object[] args) {
        // Single-range form: four values, {0} to {3}.
        return ResManager.loadKDString("{0}（{1}）的异常计划在{2}至{3}期间不连续，期间存在休假、出差或补签单据，单据将无法匹配异常方案，是否继续？",
                "AttFileKDString_62", PROJECT, args);
    }

    /** 定额计划调整后两段不连续时间内存在业务单据 */
    public static String getQtNonSequenceDateTips(Object[] args) {
        // Same six-value layout as the first exception message, for quota plans.
        return ResManager.loadKDString("{0}（{1}）的定额计划在{2}至{3}、{4}至{5}期间不连续，期间存在休假或加班单据，单据将无法扣减定额，是否继续？",
                "AttFileKDString_63", PROJECT, args);
    }

    /** 定额计划调整后一段不连续时间内存在业务单据 */
    public static String getQtNonSequenceDateTips2(Object[] args) {
        // Four values, as in the single-range exception message.
        return ResManager.loadKDString("{0}（{1}）的定额计划在{2}至{3}期间不连续，期间存在休假或加班单据，单据将无法扣减定额，是否继续？",
                "AttFileKDString_64", PROJECT, args);
    }

    /** 其他计划调整后两段不连续时间内存在业务单据：人员、工号、两段起止日期、方案简称、计划名称、方案简称 */
    public static String getOtpNonSequenceDateTips(Object[] args) {
        // Needs nine values; placeholders are used out of order, with {7} the plan name before the
        // ranges {2}-{5}, then {6} and {8} the scheme short names.
        return ResManager.loadKDString("{0}（{1}）的{7}在{2}至{3}、{4}至{5}期间不连续，期间存在{6}相关单据，单据将无法匹配{8}方案，是否继续？",
                "AttFileKDString_65", PROJECT, args);
    }

    /** 其他计划调整后一段不连续时间内存在业务单据：人员、工号、起止日期、方案简称、计划名称、方案简称 */
    public static String getOtpNonSequenceDateTips2(Object[] args) {
        // Needs seven values: {5} the plan name appears first, then {2}-{3}, with {4} and {6} the
        // scheme short names.
        return ResManager.loadKDString("{0}（{1}）的{5}在{2}至{3}期间不连续，期间存在{4}相关单据，单据将无法匹配{6}方案，是否继续？",
                "AttFileKDString_66", PROJECT, args);
    }
}
