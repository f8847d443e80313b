/*
 * Stand-in for the platform's event of a base-data controller building the core filter of a
 * base-data picker: the control that opens it (a base-data field), the picker's list parameter and
 * the filters the controller sets.
 */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BaseDataCustomControllerEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final ListShowParameter listShowParameter;
    private final List<QFilter> qfilters = new ArrayList<>();

    public BaseDataCustomControllerEvent(Object source, ListShowParameter listShowParameter) {
        super(source);
        this.listShowParameter = listShowParameter;
    }

    public ListShowParameter getListShowParameter() {
        return listShowParameter;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }
}
