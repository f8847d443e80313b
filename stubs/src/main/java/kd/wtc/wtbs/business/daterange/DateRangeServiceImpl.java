/*
 * Stand-in for the attendance base app's date-range service. isContentDateRange tells whether a
 * date-range condition is already among the given ones: the same condition lines (field,
 * operator, value, in any order) joined by the same expression.
 */
package kd.wtc.wtbs.business.daterange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.wtc.wtbs.business.daterange.access.AccessDto;
import kd.wtc.wtbs.business.daterange.access.ConditionDto;

public class DateRangeServiceImpl {

    public boolean isContentDateRange(List<String> existConditions, String condition) {
        String key = key(condition);
        if (key == null || existConditions == null) {
            return false;
        }
        for (String exist : existConditions) {
            if (key.equals(key(exist))) {
                return true;
            }
        }
        return false;
    }

    /** The condition lines, sorted, and the expression with its names taken out; null for no condition. */
    private static String key(String json) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        AccessDto access = JSON.parseObject(json, AccessDto.class);
        if (access == null || access.getConditionList() == null || access.getConditionList().isEmpty()) {
            return null;
        }
        List<String> lines = new ArrayList<>();
        String express = access.getConditionExpressStr() == null ? "" : access.getConditionExpressStr();
        for (ConditionDto line : access.getConditionList()) {
            String text = line.getParam() + " " + line.getOperators() + " " + line.getValue();
            lines.add(text);
            if (line.getName() != null && !line.getName().isEmpty()) {
                express = express.replace(line.getName(), "[" + text + "]");
            }
        }
        Collections.sort(lines);
        return lines + "|" + express.replaceAll("\\s+", " ").trim();
    }
}
