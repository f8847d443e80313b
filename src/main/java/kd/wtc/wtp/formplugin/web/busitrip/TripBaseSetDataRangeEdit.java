/*
 * Connects a rule-condition control, handled by a RuleConditionService for "customcontrolap", to
 * the daterangecondition field, which holds the condition as a JSON string. New data starts with
 * an empty condition, except on the copy-version history page. Before binding, the plugin
 * registers replacement text and loads the stored JSON into the control. On save, it checks the
 * control's JSON and writes it back to the field. After binding, and after submit- or audit-type
 * operations, it sets the control to edit or view based on the history lock state.
 */
package kd.wtc.wtp.formplugin.web.busitrip;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;
import kd.bos.ext.hr.ruleengine.utils.RuleValidateUtil;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.wtc.wtbs.business.history.service.WTCHisService;
import kd.wtc.wtbs.business.rulecontrol.RuleConditionService;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtbs.formplugin.util.WTCFormUtils;
import kd.wtc.wtp.business.ex.helper.ExKDStringHelper;

/**
 * @Description 条件设置适用日期范围界面插件
 */
public final class TripBaseSetDataRangeEdit extends HRDataBaseEdit {


    /*
    条件设置服务
     */
    private RuleConditionService ruleConditionService = RuleConditionService.getInstance("customcontrolap");

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter showParameter = this.getView().getFormShowParameter();
        if (showParameter != null) {
            // On the copy-version page the copied condition is kept; returning early stops the
            // reset below from wiping it.
            if (WTCHisService.getHisPage(showParameter).equals(HisPageEnum.COPY_VERSION_PAGE)) {
                return;
            }
        }
        // The control, the stored field and the service's own state are all reset, so a new record
        // has no leftover condition.
        ruleConditionService.setView(this.getView()).setValue("");
        this.getModel().setValue("daterangecondition", null);
        ruleConditionService.clear();
    }

    /**
     * The body is empty and does not call super, so the base class's property-change handling does
     * not run on this form.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
    }

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        Map<String,String> replaceMap = Maps.newHashMapWithExpectedSize(2);
        replaceMap.put("simpledaterange.wtp_travelsimpledaterange", "simpledaterange.wtbd_stddaterange");
        // The service is given one text pair and substitutes the second string wherever the first
        // appears.
        ruleConditionService.setView(this.getView()).setReplaceText(replaceMap);

        String dateRangeConditionJson = this.getModel().getDataEntity().getString("daterangecondition");
        // A blank stored condition leaves the control as it is, for example still empty after
        // afterCreateNewData.
        if (StringUtils.isNotBlank(dateRangeConditionJson)) {
            ruleConditionService.setView(this.getView()).setValue(dateRangeConditionJson);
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
        if (WTCFormUtils.isSave(args)) {
            String dateRangeConditionJson = ruleConditionService.setView(this.getView()).getValue();
            // A condition containing "is_or_isSub" is rejected before general validation and the
            // save is cancelled; a null JSON skips this check and goes straight to validCondition.
            if (dateRangeConditionJson != null && dateRangeConditionJson.contains("is_or_isSub")) {
                this.getView().showTipNotification(ExKDStringHelper.gradeError());
                args.setCancel(true);
                return;
            }
            RuleValidateInfo info = RuleValidateUtil.validCondition(dateRangeConditionJson, false);
            if (!info.isSuccess()) {
                // 存在错误，返回
                List<String> msgList = info.getMsgList();
                args.setCancel(true);
                String dateRangeTip = ResManager.loadKDString("适用日期范围:", "TripBaseSetDataRangeEdit_01", "wtc-wtp-formplugin");
                // Validation messages are joined with commas after a prefix; for example, messages
                // a and b give "适用日期范围:a,b".
                this.getView().showTipNotification(dateRangeTip + String.join(",", msgList));
                return;
            }
            // The JSON is written to the field only after both checks pass, so a saved record
            // always holds a condition that passed validation.
            this.getModel().setValue("daterangecondition", dateRangeConditionJson);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if(operationResult != null && operationResult.isSuccess()){
            String operateKey = afterDoOperationEventArgs.getOperateKey();
            // Only these state-changing operations re-check the lock; a plain save does not change
            // whether the control can be edited.
            List<String> lockArray = Lists.newArrayList("submit","unsubmit","audit","unaudit","confirmchange");
            if (lockArray.contains(operateKey)) {
                lockCondition();
            }
        }

    }

    /**
     * 根据锁定状态设置条件控件的页面状态
     */
    private void lockCondition(){
        // The control defaults to edit and switches to view only when WTCHisService reports the
        // page as locked.
        String pageState = "edit";
        boolean lock = WTCHisService.isLock(this.getView());
        if(lock){
            pageState="view";
        }
        ruleConditionService.setView(this.getView()).setPageState(pageState);
    }

}
