/*
 * Stand-in for the platform event fired after rows are picked in an F7.
 */
package kd.bos.form.field.events;

import java.util.EventObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private final ListSelectedRowCollection listSelectedRowCollection;
    private final int row;

    public AfterF7SelectEvent(Object source, ListSelectedRowCollection listSelectedRowCollection, int row) {
        super(source);
        this.listSelectedRowCollection = listSelectedRowCollection;
        this.row = row;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    /** The first picked row, or null when none was picked. */
    public kd.bos.entity.datamodel.ListSelectedRow getListSelectedRow() {
        return listSelectedRowCollection == null || listSelectedRowCollection.isEmpty() ? null : listSelectedRowCollection.get(0);
    }

    public int getRow() {
        return row;
    }
}
