/*
 * Stand-in for the platform's bill and base-data form view: a form view over one stored record.
 */
package kd.bos.mvc.bill;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView implements IBillView {

    public BillView(FormHost host, FormShowParameter parameter) {
        super(host, parameter);
    }

    @Override
    public Object getPkId() {
        Object pk = getModel().getDataEntity().getPkValue();
        return pk != null || !(parameter instanceof BillShowParameter) ? pk : ((BillShowParameter) parameter).getPkId();
    }
}
