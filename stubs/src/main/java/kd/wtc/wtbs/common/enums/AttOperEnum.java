/*
 * Stand-in for the attendance base app's list of attendance-file operations: code, permission
 * item and description.
 */
package kd.wtc.wtbs.common.enums;

public enum AttOperEnum {

    ATT_SCHEDULE_ADD("15", "47156aff000000ac", "新增"),
    ATT_SCHEDULE_EDIT("16", "4715a0df000000ac", "修改");

    public final String code;
    public final String permItemId;
    private final String description;

    AttOperEnum(String code, String permItemId, String description) {
        this.code = code;
        this.permItemId = permItemId;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /** The operation with the code, or null. */
    public static AttOperEnum getAttOperEnumByCode(String code) {
        for (AttOperEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
