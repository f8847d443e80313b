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
}
