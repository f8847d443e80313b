package kd.wtc.wtp.constants.accumulation;

/**
 * 累计设置相关常量; the accumulation-set plugins implement it to share its names.
 */
public interface AccumulationSetConstants {
}
