package kd.wtc.wtp.constants.quota;

/**
 * 定额资格相关常量; the qualification plugins implement it to share its names.
 */
public interface QTQualificationConstants {
}
