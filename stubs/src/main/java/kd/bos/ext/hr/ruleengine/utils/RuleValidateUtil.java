/*
 * Stand-in for the HR rule engine's condition check. It reads a rule-condition JSON
 * (RuleConditionInfo) and reports what is wrong: each condition needs a field, an operator and,
 * unless the operator tests for emptiness, a value; the expression may name only the conditions
 * there are, joined by and/or with balanced brackets. The strict check also wants the expression
 * written out once there is more than one condition. An empty JSON is no condition and passes.
 */
package kd.bos.ext.hr.ruleengine.utils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;

public final class RuleValidateUtil {

    private RuleValidateUtil() {
    }

    public static RuleValidateInfo validCondition(String json, boolean strict) {
        RuleValidateInfo info = new RuleValidateInfo();
        if (json == null || json.trim().isEmpty()) {
            return info;
        }
        RuleConditionInfo condition;
        try {
            condition = JSON.parseObject(json, RuleConditionInfo.class);
        } catch (RuntimeException e) {
            info.addMsg(ResManager.loadKDString("条件格式不正确。", "RuleValidateUtil_0", "hrmp-hbp-ext"));
            return info;
        }
        List<ConditionInfo> conditions = condition == null ? null : condition.getConditionList();
        if (conditions == null || conditions.isEmpty()) {
            return info;
        }
        Set<String> names = new HashSet<>();
        for (ConditionInfo item : conditions) {
            String name = item.getName() == null ? "" : item.getName();
            names.add(name);
            if (blank(item.getParam())) {
                info.addMsg(ResManager.loadKDString("条件{0}未选择字段。", "RuleValidateUtil_1", "hrmp-hbp-ext", name));
            }
            if (blank(item.getOperators())) {
                info.addMsg(ResManager.loadKDString("条件{0}未选择比较符。", "RuleValidateUtil_2", "hrmp-hbp-ext", name));
            } else if (blank(item.getValue()) && !item.getOperators().startsWith("is_null")
                    && !item.getOperators().startsWith("is_not_null")) {
                info.addMsg(ResManager.loadKDString("条件{0}未填写值。", "RuleValidateUtil_3", "hrmp-hbp-ext", name));
            }
        }
        String express = condition.getConditionExpressStr();
        if (blank(express)) {
            if (strict && conditions.size() > 1) {
                info.addMsg(ResManager.loadKDString("请填写条件表达式。", "RuleValidateUtil_4", "hrmp-hbp-ext"));
            }
            return info;
        }
        if (!validExpress(express, names)) {
            info.addMsg(ResManager.loadKDString("条件表达式不正确。", "RuleValidateUtil_5", "hrmp-hbp-ext"));
        }
        return info;
    }

    /** Names and and/or alternate, brackets balance and never close before they open. */
    private static boolean validExpress(String express, Set<String> names) {
        String[] tokens = express.replace("(", " ( ").replace(")", " ) ").trim().split("\\s+");
        int depth = 0;
        boolean expectName = true;
        for (String token : tokens) {
            if ("(".equals(token)) {
                if (!expectName) {
                    return false;
                }
                depth++;
            } else if (")".equals(token)) {
                if (expectName || --depth < 0) {
                    return false;
                }
            } else if ("and".equalsIgnoreCase(token) || "or".equalsIgnoreCase(token)) {
                if (expectName) {
                    return false;
                }
                expectName = true;
            } else {
                if (!expectName || !names.contains(token)) {
                    return false;
                }
                expectName = false;
            }
        }
        return depth == 0 && !expectName;
    }

    private static boolean blank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
