/*
 * Supplies localized quota-setting messages through ResManager, each under a fixed resource key in
 * one project. Placeholders such as {0} are returned unfilled for callers to format.
 */
package kd.wtc.wtp.business.quota;

import kd.bos.dataentity.resource.ResManager;

/**
 * 定额多语言文本。
 */
public final class QTKDStringHelper {

    /**
     * Every resource key in this class is looked up under this project name.
     */
    private static final String PROJECT = "wtc-wtp-business";

    private QTKDStringHelper() {
    }

    public static String genConfigClearEntity() {
        // Confirmation text shown before changing the quota type clears the configuration rows.
        return ResManager.loadKDString("修改定额类型将清空配置明细，是否继续？", "QTKDStringHelper_0", PROJECT);
    }

    public static String qtType() {
        return ResManager.loadKDString("请先选择“定额类型”。", "QTKDStringHelper_1", PROJECT);
    }

    /**
     * 额度结果文本，{0} 为额度，{1} 为单位。
     */
    public static String getBaseResultStr() {
        return ResManager.loadKDString("额度：{0}{1}", "QTKDStringHelper_2", PROJECT);
    }

    /**
     * 时间项目文本，{0} 生成时长，{1} 享有时长，{2} 可用时长。
     */
    public static String getBaseAttItemStr() {
        return ResManager.loadKDString("生成：{0}；享有：{1}；可用：{2}", "QTKDStringHelper_3", PROJECT);
    }

    /**
     * 动态生成的额度结果文本，{0} 为取值的考勤项目。
     */
    public static String getDyBaseResultStr() {
        return ResManager.loadKDString("额度：取“{0}”的值", "QTKDStringHelper_4", PROJECT);
    }

    /**
     * 动态生成的时间项目文本，{0} 生成，{1} 享有，{2} 可用，{3} 上限。
     */
    public static String getDyBaseAttItemStr() {
        return ResManager.loadKDString("生成：{0}；享有：{1}；可用：{2}；上限：{3}", "QTKDStringHelper_5", PROJECT);
    }

    public static String qtQualificationEntity() {
        return ResManager.loadKDString("请至少设置一条资格条件。", "QTKDStringHelper_6", PROJECT);
    }

    public static String qtQualificationCondattitem() {
        // This quoted field name, with the other two below and the separator, fits the {1} slot of
        // qtQualificationIndex.
        return ResManager.loadKDString("“考勤项目”", "QTKDStringHelper_7", PROJECT);
    }

    public static String qtQualificationCondrel() {
        return ResManager.loadKDString("“比较符”", "QTKDStringHelper_8", PROJECT);
    }

    public static String qtQualificationCondVal() {
        return ResManager.loadKDString("“值”", "QTKDStringHelper_9", PROJECT);
    }

    public static String qtQualificationSpliStr() {
        return ResManager.loadKDString("、", "QTKDStringHelper_10", PROJECT);
    }

    /**
     * 资格条件行的提示，{0} 为行号，{1} 为未填写的字段。
     */
    public static String qtQualificationIndex() {
        return ResManager.loadKDString("第{0}行：请填写{1}。", "QTKDStringHelper_11", PROJECT);
    }
}
