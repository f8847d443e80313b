/*
 * Stand-in for the string helpers of the same name in this package: the same helpers as kd.bos.dataentity.utils.StringUtils.
 */
package kd.bos.orm.util;

public final class StringUtils extends kd.bos.dataentity.utils.StringUtils {

    private StringUtils() {
    }
}
