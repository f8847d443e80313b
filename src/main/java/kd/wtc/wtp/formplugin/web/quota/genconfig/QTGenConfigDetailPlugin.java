/*
 * Plugin for the child view that edits one quota generation config detail. The parent passes the
 * current values as the configdetail JSON, along with the unit and SPECIAL_QUOTA_TYPE parameters.
 * beforeBindData loads these into the model and into one of two condition controls.
 * SPECIAL_QUOTA_TYPE is read on every call through isParentalLeave, and it decides which condition
 * control, grant rule field and required fields are active. When the sure operation succeeds,
 * afterDoOperation validates the form and the condition, then returnData sends a map back to the
 * parent and closes the view.
 */
package kd.wtc.wtp.formplugin.web.quota.genconfig;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FieldTip;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.wtc.wtbs.business.history.service.WTCHisService;
import kd.wtc.wtbs.business.rulecontrol.RuleConditionService;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtp.business.ex.ExConditionFilterService;
import kd.wtc.wtp.business.ex.helper.ExKDStringHelper;
import kd.wtc.wtp.business.ruleenging.RulePreviewUtil;
import kd.wtc.wtp.common.constants.QTGenConfigConstants;
import kd.wtc.wtp.common.enums.QtTypeUnitEnum;
import kd.wtc.wtp.formplugin.web.ex.common.ExConfigViewService;

public final class QTGenConfigDetailPlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener, QTGenConfigConstants {

    /**
     * Two condition services bound to different controls. Each read or write first calls setView,
     * and isParentalLeave picks which one is used, so the other control stays hidden and
     * untouched.
     */
    private RuleConditionService ruleConditionService = RuleConditionService.getInstance(KEY_CONDITION_CTRL);
    private RuleConditionService plConditionService = RuleConditionService.getInstance(KEY_PL_CONDITION_CTRL);

    /**
     * 特殊额度类型的自定义参数键，值为 "A" 时表示带薪假
     */
    private static final String SPECIAL_QUOTA_TYPE = "SPECIAL_QUOTA_TYPE";
    /**
     * These keys serve both as the service instance keys above and as the control keys toggled in
     * setConditionCtrlVisibility.
     */
    private static final String KEY_CONDITION_CTRL = "conditionfilterlap";
    private static final String KEY_PL_CONDITION_CTRL = "plconditionfilterlap";

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // 查看状态只显示关闭按钮，否则显示取消和确定按钮
        boolean isView = OperationStatus.VIEW == status;
        getView().setVisible(isView, new String[]{"close"});
        getView().setVisible(!isView, new String[]{"cancel", "sure"});
        // 设置单位标签
        String unit = (String) getView().getFormShowParameter().getCustomParam("unit");
        Label unitLabel = getView().getControl("unit");
        // The unit code from the open parameters is shown as its description; returnData reads the
        // same code again to build the result text.
        unitLabel.setText(QtTypeUnitEnum.getRetDesc(unit));

        IFormView parentView = getView().getParentView();
        // 父界面存在时设置创建组织
        if (parentView != null) {
            // Copies the parent's createorg so the child model carries the same organization value
            // as the parent.
            getModel().setValue("createorg", parentView.getModel().getValue("createorg"));
        }
        // 填充传参过来的自定义数值
        JSONObject customObject = (JSONObject) getView().getFormShowParameter().getCustomParam("configdetail");
        // Runs before customObject, so the values passed from the parent are applied after it.
        QTGenConfigService.fillSomeAttItem(getView(), getModel());
        if (customObject != null) {
            customObject(customObject);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Visibility is set after binding on every open, so the grant rule field and the condition
        // controls match SPECIAL_QUOTA_TYPE even in view status.
        setGrantRuleVisibility();
        setConditionCtrlVisibility();
        // 父界面已锁定时条件控件只读
        IFormView parentView = getView().getParentView();
        if (parentView == null) {
            return;
        }
        // The visible condition control is switched to view state only when the parent is the
        // wtp_qtgenconfig form and that parent is locked.
        if (HRStringUtils.equals("wtp_qtgenconfig", parentView.getFormShowParameter().getFormId())) {
            if (WTCHisService.isLock(parentView)) {
                RuleConditionService conditionService = isParentalLeave() ? plConditionService : ruleConditionService;
                conditionService.setView(getView()).setPageState(OperationStatus.VIEW.name());
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Container conFlex = getView().getControl("confitionflex");
        if (conFlex != null) {
            JSONObject customObject = (JSONObject) getView().getFormShowParameter().getCustomParam("configdetail");
            // Collapsed by default, and expanded only when the passed condition is non-empty and
            // differs from the unlimited string. For example, a null configdetail or a condition
            // equal to getUnLimitStr() keeps it collapsed.
            boolean isCollapse = true;
            if (customObject != null) {
                String condition = customObject.getString("conditionfilter");
                boolean haveCondition = HRStringUtils.isNotEmpty(condition)
                        && !HRStringUtils.equals(condition, ExConditionFilterService.getUnLimitStr());
                // 如果传过来的条件不为空，那么条件区域默认展开
                isCollapse = !haveCondition;
            }
            conFlex.setCollapse(isCollapse);
        }
    }

    /**
     * 设置父界面自定义传过来的值
     */
    private void customObject(JSONObject customObject) {
        JSONObject resultAttItem = customObject.getJSONObject("resultattitem");
        // Reference fields arrive as nested JSON objects, and only their id is stored; a missing
        // object clears the field to null.
        getModel().setValue("resultattitem", resultAttItem != null ? resultAttItem.getLong("id") : null);
        // Prefers itemvalue and falls back to value, which is the key returnData uses when sending
        // the amount back, so a detail reopened with that map still fills the amount.
        BigDecimal value = customObject.getBigDecimal("itemvalue") != null? customObject.getBigDecimal("itemvalue") : customObject.getBigDecimal("value");
        getModel().setValue("itemvalue", value);
        JSONObject usableAttItem = customObject.getJSONObject("usableattitem");
        getModel().setValue("usableattitem", usableAttItem != null ? usableAttItem.getLong("id") : null);
        JSONObject enjoyAttItem = customObject.getJSONObject("enjoyattitem");
        getModel().setValue("enjoyattitem", enjoyAttItem != null ? enjoyAttItem.getLong("id") : null);
        JSONObject roundRule = customObject.getJSONObject("roundrule");
        getModel().setValue("roundrule", roundRule != null ? roundRule.getLong("id") : null);
        JSONObject qualification = customObject.getJSONObject("qualification");
        getModel().setValue("qualification", qualification != null ? qualification.getLong("id") : null);
        String grantRule = customObject.getString("grantrule");
        // An empty grant rule leaves the model's current value in place instead of clearing it.
        if (HRStringUtils.isNotEmpty(grantRule)) {
            getModel().setValue("grantrule", grantRule);
        }
        // 设置条件
        String condition = customObject.getString("conditionfilter");
        boolean haveCondition = HRStringUtils.isNotEmpty(condition)
                && !HRStringUtils.equals(condition, ExConditionFilterService.getUnLimitStr());
        // 是非带薪假的设置普通条件
        if (haveCondition && !isParentalLeave()) {
            Map<String, String> replaceMap = Maps.newHashMapWithExpectedSize(16);
            // Each key keeps its double quotes, so "age" and "workage" are separate entries that
            // target quoted field keys in the condition JSON.
            replaceMap.put("\"companyage\"", "\"CT_1300_S.entservicelen\"");
            replaceMap.put("\"age\"", "\"CT_1300_S.hrpi_employee.age\"");
            replaceMap.put("\"workage\"", "\"CT_1300_S.servicelen\"");
            // The replacement text is set before the value so it is in place when setValue
            // receives the condition.
            ruleConditionService.setView(getView()).setReplaceText(replaceMap);
            ruleConditionService.setView(getView()).setValue(condition);
            // 带薪假设置特殊条件
        } else if (isParentalLeave()) {
            plConditionService.setView(getView()).setValue(condition);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        super.propertyChanged(propertyChangedArgs);
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // The null checks let the plugin run on forms that lack some of these controls.
        Button button = getView().getControl("sure");
        if (button != null) {
            button.addClickListener(this);
        }
        // All four base data fields route to beforeF7Select, which picks the filter by control
        // key.
        BasedataEdit attItem = getView().getControl("resultattitem");
        if (attItem != null) {
            attItem.addBeforeF7SelectListener(this);
        }
        BasedataEdit enjoyAttItem = getView().getControl("enjoyattitem");
        if (enjoyAttItem != null) {
            enjoyAttItem.addBeforeF7SelectListener(this);
        }
        BasedataEdit qulification = getView().getControl("qualification");
        if (qulification != null) {
            qulification.addBeforeF7SelectListener(this);
        }
        BasedataEdit usableAttItem = getView().getControl("usableattitem");
        if (usableAttItem != null) {
            usableAttItem.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The three time item fields share one filter and qualification has its own; any other key
        // adds no filter.
        String key = ((Control) beforeF7SelectEvent.getSource()).getKey();
        if (StringUtils.equalsAny(key, "resultattitem", "enjoyattitem", "usableattitem")) {
            // 设置时间项目的过滤条件
            beforeF7SelectEvent.addCustomQFilter(QTGenConfigService.getAttItemQFilter(getView()));
        } else if (StringUtils.equals(key, "qualification")) {
            // 设置资格项目的过滤条件
            beforeF7SelectEvent.addCustomQFilter(QTGenConfigService.getQualificationQFilter(getView()));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (WTCStringUtils.equals(operateKey, "sure")) {
            // Validation runs only after the platform operation succeeded, and a null result
            // counts as failure.
            if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
                return;
            }
            // The order is check, then checkAttitemEqual, then the condition check. Any failure
            // returns early, leaving the view open with nothing sent to the parent.
            boolean checkResult = check();
            if (!checkResult) {
                return;
            }
            // A true result from checkAttitemEqual aborts the save.
            if (QTGenConfigService.checkAttitemEqual(getModel().getDataEntity(), getView(), "A", null)) {
                return;
            }
            // The condition is read from whichever control isParentalLeave made visible.
            String conditionFilter;
            if (isParentalLeave()) {
                conditionFilter = plConditionService.setView(getView()).getValue();
            } else {
                conditionFilter = ruleConditionService.setView(getView()).getValue();
            }

            // emptyJudge is true when the condition has content, and only then is the JSON
            // validated. The same flag tells returnData whether to send a preview or the unlimited
            // form.
            boolean emptyJudge = ExConditionFilterService.emptyConditionJsonDeal(conditionFilter);
            if (emptyJudge) {
                boolean conditionCheck = QTGenConfigService.checkConditionJson(conditionFilter, getView());
                if (!conditionCheck) {
                    return;
                }
            }
            returnData(emptyJudge, conditionFilter, getView());
        }

    }

    /**
     * 回传值给父界面
     */
    private void returnData(boolean emptyJudge,String conditionFilter, IFormView view) {
        HashMap<String, Object> map = Maps.newHashMapWithExpectedSize(16);
        DynamicObject dataEntity = view.getModel().getDataEntity();
        // 条件及其显示文本
        if (emptyJudge) {
            map.put("conditionfiltershow", RulePreviewUtil.getConditionPreviewStr(conditionFilter));
            map.put("conditionfilter", conditionFilter);
        } else {
            map.put("conditionfiltershow", ExConditionFilterService.getUnLimitStr());
            map.put("conditionfilter", ExConditionFilterService.getEmptyConditionWithRuleId(conditionFilter));
        }
        // 时间项目
        map.put("resultattitem", getModel().getValue("resultattitem"));
        map.put("enjoyattitem", getModel().getValue("enjoyattitem"));
        map.put("usableattitem", getModel().getValue("usableattitem"));
        // 取整规则
        map.put("roundrule", getModel().getValue("roundrule"));
        // 额度
        BigDecimal value = getModel().getValue("itemvalue") != null ? (BigDecimal) getModel().getValue("itemvalue")
                : (BigDecimal) getModel().getValue("value");
        map.put("value", value);
        // 处理结果
        String unitCode = (String) view.getFormShowParameter().getCustomParam("unit");
        // Both display strings are built from the data entity, and the result text also uses the
        // unit code from the open parameters.
        map.put("resultshow", QTGenConfigService.getResultStr(dataEntity, unitCode));
        // 时间项目显示文本
        map.put("attitemshow", QTGenConfigService.getAttItemStr(dataEntity));
        // 资格项目
        map.put("qualification", getModel().getValue("qualification"));
        // 带薪假独有的发放规则
        if (isParentalLeave()) {
            map.put("grantrule", getModel().getValue("grantrule"));
        }
        // 回传值给父界面并关闭
        getView().returnDataToParent(map);
        getView().close();
    }

    /**
     * 校验必填字段
     */
    private boolean check() {
        DynamicObject dataEntity = getModel().getDataEntity();
        List<String> keyList = getCheckColumnList();
        // Both checks always run, so every missing field gets its tip in one pass; valid only ever
        // goes from true to false.
        boolean valid = true;
        if (!ExConfigViewService.check(keyList, dataEntity, getView())) {
            valid = false;
        }
        // 额度不能为空
        if (dataEntity.getBigDecimal("itemvalue") == null) {
            FieldTip fieldTip = new FieldTip();
            fieldTip.setSuccess(false);
            fieldTip.setTip(ExKDStringHelper.fillInError());
            fieldTip.setFieldKey("itemvalue");
            fieldTip.setTipsType(FieldTip.FieldTipsTypes.scope);
            fieldTip.setLevel(FieldTip.FieldTipsLevel.Error);
            getView().showFieldTip(fieldTip);
            valid = false;
        }
        return valid;
    }

    /**
     * 子界面要校验的字段
     */
    private List<String> getCheckColumnList() {
        List<String> keyList = Lists.newArrayListWithCapacity(16);
        keyList.add("resultattitem");
        keyList.add("enjoyattitem");
        keyList.add("usableattitem");
        // 特殊带薪假类控件校验
        if (isParentalLeave()) {
            // grantrule is required only when it is visible, matching setGrantRuleVisibility.
            keyList.add("grantrule");
        }
        return keyList;
    }

    /**
     * 是否为带薪假
     */
    private boolean isParentalLeave() {
        // The literal is compared against the parameter, so a missing parameter gives false
        // instead of a null dereference.
        String specialQuotaType = (String) getView().getFormShowParameter().getCustomParam(SPECIAL_QUOTA_TYPE);
        return "A".equals(specialQuotaType);
    }

    /**
     * 设置发放规则的可见性
     */
    private void setGrantRuleVisibility() {
        boolean parentalLeave = isParentalLeave();
        // Enabled state follows visibility, so a hidden grant rule cannot be edited.
        getView().setVisible(parentalLeave, "grantrule");
        getView().setEnable(parentalLeave, "grantrule");
    }

    /**
     * 设置条件页签的控制
     */
    private void setConditionCtrlVisibility() {
        boolean parentalLeave = isParentalLeave();
        // Exactly one of the two condition controls is visible at a time.
        getView().setVisible(!parentalLeave, KEY_CONDITION_CTRL);
        getView().setVisible(parentalLeave, KEY_PL_CONDITION_CTRL);
    }
}
