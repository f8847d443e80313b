/*
 * Stand-in for the platform's event of a list's filter panel being set up: its common filter
 * columns, which a list plugin may change before the list takes their default values.
 */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final List<FilterColumn> commonFilterColumns;

    public FilterContainerInitArgs(Object source, List<FilterColumn> commonFilterColumns) {
        super(source);
        this.commonFilterColumns = commonFilterColumns;
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return new FilterContainerInitEvent(getSource(), commonFilterColumns);
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }
}
