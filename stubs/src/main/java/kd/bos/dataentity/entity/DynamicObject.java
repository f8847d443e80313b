/*
 * Stand-in for the platform's data entity: a property bag over a DynamicObjectType. A property
 * exists once it is set or once the type names it (metadata); an unset boolean property reads
 * false, its default. getPkValue() reads "id".
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("") : type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperties().containsKey(name);
    }

    /** The names set on this object, in the order they were first set. */
    public Map<String, Object> getValues() {
        return values;
    }

    /**
     * Any name can be read in this stub, and a name the type does not define reads as null or a
     * default, unlike the platform's DynamicObject, which throws for a property its type does not
     * have.
     */
    public Object get(String name) {
        Object value = values.get(name);
        if (value == null && !values.containsKey(name)) {
            IDataEntityProperty prop = type.getProperties().get(name);
            if (prop != null && "boolean".equals(prop.getTypeName())) {
                return Boolean.FALSE;
            }
            if (prop != null && prop.isCollection()) {
                DynamicObjectCollection rows = new DynamicObjectCollection(prop.getItemType(), this);
                values.put(name, rows);
                return rows;
            }
            int dot = name.indexOf('.');
            if (dot > 0 && !type.getProperties().containsKey(name)) {
                Object head = get(name.substring(0, dot));
                if (head != null && !(head instanceof DynamicObject) && "id".equals(name.substring(dot + 1))) {
                    return head;
                }
                return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
            }
            if (name.endsWith("_id")) {
                Object ref = values.get(name.substring(0, name.length() - 3));
                if (ref instanceof DynamicObject) {
                    return ((DynamicObject) ref).getPkValue();
                }
            }
        }
        return value;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    /**
     * Any name is stored in this stub, whether the type defines it or not, unlike the platform,
     * which throws when the property is missing from the type.
     */
    public void set(String name, Object value) {
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        values.put(name, value);
        state.setDirty(name, true);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public Object getPkValue() {
        return get("id");
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        return value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : value.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null && values.containsKey(name)) {
            return null;
        }
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null) {
            IDataEntityProperty prop = type.getProperties().get(name);
            DynamicObjectCollection rows = new DynamicObjectCollection(prop == null ? null : prop.getItemType(), this);
            values.put(name, rows);
            return rows;
        }
        return (DynamicObjectCollection) value;
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        return value == null || value instanceof LocaleString ? (LocaleString) value : new LocaleString(value.toString());
    }

    public void setDate(String name, Date value) {
        set(name, value);
    }

    static long toLong(Object value) {
        if (value == null || "".equals(value)) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        return Long.parseLong(value.toString().trim());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
