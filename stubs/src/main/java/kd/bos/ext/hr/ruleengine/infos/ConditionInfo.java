/*
 * Stand-in for the HR rule engine's condition: one line of a rule-condition control's JSON, named
 * (T01, T02, ...) for the condition expression, comparing a field path (param) with a value by an
 * operator ("=", "!=", ">", ">=", "<", "<=", "in", "not_in", "like", "is_null", "is_not_null",
 * "is_or_isSub").
 */
package kd.bos.ext.hr.ruleengine.infos;

public class ConditionInfo {

    private String name;
    private String param;
    private String paramName;
    private String operators;
    private String value;
    private String displayValue;
    private String displayParam;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getParamName() {
        return paramName;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public String getOperators() {
        return operators;
    }

    public void setOperators(String operators) {
        this.operators = operators;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /** The value as the control shows it (a base-data name rather than its id). */
    public String getDisplayValue() {
        return displayValue;
    }

    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }

    /** The field as the control shows it (its name rather than its path). */
    public String getDisplayParam() {
        return displayParam;
    }

    public void setDisplayParam(String displayParam) {
        this.displayParam = displayParam;
    }
}
