/*
 * Stand-in for the attendance apps' pair of values: a key and a value.
 */
package kd.wtc.wtbs.common.util;

public final class Tuple<K, V> {

    private final K key;
    private final V value;

    private Tuple(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public static <K, V> Tuple<K, V> of(K key, V value) {
        return new Tuple<>(key, value);
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
