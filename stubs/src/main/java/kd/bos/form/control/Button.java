/*
 * Stand-in for the platform button control: it keeps its caption.
 */
package kd.bos.form.control;

public class Button extends Control {

    public void setText(String text) {
        setState("text", text);
    }

    public String getText() {
        return (String) getState().get("text");
    }

    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        setText(caption == null ? null : caption.getLocaleValue());
    }
}
