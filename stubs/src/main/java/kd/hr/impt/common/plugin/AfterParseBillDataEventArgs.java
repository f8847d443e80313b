/*
 * Stand-in for the HR import framework's event after the sheet rows are parsed into bills.
 */
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImptPluginContext;

public class AfterParseBillDataEventArgs extends ImportBaseEventArgs {

    private final List<ImportBillData> billDatas;

    public AfterParseBillDataEventArgs(ImptPluginContext context, List<ImportBillData> billDatas) {
        super(context);
        this.billDatas = billDatas;
    }

    public List<ImportBillData> getBillDatas() {
        return billDatas;
    }
}
