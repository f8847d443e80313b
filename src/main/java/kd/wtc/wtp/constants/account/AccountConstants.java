package kd.wtc.wtp.constants.account;

/**
 * 核算步骤相关常量; the accounting-step plugins implement it to share its names.
 */
public interface AccountConstants {
}
