/*
 * Stand-in for the platform ways a form is shown.
 */
package kd.bos.form;

public enum ShowType {

    Modal, MainNewTabPage, NewTabPage, InContainer, Floating, NonModal, InCurrentForm, NewWindow
}
