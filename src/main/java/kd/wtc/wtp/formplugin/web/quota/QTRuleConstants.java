/*
 * Immutable field-key lists for the quota plan rule entry and for the attendance-item fields of
 * each quota configuration. The item lists fit the pros argument of QTAttitemService's checks, and
 * the list order becomes the order of names in those messages. QT_CARRY_DOWN_ITEM_FILE holds both
 * pastduration and cdpastduration, which getName gives the same label. F7_CUSTOM_QFILTER_EXCLUDE
 * names the F7 fields exempt from the parent's effective-date filter.
 */
package kd.wtc.wtp.formplugin.web.quota;

import java.util.List;
import java.util.Set;

import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.wtc.wtbs.common.util.third.collect.ImmutableList;

/**
 * 定额规则相关常量：规则分录的字段，以及各定额配置下引用考勤项目的字段。
 */
public final class QTRuleConstants {

    /**
     * 定额方案规则分录行的基础资料字段，规则弹窗与父界面之间按这些标识传值。
     */
    public static final List<String> QT_RULE_ENTRY = ImmutableList.of("qttype", "qtgenconfig", "qtuseconfig",
            "qtoverdraw", "qtcarrydown", "inconvert", "toconvert");

    /**
     * 不按父界面生效日期过滤的 F7 字段（定额类型不是历史版本数据）。
     */
    public static final Set<String> F7_CUSTOM_QFILTER_EXCLUDE = ImmutableSetUtil.of("qttype");

    /**
     * 定额使用配置中的考勤项目字段。
     */
    public static final List<String> QT_USE_CONFIG_ITEM_FILE = ImmutableList.of("useduration", "freeze");

    /**
     * 定额透支配置中的考勤项目字段。
     */
    public static final List<String> QT_OVERDRAW_ITEM_FILE = ImmutableList.of("rawodvalue", "odvalue",
            "canodvalue", "odinvalivalue");

    /**
     * 定额结转配置中的考勤项目字段。
     */
    public static final List<String> QT_CARRY_DOWN_ITEM_FILE = ImmutableList.of("pastduration", "cdduration",
            "cdpastduration", "departduration", "dpexpireduration", "slmentattitem", "cdsalaryduration");

    /**
     * 离职折算配置中的考勤项目字段。
     */
    public static final List<String> TO_CONVERT_ITEM_FILE = ImmutableList.of("convertattitem");

    /**
     * 定额生成配置明细分录中的考勤项目字段。
     */
    public static final List<String> QT_GEN_CONFIG_ITEM_FILE = ImmutableList.of("resultattitem", "enjoyattitem",
            "usableattitem", "maxattitem");

    private QTRuleConstants() {
    }
}
