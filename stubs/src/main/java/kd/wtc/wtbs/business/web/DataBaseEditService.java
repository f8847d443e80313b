/*
 * Stand-in for the attendance base app's page-opening helper: show parameters for a form, a bill
 * and a list of a given form id, opened in the given way, and the default pop-up size.
 */
package kd.wtc.wtbs.business.web;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

public final class DataBaseEditService {

    private DataBaseEditService() {
    }

    public static FormShowParameter getFormShowParameter(String formId, ShowType showType) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        return parameter;
    }

    /** The bill form of one record. */
    public static BillShowParameter getBillShowParameter(String formId, ShowType showType, Object pkId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        parameter.getOpenStyle().setShowType(showType);
        return parameter;
    }

    /** Gives a form the default size of a list's pop-up (960 x 556). */
    public static void setListDefaultWidthAndHeight(FormShowParameter parameter) {
        kd.bos.form.StyleCss css = new kd.bos.form.StyleCss();
        css.setWidth("960px");
        css.setHeight("556px");
        parameter.getOpenStyle().setInlineStyleCss(css);
    }

    /** A list of the bill form, shown in the list form (e.g. a tree list). */
    public static ListShowParameter getListShowParameter(String billFormId, String listFormId, ShowType showType) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(listFormId);
        parameter.setBillFormId(billFormId);
        parameter.getOpenStyle().setShowType(showType);
        return parameter;
    }
}
