/*
 * Stand-in for the attendance base app's context helper: the project parameters and the WTC
 * parameters, read from system properties (a project parameter under its own key, a WTC parameter
 * under "wtc.param." and its key), each with the default the caller gives.
 */
package kd.wtc.wtbs.common.helper;

public final class WTCAppContextHelper {

    /** A set of parameters read from system properties under a prefix. */
    public static final class Params {
        private final String prefix;

        Params(String prefix) {
            this.prefix = prefix;
        }

        private String raw(String key) {
            String value = System.getProperty(prefix + key);
            return value == null || value.trim().isEmpty() ? null : value.trim();
        }

        public Integer getInteger(String key, Integer defaultValue) {
            String value = raw(key);
            return value == null ? defaultValue : Integer.valueOf(value);
        }

        public int getIntValue(String key, int defaultValue) {
            String value = raw(key);
            return value == null ? defaultValue : Integer.parseInt(value);
        }

        public Boolean getBoolean(String key, Boolean defaultValue) {
            String value = raw(key);
            return value == null ? defaultValue : Boolean.valueOf(value);
        }

        public String getString(String key, String defaultValue) {
            String value = raw(key);
            return value == null ? defaultValue : value;
        }
    }

    private WTCAppContextHelper() {
    }

    public static Params getProjectParams() {
        return new Params("");
    }

    public static Params getWTCParams() {
        return new Params("wtc.param.");
    }

    public static Params getWTCParamWithProjectCompat() {
        return new Params("wtc.param.");
    }
}
