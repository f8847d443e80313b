/*
 * Stand-in for the attendance base app's attendance modes of a file (mode): with a card number,
 * or without one.
 */
package kd.wtc.wtbs.common.enums;

public enum AttModeEnum {

    CARD("1"),
    NO_CARD("2");

    private final String code;

    AttModeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
