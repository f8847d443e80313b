/*
 * Stand-in for the platform event before a control click; a plugin may cancel it.
 */
package kd.bos.form.control.events;

import kd.bos.form.events.CancelEventArgs;

public class BeforeClickEvent extends CancelEventArgs {

    public BeforeClickEvent(Object source) {
        super(source);
    }
}
