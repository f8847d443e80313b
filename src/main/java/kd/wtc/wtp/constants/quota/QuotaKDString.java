/*
 * Static accessors for quota prompt texts in the wtc-wtp-common resource project. Each call loads
 * the text in the current language, and the private constructor keeps the class from being
 * instantiated.
 */
package kd.wtc.wtp.constants.quota;

import kd.bos.dataentity.resource.ResManager;

/**
 * 定额多语言文本。
 */
public final class QuotaKDString {

    private static final String PROJECT = "wtc-wtp-common";

    private QuotaKDString() {
    }

    /**
     * 未选定额单位时添加定额类型的提示。
     */
    public static String mustCategoryUnit() {
        return ResManager.loadKDString("请先选择“定额单位”。", "QuotaKDString_0", PROJECT);
    }

    /**
     * 切换字段会清空定额类型分录的确认文本，{0} 为字段名称。
     */
    public static String changeClear() {
        return ResManager.loadKDString("修改“{0}”将清空已选择的定额类型，是否继续？", "QuotaKDString_1", PROJECT);
    }
}
