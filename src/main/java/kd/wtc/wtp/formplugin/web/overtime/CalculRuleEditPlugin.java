/*
 * Edits one overtime calculation rule in a child form and hands the result back to the page that
 * opened it, instead of persisting it here. beforeBindData fills the model from the parent's
 * "singleInfo" map and loads two rule-condition custom controls, one for date range and one for
 * limit scope, each with its own replace map. On save, beforeDoOperation validates both condition
 * JSON strings, writes them and their preview text into the model, and may cancel to ask for
 * confirmation. confirmCallBack then reruns save, and afterDoOperation gathers the model values
 * and ChildInfo entries under a cache lock and returns them with the row index to the parent. A
 * page-cache flag keyed by CONFIRM_CALLBACK_ID makes sure the confirmation is asked only once per
 * page.
 */
package kd.wtc.wtp.formplugin.web.overtime;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;
import kd.bos.ext.hr.ruleengine.utils.RuleValidateUtil;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.wtc.wtbs.business.daterange.access.AccessDto;
import kd.wtc.wtbs.business.daterange.access.ConditionDto;
import kd.wtc.wtbs.business.rulecontrol.RuleConditionService;
import kd.wtc.wtbs.common.predata.wtbd.PreDataOtTimeSource;
import kd.wtc.wtbs.common.util.WTCSymbolMultiLanguageUtil;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.formplugin.web.WTCDateRangeNohisEdit;
import kd.wtc.wtp.business.ex.helper.ExKDStringHelper;
import kd.wtc.wtp.business.overtime.OtRuleCalculCacheService;
import kd.wtc.wtp.business.overtime.OverworkRuleUtil;
import kd.wtc.wtp.business.ruleenging.RulePreviewUtil;
import kd.wtc.wtp.common.ot.ChildInfo;

/**
 * Also listens for F7 selection so the base-setting lookup can be filtered before it opens.
 */
public final class CalculRuleEditPlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener {

    private static final Log LOG = LogFactory.getLog(CalculRuleEditPlugin.class);
    private static final String KEY_LIMITFLEX = "limitflex";
    private static final String CONFIRM_CALLBACK_ID = "SaveConfirm";
    /**
     * Two separate service instances, bound to different custom control keys: the first drives the
     * date-range control and the second drives the limit-scope control, so each keeps its own
     * replace map and value.
     */
    private RuleConditionService ruleConditionService = RuleConditionService.getInstance("customcontrolap");
    private RuleConditionService ruleConditionLimitService = RuleConditionService.getInstance("customcontrollimit");

    /**
     * Only fields in this set get the F7 listener in registerListener and the filter in
     * beforeF7Select.
     */
    private static Set<String> propertySet = ImmutableSetUtil.of("otbaseset");


    /**
     * Hooks up the OK button click and the F7 selection; beforeF7Select only fires for fields
     * passed to listenF7 here.
     */
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        Button btnok = this.getControl("btnok");
        btnok.addClickListener(this);
        OverworkRuleUtil.listenF7(propertySet, this.getView(), this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        final String name = args.getProperty().getName();
        // Only a datasource change has an effect: it re-evaluates whether isempchoice may be
        // edited.
        switch (name) {
            case "ruledate":
                Date ruledate = (Date) this.getModel().getValue("ruledate");
                break;
            case "datasource":
                setIsEmpChoice();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        LOG.info("CalculRuleEditPlugin_afterBindData begin beforeBindData");
        super.afterBindData(e);
        // The limit panel starts collapsed and is expanded only when the stored limitscope JSON
        // parses into an AccessDto with at least one condition. An empty string or an empty
        // condition list leaves it collapsed.
        boolean collapse = true;
        Container infoContainer = (Container)this.getView().getControl(KEY_LIMITFLEX);
        String limitConditionJson = (String) this.getModel().getValue("limitscope");
        if (HRStringUtils.isNotEmpty(limitConditionJson)){
            AccessDto accessDto = SerializationUtils.fromJsonString(limitConditionJson, AccessDto.class);
            List<ConditionDto> conditionList = accessDto.getConditionList();
            if (!CollectionUtils.isEmpty(conditionList)){
                collapse = false;
            }
        }
        infoContainer.setCollapse(collapse);
    }

    @Override
    public void beforeBindData(EventObject event) {
        // Runs before binding, so the model is filled from the parent's parameters first and the
        // condition controls then read the filled limitscope and daterangecondition values.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        Map<String, Object> map = (Map<String, Object>) formShowParameter.getCustomParam("singleInfo");
        Object effStartDate = formShowParameter.getCustomParam("bsed");
        // A bsed custom parameter is applied first, but when singleInfo is given its bsed entry
        // overwrites it, even if that entry is null.
        if (null != effStartDate) {
            this.getModel().setValue("bsed", formShowParameter.getCustomParam("bsed"));
        }
        boolean isEmpChoice =false;
        Long dataSourceId = null;
        // singleInfo carries an existing rule's values. Without it, the form starts a fresh rule
        // and only createorg is set, from the current request's organization.
        if (map != null) {
            // ottype is copied only outside ADDNEW status, so a new rule keeps the ottype the
            // model already holds.
            if (!OperationStatus.ADDNEW.equals(status)) {
                this.getModel().setValue("ottype", map.get("ottype"));
            }
            this.getModel().setValue("calculname", map.get("calculname"));
            this.getModel().setValue("calculdes", map.get("calculdes"));
            this.getModel().setValue("otbaseset", map.get("otbaseset"));
            this.getModel().setValue("otchangeset", map.get("otchangeset"));
            this.getModel().setValue("otsystem", map.get("otsystem"));
            this.getModel().setValue("datasource", map.get("datasource"));
            this.getModel().setValue("limitscope", map.get("limitscope"));
            this.getModel().setValue("daterangecondition", map.get("daterangecondition"));
            this.getModel().setValue("originalprj", map.get("originalprj"));
            this.getModel().setValue("createorg", map.get("createorg"));
            this.getModel().setValue("bsed",map.get("bsed"));
            this.getModel().setValue("isempchoice", map.get("isempchoice"));
            // The row's compensation, sent under CHILD_PARAM, fills the compensation fields.
            OverworkRuleUtil.synChildInfoToView(this.getView());
            // Only a Boolean.TRUE entry counts; a missing or non-Boolean entry gives false.
            isEmpChoice = Boolean.TRUE.equals(map.get("isempchoice"));
            // Read back from the model after setValue so it reflects the resolved datasource
            // object; null when none is set.
            dataSourceId = Optional.ofNullable(this.getModel().getDataEntity().getDynamicObject("datasource"))
                    .map(dy -> (Long) dy.getPkValue()).orElseGet(() -> null);
        } else {
            this.getModel().setValue("createorg", RequestContext.get().getOrgId());
        }

        // 日期范围 自定义控件
        Map<String, String> replaceMap = Maps.newHashMapWithExpectedSize(2);
        replaceMap.put("daterange.wtp_otdaterangestd","daterange.wtbd_stddaterange");
        this.ruleConditionService.setView(this.getView()).setReplaceText(replaceMap);
        // 限定条件 自定义控件
        Map<String, String> replaceLimitMap = Maps.newHashMapWithExpectedSize(2);
        // Limit-scope pairs: each wtp_limitscope field path is matched with a field of an hrpi_ or
        // wtp_attfilebase entity for the limit control.
        replaceLimitMap.put("limitscope.wtp_limitscope.age", "pernontsprop.hrpi_employee.age");
        replaceLimitMap.put("limitscope.wtp_limitscope.gender.id", "pernontsprop.hrpi_employee.gender.id");
        replaceLimitMap.put("limitscope.wtp_limitscope.beginservicedate", "pernontsprop.hrpi_empjobrel.joinworktime");
        replaceLimitMap.put("limitscope.wtp_limitscope.entrydate", "trialperiod.hrpi_empentrel.entrydate");
        replaceLimitMap.put("limitscope.wtp_limitscope.regulardate", "trialperiod.hrpi_trialperiod.realendate");
        replaceLimitMap.put("limitscope.wtp_limitscope.laborrelstatus.id", "empentrel.hrpi_empentrel.laborrelstatus.id");
        replaceLimitMap.put("limitscope.wtp_limitscope.joblevel.id", "empjobrel.hrpi_empjobrel.joblevel.id");
        replaceLimitMap.put("limitscope.wtp_limitscope.jobgrade.id", "empjobrel.hrpi_empjobrel.jobgrade.id");
        replaceLimitMap.put("limitscope.wtp_limitscope.obseq.id", "empjobrel.hrpi_empjobrel.jobseq.id");
        replaceLimitMap.put("limitscope.wtp_limitscope.dependencytype.id", "attfilebase.wtp_attfilebase.dependencytype.id");
        replaceLimitMap.put("limitscope.wtp_limitscope.workplace.id", "attfilebase.wtp_attfilebase.workplace.id");
        this.ruleConditionLimitService.setView(this.getView()).setReplaceText(replaceLimitMap);
        // Values are pushed into the controls only after their replace maps are set, and they are
        // read from the model, so they carry the singleInfo values copied above.
        this.ruleConditionLimitService.setView(this.getView()).setValue((String) this.getModel().getValue("limitscope"));
        this.ruleConditionService.setView(this.getView()).setValue((String) this.getModel().getValue("daterangecondition"));
        // In EDIT status, a rule whose data source is PD_1030_S and that does not already allow
        // employee choice gets isempchoice disabled. If it does allow choice, the field stays
        // enabled, and the save path asks to switch it off.
        if(OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())){
            if (PreDataOtTimeSource.PD_1030_S.equals(dataSourceId) && !isEmpChoice) {
                this.getView().setEnable(Boolean.FALSE, new String[]{ "isempchoice"});
            }
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs evt) {
        if (evt.getSource() instanceof AbstractOperate) {
            AbstractOperate op = (AbstractOperate) evt.getSource();
            String operateKey = op.getOperateKey();
            // After a successful save operation, the edited values are packed into a map for the
            // parent rather than stored by this form.
            if ("save".equals(operateKey)) {
                // 将数据带回主页面
                final Map<String, Object> returnData = new HashMap<>(16);
                returnData.put("ottype", this.getModel().getValue("ottype"));
                returnData.put("calculname", this.getModel().getValue("calculname"));
                returnData.put("calculdes", this.getModel().getValue("calculdes"));
                returnData.put("otbaseset", this.getModel().getValue("otbaseset"));
                returnData.put("otchangeset", this.getModel().getValue("otchangeset"));
                returnData.put("otsystem", this.getModel().getValue("otsystem"));
                returnData.put("datasource", this.getModel().getValue("datasource"));
                returnData.put("limitscope", this.getModel().getValue("limitscope"));
                returnData.put("daterangecondition", this.getModel().getValue("daterangecondition"));
                returnData.put("isempchoice",this.getModel().getValue("isempchoice"));
                // 带回行号
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                // rowIndex comes from the opener so the parent can place the data back into the
                // same entry row; it is null if not supplied.
                Integer rowIndex = (Integer) formShowParameter.getCustomParam("rowIndex");
                returnData.put("rowIndex", rowIndex);
                // Decides below how the ChildInfo list is built.
                Boolean isEmpChoice = (Boolean) this.getModel().getValue("isempchoice");

                List<ChildInfo> childInfos = new ArrayList<>(10);
                // 同步ChildInfo
                final OtRuleCalculCacheService cacheService = new OtRuleCalculCacheService(getView());

                // The cache lock guards the shared ChildInfo list. When the lock cannot be taken,
                // the tip is shown and nothing is returned, so the form stays open.
                boolean lock = cacheService.getLock();
                if(!lock) {
                    this.getView().showTipNotification(cacheService.getTip());
                    return;
                }

                try {
                    // Without employee choice, a single ChildInfo is filled from this view. With
                    // it, every cached ChildInfo is refreshed from its own child page, found by
                    // page id, so the list has one entry per cached page.
                    if (!isEmpChoice) {
                        // Starts from the row's own sub-row, so that sub-row keeps its id and is changed in place.
                        ChildInfo childInfo = cacheService.getChildInfoListWithLock().stream().findFirst().orElseGet(ChildInfo::new);
                        OverworkRuleUtil.synViewValToChildInfo(this.getView(), childInfo);
                        childInfos.add(childInfo);
                    } else {
                        List<ChildInfo> childInfosList = cacheService.getChildInfoListWithLock();
                        for (ChildInfo childInfo : childInfosList) {
                            IFormView childView = this.getView().getView(childInfo.getPageId());
                            OverworkRuleUtil.synViewValToChildInfo(childView, childInfo);
                            childInfos.add(childInfo);
                        }
                    }
                    // The data is handed to the parent, and the parent is sent its action, before
                    // this view closes.
                    returnData.put("CHILD_PARAM", childInfos);
                    this.getView().returnDataToParent(returnData);
                    this.getView().sendFormAction(this.getView().getParentView());
                    this.getView().close();
                } finally {
                    // Releasing in finally frees the lock even when returning the data or closing
                    // throws.
                    cacheService.unLock();
                }

            }
        }
    }


    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs evt) {
        if (evt.getSource() instanceof AbstractOperate) {
            AbstractOperate op = (AbstractOperate) evt.getSource();
            String operateKey = op.getOperateKey();
            if ("save".equals(operateKey)) {
                // Both condition strings are read from the custom controls, not from the model, so
                // the controls' current edits are what gets validated.
                String conditionJson = this.ruleConditionLimitService.setView(this.getView()).getValue();

                String dateConditionJson = this.ruleConditionService.setView(this.getView()).getValue();
                // A condition containing the is_or_isSub operator is rejected outright. Date range
                // and limit scope are each checked for it, with their own tips.
                if (dateConditionJson != null && dateConditionJson.contains("is_or_isSub")) {
                    this.getView().showTipNotification(ExKDStringHelper.gradeDateError());
                    evt.setCancel(true);
                    return;
                }
                // When this date-range check returns false, save processing stops here without the
                // later checks.
                if(!WTCDateRangeNohisEdit.validCondition(this.getView(), evt, dateConditionJson)){
                    return;
                }
                if (conditionJson != null && conditionJson.contains("is_or_isSub")) {
                    this.getView().showTipNotification(ExKDStringHelper.gradeLimitError());
                    evt.setCancel(true);
                    return;
                }
                final String limitScopeTip = ResManager.loadKDString("限定条件：",
                        "CalculRuleEditPlugin_0", "wtc-wtp-formplugin", new Object[0]);
                final String dateRangeTip = ResManager.loadKDString("日期范围：",
                        "OverWorkRuleEdit_12", "wtc-wtp-formplugin", new Object[0]);
                // Each call validates one condition and, if it is valid, stores the JSON and its
                // readable preview: the limit preview goes into calculdes and the date-range
                // preview into calculname. A failure cancels evt but does not return, so the
                // second condition is still checked.
                synToJsonCondition(conditionJson, evt, limitScopeTip, "limitscope", "calculdes");
                synToJsonCondition(dateConditionJson, evt, dateRangeTip, "daterangecondition", "calculname");
                Long dataSourceId = Optional.ofNullable(this.getModel().getDataEntity().getDynamicObject("datasource")).map(dy -> (Long) dy.getPkValue()).orElseGet(()->null);

                // The flag set by confirmCallBack skips this check on the rerun save. Example:
                // first save in EDIT with PD_1030_S and isempchoice true gives no flag, so the
                // dialog shows and save is cancelled. On Yes, isempchoice becomes false, the flag
                // becomes "1", and save reruns past this check.
                if(!"1".equals(this.getView().getPageCache().get(CONFIRM_CALLBACK_ID)) && OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())){
                    if (PreDataOtTimeSource.PD_1030_S.equals(dataSourceId) && Boolean.TRUE.equals(this.getModel().getValue("isempchoice"))) {
                        this.getView().showConfirm(ResManager.loadKDString("当【加班时数来源】为“打卡”，会默认关闭员工可自选补偿方式，只保留1条补偿方式，确定继续？", "CalculRuleEditPlugin_1", "wtc-wtp-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_CALLBACK_ID, this));
                        evt.setCancel(true);
                    }
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Only a Yes result on the SaveConfirm dialog acts. It clears and disables isempchoice,
        // sets the page-cache flag so beforeDoOperation does not ask again, and then triggers save
        // once more.
        if(CONFIRM_CALLBACK_ID.equals(event.getCallBackId()) && MessageBoxResult.Yes.equals(event.getResult())){
            this.getModel().setValue("isempchoice",Boolean.FALSE);
            this.getView().setEnable(Boolean.FALSE, new String[]{ "isempchoice"});
            this.getView().getPageCache().put(CONFIRM_CALLBACK_ID, "1");
            this.getView().invokeOperation("save");
        }
    }

    /**
     * 编辑校验
     *
     * @param conditionJson
     * @param evt
     */
    private void synToJsonCondition(String conditionJson, final BeforeDoOperationEventArgs evt, final String showTip, String keyJson, String keyDesc) {
        // An empty condition clears both the description field and the JSON field. A non-empty
        // one is validated with the strict flag. On success, both
        // preview and JSON are written; on failure, the model is left as it was.
        if (!HRStringUtils.isEmpty(conditionJson)) {
            RuleValidateInfo info = RuleValidateUtil.validCondition(conditionJson, true);
            if (showErrorNotification(this.getView(), evt, info, showTip)) {
                final String conditionPreviewStr = RulePreviewUtil.getConditionPreviewStr(conditionJson);
                this.getModel().setValue(keyDesc, conditionPreviewStr);
                this.getModel().setValue(keyJson, conditionJson);
            }
        } else {
            this.getModel().setValue(keyDesc, "");
            this.getModel().setValue(keyJson, conditionJson);
        }
    }

    /**
     * Returns the validation result. On failure, it cancels the operation when args is given and
     * shows tipFix followed by all messages joined with the common separator symbol.
     */
    private boolean showErrorNotification(final IFormView view, final BeforeDoOperationEventArgs args, final RuleValidateInfo info, final String tipFix) {
        if (!info.isSuccess()) {
            final List<String> msgList = info.getMsgList();
            if (args != null) {
                args.setCancel(true);
            }
            view.showTipNotification(tipFix + String.join(WTCSymbolMultiLanguageUtil.getCommonSymbol(), msgList));
        }
        return info.isSuccess();
    }




    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Applies the OverworkRuleUtil filter only to F7 fields listed in propertySet.
        Control source = (Control)beforeF7SelectEvent.getSource();
        String key = source.getKey();
        if(propertySet.contains(key)) {
            OverworkRuleUtil.setFilter(propertySet, getView(), beforeF7SelectEvent);
        }
    }


    /**
     * 设置可自选补偿方式是否可编辑
     */
    private void setIsEmpChoice(){
        // Data source PD_1030_S forces isempchoice to false and locks it. Any other value,
        // including no data source, re-enables the field without changing its value.
        Long pkValue = Optional.ofNullable(this.getModel().getDataEntity().getDynamicObject("datasource")).map(dy -> (Long) dy.getPkValue()).orElseGet(()->null);
        if (PreDataOtTimeSource.PD_1030_S.equals(pkValue)) {
            this.getModel().setValue("isempchoice",Boolean.FALSE);
            this.getView().setEnable(Boolean.FALSE, new String[]{ "isempchoice"});
        } else {
            this.getView().setEnable( Boolean.TRUE, new String[]{ "isempchoice"});
        }
    }
}
