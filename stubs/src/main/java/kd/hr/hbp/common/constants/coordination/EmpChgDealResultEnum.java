/*
 * Stand-in for the HR layer's deal results of an employee change coordination bill.
 */
package kd.hr.hbp.common.constants.coordination;

public enum EmpChgDealResultEnum {

    TOBE_COORD("0"),
    TOBE_PROCESS("1"),
    FAIL_PROCESS("2"),
    COMPLETE_PROCESS("3"),
    NO_NEED_PROCESS("4");

    private final String status;

    EmpChgDealResultEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
