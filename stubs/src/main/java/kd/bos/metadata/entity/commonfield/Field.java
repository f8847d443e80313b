/*
 * Stand-in for the platform's designer metadata of an entity field: its id and key, given as the
 * map the client is sent.
 */
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Field {

    private String id;
    private String key;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** The field's type as the client knows it. */
    protected abstract String getType();

    public Map<String, Object> createEditor() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", getType());
        map.put("id", id == null ? key : id);
        map.put("key", key);
        return map;
    }
}
