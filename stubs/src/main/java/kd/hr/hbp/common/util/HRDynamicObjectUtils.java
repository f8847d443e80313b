/*
 * Stand-in for the HR layer's DynamicObject helper: copies the values of one object onto
 * another, leaving out the keys given.
 */
package kd.hr.hbp.common.util;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;

public final class HRDynamicObjectUtils {

    private HRDynamicObjectUtils() {
    }

    /** Copies every value of source not named in ignoreKeys onto target (entries as copies). */
    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignoreKeys) {
        if (source == null || target == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : Store.copy(source).getValues().entrySet()) {
            if (ignoreKeys == null || !ignoreKeys.contains(entry.getKey())) {
                target.set(entry.getKey(), entry.getValue());
            }
        }
    }
}
