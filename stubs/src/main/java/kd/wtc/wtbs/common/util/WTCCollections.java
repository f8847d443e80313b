/*
 * Stand-in for the attendance apps' collection helpers: those of kd.bos.orm.util.CollectionUtils,
 * plus the array checks and a map the caller may fill.
 */
package kd.wtc.wtbs.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.util.CollectionUtils;

public final class WTCCollections extends CollectionUtils {

    private WTCCollections() {
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNotEmpty(Object[] array) {
        return !isEmpty(array);
    }

    public static <K, V> Map<K, V> modifiableEmptyMap() {
        return new HashMap<>();
    }
}
