/*
 * Stand-in for the attendance base app's date-range condition set: the condition lines and the
 * expression joining them, as a rule-condition control's JSON holds them.
 */
package kd.wtc.wtbs.business.daterange.access;

import java.util.ArrayList;
import java.util.List;

public class AccessDto {

    private List<ConditionDto> conditionList = new ArrayList<>();
    private String conditionExpressStr;

    public List<ConditionDto> getConditionList() {
        return conditionList;
    }

    public void setConditionList(List<ConditionDto> conditionList) {
        this.conditionList = conditionList;
    }

    public String getConditionExpressStr() {
        return conditionExpressStr;
    }

    public void setConditionExpressStr(String conditionExpressStr) {
        this.conditionExpressStr = conditionExpressStr;
    }
}
