/*
 * Stand-in for the platform listener of an entry grid sending one row's data again.
 */
package kd.bos.form.control.events;

public interface EntryGridSetRowDataListener {

    void entryGridSetRowData(EntryGridSetRowDataEvent e);
}
