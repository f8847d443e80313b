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

    public ListSelectedRowCollection getListSelectedData() {
        IFormView view = getView();
        return view instanceof IListView ? ((IListView) view).getSelectedRows() : new ListSelectedRowCollection();
    }
}
