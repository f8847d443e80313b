/*
 * Stand-in for the platform event of the same name: it carries what the host hands the plugin.
 */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;
import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs extends EventObject {

    private static final long serialVersionUID = 1L;
    private final List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(Object source, List<IListColumn> listColumns) {
        super(source);
        this.listColumns = listColumns;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    /** Replaces the columns the list will show, in the given order. */
    public void setListColumns(List<IListColumn> columns) {
        List<IListColumn> copy = new java.util.ArrayList<>(columns);
        listColumns.clear();
        listColumns.addAll(copy);
    }

    public void addListColumn(IListColumn column) {
        listColumns.add(column);
    }
}
