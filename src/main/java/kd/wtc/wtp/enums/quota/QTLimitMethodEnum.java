/*
 * Limit method codes stored on a qualification. QTQualificationInfo compares its limitmethodm
 * value against FIXED_VALE's code.
 */
package kd.wtc.wtp.enums.quota;

/**
 * 定额资格的限额方式：固定值或百分比。
 */
public enum QTLimitMethodEnum {
    FIXED_VALE("A"),
    PERCENT("B");

    private final String code;

    QTLimitMethodEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
