/*
 * Stand-in for the platform's ordered property list of an entity type, looked up by name.
 */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    private static final long serialVersionUID = 1L;

    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty property : this) {
            if (property.getName().equals(name)) {
                return property;
            }
        }
        return null;
    }

    /** The entry (collection) properties, in order; the flag is the platform's "only dynamic" switch. */
    public java.util.List<kd.bos.dataentity.metadata.ICollectionProperty> getCollectionProperties(boolean onlyDynamic) {
        java.util.List<kd.bos.dataentity.metadata.ICollectionProperty> found = new ArrayList<>();
        for (IDataEntityProperty property : this) {
            if (property instanceof kd.bos.dataentity.metadata.ICollectionProperty) {
                found.add((kd.bos.dataentity.metadata.ICollectionProperty) property);
            }
        }
        return found;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }
}
