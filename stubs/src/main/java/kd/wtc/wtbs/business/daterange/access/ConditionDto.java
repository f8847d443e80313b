/*
 * Stand-in for the attendance base app's date-range condition line, read from the same JSON a
 * rule-condition control holds: name, field path, operator and value.
 */
package kd.wtc.wtbs.business.daterange.access;

public class ConditionDto {

    private String name;
    private String param;
    private String operators;
    private String value;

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
}
