/*
 * Stand-in for the attendance base data's attendance-item data types: the value stored in an
 * item's "datatype" field.
 */
package kd.wtc.wtbs.wtbd.common.attitem;

public enum AttItmeDataTypeEnum {
    DUTATION("1"),
    NUMBER("2"),
    TEXT("3");

    public final String typeVal;

    AttItmeDataTypeEnum(String typeVal) {
        this.typeVal = typeVal;
    }
}
