/*
 * Stand-in for the attendance apps' unmodifiable list.
 */
package kd.wtc.wtbs.common.util.third.collect;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ImmutableList {

    private ImmutableList() {
    }

    @SafeVarargs
    public static <E> List<E> of(E... items) {
        // Unlike Guava, null items are accepted here.
        return Collections.unmodifiableList(Arrays.asList(items.clone()));
    }
}
