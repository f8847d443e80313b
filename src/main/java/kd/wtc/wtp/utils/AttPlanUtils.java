package kd.wtc.wtp.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 考勤方案工具: checks shared by the plan forms.
 */
public final class AttPlanUtils {

    private AttPlanUtils() {
    }

    /**
     * 校验方案引用的规则最早生效日期不晚于方案生效日期。
     *
     * @param plan     方案数据包（含 bsed）
     * @param entryKey 规则字段所在分录；为空时规则字段在表头
     * @param ruleKey  规则字段
     * @return false when a referenced rule's first effective date (firstbsed) is later than the
     *         plan's bsed; true when there is no date or no rule to compare
     */
    public static boolean validateBesd(DynamicObject plan, String entryKey, String ruleKey) {
        Date bsed = plan.getDate("bsed");
        if (bsed == null) {
            return true;
        }
        if (entryKey == null) {
            return ruleStartsBy(plan.getDynamicObject(ruleKey), bsed);
        }
        for (DynamicObject row : plan.getDynamicObjectCollection(entryKey)) {
            if (!ruleStartsBy(row.getDynamicObject(ruleKey), bsed)) {
                return false;
            }
        }
        return true;
    }

    private static boolean ruleStartsBy(DynamicObject rule, Date bsed) {
        Date firstBsed = rule == null ? null : rule.getDate("firstbsed");
        return firstBsed == null || firstBsed.compareTo(bsed) <= 0;
    }
}
