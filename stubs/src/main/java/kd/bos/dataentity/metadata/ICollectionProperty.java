/*
 * Stand-in for the platform's metadata of a collection property (an entry).
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.DynamicObjectType;

public interface ICollectionProperty extends IDataEntityProperty {

    DynamicObjectType getDynamicCollectionItemPropertyType();

    @Override
    default boolean isCollection() {
        return true;
    }

    @Override
    default DynamicObjectType getItemType() {
        return getDynamicCollectionItemPropertyType();
    }
}
