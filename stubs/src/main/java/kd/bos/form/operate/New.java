/*
 * Stand-in for the platform's "new" operation of a list: it opens the bill form for a new record,
 * which a plugin may point at another form.
 */
package kd.bos.form.operate;

import kd.bos.form.IFormView;

public class New extends FormOperate {

    private String viewBillFormId;

    public New(String operateKey, IFormView view) {
        super(operateKey, view);
    }

    public String getViewBillFormId() {
        return viewBillFormId;
    }

    public void setViewBillFormId(String viewBillFormId) {
        this.viewBillFormId = viewBillFormId;
    }
}
