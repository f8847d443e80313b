/*
 * Shows a message on the no-permission page naming the form whose query permission changed. The
 * form name comes from the custom parameter that shares the label's key, tipslabelap.
 */
package kd.wtc.wtp.formplugin.web.attfile.rp;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 丢失数据权限时的提示页
 */
public final class AttFileNoPermDefaultPagePlugin extends HRDynamicFormBasePlugin {
    @Override
    public void afterBindData(EventObject eventObject) {
        Label control = (Label) this.getView().getControl("tipslabelap");
        String srcFormName = (String) this.getView().getFormShowParameter().getCustomParam("tipslabelap");
        // If the control is missing or no form name was passed, the label keeps its designed text.
        if (control != null && HRStringUtils.isNotEmpty(srcFormName)) {
            String formFormat = ResManager.loadKDString("对不起，您的\"%1$s\"查询权限已发生变更，无法进行查看，请重新打开页面。",
                    "AttFileNoPermDefaultPagePlugin_0", "wtc-wtp-formplugin", new Object[0]);
            control.setText(String.format(formFormat, srcFormName));
        }
    }
}
