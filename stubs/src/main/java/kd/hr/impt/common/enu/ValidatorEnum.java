/*
 * Stand-in for the HR import framework's validator slots; a plugin puts its own handler in a slot.
 */
package kd.hr.impt.common.enu;

public enum ValidatorEnum {
    BD_MATCH_VALIDATOR, CONTROLLED_BD_PERM_VALIDATOR, DATA_RULE_PERM_VALIDATOR, CUSTOM_VALIDATOR
}
