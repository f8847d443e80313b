/*
 * Stand-in for the attendance base app's date-range edit plugin (for records without history).
 * validCondition checks a date-range condition JSON with the rule engine before a save: when it
 * is wrong the operation is cancelled with a tip that lists the reasons, and false comes back. No
 * condition passes.
 */
package kd.wtc.wtbs.formplugin.web;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;
import kd.bos.ext.hr.ruleengine.utils.RuleValidateUtil;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.wtc.wtbs.common.util.WTCSymbolMultiLanguageUtil;

public class WTCDateRangeNohisEdit {

    public static boolean validCondition(IFormView view, BeforeDoOperationEventArgs args, String conditionJson) {
        RuleValidateInfo info = RuleValidateUtil.validCondition(conditionJson, false);
        if (info.isSuccess()) {
            return true;
        }
        args.setCancel(true);
        view.showTipNotification(ResManager.loadKDString("日期范围：", "WTCDateRangeNohisEdit_0", "wtc-wtbs-formplugin")
                + String.join(WTCSymbolMultiLanguageUtil.getCommonSymbol(), info.getMsgList()));
        return false;
    }
}
