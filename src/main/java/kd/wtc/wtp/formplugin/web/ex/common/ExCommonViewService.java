/*
 * A shared check on the effective-date field bsed of the view's data entity. When the date is
 * empty, it shows a tip and returns false so the calling operation can stop.
 */
package kd.wtc.wtp.formplugin.web.ex.common;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;

/**
 * 配置界面的公共校验。
 */
public final class ExCommonViewService {

    private ExCommonViewService() {
    }

    /**
     * 生效日期（bsed）未填写时提示并返回 false。
     */
    public static boolean checkBeSd(IFormView view) {
        if (view.getModel().getDataEntity().getDate("bsed") == null) {
            view.showTipNotification(ResManager.loadKDString("请按要求填写“生效日期”。", "ExCommonViewService_0",
                    "wtc-wtp-formplugin"));
            return false;
        }
        return true;
    }
}
