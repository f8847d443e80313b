/*
 * Stand-in for the attendance apps' map factories.
 */
package kd.wtc.wtbs.common.util.third.collect;

import java.util.HashMap;
import java.util.LinkedHashMap;

public final class Maps {

    private Maps() {
    }

    public static <K, V> HashMap<K, V> newHashMapWithExpectedSize(int size) {
        // A negative size gives capacity 16 here, where Guava throws.
        return new HashMap<>(Math.max(16, size * 2));
    }

    public static <K, V> LinkedHashMap<K, V> newLinkedHashMapWithExpectedSize(int size) {
        return new LinkedHashMap<>(Math.max(16, size * 2));
    }

    public static <K, V> HashMap<K, V> newHashMap() {
        return new HashMap<>();
    }
}
