/*
 * Stand-in for the attendance apps' form helpers. setTips reads the enabled tip configured for a form (entity wtbs_tipsconfig: formid, content, enable) and shows it in the form's 'tips' label, or hides the label when none is configured.
 */
package kd.wtc.wtbs.formplugin.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class WTCFormUtils {

    private WTCFormUtils() {
    }

    public static void setTips(IFormView view, String formId) {
        DynamicObject tip = QueryServiceHelper.queryOne("wtbs_tipsconfig", "content",
                new QFilter[] {new QFilter("formid", "=", formId), new QFilter("enable", "=", "1")});
        boolean shown = tip != null && tip.getString("content") != null && !tip.getString("content").isEmpty();
        if (shown) {
            Label label = view.getControl("tips");
            label.setText(tip.getString("content"));
        }
        view.setVisible(shown, "tips");
    }
}
