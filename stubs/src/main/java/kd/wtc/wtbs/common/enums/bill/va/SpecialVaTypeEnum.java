/*
 * Stand-in for the attendance apps' special vacation kinds, by the specialdaytype value a
 * vacation base setting stores ("A" nursing).
 */
package kd.wtc.wtbs.common.enums.bill.va;

public enum SpecialVaTypeEnum {
    LACTATION_TYPE("A");

    public final String vaType;

    SpecialVaTypeEnum(String vaType) {
        this.vaType = vaType;
    }
}
