/*
 * Stand-in for the attendance apps' array helpers: those of kd.bos.dataentity.utils.ArrayUtils,
 * plus the int-array check.
 */
package kd.wtc.wtbs.common.util.third.util;

public final class ArrayUtils extends kd.bos.dataentity.utils.ArrayUtils {

    private ArrayUtils() {
    }

    public static boolean isEmpty(int[] array) {
        return array == null || array.length == 0;
    }
}
