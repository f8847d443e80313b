/*
 * Stand-in for the attendance apps' enable state of base data.
 */
package kd.wtc.wtbs.common.enums;

public enum DataEnable {

    DISABLED("0"),
    ENABLE("1");

    private final String code;

    DataEnable(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
