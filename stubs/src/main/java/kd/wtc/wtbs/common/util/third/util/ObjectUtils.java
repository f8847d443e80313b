/*
 * Stand-in for the emptiness helpers of the same name in this package: the same helpers as kd.bos.dataentity.utils.ObjectUtils.
 */
package kd.wtc.wtbs.common.util.third.util;

public final class ObjectUtils extends kd.bos.dataentity.utils.ObjectUtils {

    private ObjectUtils() {
    }
}
