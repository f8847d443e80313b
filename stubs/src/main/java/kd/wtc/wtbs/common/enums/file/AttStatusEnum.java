/*
 * Stand-in for the attendance base app's attendance-status enum: the codes an attendance file's
 * tag (atttag.attendstatus) holds, normal attendance or stopped attendance.
 */
package kd.wtc.wtbs.common.enums.file;

public enum AttStatusEnum {

    ATT_NORMAL("1"),
    ATT_STOP("0");

    private final String code;

    AttStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
