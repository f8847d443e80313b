/*
 * Stand-in for the platform's list grid control (billlistap): it acts on its list view, keeps
 * whether it allows picking several rows, and tells its listeners when the user switches its view.
 */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ActiveViewListener;

public class BillList extends Control {

    private IListView list() {
        return (IListView) view;
    }

    public void clearSelection() {
        list().clearSelection();
    }

    public void refresh() {
        list().refresh();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return list().getSelectedRows();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return list().getCurrentSelectedRowInfo();
    }

    public Object getFocusRowPkId() {
        return list().getFocusRowPkId();
    }

    public String getBillFormId() {
        return list().getBillFormId();
    }

    public void addActiveViewListener(ActiveViewListener listener) {
        addListener(listener);
    }

    public void setMulti(boolean multi) {
        setState("multi", multi);
    }

    /** Whether several rows may be picked: true unless a plugin said otherwise. */
    public boolean isMulti() {
        return !Boolean.FALSE.equals(getState().get("multi"));
    }
}
