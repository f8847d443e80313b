/*
 * Stand-in for the platform form operation that the host runs through the operation pipeline.
 */
package kd.bos.form.operate;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;

public class FormOperate extends AbstractOperate {

    public FormOperate(String operateKey, IFormView view) {
        super(operateKey, view);
    }

    private String confirmMessage;

    /** The question the platform asks before running the operation; empty or null asks none. */
    public String getConfirmMessage() {
        return confirmMessage;
    }

    public void setConfirmMessage(String confirmMessage) {
        this.confirmMessage = confirmMessage;
    }

    /** The row holding the list's focus (its current row), or null. */
    public kd.bos.entity.datamodel.ListSelectedRow getListFocusRow() {
        IFormView view = getView();
        return view instanceof IListView ? ((IListView) view).getCurrentSelectedRowInfo() : null;
    }

    public ListSelectedRowCollection getListSelectedData() {
        IFormView view = getView();
        return view instanceof IListView ? ((IListView) view).getSelectedRows() : new ListSelectedRowCollection();
    }
}
