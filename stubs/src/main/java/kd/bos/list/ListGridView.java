/*
 * Stand-in for the platform's list grid view control: it keeps whether its pagination is hidden.
 */
package kd.bos.list;

import kd.bos.form.control.Control;

public class ListGridView extends Control {

    public void setPaginationHide(boolean hide) {
        setState("paginationHide", hide);
    }

    public boolean isPaginationHide() {
        return Boolean.TRUE.equals(getState().get("paginationHide"));
    }
}
