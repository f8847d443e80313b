/*
 * Stand-in for the attendance base app's confirm dialog kinds: which buttons the common confirm
 * dialog (wtbs_confirmdlg) offers.
 */
package kd.wtc.wtbs.common.enums;

public enum ConfirmDlgTypeEnum {
    OK_CANCEL
}
