/*
 * Stand-in for the attendance base data's preset overtime-hour sources: the ids of the preset
 * wtbd_ottimesource rows. PD_1030_S is the source "clock-in records".
 */
package kd.wtc.wtbs.common.predata.wtbd;

public interface PreDataOtTimeSource {

    Long PD_1030_S = 1030L;
}
