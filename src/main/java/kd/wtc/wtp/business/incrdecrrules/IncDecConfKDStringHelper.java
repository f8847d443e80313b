/*
 * Supplies the localized and/or words shown between conditions in increase/decrease configuration
 * expressions, loaded by fixed resource keys from the wtc-wtp-business group.
 */
package kd.wtc.wtp.business.incrdecrrules;

import kd.bos.dataentity.resource.ResManager;

/**
 * 增减配置多语言文本。
 */
public final class IncDecConfKDStringHelper {

    private IncDecConfKDStringHelper() {
    }

    /**
     * 条件表达式中“且”的显示文本。
     */
    public static String and() {
        return ResManager.loadKDString("且", "IncDecConfKDStringHelper_0", "wtc-wtp-business");
    }

    /**
     * 条件表达式中“或”的显示文本。
     */
    public static String or() {
        return ResManager.loadKDString("或", "IncDecConfKDStringHelper_1", "wtc-wtp-business");
    }
}
