/*
 * Drives the card that edits one rule of the rule-engine list, which is its parent view. Binding
 * loads the scene and policy into the RuleCondition and RuleResult controls. When the show
 * parameters carry an existing rule row, its number, name, description, condition and result are
 * loaded too. On save the controls' JSON is copied into the "conditions" and "results" fields and
 * validated together with the effective date. A name already used by another row of the parent's
 * "entryrulelist" is rejected. A successful save returns conditions, results, a JSON of the whole
 * entity and the Base64-serialized name and description to the parent view. Picking a "ruledate"
 * pushes the formatted date into both controls.
 */
package kd.wtc.wtp.formplugin.web.ruleenging;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.hr.ruleengine.controls.RuleCondition;
import kd.bos.ext.hr.ruleengine.controls.RuleResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRBaseDataCommonEdit;
import kd.wtc.wtbs.common.util.WTCCollectionIndexUtil;
import kd.wtc.wtbs.common.util.WTCSerializationUtils;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtp.business.ruleenging.RuleEngingService;
import kd.wtc.wtp.common.constants.RuleEngingConstants;

/**
 * 规则引擎设置卡片
 */
public final class RuleEngingSetPlugin extends HRBaseDataCommonEdit {

    private RuleCondition getRuleCondition() {
        return (RuleCondition) getControl("ruleconditionap");
    }

    private RuleResult getRuleResult() {
        return (RuleResult) getControl("ruleresultap");
    }

    @Override
    public void beforeBindData(EventObject evt) {
        // 规则设置卡片规则条件和结果控件赋值
        FormShowParameter parameter = getView().getFormShowParameter();
        // 未传场景时不处理
        if (!parameter.getCustomParams().containsKey("sceneid")) {
            return;
        }
        String sceneid = parameter.getCustomParam("sceneid").toString();
        getRuleCondition().setScene(sceneid);
        String policyId = parameter.getCustomParam("policyid").toString();
        getRuleCondition().setPolicy(policyId);
        // 默认规则编码
        String ruleName = RuleEngingService.getRuleName();
        ruleName = fillDataByViewAndEdit(parameter, ruleName);
        getModel().setValue("number", ruleName);
        //设置返回结果数据
        getRuleResult().setScene(sceneid);
        setTips();
        // 人为设置值改变了为 true 需要清除
        this.getModel().setDataChanged(false);
    }

    private void setTips() {
        // Tips come from the page cache of the grandparent view; an empty value hides the
        // "tipsflex" panel instead of filling the field.
        String tips = this.getView().getParentView().getParentView().getPageCache().get("tips");
        if (HRStringUtils.isEmpty(tips)) {
            getView().setVisible(Boolean.FALSE, "tipsflex");
        } else {
            getModel().setValue("tips", tips);
        }
    }

    private String fillDataByViewAndEdit(FormShowParameter parameter, String ruleName) {
        // The parameter is one rule row as a map keyed rulenumber, rulename, filtercondition,
        // filterresult and ruledescript. String.valueOf turns a missing rulenumber, condition or
        // result into the text "null".
        Object customParam = parameter.getCustomParam("entryrulelist");
        if (customParam != null) {
            // 点击编辑，传递设置的参数
            Map<String, Object> ruleMap = (Map<String, Object>) customParam;
            ruleName = String.valueOf(ruleMap.get("rulenumber"));
            getModel().setValue("name", ruleMap.get("rulename"));
            String filterCondition = String.valueOf(ruleMap.get("filtercondition"));
            // 规则条件
            getRuleCondition().setValue(filterCondition);
            String filterResult = String.valueOf(ruleMap.get("filterresult"));
            getRuleResult().setValue(filterResult);
            getModel().setValue("description", ruleMap.get("ruledescript"));
        }
        return ruleName;
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        // 规则设置卡片规则条件和结果控件赋值
        FormShowParameter parameter = getView().getFormShowParameter();
        // 未传场景时不处理
        if (!parameter.getCustomParams().containsKey("sceneid")) {
            return;
        }
        Boolean isLock = (Boolean) parameter.getCustomParam("isLock");
        // 变更编辑，锁定规则引擎设置数据
        if (Boolean.TRUE.equals(isLock)) {
            this.getView().setEnable(Boolean.FALSE, "name", "description");
            this.getRuleResult().setPageState("VIEW");
            this.getRuleCondition().setPageState("VIEW");
            // Save and closepage are hidden and only close is shown, so a locked rule cannot be
            // saved from this card.
            this.getView().setVisible(Boolean.FALSE, "closepage", "save");
            this.getView().setVisible(Boolean.TRUE, "close");
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);

        // Operations whose source is not an AbstractOperate are passed through unchecked.
        if (!(args.getSource() instanceof AbstractOperate)) {
            return;
        }
        final AbstractOperate op = (AbstractOperate) args.getSource();
        final String operateKey = op.getOperateKey();

        if ("save".equals(operateKey)) {
            // 校验条件和结果
            validSave(args);
            // The name check runs even if validSave has already cancelled. The dirty flag is
            // cleared whether or not the save goes ahead.
            this.checkNameRepeat(args);
            // 清除数据变更标识
            this.getModel().setDataChanged(false);
        }
    }

    private void checkNameRepeat(final BeforeDoOperationEventArgs args) {
        String name = String.valueOf(this.getModel().getValue("name"));
        String number = String.valueOf(this.getModel().getValue("number"));
        // A blank name or number skips the duplicate check.
        if (HRStringUtils.isEmpty(name) || HRStringUtils.isEmpty(number)) {
            return;
        }
        final DynamicObjectCollection entryDys = this.getView().getParentView().getModel()
                .getEntryEntity("entryrulelist");
        for (int i = 0; i < entryDys.size(); i++) {
            DynamicObject entryDy = entryDys.get(i);
            // A row conflicts when its rulename matches but its rulenumber differs, so the row
            // being edited never conflicts with itself. Every conflicting row gets a notice with a
            // 1-based row number; a clash at index 2 reports row 3.
            if (!number.equals(entryDy.getString("rulenumber")) && name.equals(entryDy.getString("rulename"))) {
                this.getView().showErrorNotification(ResManager.loadResFormat("“规则名称”与第%s行名称重复。",
                        "RuleEngingSetPlugin_0", "wtc-wtp-formplugin", i + 1));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final String operateKey = args.getOperateKey();
        // Only a successful save returns data. The description and name are multilingual values,
        // serialized to Base64 for the parent.
        if ("save".equals(operateKey) && args.getOperationResult().isSuccess()) {
            // 规则设置卡片，保存后返回数据给规则列表
            DynamicObject pageDy = this.getModel().getDataEntity();
            String conditions = pageDy.getString("conditions");
            String results = pageDy.getString("results");
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(4);
            map.put("conditions", conditions);
            map.put("results", results);
            map.put("ruleDesign", RuleEngingService.convertDynamicObjectToJson(this.getModel().getDataEntity()));
            map.put("description", WTCSerializationUtils.serializeToBase64(pageDy.getLocaleString("description")));
            map.put("name", WTCSerializationUtils.serializeToBase64(pageDy.getLocaleString("name")));
            this.getView().returnDataToParent(map);
        }
    }

    /**
     * The checks run in a fixed order and stop at the first failure: condition JSON, result JSON,
     * effective date against the plan, then customValidator. Each JSON is written to its field
     * before it is checked, so the entity holds what the control showed.
     */
    private void validSave(final BeforeDoOperationEventArgs args) {
        // 校验条件
        String conditionJson = getRuleCondition().getValue();
        this.getModel().setValue("conditions", conditionJson);
        if (!RuleEngingService.validCondition(this.getView(), args, conditionJson)) {
            args.setCancel(true);
            return;
        }
        // 校验结果
        String resultJson = getRuleResult().getValue();
        this.getModel().setValue("results", resultJson);
        if (!RuleEngingService.validRuleResult(this.getView(), args, resultJson)) {
            args.setCancel(true);
            return;
        }
        // 校验生效日期
        final String planFlag = (String) getView().getFormShowParameter().getCustomParam("planFlag");
        // 获取页面生效日期值
        final Date startDate = getView().getParentView().getParentView().getModel().getDataEntity().getDate("bsed");
        final String planName = Objects.requireNonNull(RuleEngingConstants.Plan.getPlanEnum(planFlag))
                .getPlanName().loadKDString();
        final String ruleFormId = RuleEngingConstants.Plan.getRuleFormIdByPlanFlag(planFlag);
        String tips = RuleEngingService.compareBsedWithPlanFirstBsed(resultJson, startDate, ruleFormId, planName,
                ResManager.loadKDString("返回结果", "RuleEngingSetPlugin_1", "wtc-wtp-formplugin", new Object[]{}));
        // A non-empty tips string means the rule failed the check; it is shown as a tip and the
        // save is cancelled.
        if (HRStringUtils.isNotEmpty(tips)) {
            this.getView().showTipNotification(tips);
            args.setCancel(true);
            return;
        }
        tips = RuleEngingService.getInstance().customValidator(resultJson, planFlag, startDate);
        if (HRStringUtils.isNotEmpty(tips)) {
            this.getView().showTipNotification(tips);
            args.setCancel(true);
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // "ruledate" only carries a picked date to the two controls and is emptied afterwards; a
        // null new value returns early.
        if (HRStringUtils.equals("ruledate", key)) {
            // 获取变化日期
            Date newData = (Date) WTCCollectionIndexUtil.getEleFromArr(e.getChangeSet(), 0)
                    .map(ChangeData::getNewValue).orElse(null);
            if (null == newData) {
                return;
            }
            // 获取控件显示的格式
            String dateFormat = this.getView().getPageCache().get("ruleDateFormat");
            if (dateFormat == null) {
                // When the page cache holds no "ruleDateFormat", dates are formatted as
                // yyyy-MM-dd.
                dateFormat = "yyyy-MM-dd";
            }
            String data = HRDateTimeUtils.format(newData, dateFormat);
            getRuleCondition().setDate(data);
            getRuleResult().setDate(data);
            // 清空日期字段
            getModel().setValue("ruledate", null);
        }
    }
}
