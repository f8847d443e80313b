/*
 * Reads an entity's metadata from the platform cache and lists its header-level stored fields as
 * FieldMeta values, in the metadata's property order. Properties are skipped if they are
 * collections (entries), are not FieldProp, or are marked as not stored in the database. The work
 * runs through a shared singleton that holds no state.
 */
package kd.wtc.wtp.business.attrecordtrans;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;

/**
 * 出勤数据转存服务：解析实体元数据中可转存的物理字段。
 */
public final class AttRecordTransService {

    private static final AttRecordTransService INSTANCE = new AttRecordTransService();

    private AttRecordTransService() {
    }

    public static AttRecordTransService getInstance() {
        return INSTANCE;
    }

    /**
     * 解析实体单据头上的物理字段（分录与不入库的字段除外），按元数据顺序返回。
     *
     * @param entityNumber 实体编码
     * @return 字段元数据
     */
    public List<FieldMeta> parseMetadataFields(String entityNumber) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        List<FieldMeta> fields = new ArrayList<>(type.getProperties().size());
        for (IDataEntityProperty property : type.getProperties()) {
            // Short-circuit order matters: the instanceof test must pass before the cast in the
            // isDbIgnore check.
            if (property.isCollection() || !(property instanceof FieldProp) || ((FieldProp) property).isDbIgnore()) {
                continue;
            }
            FieldProp field = (FieldProp) property;
            // Falls back to the field key when the field has no display name object.
            String name = field.getDisplayName() == null ? field.getName() : field.getDisplayName().getLocaleValue();
            // This method never fills a length, so every FieldMeta it returns has a null length.
            fields.add(new FieldMeta(field.getName(), name, field.getAlias(), field.getTypeName(), null));
        }
        return fields;
    }

    /**
     * 物理字段元数据：标识、名称、数据库字段名、类型及长度（无长度时为 null）
     */
    public static final class FieldMeta {

        private final String key;
        private final String name;
        private final String alias;
        private final String type;
        private final Integer length;

        public FieldMeta(String key, String name, String alias, String type, Integer length) {
            this.key = key;
            this.name = name;
            this.alias = alias;
            this.type = type;
            this.length = length;
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        public String getAlias() {
            return alias;
        }

        public String getType() {
            return type;
        }

        public Integer getLength() {
            return length;
        }
    }
}
