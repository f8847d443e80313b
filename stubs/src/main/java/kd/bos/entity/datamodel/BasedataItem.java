/*
 * Stand-in for the platform's import base-data lookup key: the field the value was typed into.
 */
package kd.bos.entity.datamodel;

public class BasedataItem {

    private final String fieldKey;

    public BasedataItem(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
