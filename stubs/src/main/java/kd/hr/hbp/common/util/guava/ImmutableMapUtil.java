/*
 * Stand-in for the HR layer helper that makes unmodifiable maps from key/value pairs.
 */
package kd.hr.hbp.common.util.guava;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ImmutableMapUtil {

    private ImmutableMapUtil() {
    }

    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> of(Object... pairs) {
        Map<K, V> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            map.put((K) pairs[i], (V) pairs[i + 1]);
        }
        return Collections.unmodifiableMap(map);
    }
}
