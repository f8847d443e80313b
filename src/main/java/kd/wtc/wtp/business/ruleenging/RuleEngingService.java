/*
 * Coordinates rule-engine settings for plan forms: whether and how the embedded rule page shows,
 * which plan context it receives, how setting cards become JSON, and how conditions and results
 * are validated before an operation. Every validation failure goes through fail, which shows the
 * message and cancels the operation. The checks on selected plans share queryResultPlans, which
 * takes the numeric ids from each result's "value" and loads those plans from the given form. The
 * constructor is protected, so subclasses can override the instance method customValidator.
 */
package kd.wtc.wtp.business.ruleenging;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;
import kd.bos.ext.hr.ruleengine.utils.RuleValidateUtil;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.wtc.wtbs.business.history.service.WTCHisService;
import kd.wtc.wtbs.common.util.WTCGrayscaleUtils;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtp.common.constants.RuleEngingConstants;

/**
 * 规则引擎设置服务：方案公共设置卡片与规则引擎页面之间的展示、状态传递，以及规则条件和返回结果的校验。
 * <p>
 * 返回结果JSON为结果数组，每项 {"param": 结果字段, "paramName", "value": 值或所选方案ID, "valueName"}。
 */
public class RuleEngingService implements RuleEngingConstants {

    private static final String PROJECT = "wtc-wtp-business";

    /**
     * Shared singleton; the protected constructor still allows subclasses.
     */
    private static final RuleEngingService INSTANCE = new RuleEngingService();

    protected RuleEngingService() {
    }

    public static RuleEngingService getInstance() {
        return INSTANCE;
    }

    /**
     * 规则引擎操作化设置开启时，方案的规则由规则引擎自身的操作维护，公共设置卡片不再处理
     */
    public static boolean checkRuleEngingEnableSet() {
        return WTCGrayscaleUtils.isRuleEngingEnableSet();
    }

    /**
     * 方案是否已关联规则引擎策略
     */
    public static boolean checkRuleEngingAssociation(long planId) {
        // A plan id of 0 returns false without querying.
        return planId != 0L && new HRBaseServiceHelper(PLAN_POLICY_ENTITY)
                .isExists(new QFilter[] {new QFilter("planid", "=", planId)});
    }

    /**
     * 策略编码规则生成的后缀
     */
    public static String getCodeRuleNumber() {
        // ID.genLongId gives a new id on each call, so every suffix differs.
        return "_" + ID.genLongId();
    }

    /**
     * 新规则的默认编码
     */
    public static String getRuleName() {
        return "RULE" + ID.genLongId();
    }

    /**
     * 规则引擎页面的状态：历史锁定时为查看；checkBillStatus 时已提交、已审核的方案也为查看；其余为编辑
     */
    public static OperationStatus getFormStatus(IFormView view, boolean checkBillStatus) {
        // The history lock is checked first and wins over any bill status.
        if (WTCHisService.isLock(view)) {
            return OperationStatus.VIEW;
        }
        if (checkBillStatus) {
            String status = view.getModel().getDataEntity().getString("status");
            // With checkBillStatus set, status B or C gives view mode; any other status, or
            // checkBillStatus false, falls through to edit.
            if ("B".equals(status) || "C".equals(status)) {
                return OperationStatus.VIEW;
            }
        }
        return OperationStatus.EDIT;
    }

    /**
     * 按设置方式展示规则引擎页面：规则引擎设置时在容器中展示规则列表页面（页面ID缓存于 childpageid），
     * 否则隐藏容器。已展示过时只有 refresh 才按方案当前的策略重新展示。
     */
    public static void genShowRuleEngingPage(IFormView view, boolean refresh) {
        // A null setruleway is not equal to the engine constant, so the panel is hidden.
        boolean engine = RULE_SET_WAY_ENGING.equals(view.getModel().getValue("setruleway"));
        view.setVisible(engine, RULE_ENGING_PANEL);
        if (!engine) {
            return;
        }
        String childPageId = view.getPageCache().get(CHILD_PAGE_ID);
        // A page already shown is kept as it is unless refresh is asked for.
        if (childPageId != null && !refresh) {
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(RULE_ENGING_PAGE);
        // On refresh the cached page id is reused so the same child page is replaced; the first
        // time the id is built from the parent page id and the form id.
        parameter.setPageId(childPageId == null ? view.getPageId() + "_" + RULE_ENGING_PAGE : childPageId);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(RULE_ENGING_PANEL);
        Object policy = view.getModel().getValue("policyid");
        // The policy value is passed as text, and null stays null.
        parameter.setCustomParam("policyid", policy == null ? null : String.valueOf(policy));
        parameter.setCustomParam("planid", view.getModel().getDataEntity().getPkValue());
        parameter.setCustomParam("planFlag", view.getFormShowParameter().getCustomParam("planFlag"));
        parameter.setCustomParam("sceneid", view.getFormShowParameter().getCustomParam("sceneid"));
        parameter.setStatus(getFormStatus(view, true));
        view.showForm(parameter);
        // Caching the page id after showForm makes later calls without refresh return early.
        view.getPageCache().put(CHILD_PAGE_ID, parameter.getPageId());
    }

    /**
     * 规则设置卡片数据转JSON：多语言文本取文本，基础资料取ID，日期按 yyyy-MM-dd HH:mm:ss
     */
    public static String convertDynamicObjectToJson(DynamicObject dataEntity) {
        // The ordered JSONObject keeps properties in the data entity's order.
        JSONObject json = new JSONObject(true);
        for (Map.Entry<String, Object> value : dataEntity.getValues().entrySet()) {
            Object item = value.getValue();
            // Entry collections are left out of the JSON entirely.
            if (item instanceof DynamicObjectCollection) {
                continue;
            }
            if (item instanceof DynamicObject) {
                item = ((DynamicObject) item).getPkValue();
            } else if (item instanceof LocaleString) {
                item = ((LocaleString) item).getLocaleValue();
            } else if (item instanceof Date) {
                item = HRDateTimeUtils.format((Date) item, "yyyy-MM-dd HH:mm:ss");
            }
            json.put(value.getKey(), item);
        }
        return json.toJSONString();
    }

    /**
     * 校验规则条件：必须设置条件，且条件和条件表达式完整正确；不通过时提示并取消操作
     */
    public static boolean validCondition(IFormView view, BeforeDoOperationEventArgs args, String conditionJson) {
        if (WTCStringUtils.isEmpty(conditionJson)) {
            return fail(view, args, ResManager.loadKDString("请设置规则条件。", "RuleEngingService_0", PROJECT));
        }
        // The platform validator runs first; its messages are joined one per line.
        RuleValidateInfo info = RuleValidateUtil.validCondition(conditionJson, true);
        if (!info.isSuccess()) {
            return fail(view, args, String.join("\n", info.getMsgList()));
        }
        RuleConditionInfo condition = JSON.parseObject(conditionJson, RuleConditionInfo.class);
        // Even after the validator passes, at least one parsed condition is required.
        if (condition == null || condition.getConditionList() == null || condition.getConditionList().isEmpty()) {
            return fail(view, args, ResManager.loadKDString("请设置规则条件。", "RuleEngingService_0", PROJECT));
        }
        return true;
    }

    /**
     * 校验返回结果：至少一项结果，每项都已选择结果字段并设置值；不通过时提示并取消操作
     */
    public static boolean validRuleResult(IFormView view, BeforeDoOperationEventArgs args, String resultJson) {
        JSONArray results;
        try {
            // Malformed JSON gives the format message; empty input becomes null and gives the "set
            // results" message instead.
            results = WTCStringUtils.isEmpty(resultJson) ? null : JSON.parseArray(resultJson);
        } catch (RuntimeException e) {
            return fail(view, args, ResManager.loadKDString("返回结果格式不正确。", "RuleEngingService_1", PROJECT));
        }
        if (results == null || results.isEmpty()) {
            return fail(view, args, ResManager.loadKDString("请设置返回结果。", "RuleEngingService_2", PROJECT));
        }
        List<String> messages = new ArrayList<>(results.size());
        // Every item is checked so all problems show together; index i + 1 numbers items from 1,
        // so the first item is item 1.
        for (int i = 0; i < results.size(); i++) {
            JSONObject result = results.getJSONObject(i);
            if (WTCStringUtils.isEmpty(result.getString("param"))) {
                messages.add(ResManager.loadKDString("第{0}项返回结果未选择字段。", "RuleEngingService_3", PROJECT, i + 1));
            } else if (WTCStringUtils.isEmpty(result.getString("value"))) {
                // Names the result by paramName, or by param when paramName is empty.
                String name = WTCStringUtils.isEmpty(result.getString("paramName")) ? result.getString("param")
                        : result.getString("paramName");
                messages.add(ResManager.loadKDString("返回结果“{0}”未设置值。", "RuleEngingService_4", PROJECT, name));
            }
        }
        // fail always returns false, so this is true only when no messages were collected.
        return messages.isEmpty() || fail(view, args, String.join("\n", messages));
    }

    /**
     * Returning false lets callers return fail(...) directly as their own result.
     */
    private static boolean fail(IFormView view, BeforeDoOperationEventArgs args, String message) {
        view.showErrorNotification(message);
        args.setCancel(true);
        return false;
    }

    /**
     * 返回结果所选方案的首次生效日期不能晚于当前方案的生效日期；返回不满足的提示，满足时为空串
     *
     * @param resultJson 返回结果
     * @param startDate  当前方案生效日期
     * @param ruleFormId 返回结果引用的方案表单
     * @param planName   方案名称
     * @param resultName 返回结果的名称
     */
    public static String compareBsedWithPlanFirstBsed(String resultJson, Date startDate, String ruleFormId,
            String planName, String resultName) {
        // Without a start date or a form id the check cannot run, so it passes with an empty
        // string.
        if (startDate == null || ruleFormId == null) {
            return "";
        }
        List<String> names = new ArrayList<>(4);
        for (DynamicObject plan : queryResultPlans(resultJson, ruleFormId, "id,name,firstbsed")) {
            Date firstBsed = plan.getDate("firstbsed");
            // Strictly later fails: a first effective date equal to the start date passes.
            if (firstBsed != null && firstBsed.after(startDate)) {
                names.add("“" + plan.getString("name") + "”");
            }
        }
        if (names.isEmpty()) {
            return "";
        }
        // {0} is the result name, {1} the plan name and {2} the joined plan names.
        return ResManager.loadKDString("{0}中{1}{2}的首次生效日期晚于当前生效日期，请调整。", "RuleEngingService_5", PROJECT,
                resultName, planName, String.join("、", names));
    }

    /**
     * 方案类型的补充校验：返回结果所选方案须已启用，且在当前生效日期仍有效；返回提示，满足时为空串
     */
    public String customValidator(String resultJson, String planFlag, Date startDate) {
        // A plan flag with no form id skips the check.
        String ruleFormId = Plan.getRuleFormIdByPlanFlag(planFlag);
        if (ruleFormId == null) {
            return "";
        }
        List<String> disabled = new ArrayList<>(4);
        List<String> expired = new ArrayList<>(4);
        for (DynamicObject plan : queryResultPlans(resultJson, ruleFormId, "id,name,enable,bsled")) {
            Date bsled = plan.getDate("bsled");
            // Any enable value other than "1" counts as disabled, and a disabled plan is not also
            // checked for expiry.
            if (!"1".equals(plan.getString("enable"))) {
                disabled.add("“" + plan.getString("name") + "”");
            } else if (startDate != null && bsled != null && bsled.before(startDate)) {
                expired.add("“" + plan.getString("name") + "”");
            }
        }
        // Disabled plans are reported first; expired ones show only when none are disabled.
        if (!disabled.isEmpty()) {
            return ResManager.loadKDString("{0}已禁用，请重新选择。", "RuleEngingService_6", PROJECT, String.join("、", disabled));
        }
        if (!expired.isEmpty()) {
            return ResManager.loadKDString("{0}在当前生效日期已失效，请重新选择。", "RuleEngingService_7", PROJECT,
                    String.join("、", expired));
        }
        return "";
    }

    private static List<DynamicObject> queryResultPlans(String resultJson, String ruleFormId, String fields) {
        List<Long> ids = new ArrayList<>(4);
        // An empty result string gives no ids, so no query runs.
        JSONArray results = WTCStringUtils.isEmpty(resultJson) ? new JSONArray() : JSON.parseArray(resultJson);
        for (int i = 0; i < results.size(); i++) {
            String value = results.getJSONObject(i).getString("value");
            // Only all-digit values are taken as plan ids: "12345" is kept, while "A" or "-1" are
            // skipped.
            if (value != null && value.matches("\\d+")) {
                ids.add(Long.valueOf(value));
            }
        }
        List<DynamicObject> plans = new ArrayList<>(ids.size());
        // With no ids the list stays empty and nothing is queried.
        if (!ids.isEmpty()) {
            for (DynamicObject plan : new HRBaseServiceHelper(ruleFormId).queryOriginalArray(fields,
                    new QFilter[] {new QFilter("id", "in", ids)})) {
                plans.add(plan);
            }
        }
        return plans;
    }
}
