/*
 * Stand-in for the HR base data preset business types of the org strategy: attendance management.
 */
package kd.wtc.wtbs.common.predata.hbss;

public final class PreDataBizType {

    public static final Long PD_104010L = 104010L;

    private PreDataBizType() {
    }
}
