/*
 * Stand-in for the attendance base app's rule operators: the operator value a rule-condition JSON
 * holds, with its display name.
 */
package kd.wtc.wtbs.business.personfilter.enums;

import kd.wtc.wtbs.common.MultiLangEnumBridge;

public enum RuleOperatorEnum {
    EQUAL("=", new MultiLangEnumBridge("等于", "RuleOperatorEnum_0", "wtc-wtbs-business")),
    NOT_EQUAL("!=", new MultiLangEnumBridge("不等于", "RuleOperatorEnum_1", "wtc-wtbs-business")),
    GREATER(">", new MultiLangEnumBridge("大于", "RuleOperatorEnum_2", "wtc-wtbs-business")),
    GREATER_EQUAL(">=", new MultiLangEnumBridge("大于等于", "RuleOperatorEnum_3", "wtc-wtbs-business")),
    LESS("<", new MultiLangEnumBridge("小于", "RuleOperatorEnum_4", "wtc-wtbs-business")),
    LESS_EQUAL("<=", new MultiLangEnumBridge("小于等于", "RuleOperatorEnum_5", "wtc-wtbs-business")),
    IN("in", new MultiLangEnumBridge("包含", "RuleOperatorEnum_6", "wtc-wtbs-business")),
    NOT_IN("not_in", new MultiLangEnumBridge("不包含", "RuleOperatorEnum_7", "wtc-wtbs-business")),
    LIKE("like", new MultiLangEnumBridge("相似", "RuleOperatorEnum_8", "wtc-wtbs-business")),
    IS_NULL("is_null", new MultiLangEnumBridge("为空", "RuleOperatorEnum_9", "wtc-wtbs-business")),
    IS_NOT_NULL("is_not_null", new MultiLangEnumBridge("不为空", "RuleOperatorEnum_10", "wtc-wtbs-business"));

    private final String value;
    private final MultiLangEnumBridge name;

    RuleOperatorEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
    }

    /** The operator of a value, or null for an unknown one. */
    public static RuleOperatorEnum getEnum(String value) {
        for (RuleOperatorEnum item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }
}
