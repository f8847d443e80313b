/*
 * Stand-in for the platform's description of a data lock: the entity, record, group, operation
 * and whether it is strict.
 */
package kd.bos.mutex.impl;

public class MutexLockInfo {

    private String entityNumber;
    private String dataObjId;
    private boolean strict;
    private String groupId;
    private String operationKey;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getDataObjId() {
        return dataObjId;
    }

    public void setDataObjId(String dataObjId) {
        this.dataObjId = dataObjId;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }
}
