/*
 * Stand-in for the HR base data preset object types of the org strategy: the employee.
 */
package kd.wtc.wtbs.common.predata.hbss;

public final class PreDataObjectType {

    public static final Long PD_1010L = 1010L;

    private PreDataObjectType() {
    }
}
