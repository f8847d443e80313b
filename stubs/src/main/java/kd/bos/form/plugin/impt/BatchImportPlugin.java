/*
 * Stand-in for the platform's batch import plugin base. BatchImportRunner (same package) drives
 * it: it splits the rows into batches as isForceBatch/getBatchImportSize ask, calls beforeSave on
 * each batch with the import logger, and converts the rows left in the batch into the objects
 * the batch saves.
 */
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BatchImportPlugin extends AbstractFormPlugin {

    private String billFormId;

    /** The import form's option fields that stay locked while importing; none by default. */
    public List<String> getDefaultLockUIs() {
        return new ArrayList<>();
    }

    /** Hook: the rows of one batch before they are saved; a plugin may log and remove rows. */
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    protected boolean isForceBatch() {
        return false;
    }

    protected int getBatchImportSize() {
        return 1000;
    }

    /** The form (entity) being imported into. */
    public String getBillFormId() {
        return billFormId;
    }

    void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }
}
