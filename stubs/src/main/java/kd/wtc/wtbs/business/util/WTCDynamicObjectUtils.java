/*
 * Stand-in for the attendance apps' data object helpers.
 */
package kd.wtc.wtbs.business.util;

import kd.bos.dataentity.entity.DynamicObject;

public final class WTCDynamicObjectUtils {

    private WTCDynamicObjectUtils() {
    }

    /** The id of a base-data field: the referenced row's id, or the stored id itself. */
    public static long getBaseDataId(DynamicObject object, String key) {
        if (object == null) {
            return 0L;
        }
        Object value = object.get(key);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value == null ? object.getLong(key + "_id") : object.getLong(key);
    }
}
