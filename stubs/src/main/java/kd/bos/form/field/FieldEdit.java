/*
 * Stand-in for the platform field editor: it keeps must-input and its caption.
 */
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    public void setMustInput(boolean mustInput) {
        setState("mustInput", mustInput);
    }

    public boolean isMustInput() {
        return Boolean.TRUE.equals(getState().get("mustInput"));
    }

    /** The model's property of this field. */
    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
        return view.getModel().getProperty(key);
    }

    public String getFieldKey() {
        return key;
    }

    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        setState("caption", caption == null ? null : caption.getLocaleValue());
    }
}
