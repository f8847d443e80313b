/*
 * Stand-in for the platform's batch of entry row values: fields and the value of each row.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {

    private final List<String> fields = new ArrayList<>();
    private final Map<Integer, Map<String, Object>> rows = new LinkedHashMap<>();

    public TableValueSetter(String... fields) {
        for (String field : fields) {
            addField(field);
        }
    }

    public void addField(String field, Object... values) {
        if (!fields.contains(field)) {
            fields.add(field);
        }
        for (int i = 0; i < values.length; i++) {
            set(field, values[i], i);
        }
    }

    public TableValueSetter addRow(Object... values) {
        int row = rows.size();
        for (int i = 0; i < values.length && i < fields.size(); i++) {
            set(fields.get(i), values[i], row);
        }
        rows.computeIfAbsent(row, r -> new LinkedHashMap<>());
        return this;
    }

    public void set(String field, Object value, int rowIndex) {
        if (!fields.contains(field)) {
            fields.add(field);
        }
        rows.computeIfAbsent(rowIndex, r -> new LinkedHashMap<>()).put(field, value);
    }

    /** The value of a field on a row, or null. */
    public Object get(String field, int rowIndex) {
        Map<String, Object> row = rows.get(rowIndex);
        return row == null ? null : row.get(field);
    }

    public int getCount() {
        int count = 0;
        for (Integer row : rows.keySet()) {
            count = Math.max(count, row + 1);
        }
        return count;
    }

    /** The values of one row by field. */
    public Map<String, Object> getRow(int rowIndex) {
        return rows.getOrDefault(rowIndex, new LinkedHashMap<>());
    }

    public void clear() {
        rows.clear();
    }
}
