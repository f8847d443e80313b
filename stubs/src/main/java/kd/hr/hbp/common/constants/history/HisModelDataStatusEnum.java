/*
 * Stand-in for the HR layer's data statuses of a history-tracked record's versions (datastatus).
 */
package kd.hr.hbp.common.constants.history;

public enum HisModelDataStatusEnum {

    TEMP("-2"),
    DISCARDED("-1"),
    WAIT_EFFECT("0"),
    EFFECTING("1"),
    EXPIRED("2");

    private final String status;

    HisModelDataStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
