/*
 * Stand-in for the platform list selection: the selected rows in order.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    private static final long serialVersionUID = 1L;

    public ListSelectedRowCollection() {
    }

    public ListSelectedRowCollection(List<ListSelectedRow> rows) {
        super(rows);
    }

    public Object[] getPrimaryKeyValues() {
        Object[] keys = new Object[size()];
        for (int i = 0; i < size(); i++) {
            keys[i] = get(i).getPrimaryKeyValue();
        }
        return keys;
    }

    public Object[] getEntryPrimaryKeyValues() {
        Object[] keys = new Object[size()];
        for (int i = 0; i < size(); i++) {
            keys[i] = get(i).getEntryPrimaryKeyValue();
        }
        return keys;
    }
}
