/*
 * Stand-in for the platform's import conversion: it writes the values of one parsed import row
 * (JSON) into a data object of the entity. A base-data value ({"number": ...}, or
 * {"importprop": key, key: value}, or an id) is looked up in the store; a date given as text
 * ("yyyy-MM-dd") is parsed. Keys starting with "$" are import markers and are skipped. An entity
 * that keeps history versions (its metadata names iscurrentversion) is matched in its current version.
 */
package kd.bos.form.plugin.impt;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.Store;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

public final class ImportDataConverter {

    private ImportDataConverter() {
    }

    /** The key a base-data value is matched by: importprop, $imptattr, number, else its only other key. */
    public static String matchKey(Map<?, ?> value) {
        Object key = value.get("importprop");
        if (key == null) {
            key = value.get("$imptattr");
        }
        if (key == null && !value.containsKey("number")) {
            for (Object name : value.keySet()) {
                if (!name.toString().startsWith("$")) {
                    return name.toString();
                }
            }
        }
        return key == null ? "number" : key.toString();
    }

    /** The stored rows of a base entity that a base-data value names. */
    public static List<DynamicObject> findBaseData(String baseEntity, Object value) {
        if (value instanceof Map) {
            String key = matchKey((Map<?, ?>) value);
            return Store.load(baseEntity, new QFilter[] {new QFilter(key, "=", ((Map<?, ?>) value).get(key)),
                    currentVersion(baseEntity)}, null);
        }
        return Store.load(baseEntity, new QFilter[] {new QFilter("id", "=", value)}, null);
    }

    /** The current-version condition of an entity that keeps history versions, else null (no condition). */
    public static QFilter currentVersion(String entity) {
        return EntityMetadataCache.getDataEntityType(entity).getProperty("iscurrentversion") == null ? null
                : new QFilter("iscurrentversion", "=", Boolean.TRUE);
    }

    /** Writes the row's values into the target; each value that cannot be converted adds an error. */
    public static DynamicObject fill(DynamicObject target, Map<String, Object> row, Map<String, DynamicObject> matched,
            List<String> errors) {
        for (Map.Entry<String, Object> entry : row.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (key.startsWith("$")) {
                continue;
            }
            IDataEntityProperty property = target.getDataEntityType().getProperty(key);
            if (property instanceof BasedataProp && value != null) {
                DynamicObject found = matched == null ? null : matched.get(key);
                if (found == null) {
                    List<DynamicObject> rows = findBaseData(((BasedataProp) property).getBaseEntityId(), value);
                    if (rows.size() != 1) {
                        errors.add(key + ": " + (rows.isEmpty() ? "no data matches " : "several data match ") + value);
                        continue;
                    }
                    found = rows.get(0);
                }
                target.set(key, found);
            } else if (property != null && "date".equals(property.getTypeName()) && value instanceof String) {
                try {
                    target.set(key, new SimpleDateFormat("yyyy-MM-dd").parse((String) value));
                } catch (ParseException e) {
                    errors.add(key + ": not a date " + value);
                }
            } else {
                target.set(key, value);
            }
        }
        return target;
    }
}
