/*
 * Stand-in for the HR import framework's event before the rows are matched and validated: the
 * plugin may rewrite the rows' data.
 */
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImptPluginContext;

public class BeforeValidateEventArgs extends ImportBaseEventArgs {

    private final List<ImportBillData> billDatas;

    public BeforeValidateEventArgs(ImptPluginContext context, List<ImportBillData> billDatas) {
        super(context);
        this.billDatas = billDatas;
    }

    public List<ImportBillData> getBillDatas() {
        return billDatas;
    }
}
