/*
 * Stand-in for the platform string helpers.
 */
package kd.bos.dataentity.utils;

public class StringUtils {

    protected StringUtils() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }

    public static boolean isBlank(CharSequence text) {
        return text == null || text.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(CharSequence text) {
        return !isBlank(text);
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        return a == null ? b == null : b != null && a.toString().equals(b.toString());
    }

    public static boolean equalsAny(CharSequence text, CharSequence... candidates) {
        for (CharSequence candidate : candidates) {
            if (equals(text, candidate)) {
                return true;
            }
        }
        return false;
    }

    public static boolean contains(CharSequence text, CharSequence part) {
        return text != null && part != null && text.toString().contains(part);
    }

    public static boolean isNumeric(CharSequence text) {
        return isNotEmpty(text) && text.chars().allMatch(Character::isDigit);
    }

    public static String join(Iterable<?> items, String separator) {
        StringBuilder out = new StringBuilder();
        for (Object item : items) {
            if (out.length() > 0) {
                out.append(separator);
            }
            out.append(item);
        }
        return out.toString();
    }

    public static String join(Object[] items, String separator) {
        return join(java.util.Arrays.asList(items), separator);
    }
}
