/*
 * Stand-in for the platform's helper that builds the parameter of a form to show: here the
 * lookup list of an entity (its rows are picked and returned to the opener).
 */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public final class ShowFormHelper {

    private ShowFormHelper() {
    }

    /** The lookup list (F7 list) of an entity, single or multi select, opened as a modal. */
    public static ListShowParameter createShowListForm(String entityNumber, boolean isMultiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(entityNumber);
        parameter.setLookUp(true);
        parameter.setMultiSelect(isMultiSelect);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }

    /** A list of an entity; f7Style 0 opens it as a plain list rather than a lookup. */
    public static ListShowParameter createShowListForm(String entityNumber, boolean isMultiSelect, int f7Style,
            boolean showUsed) {
        ListShowParameter parameter = createShowListForm(entityNumber, isMultiSelect);
        parameter.setLookUp(f7Style != 0);
        if (f7Style == 0) {
            parameter.setFormId("bos_list");
        }
        return parameter;
    }
}
