/*
 * Stand-in for the attendance apps' safe element readers.
 */
package kd.wtc.wtbs.common.util;

import java.util.List;
import java.util.Optional;

public final class WTCCollectionIndexUtil {

    private WTCCollectionIndexUtil() {
    }

    public static <T> Optional<T> getEleFromArr(T[] array, int index) {
        return array == null || index < 0 || index >= array.length ? Optional.empty() : Optional.ofNullable(array[index]);
    }

    public static <T> Optional<T> getEleFromList(List<T> list, int index) {
        return list == null || index < 0 || index >= list.size() ? Optional.empty() : Optional.ofNullable(list.get(index));
    }
}
