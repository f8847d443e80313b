/*
 * Supplies localized texts for the condition configuration: validation messages for incomplete
 * conditions, malformed expressions and unsupported grading, plus the and/or words used to join
 * conditions. Each method loads a fixed resource key from the PROJECT group with the Chinese
 * literal as the default, so existing translations depend on the keys staying the same.
 */
package kd.wtc.wtp.business.ex.helper;

import kd.bos.dataentity.resource.ResManager;

/**
 * 条件配置相关的多语言文本。
 */
public final class ExKDStringHelper {

    private static final String PROJECT = "wtc-wtp-business";

    private ExKDStringHelper() {
    }

    public static String conditionDtoError() {
        return ResManager.loadKDString("请完整填写条件的字段、比较符和值。", "ExKDStringHelper_0", PROJECT);
    }

    public static String expressTypeError() {
        return ResManager.loadKDString("条件表达式格式不正确，请检查。", "ExKDStringHelper_1", PROJECT);
    }

    public static String fillInError() {
        return ResManager.loadKDString("请按要求填写。", "ExKDStringHelper_2", PROJECT);
    }

    public static String getAndStr() {
        return ResManager.loadKDString("且", "ExKDStringHelper_3", PROJECT);
    }

    public static String getPerhapsStr() {
        return ResManager.loadKDString("或", "ExKDStringHelper_4", PROJECT);
    }

    /**
     * The limit of ten appears only in this message text; no count is checked here.
     */
    public static String getMaxConditionNum() {
        return ResManager.loadKDString("条件最多设置10条。", "ExKDStringHelper_5", PROJECT);
    }

    public static String gradeError() {
        return ResManager.loadKDString("条件不支持分级设置。", "ExKDStringHelper_6", PROJECT);
    }

    public static String gradeDateError() {
        return ResManager.loadKDString("日期范围条件不支持分级设置。", "ExKDStringHelper_7", PROJECT);
    }

    public static String gradeLimitError() {
        return ResManager.loadKDString("限定条件不支持分级设置。", "ExKDStringHelper_8", PROJECT);
    }
}
