/*
 * Qualification type codes read through getCode: A for attendance-item conditions, B for variable
 * conditions.
 */
package kd.wtc.wtp.enums.quota;

/**
 * 定额资格的限定方式：按考勤项目条件，或按变量条件。
 */
public enum QTQualityTypeEnum {
    ATTITEM("A"),
    CONDITION("B");

    private final String code;

    QTQualityTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
