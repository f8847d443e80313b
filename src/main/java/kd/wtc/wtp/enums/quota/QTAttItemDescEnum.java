/*
 * Maps each attendance-item field key of a quota generation-config detail to its localized name.
 * The four keys are the same ones QTRuleConstants.QT_GEN_CONFIG_ITEM_FILE lists, so a field key
 * can be turned into a label for messages.
 */
package kd.wtc.wtp.enums.quota;

import kd.wtc.wtbs.common.MultiLangEnumBridge;

/**
 * 定额生成配置明细中各考勤项目字段的名称。
 */
public enum QTAttItemDescEnum {
    RESULT("resultattitem", new MultiLangEnumBridge("生成时长", "QTAttItemDescEnum_0", "wtc-wtp-common")),
    ENJOY("enjoyattitem", new MultiLangEnumBridge("享有时长", "QTAttItemDescEnum_1", "wtc-wtp-common")),
    USABLE("usableattitem", new MultiLangEnumBridge("可用时长", "QTAttItemDescEnum_2", "wtc-wtp-common")),
    MAX("maxattitem", new MultiLangEnumBridge("上限时长", "QTAttItemDescEnum_3", "wtc-wtp-common"));

    private final String code;
    private final MultiLangEnumBridge desc;

    QTAttItemDescEnum(String code, MultiLangEnumBridge desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * 字段标识对应的名称，未知标识返回 null。
     */
    public static String getEnumDesc(String code) {
        for (QTAttItemDescEnum value : values()) {
            // Each constant's code is non-null, so a null argument matches nothing and falls
            // through to null. The name is loaded on each call rather than cached.
            if (value.code.equals(code)) {
                return value.desc.loadKDString();
            }
        }
        return null;
    }
}
