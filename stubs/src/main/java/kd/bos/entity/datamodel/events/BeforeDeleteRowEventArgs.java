/*
 * Stand-in for the platform event of the same name: it carries what the host hands the plugin.
 */
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;
import kd.bos.form.events.CancelEventArgs;

public class BeforeDeleteRowEventArgs extends CancelEventArgs {

    private final EntryProp entryProp;
    private final int[] rowIndexs;

    public BeforeDeleteRowEventArgs(EntryProp entryProp, int[] rowIndexs) {
        super(entryProp);
        this.entryProp = entryProp;
        this.rowIndexs = rowIndexs;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }
}
