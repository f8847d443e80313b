/*
 * Stand-in for the HR import framework's plugin context: the import type ("new", "update",
 * "updateandnew"), the entity imported into, the rows, and the tuning values plugins set after
 * the context is made.
 */
package kd.hr.impt.common.dto;

import java.util.ArrayList;
import java.util.List;

public class ImptPluginContext {

    private final String importtype;
    private final String entityId;
    private final List<ImportBillData> billDatas = new ArrayList<>();
    private int callopStandExpense;
    private boolean enableSequenceInstore;
    private String cusValidateBatchSize;
    private String cusQueueSize;

    public ImptPluginContext(String importtype, String entityId) {
        this.importtype = importtype;
        this.entityId = entityId;
    }

    public String getImporttype() {
        return importtype;
    }

    public String getEntityId() {
        return entityId;
    }

    public List<ImportBillData> getBillDatas() {
        return billDatas;
    }

    public int getCallopStandExpense() {
        return callopStandExpense;
    }

    public void setCallopStandExpense(int callopStandExpense) {
        this.callopStandExpense = callopStandExpense;
    }

    public boolean isEnableSequenceInstore() {
        return enableSequenceInstore;
    }

    public void setEnableSequenceInstore(boolean enableSequenceInstore) {
        this.enableSequenceInstore = enableSequenceInstore;
    }

    public String getCusValidateBatchSize() {
        return cusValidateBatchSize;
    }

    public void setCusValidateBatchSize(String cusValidateBatchSize) {
        this.cusValidateBatchSize = cusValidateBatchSize;
    }

    public String getCusQueueSize() {
        return cusQueueSize;
    }

    public void setCusQueueSize(String cusQueueSize) {
        this.cusQueueSize = cusQueueSize;
    }
}
