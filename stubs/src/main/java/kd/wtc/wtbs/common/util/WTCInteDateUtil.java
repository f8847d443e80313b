/*
 * Stand-in for the attendance apps' date formatting in the user's format (here yyyy-MM-dd).
 */
package kd.wtc.wtbs.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class WTCInteDateUtil {

    private WTCInteDateUtil() {
    }

    public static String formatDateBySysTzAndUserFmt(Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
