/*
 * Stand-in for the attendance apps' list factories.
 */
package kd.wtc.wtbs.common.util.third.collect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

public final class Lists {

    private Lists() {
    }

    @SafeVarargs
    public static <E> ArrayList<E> newArrayList(E... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    public static <E> ArrayList<E> newArrayList(Iterable<? extends E> items) {
        ArrayList<E> list = new ArrayList<>();
        items.forEach(list::add);
        return list;
    }

    public static <E> ArrayList<E> newArrayListWithExpectedSize(int size) {
        // A negative size becomes zero here, where Guava throws IllegalArgumentException.
        return new ArrayList<>(Math.max(size, 0));
    }

    public static <E> ArrayList<E> newArrayListWithCapacity(int size) {
        // Likewise for a negative capacity.
        return new ArrayList<>(Math.max(size, 0));
    }

    public static <E> LinkedList<E> newLinkedList() {
        return new LinkedList<>();
    }
}
