/*
 * Stand-in for the platform entry grid control: it keeps its selected rows and the listeners plugins register.
 */
package kd.bos.form.control;

public class EntryGrid extends AbstractGrid {

    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int... rows) {
        selectRows = rows;
        if (rows.length > 0) {
            view.getModel().setEntryCurrentRowIndex(key, rows[0]);
        }
    }

    public void selectRows(int row) {
        selectRows(new int[] {row});
    }

    /** The grid's client state: its selected rows and the row holding the focus. */
    @Override
    public EntryState getEntryState() {
        return new EntryState(selectRows, view.getModel().getEntryCurrentRowIndex(key));
    }

    /** The editors of the entry's fields, as the grid's columns. */
    public java.util.List<kd.bos.form.field.FieldEdit> getFieldEdits() {
        java.util.List<kd.bos.form.field.FieldEdit> edits = new java.util.ArrayList<>();
        for (kd.bos.dataentity.metadata.IDataEntityProperty property : view.getModel().getEntryEntity(key)
                .getDynamicObjectType().getProperties()) {
            Object control = view.getControl(property.getName());
            if (control instanceof kd.bos.form.field.FieldEdit) {
                edits.add((kd.bos.form.field.FieldEdit) control);
            }
        }
        return edits;
    }

    public void addDataBindListener(kd.bos.form.control.events.EntryGridBindDataListener listener) {
        addListener(listener);
    }

    public void addSetRowDataListener(kd.bos.form.control.events.EntryGridSetRowDataListener listener) {
        addListener(listener);
    }

    /** The grid binds its rows: its bind-data listeners hear it. */
    public void bindData() {
        kd.bos.form.control.events.EntryGridBindDataEvent event = new kd.bos.form.control.events.EntryGridBindDataEvent(this);
        for (kd.bos.form.control.events.EntryGridBindDataListener listener
                : getListeners(kd.bos.form.control.events.EntryGridBindDataListener.class)) {
            listener.entryGridBindData(event);
        }
    }

    /** The grid sends one row again: its set-row-data listeners hear it. */
    public void setRowData(int rowIndex) {
        kd.bos.form.control.events.EntryGridSetRowDataEvent event = new kd.bos.form.control.events.EntryGridSetRowDataEvent(this, rowIndex);
        for (kd.bos.form.control.events.EntryGridSetRowDataListener listener
                : getListeners(kd.bos.form.control.events.EntryGridSetRowDataListener.class)) {
            listener.entryGridSetRowData(event);
        }
    }

    public void addHyperClickListener(kd.bos.form.events.HyperLinkClickListener listener) {
        addListener(listener);
    }

    public void hideOperateItems() {
        setState("operateItemsHidden", true);
    }

    /** Hides operation items of an operation column on one row; kept as "column#row" -> hidden items. */
    @SuppressWarnings("unchecked")
    public void hideOperateItems(String operateColumn, int rowIndex, java.util.List<String> items) {
        Object hidden = getState().get(operateColumn + "#" + rowIndex);
        java.util.Set<String> all = hidden == null ? new java.util.LinkedHashSet<>() : (java.util.Set<String>) hidden;
        all.addAll(items);
        setState(operateColumn + "#" + rowIndex, all);
    }

    public void setPageIndex(int pageIndex) {
        setState("pageIndex", pageIndex);
    }

    public void setColumnProperty(String column, String property, Object value) {
        setState(column + "." + property, value);
    }

    public void setMustInput(String column, boolean mustInput) {
        setState(column + ".mustInput", mustInput);
    }
}
