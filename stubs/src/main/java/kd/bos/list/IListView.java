/*
 * Stand-in for the platform's list view interface: the list's entity, rows and selection.
 */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    String getBillFormId();

    String getEntityTypeId();

    ListSelectedRowCollection getSelectedRows();

    ListSelectedRow getCurrentSelectedRowInfo();

    Object getFocusRowPkId();

    ListSelectedRowCollection getCurrentListAllRowCollection();

    void clearSelection();

    void refresh();

    /** The tree part of a tree list. */
    ITreeListView getTreeListView();
}
