/*
 * Stand-in for the platform status of a bill form.
 */
package kd.bos.bill;

public enum BillOperationStatus {

    ADDNEW, EDIT, VIEW, SUBMIT, AUDIT;

    /** The status's number, as the client knows it. */
    public int getValue() {
        return ordinal();
    }
}
