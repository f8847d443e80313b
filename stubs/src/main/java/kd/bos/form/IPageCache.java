/*
 * Stand-in for the platform page cache: string values by key, one map per page.
 */
package kd.bos.form;

import java.util.Map;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);

    Map<String, String> getAll();

    /** Keeps the changes made for later requests of the page. */
    void saveChanges();
}
