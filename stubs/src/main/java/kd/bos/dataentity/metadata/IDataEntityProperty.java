/*
 * Stand-in for the platform's property metadata: a name, a display name and the kind of value.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    LocaleString getDisplayName();

    /** The metadata type word: text, long, decimal, date, boolean, combo, basedata, entry, ... */
    String getTypeName();

    default boolean isCollection() {
        return false;
    }

    default DynamicObjectType getItemType() {
        return null;
    }

    /** The entity type that holds this property. */
    default DynamicObjectType getParent() {
        return null;
    }

    /** The position of this property in its holder's property list. */
    default int getOrdinal() {
        return getParent() == null ? -1 : getParent().getProperties().indexOf(this);
    }
}
