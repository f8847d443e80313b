/*
 * Stand-in for the platform's metadata cache. It reads the plain file metadata.properties on the
 * class path: "entity.field=type", "entity.entry.field=type" and "entity.control.key=kind";
 * "entity.filter.field.path=value" names a common filter column of the entity's list and its
 * default value (an empty value: none); "entity.operation.key.property=value" a property of an
 * operation (its successmsg); "form.form.entity=entity" the entity a form of another id edits;
 * "form.operationcolumn.key=op1,op2" an operation column of a list and its items.
 * Types: text, long, integer, decimal, date, boolean, combo:v=Label|..., basedata:entity,
 * mulbasedata:entity, entry. An entity the file does not name has no declared properties.
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;

public final class EntityMetadataCache {

    private static final Properties METADATA = new Properties();
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    static {
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata.properties")) {
            if (in != null) {
                METADATA.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private EntityMetadataCache() {
    }

    public static synchronized MainEntityType getDataEntityType(String entity) {
        return TYPES.computeIfAbsent(entity, EntityMetadataCache::build);
    }

    public static MainEntityType getDataEntityTypeFromCache(String entity) {
        return getDataEntityType(entity);
    }

    /** The control kind metadata names for a key of a form, or null. */
    public static String getControlKind(String formId, String key) {
        return METADATA.getProperty(formId + ".control." + key);
    }

    /** A property of a form itself ("form.form.property=value"), or null. */
    public static String getFormProperty(String formId, String property) {
        return METADATA.getProperty(formId + ".form." + property);
    }

    /** The entity a form edits when it is not the form's own id ("form.form.entity=entity"), or null. */
    public static String getFormEntity(String formId) {
        return METADATA.getProperty(formId + ".form.entity");
    }

    /** The operation columns of a list form and their items ("form.operationcolumn.key=op1,op2"). */
    public static Map<String, java.util.List<String>> getOperationColumns(String formId) {
        Map<String, java.util.List<String>> columns = new java.util.LinkedHashMap<>();
        String prefix = formId + ".operationcolumn.";
        for (String key : new TreeSet<>(METADATA.stringPropertyNames())) {
            if (key.startsWith(prefix)) {
                columns.put(key.substring(prefix.length()), java.util.Arrays.asList(METADATA.getProperty(key).trim().split("\\s*,\\s*")));
            }
        }
        return columns;
    }

    /** A property of an operation of a form ("form.operation.key.property=value"), or null. */
    public static String getOperationProperty(String formId, String operationKey, String property) {
        return METADATA.getProperty(formId + ".operation." + operationKey + "." + property);
    }

    /** A setting of a form's control ("form.control.key.property=value"): an embedded form's entity, a container's items. */
    public static String getControlProperty(String formId, String key, String property) {
        return METADATA.getProperty(formId + ".control." + key + "." + property);
    }

    /** The class name of the base-data controller of an entity's pickers, or null. */
    public static String getBaseDataController(String entity) {
        return METADATA.getProperty(entity + ".controller");
    }

    /** The common filter columns of an entity's list, field path to default value (null: none). */
    public static Map<String, String> getCommonFilters(String entity) {
        Map<String, String> filters = new java.util.LinkedHashMap<>();
        String prefix = entity + ".filter.";
        for (String key : new TreeSet<>(METADATA.stringPropertyNames())) {
            if (key.startsWith(prefix)) {
                String value = METADATA.getProperty(key).trim();
                filters.put(key.substring(prefix.length()), value.isEmpty() ? null : value);
            }
        }
        return filters;
    }

    private static MainEntityType build(String entity) {
        MainEntityType type = new MainEntityType(entity);
        Map<String, DynamicObjectType> entries = new HashMap<>();
        for (String key : new TreeSet<>(METADATA.stringPropertyNames())) {
            if (!key.startsWith(entity + ".") || key.startsWith(entity + ".control.") || key.startsWith(entity + ".form.") || key.startsWith(entity + ".filter.")
                    || key.startsWith(entity + ".operation.") || key.startsWith(entity + ".form.")
                    || key.startsWith(entity + ".operationcolumn.")) {
                continue;
            }
            String[] path = key.substring(entity.length() + 1).split("\\.");
            String spec = METADATA.getProperty(key).trim();
            if (path.length == 1) {
                IDataEntityProperty property = property(path[0], spec, entity);
                if (property instanceof EntryProp) {
                    entries.put(path[0], property.getItemType());
                }
                type.addProperty(property);
            } else if (path.length == 2) {
                DynamicObjectType entry = entries.get(path[0]);
                if (entry == null) {
                    entry = new DynamicObjectType(path[0]);
                    entries.put(path[0], entry);
                    type.addProperty(new EntryProp(path[0], entry));
                }
                entry.addProperty(property(path[1], spec, path[0]));
            }
        }
        return type;
    }

    private static IDataEntityProperty property(String name, String spec, String owner) {
        String kind = spec.contains(":") ? spec.substring(0, spec.indexOf(':')) : spec;
        String arg = spec.contains(":") ? spec.substring(spec.indexOf(':') + 1) : "";
        switch (kind) {
            case "basedata":
                return new BasedataProp(name, arg);
            case "mulbasedata":
                return new MulBasedataProp(name, arg);
            case "combo":
                return new ComboProp(name, arg);
            case "boolean":
                return new BooleanProp(name);
            case "entry":
                return new EntryProp(name, new DynamicObjectType(name));
            default:
                return new FieldProp(name, kind);
        }
    }
}
