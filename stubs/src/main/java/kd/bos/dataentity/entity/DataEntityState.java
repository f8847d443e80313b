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
    private final Set<Integer> bizUnchanged = new HashSet<>();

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

    /** Marks the property at an ordinal as changed or not for the unsaved-changes check. */
    public void setBizChanged(int ordinal, boolean changed) {
        if (changed) {
            bizUnchanged.remove(ordinal);
        } else {
            bizUnchanged.add(ordinal);
        }
    }

    public boolean isBizChanged(int ordinal) {
        return !bizUnchanged.contains(ordinal);
    }

    public boolean isDirty(String property) {
        return dirty.contains(property);
    }

    public boolean isDirty() {
        return !dirty.isEmpty();
    }
}
