/*
 * Stand-in for the attendance apps' JSON reader.
 */
package kd.wtc.wtbs.common.util;

import com.alibaba.fastjson.JSON;

public final class WTCSerializationUtils {

    private WTCSerializationUtils() {
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return json == null ? null : JSON.parseObject(json, type);
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }
}
