/*
 * Stand-in for the platform's change flags of a data entity: which properties were changed and
 * whether the object came from the database.
 */
package kd.bos.dataentity.entity;

import java.util.HashSet;
import java.util.Set;

public class DataEntityState {

    private final Set<String> dirty = new HashSet<>();
    private boolean fromDatabase;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public void setDirty(String property, boolean value) {
        if (value) {
            dirty.add(property);
        } else {
            dirty.remove(property);
        }
    }

    public void setDirty(boolean value) {
        if (!value) {
            dirty.clear();
        }
    }

    public boolean isDirty(String property) {
        return dirty.contains(property);
    }

    public boolean isDirty() {
        return !dirty.isEmpty();
    }
}
