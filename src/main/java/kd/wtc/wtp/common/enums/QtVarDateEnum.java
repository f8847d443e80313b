/*
 * Maps the years-based condition parameters companyage, workage and age to localized names through
 * a single lookup.
 */
package kd.wtc.wtp.common.enums;

import kd.wtc.wtbs.common.MultiLangEnumBridge;

/**
 * 定额生成条件中的年限类变量：条件参数及其名称。
 */
public enum QtVarDateEnum {
    COMPANY_AGE("companyage", new MultiLangEnumBridge("司龄", "QtVarDateEnum_0", "wtc-wtp-common")),
    WORK_AGE("workage", new MultiLangEnumBridge("工龄", "QtVarDateEnum_1", "wtc-wtp-common")),
    AGE("age", new MultiLangEnumBridge("年龄", "QtVarDateEnum_2", "wtc-wtp-common"));

    private final String code;
    private final MultiLangEnumBridge desc;

    QtVarDateEnum(String code, MultiLangEnumBridge desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * 参数的名称，未知参数返回空串。
     */
    public static String getRetDesc(String code) {
        // Exact, case-sensitive match: "age" returns the loaded AGE text, while "Age" or null
        // returns the empty string.
        for (QtVarDateEnum value : values()) {
            if (value.code.equals(code)) {
                return value.desc.loadKDString();
            }
        }
        return "";
    }
}
