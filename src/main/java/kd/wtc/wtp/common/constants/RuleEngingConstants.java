/*
 * Shared names for the rule engine setup: the plan-policy link entity, the rule list page and its
 * host panel, the page-cache key for the child page, and the setting-way value. The nested Plan
 * enum maps a lower-case plan flag to the plan form id and a multi-language plan name.
 */
package kd.wtc.wtp.common.constants;

import kd.wtc.wtbs.common.MultiLangEnumBridge;

/**
 * 规则引擎设置常量：方案与规则策略的关联、规则引擎子页面，以及使用规则引擎的方案类型。
 */
public interface RuleEngingConstants {

    /**
     * 方案与规则引擎策略的关联（planid, policyid, ruleset）
     */
    String PLAN_POLICY_ENTITY = "wtp_planrulepolicy";

    /**
     * 规则引擎规则列表页面，嵌入公共设置卡片的容器中展示
     */
    String RULE_ENGING_PAGE = "wtp_ruleenginglist";

    /**
     * 承载规则引擎页面的容器
     */
    String RULE_ENGING_PANEL = "ruleengingpanel";

    /**
     * 页面缓存中的规则引擎子页面ID
     */
    String CHILD_PAGE_ID = "childpageid";

    /**
     * 设置方式：规则引擎设置
     */
    String RULE_SET_WAY_ENGING = "2";

    /**
     * 使用规则引擎的方案类型：标识、返回结果引用的方案表单与方案名称
     */
    enum Plan {

        /**
         * Flags are lower case, and the lookups below compare them exactly.
         */
        ATTEND("attend", "wtp_attendplan", new MultiLangEnumBridge("考勤方案", "RuleEngingConstants_0", "wtc-wtp-common")),
        OT("ot", "wtp_otplan", new MultiLangEnumBridge("加班方案", "RuleEngingConstants_1", "wtc-wtp-common")),
        VA("va", "wtp_vaplan", new MultiLangEnumBridge("休假方案", "RuleEngingConstants_2", "wtc-wtp-common"));

        private final String planFlag;
        private final String ruleFormId;
        private final MultiLangEnumBridge planName;

        Plan(String planFlag, String ruleFormId, MultiLangEnumBridge planName) {
            this.planFlag = planFlag;
            this.ruleFormId = ruleFormId;
            this.planName = planName;
        }

        public String getPlanFlag() {
            return planFlag;
        }

        public String getRuleFormId() {
            return ruleFormId;
        }

        public MultiLangEnumBridge getPlanName() {
            return planName;
        }

        /**
         * 按方案标识取方案类型，未知标识返回 null
         */
        public static Plan getPlanEnum(String planFlag) {
            // Linear scan over the three constants with an exact, case-sensitive match; a null or
            // unknown flag falls through to null.
            for (Plan plan : values()) {
                if (plan.planFlag.equals(planFlag)) {
                    return plan;
                }
            }
            return null;
        }

        /**
         * 按方案标识取返回结果引用的方案表单，未知标识返回 null
         */
        public static String getRuleFormIdByPlanFlag(String planFlag) {
            // Delegates to getPlanEnum, e.g. "ot" gives "wtp_otplan" while "OT" or null gives
            // null.
            Plan plan = getPlanEnum(planFlag);
            return plan == null ? null : plan.ruleFormId;
        }
    }
}
