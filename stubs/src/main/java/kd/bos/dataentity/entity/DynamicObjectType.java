/*
 * Stand-in for the platform's entity type: a name and its properties (from metadata or named by
 * the code that builds it).
 */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getExtendName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    public void addProperty(IDataEntityProperty property) {
        properties.add(property);
        if (property instanceof kd.bos.entity.property.FieldProp && property.getParent() == null) {
            ((kd.bos.entity.property.FieldProp) property).setParent(this);
        }
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }
}
