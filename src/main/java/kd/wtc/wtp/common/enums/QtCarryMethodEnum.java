/*
 * Maps carry-method codes A, B and C to localized status text; the codes and texts are private and
 * reachable only through getRetDesc.
 */
package kd.wtc.wtp.common.enums;

import kd.wtc.wtbs.common.MultiLangEnumBridge;

/**
 * 定额明细的结转方式（wtte_qtcarrydownrecord.carrymethod），及其在提示中的说明。
 */
public enum QtCarryMethodEnum {
    CARRY_DOWN("A", new MultiLangEnumBridge("已结转", "QtCarryMethodEnum_0", "wtc-wtp-common")),
    SETTLEMENT("B", new MultiLangEnumBridge("已结算", "QtCarryMethodEnum_1", "wtc-wtp-common")),
    EXPIRED("C", new MultiLangEnumBridge("已过期", "QtCarryMethodEnum_2", "wtc-wtp-common"));

    private final String code;
    private final MultiLangEnumBridge desc;

    QtCarryMethodEnum(String code, MultiLangEnumBridge desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * 结转方式的说明，未知或为空返回空串。
     */
    public static String getRetDesc(String code) {
        // Case-sensitive scan: "B" returns the loaded SETTLEMENT text, while "b" falls through to
        // the empty string.
        for (QtCarryMethodEnum value : values()) {
            if (value.code.equals(code)) {
                return value.desc.loadKDString();
            }
        }
        return "";
    }
}
