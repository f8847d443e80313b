/*
 * Stand-in for the platform toolbar control: items are clicked through the host (kd.bos.mvc.FormHost).
 */
package kd.bos.form.control;

public class Toolbar extends Control {

    public void setItemVisible(String itemKey, boolean visible) {
        view.setVisible(visible, itemKey);
    }
}
