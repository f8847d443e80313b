/*
 * Stand-in for the platform's custom control: data sent to the client side of the control is kept
 * as its "data" state; the client answers with a custom event (kd.bos.mvc.FormHost.customEvent).
 */
package kd.bos.form.control;

public class CustomControl extends Control {

    public void setData(Object data) {
        setState("data", data);
    }

    public Object getData() {
        return getState().get("data");
    }
}
