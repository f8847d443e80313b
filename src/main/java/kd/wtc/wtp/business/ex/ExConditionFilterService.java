/*
 * Handles the JSON produced by the condition control. It gives the unlimited text, tells which
 * operators need no value, checks whether a condition JSON has any conditions, and builds an empty
 * condition JSON that keeps the rule id. All methods are static and stateless, and the JSON is
 * parsed with fastjson.
 */
package kd.wtc.wtp.business.ex;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.business.personfilter.enums.RuleOperatorEnum;

/**
 * 条件控件 JSON 的公共处理：不限文本、空条件判断等。
 */
public final class ExConditionFilterService {

    private static final String RULE_ID = "ruleId";

    private ExConditionFilterService() {
    }

    /**
     * 未设置条件时显示的文本。
     */
    public static String getUnLimitStr() {
        return ResManager.loadKDString("不限", "ExConditionFilterService_0", "wtc-wtp-business");
    }

    /**
     * 为空、不为空两个比较符不需要填写值。
     */
    public static boolean isNoNeedSetValue(String operators) {
        return RuleOperatorEnum.IS_NULL.getValue().equals(operators)
                || RuleOperatorEnum.IS_NOT_NULL.getValue().equals(operators);
    }

    /**
     * 条件 JSON 中至少有一条条件时返回 true；空串或没有条件返回 false。
     */
    public static boolean emptyConditionJsonDeal(String conditionJson) {
        if (HRStringUtils.isEmpty(conditionJson)) {
            return false;
        }
        // A missing conditionList key counts the same as an empty list.
        JSONArray conditions = JSON.parseObject(conditionJson).getJSONArray("conditionList");
        return conditions != null && !conditions.isEmpty();
    }

    /**
     * 不含任何条件的条件 JSON，保留原 JSON 中的规则 id。
     */
    public static String getEmptyConditionWithRuleId(String conditionJson) {
        // The true flag makes the object keep insertion order, so a rule id, when present, comes
        // first in the output, ahead of the three empty parts.
        JSONObject empty = new JSONObject(true);
        if (HRStringUtils.isNotEmpty(conditionJson)) {
            Object ruleId = JSON.parseObject(conditionJson).get(RULE_ID);
            if (ruleId != null) {
                empty.put(RULE_ID, ruleId);
            }
        }
        // The result always carries an empty conditionList, conditionExpressList and
        // conditionExpressStr, so emptyConditionJsonDeal returns false for it.
        empty.put("conditionList", new JSONArray());
        empty.put("conditionExpressList", new JSONArray());
        empty.put("conditionExpressStr", "");
        return empty.toJSONString();
    }
}
