/*
 * Stand-in for the collection helpers of the same name in this package: the same helpers as kd.bos.orm.util.CollectionUtils.
 */
package kd.bos.util;

public final class CollectionUtils extends kd.bos.orm.util.CollectionUtils {

    private CollectionUtils() {
    }
}
