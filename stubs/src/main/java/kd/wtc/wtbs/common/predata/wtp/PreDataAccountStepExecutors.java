/*
 * Stand-in for the attendance apps' preset accounting step executors: the ids of the preset
 * default formula implementation classes.
 */
package kd.wtc.wtbs.common.predata.wtp;

public interface PreDataAccountStepExecutors {

    /** The default detail formula calculation class. */
    Long DEFAULT_DETAIL_FORMULA_CAL = 2010L;

    /** The default period formula calculation class. */
    Long DEFAULT_PERIOD_FORMULA_CAL = 2020L;

    /** The default quota formula calculation class. */
    Long DEFAULT_QT_FORMULA_CAL = 2030L;
}
