/*
 * Stand-in for the attendance apps' set factories.
 */
package kd.wtc.wtbs.common.util.third.collect;

import java.util.Arrays;
import java.util.HashSet;

public final class Sets {

    private Sets() {
    }

    @SafeVarargs
    public static <E> HashSet<E> newHashSet(E... items) {
        return new HashSet<>(Arrays.asList(items));
    }

    public static <E> HashSet<E> newHashSet(Iterable<? extends E> items) {
        HashSet<E> set = new HashSet<>();
        items.forEach(set::add);
        return set;
    }

    public static <E> HashSet<E> newHashSetWithExpectedSize(int size) {
        // A negative size gives capacity 16 here, where Guava throws.
        return new HashSet<>(Math.max(16, size * 2));
    }
}
