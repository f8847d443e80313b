/*
 * Stand-in for the attendance base app's punctuation helper: the list separator, the enumeration
 * comma and the quotation marks used when messages join names.
 */
package kd.wtc.wtbs.common.util;

import kd.bos.dataentity.resource.ResManager;

public final class WTCSymbolMultiLanguageUtil {

    private WTCSymbolMultiLanguageUtil() {
    }

    public static String getCommonSymbol() {
        return ResManager.loadKDString("，", "WTCSymbolMultiLanguageUtil_0", "wtc-wtbs-common");
    }

    public static String getCaesuraSymbol() {
        return ResManager.loadKDString("、", "WTCSymbolMultiLanguageUtil_1", "wtc-wtbs-common");
    }

    public static String getOpenQuotaSymbol() {
        return ResManager.loadKDString("“", "WTCSymbolMultiLanguageUtil_2", "wtc-wtbs-common");
    }

    public static String getCloseQuotaSymbol() {
        return ResManager.loadKDString("”", "WTCSymbolMultiLanguageUtil_3", "wtc-wtbs-common");
    }
}
