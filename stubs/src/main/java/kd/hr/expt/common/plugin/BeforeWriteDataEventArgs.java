/*
 * Stand-in for the HR export framework's event before rows are written to the sheet: each row maps
 * a column index to its cell ({"key": field, "val": value}); a plugin may change the cells.
 */
package kd.hr.expt.common.plugin;

import java.util.List;
import java.util.Map;

public class BeforeWriteDataEventArgs {

    private final List<Map<Integer, Map<String, Object>>> tplDataRows;

    public BeforeWriteDataEventArgs(List<Map<Integer, Map<String, Object>>> tplDataRows) {
        this.tplDataRows = tplDataRows;
    }

    public List<Map<Integer, Map<String, Object>>> getTplDataRows() {
        return tplDataRows;
    }
}
