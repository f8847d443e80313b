/*
 * Stand-in for the platform base of form operations: the key, its option and the view it runs on.
 */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public abstract class AbstractOperate {

    private final String operateKey;
    private final IFormView view;
    private OperateOption option = OperateOption.create();

    protected AbstractOperate(String operateKey, IFormView view) {
        this.operateKey = operateKey;
        this.view = view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public IFormView getView() {
        return view;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public String getEntityId() {
        return view.getEntityId();
    }
}
