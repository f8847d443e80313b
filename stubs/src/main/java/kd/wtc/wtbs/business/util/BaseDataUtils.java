/*
 * Stand-in for the attendance base app's base-data helper. existReferences checks, for each id,
 * whether any stored row of any entity (its fields, entry rows and multi-select values) holds a
 * reference to that record of the entity, as the platform's reference check does over its tables.
 */
package kd.wtc.wtbs.business.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.Store;

public final class BaseDataUtils {

    private BaseDataUtils() {
    }

    public static Map<Object, BaseDataCheckRefrenceResult> existReferences(String entity, Object[] ids) {
        Map<Object, BaseDataCheckRefrenceResult> result = new HashMap<>();
        for (Object id : ids) {
            boolean referenced = false;
            for (String table : Store.entities()) {
                for (DynamicObject row : Store.rows(table)) {
                    if (refers(row, entity, id)) {
                        referenced = true;
                        break;
                    }
                }
                if (referenced) {
                    break;
                }
            }
            result.put(id, new BaseDataCheckRefrenceResult(referenced));
        }
        return result;
    }

    private static boolean refers(DynamicObject row, String entity, Object id) {
        for (Object value : row.getValues().values()) {
            if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                if (entity.equals(ref.getDataEntityType().getName()) && Store.same(ref.getPkValue(), id)) {
                    return true;
                }
            } else if (value instanceof DynamicObjectCollection) {
                for (DynamicObject entryRow : (DynamicObjectCollection) value) {
                    if (refers(entryRow, entity, id)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
