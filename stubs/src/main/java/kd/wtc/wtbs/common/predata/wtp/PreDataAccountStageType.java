/*
 * Stand-in for the attendance apps' preset accounting stage types: the ids of the preset rows.
 */
package kd.wtc.wtbs.common.predata.wtp;

public interface PreDataAccountStageType {

    /** The preset stage type that the stage-type list keeps out. */
    public static final Long PD_QT_1170_S = 1170L;
}
