/*
 * Stand-in for the platform's client view proxy: the client-side state of a view's controls, here
 * the state of an entry grid and the client's kept state of controls. kd.bos.mvc.ClientViewProxy serves it for a view.
 */
package kd.bos.form;

import kd.bos.form.control.EntryState;

public interface IClientViewProxy {

    EntryState getEntryState(String entryKey);

    /** Pushes a property value of a control to the client. */
    void setEntryProperty(String key, String property, Object value);

    /** Sends the client an action (opening a slide-out page and the like) with its parameters. */
    void addAction(String action, Object params);

    /** The client's kept state of a kind of control (say "embedform.state"), or null. */
    java.util.Map<String, Object> getControlMetaState(String key);
}
