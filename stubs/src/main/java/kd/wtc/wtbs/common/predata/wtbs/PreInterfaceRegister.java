/*
 * Stand-in for the attendance apps' preset interface registrations: the ids of the preset
 * calculation interfaces that accounting step implementation classes implement.
 */
package kd.wtc.wtbs.common.predata.wtbs;

public interface PreInterfaceRegister {

    /** The TIE standard evaluator interface. */
    Long PD_TIEEVALUATORSTD_ID = 1010L;

    /** The attendance period summary service interface. */
    Long PD_ATTPERIODSUMMARYSERVICE_ID = 1020L;

    /** The TIE standard evaluator interface for quota. */
    Long PD_TIEEVALUATORSTD_QUOTA_ID = 1030L;
}
