/*
 * Turns rule-condition JSON into readable text, writing each condition as a bracketed field, an
 * operator name and a quoted value. getConditionPreviewStr builds the text from the condition
 * expression, and displayConditionPreview writes it into each entry row that has a condition.
 */
package kd.wtc.wtp.business.ruleenging;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.business.personfilter.enums.RuleOperatorEnum;
import kd.wtc.wtbs.common.util.WTCSerializationUtils;
import kd.wtc.wtp.business.ex.ExConditionFilterService;
import kd.wtc.wtp.business.ex.helper.ExKDStringHelper;

/**
 * 规则条件预览：把条件控件的 JSON 转成可读文本。
 */
public final class RulePreviewUtil {

    private RulePreviewUtil() {
    }

    /**
     * 每条条件写成“【字段】比较符“值””，按条件表达式以“且/或”连接；没有表达式时全部以“且”连接，
     * 没有条件时为“不限”。
     */
    public static String getConditionPreviewStr(String conditionJson) {
        // Empty JSON gives no info and so the "unlimited" text.
        RuleConditionInfo info = HRStringUtils.isEmpty(conditionJson) ? null
                : WTCSerializationUtils.fromJsonString(conditionJson, RuleConditionInfo.class);
        List<ConditionInfo> conditions = info == null ? null : info.getConditionList();
        if (conditions == null || conditions.isEmpty()) {
            return ExConditionFilterService.getUnLimitStr();
        }
        String express = info.getConditionExpressStr();
        String and = " " + ExKDStringHelper.getAndStr() + " ";
        String or = " " + ExKDStringHelper.getPerhapsStr() + " ";
        // With no expression, the conditions are joined in list order with the localized "and".
        if (HRStringUtils.isEmpty(express)) {
            List<String> texts = new ArrayList<>(conditions.size());
            for (ConditionInfo condition : conditions) {
                texts.add(describe(condition));
            }
            return String.join(and, texts);
        }
        StringBuilder result = new StringBuilder();
        // Padding the parentheses with spaces splits "(1 and 2)or 3" into "(", "1", "and", "2",
        // ")", "or", "3"; parentheses are added without spaces, and the connectives are added with
        // them.
        for (String token : express.replace("(", " ( ").replace(")", " ) ").trim().split("\\s+")) {
            // The connectives are matched ignoring case, so "AND" works too.
            if ("and".equalsIgnoreCase(token)) {
                result.append(and);
            } else if ("or".equalsIgnoreCase(token)) {
                result.append(or);
            } else if ("(".equals(token) || ")".equals(token)) {
                result.append(token);
            } else {
                // Any other token is taken as a condition name; a name with no matching condition
                // is printed as it is.
                result.append(describe(find(conditions, token), token));
            }
        }
        return result.toString();
    }

    /**
     * 分录每行有条件时，把条件的预览文本写入该行的描述字段；无条件的行不变。
     */
    public static void displayConditionPreview(IDataModel model, String entryKey, String conditionKey, String descKey) {
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        for (int i = 0; i < rows.size(); i++) {
            String condition = rows.get(i).getString(conditionKey);
            // Rows whose condition is empty keep their current description.
            if (HRStringUtils.isNotEmpty(condition)) {
                model.setValue(descKey, getConditionPreviewStr(condition), i);
            }
        }
    }

    private static ConditionInfo find(List<ConditionInfo> conditions, String name) {
        for (ConditionInfo condition : conditions) {
            // With duplicate names, the first condition wins.
            if (name.equals(condition.getName())) {
                return condition;
            }
        }
        return null;
    }

    private static String describe(ConditionInfo condition, String name) {
        return condition == null ? name : describe(condition);
    }

    private static String describe(ConditionInfo condition) {
        // The display name is used when present; otherwise the raw parameter is shown.
        String param = HRStringUtils.isNotEmpty(condition.getDisplayParam()) ? condition.getDisplayParam()
                : condition.getParam();
        RuleOperatorEnum operator = RuleOperatorEnum.getEnum(condition.getOperators());
        // An unknown operator shows its raw value instead of a name.
        String operatorName = operator == null ? String.valueOf(condition.getOperators()) : operator.getName();
        // Operators that need no value leave out the quoted value part.
        if (ExConditionFilterService.isNoNeedSetValue(condition.getOperators())) {
            return ResManager.loadKDString("【{0}】{1}", "RulePreviewUtil_0", "wtc-wtp-business", param, operatorName);
        }
        // A non-null display value is used even when empty; only null falls back to the raw value.
        String value = condition.getDisplayValue() != null ? condition.getDisplayValue() : condition.getValue();
        return ResManager.loadKDString("【{0}】{1}“{2}”", "RulePreviewUtil_1", "wtc-wtp-business", param,
                operatorName, value);
    }
}
