/*
 * Stand-in for the platform's business data service: loads whole objects (copies) from the
 * in-memory store (kd.bos.db.Store) and makes new empty ones.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.LinkedHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.db.Store;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entity) {
        return Store.newObject(entity);
    }

    /**
     * selectFields is ignored in this stub, which gives whole objects, unlike the platform, which
     * loads only the listed fields.
     */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return Store.load(entity, filters, null).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return Store.load(entity, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Store.load(type.getName(), new QFilter[] {new QFilter("id", "in", pks)}, null).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.copy(Store.find(entity, pk));
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectFields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = Store.load(entity, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * No cache is kept in this stub: each call reads the store again, unlike the platform, which
     * serves the object from its cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectFields) {
        return loadSingle(pk, entity);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject row : Store.load(entity, filters, null)) {
            result.put(row.getPkValue(), row);
        }
        return result;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return loadFromCache(entity, null, new QFilter[] {new QFilter("id", "in", pks)});
    }

    public static List<DynamicObject> loadList(String entity, QFilter[] filters) {
        return new ArrayList<>(Store.load(entity, filters, null));
    }
}
