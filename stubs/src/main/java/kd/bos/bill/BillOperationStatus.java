/*
 * Stand-in for the platform status of a bill form.
 */
package kd.bos.bill;

public enum BillOperationStatus {

    ADDNEW, EDIT, VIEW, SUBMIT, AUDIT
}
