/*
 * Stand-in for the platform's save-and-new operation: the form view runs the "saveandnew" key
 * as this operation, so plugins can tell it apart by the event source.
 */
package kd.bos.entity.operate;

import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class SaveAndNew extends FormOperate {

    public SaveAndNew(String operateKey, IFormView view) {
        super(operateKey, view);
    }

    /** The operation save-and-new wraps: it saves, then opens a new record. */
    public String getOriOperateKey() {
        return "save";
    }
}
