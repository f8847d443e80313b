/*
 * Localized prompt texts for the vacation base-setting pages, each held as a MultiLangEnumBridge
 * whose text is loaded when used. They cover required cycle fields, the baby-info entry limits,
 * the special-leave unit, and nursing-leave overlap.
 */
package kd.wtc.wtp.formplugin.web.vacation.common;

import kd.wtc.wtbs.common.MultiLangEnumBridge;

/**
 * 假期基础设置页面提示文案
 */
public interface VaBaseSetConstants {

    MultiLangEnumBridge RES0 = new MultiLangEnumBridge("请按要求填写“提前调休周期”。", "VaBaseSetConstants_0", "wtc-wtp-formplugin");

    MultiLangEnumBridge RES2 = new MultiLangEnumBridge("请按要求填写“补休周期”。", "VaBaseSetConstants_2", "wtc-wtp-formplugin");

    MultiLangEnumBridge RES4 = new MultiLangEnumBridge("只能删除最后一条宝宝信息。", "VaBaseSetConstants_4", "wtc-wtp-formplugin");

    MultiLangEnumBridge RES5 = new MultiLangEnumBridge("最多只能添加10条宝宝信息。", "VaBaseSetConstants_5", "wtc-wtp-formplugin");

    MultiLangEnumBridge RES6 = new MultiLangEnumBridge("特殊假期的时长单位须为“小时”。", "VaBaseSetConstants_6", "wtc-wtp-formplugin");

    MultiLangEnumBridge RES8 = new MultiLangEnumBridge("哺乳假允许与其他假期重叠时，请添加可重叠的假期类型。", "VaBaseSetConstants_8", "wtc-wtp-formplugin");
}
