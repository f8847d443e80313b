/*
 * Stand-in for the platform's event before an imported row is written into a form's model: the
 * row's source data.
 */
package kd.bos.entity.datamodel.events;

import java.util.Map;

public class BeforeImportDataEventArgs {

    private final Map<String, Object> sourceData;

    public BeforeImportDataEventArgs(Map<String, Object> sourceData) {
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }
}
