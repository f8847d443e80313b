/*
 * Pairs each quota-type unit code with the attendance item unit code it corresponds to and a
 * localized label. getEnumByCode resolves a stored unit code, and getItemCode gives the value to
 * compare against an item's unit.
 */
package kd.wtc.wtp.enums.quota;

import kd.wtc.wtbs.common.MultiLangEnumBridge;

/**
 * 定额类型单位，及其对应的考勤项目单位（wtbd_attitem.unit）。
 */
public enum QTTypleUnitEnum {
    DAY("A", "A", new MultiLangEnumBridge("天", "QTTypleUnitEnum_0", "wtc-wtp-common")),
    HOUR("B", "B", new MultiLangEnumBridge("小时", "QTTypleUnitEnum_1", "wtc-wtp-common"));

    private final String code;
    private final String itemCode;
    private final MultiLangEnumBridge desc;

    QTTypleUnitEnum(String code, String itemCode, MultiLangEnumBridge desc) {
        this.code = code;
        this.itemCode = itemCode;
        this.desc = desc;
    }

    public String getItemCode() {
        return itemCode;
    }

    public String getDesc() {
        return desc.loadKDString();
    }

    /**
     * 按定额类型单位编码取枚举，未知编码返回 null。
     */
    public static QTTypleUnitEnum getEnumByCode(String code) {
        for (QTTypleUnitEnum value : values()) {
            // Matches on the quota-type code, not on itemCode. Each constant here has both codes
            // equal, so a new constant whose codes differ would need the right lookup.
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
