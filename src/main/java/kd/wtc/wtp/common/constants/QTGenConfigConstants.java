package kd.wtc.wtp.common.constants;

import java.util.List;

import kd.wtc.wtbs.common.util.third.collect.ImmutableList;

/**
 * 定额生成配置相关常量; the generation-config plugins implement it to share its names.
 */
public interface QTGenConfigConstants {

    /**
     * 动态生成考勤项目时隐藏的表头控件。
     */
    String[] DYTYPE_HIDE_CONTROL = {"transferorg", "convert", "gencondition", "conditionconvert", "convertime",
        "installmentissue", "installmentissuedate", "installmentfullissuev"};

    /**
     * 非动态生成时显示的表头控件。
     */
    String[] DYTYPE_DISPLAY_CONTROL = {"transferorg", "gencondition"};

    /**
     * 分期发放相关控件：发放方式、分期发放日期、分期发放满次数。
     */
    String[] INSTALLMENT_ISSUE_CONTROL = {"installmentissue", "installmentissuedate", "installmentfullissuev"};

    /**
     * 一次性发放时隐藏的分期控件。
     */
    String[] ONE_TIME_INSTALLMENT_HIDE_CONTROL = {"installmentissuedate", "installmentfullissuev"};

    /**
     * 非一次性发放时显示的分期控件。
     */
    String[] NO_ONE_TIME_INSTALLMENT_DISPLAY_CONTROL = {"installmentissuedate", "installmentfullissuev"};

    /**
     * 可分期发放的周期单位：年、半年、季。
     */
    List<String> INSTALLMENT_ISSUE_MONTH_CYCUNIT_VALUE = ImmutableList.of("A", "B", "C");

    /**
     * 只能一次性发放的周期单位：月、周。
     */
    List<String> INSTALLMENT_ISSUE_ONE_TIME_CYCUNIT_VALUE = ImmutableList.of("D", "E");

    /**
     * 分期发放日期中按月的选项：月初、月末。
     */
    List<String> INSTALLMENT_ISSUE_DATE_FIELD_VALUE_MONTH = ImmutableList.of("A", "C");

    /**
     * 分期发放日期中按季的选项：季初、季末。
     */
    List<String> INSTALLMENT_ISSUE_DATE_FIELD_VALUE_QUARTER = ImmutableList.of("B", "D");
}
