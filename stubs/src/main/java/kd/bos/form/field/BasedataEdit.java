/*
 * Stand-in for the platform base-data editor: plugins register F7 listeners on it; the host fires them when a user opens and picks from the F7 (kd.bos.mvc.FormHost).
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {

    private QFilter qFilter;
    private final List<QFilter> qFilters = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        addListener(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        addListener(listener);
    }

    public void addBeforeF7ViewDetailListener(kd.bos.form.field.events.BeforeF7ViewDetailListener listener) {
        addListener(listener);
    }

    public void setQFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public void setQFilters(List<QFilter> filters) {
        qFilters.clear();
        qFilters.addAll(filters);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /**
     * Opens this field's F7 from code, as a click on it does: beforeF7Select runs on the
     * registered listeners and, unless one cancels, the picker (with the filters they added) is
     * shown by the view, to close back through its close callback.
     */
    public void click() {
        IDataEntityProperty property = view.getModel().getProperty(key);
        ListShowParameter picker = new ListShowParameter();
        picker.setFormId("bos_listf7");
        picker.setLookUp(true);
        picker.setBillFormId(getBaseEntityId());
        picker.setMultiSelect(property instanceof kd.bos.entity.property.MulBasedataProp);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, property, -1, picker);
        for (BeforeF7SelectListener listener : getListeners(BeforeF7SelectListener.class)) {
            listener.beforeF7Select(event);
        }
        if (event.isCancel()) {
            return;
        }
        picker.getListFilterParameter().getQFilters().addAll(event.getCustomQFilters());
        view.showForm(picker);
    }

    /**
     * Opens the base-data record that this field holds on the row given as "rowKey", read-only,
     * unless a BeforeF7ViewDetailListener takes the event over.
     */
    public void viewDetail(java.util.Map<String, Object> request) {
        Object row = request.get("rowKey");
        Object value = row == null ? view.getModel().getValue(key) : view.getModel().getValue(key, (Integer) row);
        if (!(value instanceof kd.bos.dataentity.entity.DynamicObject)) {
            return;
        }
        kd.bos.form.field.events.BeforeF7ViewDetailEvent before = new kd.bos.form.field.events.BeforeF7ViewDetailEvent(this,
                ((kd.bos.dataentity.entity.DynamicObject) value).getPkValue());
        for (kd.bos.form.field.events.BeforeF7ViewDetailListener listener : getListeners(
                kd.bos.form.field.events.BeforeF7ViewDetailListener.class)) {
            listener.beforeF7ViewDetail(before);
        }
        if (before.isCancel()) {
            return;
        }
        kd.bos.bill.BillShowParameter detail = new kd.bos.bill.BillShowParameter();
        detail.setFormId(getBaseEntityId());
        detail.setPkId(((kd.bos.dataentity.entity.DynamicObject) value).getPkValue());
        detail.setStatus(kd.bos.bill.OperationStatus.VIEW);
        view.showForm(detail);
    }

    public String getBaseEntityId() {
        IDataEntityProperty property = view.getModel().getProperty(key);
        return property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId() : null;
    }

    /** Whether picking several rows in the F7 fills several entry rows. */
    public void setF7BatchFill(boolean batchFill) {
        setState("f7BatchFill", batchFill);
    }
}
