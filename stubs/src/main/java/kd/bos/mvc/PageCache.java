/*
 * Stand-in for the platform page cache store: a map per page.
 */
package kd.bos.mvc;

import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {

    private final Map<String, String> values = new LinkedHashMap<>();

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public void put(Map<String, String> map) {
        values.putAll(map);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public Map<String, String> getAll() {
        return values;
    }

    @Override
    public void saveChanges() {
        // the in-memory page cache keeps every change at once
    }
}
