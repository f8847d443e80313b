/*
 * Stand-in for the platform status of a form: add, edit or view.
 */
package kd.bos.bill;

public enum OperationStatus {

    ADDNEW, EDIT, VIEW
}
