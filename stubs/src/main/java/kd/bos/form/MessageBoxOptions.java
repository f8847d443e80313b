/*
 * Stand-in for the platform button sets of a message box.
 */
package kd.bos.form;

public enum MessageBoxOptions {

    OK, OKCancel, YesNo, YesNoCancel, None
}
