/*
 * Stand-in for the HR import framework's event before a batch's objects go to their operation:
 * the objects, the rows they came from, and the operation each entity is submitted by.
 */
package kd.hr.impt.common.plugin;

import java.util.List;
import java.util.Map;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImptPluginContext;

public class BeforeCallOperationEventArgs extends ImportBaseEventArgs {

    private final Map<String, String> submitOPs;
    private final Object[] dynamicObjects;
    private final List<ImportBillData> importBillDatas;

    public BeforeCallOperationEventArgs(ImptPluginContext context, Map<String, String> submitOPs, Object[] dynamicObjects,
            List<ImportBillData> importBillDatas) {
        super(context);
        this.submitOPs = submitOPs;
        this.dynamicObjects = dynamicObjects;
        this.importBillDatas = importBillDatas;
    }

    public Map<String, String> getSubmitOPs() {
        return submitOPs;
    }

    public Object[] getDynamicObjects() {
        return dynamicObjects;
    }

    public List<ImportBillData> getImportBillDatas() {
        return importBillDatas;
    }
}
