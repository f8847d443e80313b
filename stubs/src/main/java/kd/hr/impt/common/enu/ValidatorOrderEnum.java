/*
 * Stand-in for the HR import framework's validator roles: BEFORE runs ahead of the built-in
 * checks, AFTER behind them, IGNORE not at all.
 */
package kd.hr.impt.common.enu;

public enum ValidatorOrderEnum {
    BEFORE, NORMAL, AFTER, IGNORE
}
