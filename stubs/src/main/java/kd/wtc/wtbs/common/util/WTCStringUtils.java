/*
 * Stand-in for the attendance apps' string helpers.
 */
package kd.wtc.wtbs.common.util;

import java.util.Collection;

public final class WTCStringUtils {

    private WTCStringUtils() {
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static String trim(String text) {
        return text == null ? null : text.trim();
    }

    /** Joins the parts with nothing between them; null parts are left out. */
    public static String joinStr(Object... parts) {
        StringBuilder out = new StringBuilder();
        for (Object part : parts) {
            if (part != null) {
                out.append(part);
            }
        }
        return out.toString();
    }

    public static String joinOnComma(Object... parts) {
        return join(",", parts);
    }

    public static String joinOnComma(Collection<?> parts) {
        return join(",", parts.toArray());
    }

    public static String join(String separator, Object... parts) {
        StringBuilder out = new StringBuilder();
        for (Object part : parts) {
            if (out.length() > 0) {
                out.append(separator);
            }
            out.append(part);
        }
        return out.toString();
    }

    public static String join(Collection<?> parts, String separator) {
        return join(separator, parts.toArray());
    }

    public static String[] split(String text, char separator) {
        return text == null ? new String[0] : text.split(java.util.regex.Pattern.quote(String.valueOf(separator)));
    }

    public static String[] split(String text, String separator) {
        return text == null ? new String[0] : text.split(java.util.regex.Pattern.quote(separator));
    }
}
