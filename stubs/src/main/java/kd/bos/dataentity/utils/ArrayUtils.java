/*
 * Stand-in for the platform array helpers.
 */
package kd.bos.dataentity.utils;

public class ArrayUtils {

    protected ArrayUtils() {
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNotEmpty(Object[] array) {
        return !isEmpty(array);
    }

    public static int[] toPrimitive(Integer[] array) {
        int[] out = new int[array.length];
        for (int i = 0; i < array.length; i++) {
            out[i] = array[i];
        }
        return out;
    }

    public static long[] toPrimitive(Long[] array) {
        long[] out = new long[array.length];
        for (int i = 0; i < array.length; i++) {
            out[i] = array[i];
        }
        return out;
    }
}
