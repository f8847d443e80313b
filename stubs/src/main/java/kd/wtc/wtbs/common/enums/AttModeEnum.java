/*
 * Stand-in for the attendance base app's attendance modes of a file (mode): the mode without a
 * card number.
 */
package kd.wtc.wtbs.common.enums;

public enum AttModeEnum {

    NO_CARD("2");

    private final String code;

    AttModeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
