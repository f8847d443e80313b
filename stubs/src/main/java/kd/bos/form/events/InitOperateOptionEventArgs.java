/*
 * Stand-in for the platform's event when an operation is set up on a view, before it runs: the
 * operation (source), whose option, selection and confirm message a plugin may change.
 */
package kd.bos.form.events;

import java.util.EventObject;

public class InitOperateOptionEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    public InitOperateOptionEventArgs(Object source) {
        super(source);
    }
}
