/*
 * Stand-in for the platform base-data editor: plugins register F7 listeners on it; the host fires them when a user opens and picks from the F7 (kd.bos.mvc.FormHost).
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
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

    public String getBaseEntityId() {
        IDataEntityProperty property = view.getModel().getProperty(key);
        return property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId() : null;
    }
}
