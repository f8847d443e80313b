/*
 * Holds one shared array of time field names; the class cannot be instantiated.
 */
package kd.wtc.wtp.common.constants;

/**
 * 考勤档案常量
 */
public final class AttFileConstants {

    /**
     * 时间历史类档案计划编辑时，需按已保存记录重置的时间字段
     */
    public static final String[] STR_ARRAY_TIMEHIS_QUERYFIELD = {"startdate", "enddate", "bsed", "bsled"};

    private AttFileConstants() {
    }
}
