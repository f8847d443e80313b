/*
 * Stand-in for the HR layer's data statuses of a history-tracked record's versions (datastatus):
 * temporary and discarded.
 */
package kd.hr.hbp.common.constants.history;

public enum HisModelDataStatusEnum {

    TEMP("-2"),
    DISCARDED("-1");

    private final String status;

    HisModelDataStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
