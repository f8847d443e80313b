/*
 * Stand-in for the platform's description of a list column while rows are packaged: its key.
 */
package kd.bos.entity.list.column;

public class ColumnDesc {

    private final String key;

    public ColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
