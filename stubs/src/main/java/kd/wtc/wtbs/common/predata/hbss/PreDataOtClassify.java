/*
 * Stand-in for the HR base data preset org type classes: the administrative org class of an
 * assignment (hrpi_assignment.orgtype).
 */
package kd.wtc.wtbs.common.predata.hbss;

public final class PreDataOtClassify {

    public static final Long OTCLASSIFY_ADMINORG = 1010L;

    private PreDataOtClassify() {
    }
}
