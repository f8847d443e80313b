/*
 * Checks the rest-period rows of a deduction entry, where each time counts seconds from midnight
 * and null, empty or negative values count as not filled. Both checks treat an index outside the
 * rows as passing.
 */
package kd.wtc.wtp.business.overtime;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 加班抵扣规则的调休时段校验。时段行的 starttime、endtime 为当日零点起的秒数，-1 或空表示未填。
 */
public final class OtSubService {

    private OtSubService() {
    }

    /**
     * 校验某行的结束时间不早于开始时间；任一时间未填时不校验。
     */
    public static boolean checkEachEntryRowStartAndEndTime(DynamicObjectCollection entry, int index) {
        // An index outside the rows has nothing to check and passes.
        if (index < 0 || index >= entry.size()) {
            return true;
        }
        DynamicObject row = entry.get(index);
        Integer start = time(row, "starttime");
        Integer end = time(row, "endtime");
        // Equal times pass: start 3600 with end 3600 is valid, while start 3600 with end 1800
        // fails.
        return start == null || end == null || end >= start;
    }

    /**
     * 校验某行时段与其他行不重叠：两段都完整时不能相交（首尾相接可以）；只填了一端时，该时间不能落在其他时段之内。
     */
    public static boolean checkNotRepeat(DynamicObjectCollection entry, int index) {
        if (index < 0 || index >= entry.size()) {
            return true;
        }
        Integer start = time(entry.get(index), "starttime");
        Integer end = time(entry.get(index), "endtime");
        for (int i = 0; i < entry.size(); i++) {
            if (i == index) {
                continue;
            }
            Integer otherStart = time(entry.get(i), "starttime");
            Integer otherEnd = time(entry.get(i), "endtime");
            // Rows with either end missing cannot overlap anything and are skipped.
            if (otherStart == null || otherEnd == null) {
                continue;
            }
            if (start != null && end != null) {
                // The intervals act as half-open, so [3600, 7200] and [7200, 9000] pass because
                // 7200 < 7200 is false, while [3600, 7200] and [5400, 9000] fail.
                if (start < otherEnd && otherStart < end) {
                    return false;
                }
            } else if (inside(start, otherStart, otherEnd) || inside(end, otherStart, otherEnd)) {
                return false;
            }
        }
        return true;
    }

    private static boolean inside(Integer time, int start, int end) {
        return time != null && time > start && time < end;
    }

    private static Integer time(DynamicObject row, String key) {
        Object value = row.get(key);
        // Null and the empty string both count as not filled before getInt is tried.
        if (value == null || "".equals(value)) {
            return null;
        }
        int time = row.getInt(key);
        // Negative values such as -1 also mean not filled.
        return time < 0 ? null : time;
    }
}
