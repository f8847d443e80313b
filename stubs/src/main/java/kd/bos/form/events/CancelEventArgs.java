/*
 * Stand-in for the platform base of events a plugin may cancel.
 */
package kd.bos.form.events;

import java.util.EventObject;

public class CancelEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;
    public boolean cancel;
    private String cancelMessage;

    public CancelEventArgs(Object source) {
        // A null source becomes a new Object; EventObject throws on null.
        super(source == null ? new Object() : source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
