/*
 * Looks up the record that links one plan to its rule-engine policy.
 */
package kd.wtc.wtp.business.ruleenging;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtp.common.constants.RuleEngingConstants;

/**
 * 规则引擎数据查询助手
 */
public final class RuleEngingHelper {

    private RuleEngingHelper() {
    }

    /**
     * 查询方案关联的规则引擎策略：policyid（策略）与 ruleset（设置方式），没有关联时返回 null
     */
    public static DynamicObject queryPolicyDataByPlanId(long planId) {
        // Reads only planid, policyid and ruleset from the first row matching the plan id.
        return new HRBaseServiceHelper(RuleEngingConstants.PLAN_POLICY_ENTITY).queryOriginalOne("planid,policyid,ruleset",
                new QFilter[] {new QFilter("planid", "=", planId)});
    }
}
