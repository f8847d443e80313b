/*
 * Stand-in for the platform's entry property: a collection of rows of its own item type.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.metadata.ICollectionProperty;

public class EntryProp extends FieldProp implements ICollectionProperty {

    private final DynamicObjectType itemType;

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name, "entry");
        this.itemType = itemType;
    }

    @Override
    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
