/*
 * Stand-in for the platform label control: it keeps the text it is given.
 */
package kd.bos.form.control;

public class Label extends Control {

    public void setText(String text) {
        setState("text", text);
    }

    public String getText() {
        return (String) getState().get("text");
    }
}
