/*
 * Stand-in for the attendance apps' date helpers. The minimum effective date is 1900-01-01 and the maximum end date 2999-12-31, the open ends of a history range.
 */
package kd.wtc.wtbs.common.util;

import java.util.Calendar;
import java.util.Date;

public final class WTCDateUtils {

    private WTCDateUtils() {
    }

    private static Date day(int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, dayOfMonth);
        return calendar.getTime();
    }

    /** The date a text gives in the pattern (yyyy-MM-dd when none); null for no text or a text that is no such date. */
    public static Date str2Date(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return new java.text.SimpleDateFormat(pattern == null ? "yyyy-MM-dd" : pattern).parse(text.trim());
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    public static Date getMinEndDate() {
        return day(1900, 1, 1);
    }

    public static Date getMaxEndDate() {
        return day(2999, 12, 31);
    }

    public static Date getZeroDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static Date add(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    public static Date addDays(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date getBeforeDate(Date date) {
        return addDays(date, -1);
    }

    public static Date getMinDate(Date a, Date b) {
        return a.before(b) ? a : b;
    }

    public static Date getBeginDayOfYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return day(calendar.get(Calendar.YEAR), 1, 1);
    }

    public static Date getEndDayOfYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return day(calendar.get(Calendar.YEAR), 12, 31);
    }

    /** The date as text in the given pattern; null for no date. */
    public static String date2Str(Date date, String pattern) {
        return date == null ? null : new java.text.SimpleDateFormat(pattern).format(date);
    }
}
