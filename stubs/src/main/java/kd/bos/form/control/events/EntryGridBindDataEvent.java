/*
 * Stand-in for the platform event of an entry grid binding its rows (when the form binds its data
 * and when the grid is refreshed).
 */
package kd.bos.form.control.events;

import java.util.EventObject;

public class EntryGridBindDataEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public EntryGridBindDataEvent(Object source) {
        super(source);
    }
}
