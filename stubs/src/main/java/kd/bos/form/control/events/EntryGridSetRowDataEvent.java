/*
 * Stand-in for the platform event of an entry grid sending one row's data again (a row
 * refreshed on its own).
 */
package kd.bos.form.control.events;

import java.util.EventObject;

public class EntryGridSetRowDataEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private final int rowIndex;

    public EntryGridSetRowDataEvent(Object source, int rowIndex) {
        super(source);
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
