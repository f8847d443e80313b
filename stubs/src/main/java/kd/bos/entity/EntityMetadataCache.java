/*
 * Stand-in for the platform's metadata cache. It reads the plain file metadata.properties on the
 * class path: "entity.field=type", "entity.entry.field=type" and "entity.control.key=kind".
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

    private static MainEntityType build(String entity) {
        MainEntityType type = new MainEntityType(entity);
        Map<String, DynamicObjectType> entries = new HashMap<>();
        for (String key : new TreeSet<>(METADATA.stringPropertyNames())) {
            if (!key.startsWith(entity + ".") || key.startsWith(entity + ".control.")) {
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
