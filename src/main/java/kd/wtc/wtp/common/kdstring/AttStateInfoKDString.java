/*
 * Builds the localized message for an abnormal attendance-state date range.
 */
package kd.wtc.wtp.common.kdstring;

import kd.bos.dataentity.resource.ResManager;

/**
 * 考勤状态信息多语言文案
 */
public final class AttStateInfoKDString {

    private static final String PROJECT = "wtc-wtp-common";

    private AttStateInfoKDString() {
    }

    /** 考勤状态信息异常区间提示：开始日期、结束日期已按用户格式格式化 */
    public static String getErrMsg(String excStartDate, String excEndDate) {
        // The dates arrive as preformatted strings and fill {0} and {1} in order.
        return ResManager.loadKDString("{0}至{1}的考勤状态信息异常，请检查核算、锁定与存储日期。", "AttStateInfoKDString_0",
                PROJECT, excStartDate, excEndDate);
    }
}
