/*
 * Constants for attendance periods: the period entry and attendance system entity names, the three
 * loop-mode codes A, B and C, the month-end day value and the 999-day limit.
 */
package kd.wtc.wtp.common.constants.attperiod;

/**
 * 考勤周期常量
 */
public interface AttPeriodConstants {

    /**
     * 考勤期间分录
     */
    String ATT_PERIOD_ENTRY = "attperiodentry";

    /**
     * 考勤体系
     */
    String MHSA_ENTITY = "wtp_mhsascription";

    /**
     * 循环方式：按月、按半月、按期间天数
     */
    String LOOP_MONTH = "A";
    String LOOP_HALF_MONTH = "B";
    String LOOP_DAYS = "C";

    /**
     * 期间日期为31时按月末计算
     */
    String MONTH_END_DAY = "31";

    /**
     * 期间天数上限
     */
    int MAX_PERIOD_DAYS = 999;

    /**
     * 期间名称、编码示例
     */
    String PERIOD_EXAMPLE = "periodexample";
}
