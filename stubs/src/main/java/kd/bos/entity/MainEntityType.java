/*
 * Stand-in for the platform's main entity metadata: the entity's fields and entries as
 * metadata.properties names them.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends DynamicObjectType {

    private LocaleString displayName;

    public MainEntityType(String name) {
        super(name);
        displayName = new LocaleString(name);
    }

    /** A copy with the same properties, to which properties may be added without changing this type. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = new MainEntityType(getName());
        copy.setDisplayName(displayName);
        for (IDataEntityProperty property : getProperties()) {
            copy.addProperty(property);
        }
        return copy;
    }

    /** Adds a simple (non-entry) field to the type. */
    public void registerSimpleProperty(IDataEntityProperty property) {
        addProperty(property);
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** This type and each entry type, by name. */
    public Map<String, DynamicObjectType> getAllEntities() {
        Map<String, DynamicObjectType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        for (IDataEntityProperty property : getProperties()) {
            if (property.isCollection() && property.getItemType() != null) {
                all.put(property.getName(), property.getItemType());
            }
        }
        return all;
    }

    /** A field of the header or of any entry. */
    public IDataEntityProperty findProperty(String name) {
        for (DynamicObjectType type : getAllEntities().values()) {
            IDataEntityProperty property = type.getProperty(name);
            if (property != null) {
                return property;
            }
        }
        return null;
    }

    /** The entry holding a field, or null when the header holds it. */
    public String getEntryOf(String field) {
        for (Map.Entry<String, DynamicObjectType> entity : getAllEntities().entrySet()) {
            if (entity.getValue() != this && entity.getValue().getProperty(field) != null) {
                return entity.getKey();
            }
        }
        return null;
    }
}
