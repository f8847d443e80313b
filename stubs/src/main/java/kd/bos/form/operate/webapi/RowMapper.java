/*
 * Stand-in for the platform's import row mapper: the source row of an imported record, by field.
 */
package kd.bos.form.operate.webapi;

import java.util.Map;

public class RowMapper {

    private final Map<String, Object> sourceObj;

    public RowMapper(Map<String, Object> sourceObj) {
        this.sourceObj = sourceObj;
    }

    public Map<String, Object> getSourceObj() {
        return sourceObj;
    }
}
