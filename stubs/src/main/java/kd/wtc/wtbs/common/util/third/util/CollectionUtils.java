/*
 * Stand-in for the collection helpers of the same name in this package: the same helpers as kd.bos.orm.util.CollectionUtils.
 */
package kd.wtc.wtbs.common.util.third.util;

public final class CollectionUtils extends kd.bos.orm.util.CollectionUtils {

    private CollectionUtils() {
    }
}
