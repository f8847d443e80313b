/*
 * Stand-in for the platform's base list plugin; it reads the list view's selection.
 */
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;

public abstract class AbstractListPlugin extends AbstractFormPlugin implements IListPlugin {

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }

    /** The primary key of the focused row, or null. */
    public Object getFocusRowPkId() {
        return ((IListView) getView()).getFocusRowPkId();
    }

    /** Every row the list shows now. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return ((IListView) getView()).getCurrentListAllRowCollection();
    }

    /** The main organisations the list is filtered on ("org" or "org.id" conditions), in order. */
    public java.util.List<Long> getSelectedMainOrgIds() {
        java.util.List<Long> ids = new java.util.ArrayList<>();
        kd.bos.form.events.SetFilterEvent filter = ((kd.bos.mvc.list.ListView) getView()).getFilterEvent();
        if (filter == null) {
            return ids;
        }
        for (kd.bos.orm.query.QFilter condition : filter.getQFilters()) {
            if (condition != null && ("org".equals(condition.getProperty()) || "org.id".equals(condition.getProperty()))) {
                Object value = condition.getValue();
                java.util.Collection<?> values = value instanceof java.util.Collection ? (java.util.Collection<?>) value
                        : java.util.Collections.singletonList(value);
                for (Object item : values) {
                    if (item != null && !item.toString().isEmpty()) {
                        ids.add(Long.valueOf(item.toString()));
                    }
                }
            }
        }
        return ids;
    }
}
