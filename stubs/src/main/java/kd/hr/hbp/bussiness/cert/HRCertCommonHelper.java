/*
 * Stand-in for the HR layer's licence notice page: the show parameter of the notice form
 * (hbp_certnotice) that tells the user what the licence check said.
 */
package kd.hr.hbp.bussiness.cert;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public final class HRCertCommonHelper {

    public static final String NOTICE_FORM = "hbp_certnotice";

    private HRCertCommonHelper() {
    }

    public static FormShowParameter getFormShowParameter(String infoType, String title, String message) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(NOTICE_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("infoType", infoType);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("message", message);
        return parameter;
    }
}
