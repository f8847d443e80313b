/*
 * Stand-in for the attendance base app's attendance-item units: the code stored in an item's
 * "unit" field with its name.
 */
package kd.wtc.wtbs.common.enums;

import kd.wtc.wtbs.common.MultiLangEnumBridge;

public enum AttitemUnitEnum {
    DAY("A", new MultiLangEnumBridge("天", "AttitemUnitEnum_0", "wtc-wtbs-common")),
    HOUR("B", new MultiLangEnumBridge("小时", "AttitemUnitEnum_1", "wtc-wtbs-common")),
    MINUTE("C", new MultiLangEnumBridge("分钟", "AttitemUnitEnum_2", "wtc-wtbs-common")),
    TIMES("D", new MultiLangEnumBridge("次", "AttitemUnitEnum_3", "wtc-wtbs-common"));

    private final String code;
    private final MultiLangEnumBridge description;

    AttitemUnitEnum(String code, MultiLangEnumBridge description) {
        this.code = code;
        this.description = description;
    }

    public String getDescription() {
        return description.loadKDString();
    }

    /** The unit of a code; an unknown code is refused. */
    public static AttitemUnitEnum of(String code) {
        for (AttitemUnitEnum unit : values()) {
            if (unit.code.equals(code)) {
                return unit;
            }
        }
        throw new IllegalArgumentException("unknown attendance item unit: " + code);
    }
}
