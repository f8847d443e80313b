/*
 * Stand-in for the HR layer's batch import plugin of time-history models: before each batch is
 * saved it refuses rows that give no effective date (bsed), which every history version needs.
 */
package kd.hr.hbp.formplugin.web.history.impt;

import java.util.Iterator;
import java.util.List;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;

public class HisModelBatchImportPlugin extends BatchImportPlugin {

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        for (Iterator<ImportBillData> iterator = billdatas.iterator(); iterator.hasNext(); ) {
            ImportBillData billData = iterator.next();
            if (billData.getData().get("bsed") == null) {
                logger.log(billData.getStartRowIndex(), "生效日期不能为空。");
                iterator.remove();
            }
        }
    }
}
