/*
 * Stand-in for the attendance apps' data status of base data: saved, submitted, audited.
 */
package kd.wtc.wtbs.common.enums;

public enum DataStatus {

    SAVE("A"),
    SUBMIT("B"),
    AUDIT("C");

    private final String code;

    DataStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
