/*
 * Stand-in for the platform container control: it keeps its collapsed state and caption.
 */
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {

    public void setCollapse(boolean collapse) {
        setState("collapse", collapse);
    }

    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        setState("caption", caption == null ? null : caption.getLocaleValue());
    }
}
