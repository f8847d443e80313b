/*
 * Maps quota type unit codes to a localized unit name and to the attendance item unit code; both
 * public lookups share the private of search.
 */
package kd.wtc.wtp.common.enums;

import kd.wtc.wtbs.common.MultiLangEnumBridge;

/**
 * 定额类型单位（wtp_qttype.unit），及考勤项目上对应的单位（wtbd_attitem.unit）。
 */
public enum QtTypeUnitEnum {
    /**
     * Both codes are identical for each unit, so getAttItemUnit("B") returns "B".
     */
    DAY("A", "A", new MultiLangEnumBridge("天", "QtTypeUnitEnum_0", "wtc-wtp-common")),
    HOUR("B", "B", new MultiLangEnumBridge("小时", "QtTypeUnitEnum_1", "wtc-wtp-common"));

    private final String code;
    private final String attItemUnit;
    private final MultiLangEnumBridge desc;

    QtTypeUnitEnum(String code, String attItemUnit, MultiLangEnumBridge desc) {
        this.code = code;
        this.attItemUnit = attItemUnit;
        this.desc = desc;
    }

    /**
     * Exact match; null or unknown codes give null, which getRetDesc turns into an empty string
     * and getAttItemUnit passes on as null.
     */
    private static QtTypeUnitEnum of(String code) {
        for (QtTypeUnitEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }

    /**
     * 单位编码的名称，未知编码返回空串。
     */
    public static String getRetDesc(String code) {
        QtTypeUnitEnum unit = of(code);
        return unit == null ? "" : unit.desc.loadKDString();
    }

    /**
     * 定额类型单位对应的考勤项目单位，未知编码返回 null。
     */
    public static String getAttItemUnit(String code) {
        QtTypeUnitEnum unit = of(code);
        return unit == null ? null : unit.attItemUnit;
    }
}
