/*
 * Stand-in for the HR layer's employee change groups (change categories) that coordination
 * bills are sorted by; each group has a code, and the coordination list has one tab per group
 * ("tab_" + the code in lower case).
 */
package kd.hr.hbp.common.constants.coordination;

public enum EmpChangeGroupEnum {

    ENTRY("1010_S"),
    TRANSFER("1020_S"),
    MSG_CHANGE("1030_S"),
    TERMINATE("1040_S"),
    CHANGE_SUPPLE("1050_S"),
    OTHER("1160_S"),
    ROLLBACK("9990_S");

    private final String group;

    EmpChangeGroupEnum(String group) {
        this.group = group;
    }

    public String getGroup() {
        return group;
    }
}
