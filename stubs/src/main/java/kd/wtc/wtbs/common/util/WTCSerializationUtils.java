/*
 * Stand-in for the attendance apps' JSON reader, and their Base64 form of a value kept in a page
 * cache. A data entity is kept as its entity name and id and comes back as the stored row.
 */
package kd.wtc.wtbs.common.util;

import com.alibaba.fastjson.JSON;

public final class WTCSerializationUtils {

    private WTCSerializationUtils() {
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return json == null ? null : JSON.parseObject(json, type);
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    public static String serializeToBase64(Object value) {
        if (value instanceof kd.bos.dataentity.entity.DynamicObject) {
            kd.bos.dataentity.entity.DynamicObject object = (kd.bos.dataentity.entity.DynamicObject) value;
            value = new EntityRef(object.getDataEntityType().getName(), object.getPkValue());
        }
        return kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(value);
    }

    public static Object deSerializeFromBase64(String text) {
        Object value = kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64(text);
        if (value instanceof EntityRef) {
            EntityRef ref = (EntityRef) value;
            kd.bos.dataentity.entity.DynamicObject stored = kd.bos.db.Store.find(ref.entity, ref.pk);
            if (stored != null) {
                return kd.bos.db.Store.copy(stored);
            }
            kd.bos.dataentity.entity.DynamicObject object = kd.bos.db.Store.newObject(ref.entity);
            object.set("id", ref.pk);
            return object;
        }
        return value;
    }

    /** A data entity in serialized form: its entity and primary key. */
    private static final class EntityRef implements java.io.Serializable {
        private static final long serialVersionUID = 1L;
        private final String entity;
        private final Object pk;

        EntityRef(String entity, Object pk) {
            this.entity = entity;
            this.pk = pk;
        }
    }
}
