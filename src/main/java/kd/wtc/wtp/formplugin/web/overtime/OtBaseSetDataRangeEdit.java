/*
 * Maintains the date-range condition of a history-tracked base record through one rule-condition
 * custom control. On new non-history or new-version pages, both the control and daterangecondition
 * are cleared. On bind, the control gets its replace map and the stored JSON, and on save the
 * control's JSON is checked and copied into daterangecondition. After binding, and after a
 * successful status change, the control switches between view and edit according to the history
 * lock.
 */
package kd.wtc.wtp.formplugin.web.overtime;

import java.util.EventObject;
import java.util.Map;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;
import kd.bos.ext.hr.ruleengine.utils.RuleValidateUtil;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.wtc.wtbs.business.history.service.WTCHisService;
import kd.wtc.wtbs.business.rulecontrol.RuleConditionService;
import kd.wtc.wtbs.common.util.WTCSymbolMultiLanguageUtil;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtbs.formplugin.util.WTCFormUtils;
import kd.wtc.wtp.business.ex.helper.ExKDStringHelper;

public final class OtBaseSetDataRangeEdit extends HRDataBaseEdit {

    private RuleConditionService ruleConditionService = RuleConditionService.getInstance("customcontrolap");

    @Override
    public void propertyChanged(final PropertyChangedArgs evt) {

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        HisPageEnum hisPage = WTCHisService.getHisPage(this.getView().getFormShowParameter());
        // Other history page kinds keep the condition they were opened with.
        if (HisPageEnum.NOT_HIS_PAGE == hisPage || HisPageEnum.NEW_VERSION_PAGE == hisPage){
            this.ruleConditionService.setView(this.getView()).setValue("");
            this.getModel().setValue("daterangecondition", null);
        }
    }

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        Map<String, String> replaceMap = Maps.newHashMapWithExpectedSize(2);
        replaceMap.put("otsimpledaterange.wtp_otsimpledaterangestd","otsimpledaterange.wtbd_stddaterange");
        this.ruleConditionService.setView(this.getView()).setReplaceText(replaceMap);

        String dateRangeConditionJson = this.getModel().getDataEntity().getString("daterangecondition");
        // A blank stored condition is not pushed, leaving the control as afterCreateNewData or its
        // default left it.
        if (StringUtils.isNotBlank(dateRangeConditionJson)){
            this.ruleConditionService.setView(this.getView()).setValue(dateRangeConditionJson);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        lockCondition();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only save operations are validated here.
        if(!WTCFormUtils.isSave(args)){
            return;
        }
        String dateRangeConditionJson = ruleConditionService.setView(this.getView()).getValue();
        if (dateRangeConditionJson != null && dateRangeConditionJson.contains("is_or_isSub")) {
            this.getView().showTipNotification(ExKDStringHelper.gradeError());
            args.setCancel(true);
            return;
        }

        // Validated with the non-strict flag; a failing result cancels save and shows all messages
        // joined by the common symbol.
        RuleValidateInfo info = RuleValidateUtil.validCondition(dateRangeConditionJson, false);
        if (!info.isSuccess()) {
            args.setCancel(true);
            this.getView().showTipNotification(String.join(WTCSymbolMultiLanguageUtil.getCommonSymbol(), info.getMsgList()));
            return;
        }
        // Written only after both checks pass, so the model receives only a condition that passed
        // validation.
        this.getModel().setValue("daterangecondition", dateRangeConditionJson);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if(operationResult == null || !operationResult.isSuccess()){
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only these status-changing operations can alter the lock, so only they refresh the
        // control state. Other operations and failed results are ignored.
        if (!Lists.newArrayList("submit","unsubmit","audit","unaudit","confirmchange").contains(operateKey)){
            return;
        }
        lockCondition();
    }

    private void lockCondition(){
        // The control is read-only while WTCHisService reports the record locked, and editable
        // otherwise.
        String pageState = WTCHisService.isLock(getView()) ? "view" : "edit";
        this.ruleConditionService.setView(this.getView()).setPageState(pageState);
    }
}
