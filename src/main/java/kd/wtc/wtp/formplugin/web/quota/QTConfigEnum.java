/*
 * Maps each rule configuration field key to the multi-language label used when an error must name
 * the configuration a field belongs to. QTRuleAttItemUnitUtils looks up these labels with the same
 * keys it reads from the data entity.
 */
package kd.wtc.wtp.formplugin.web.quota;

import kd.wtc.wtbs.common.MultiLangEnumBridge;

public enum QTConfigEnum {
    /**
     * 定额配置
     */
    GEN_CONFIG("qtgenconfig", new MultiLangEnumBridge("生成配置", "QTCalRulePlugin_2", "wtc-wtp-formplugin")),
    USEQC_CONFIG("useqc", new MultiLangEnumBridge("“使用限定”：", "QTRuleEdit_13", "wtc-wtp-formplugin")),
    OVER_QC_CONFIG("overqc", new MultiLangEnumBridge("“透支限定”：", "QTRuleEdit_15", "wtc-wtp-formplugin")),
    CARRY_QC_CONFIG("carryqc", new MultiLangEnumBridge("“结转限定”：", "QTRuleEdit_17", "wtc-wtp-formplugin")),

    //定额配置 、 定额使用配置 、 定额透支配置 、 定额结转配置
    USE_CONFIG("qtuseconfig", new MultiLangEnumBridge("使用配置", "QTCalRulePlugin_3", "wtc-wtp-formplugin")),
    OVERDRAW_CONFIG("qtoverdraw", new MultiLangEnumBridge("透支配置", "QTCalRulePlugin_4", "wtc-wtp-formplugin")),
    CARRY_DOWN_CONFIG("qtcarrydown", new MultiLangEnumBridge("结转配置", "QTCalRulePlugin_5", "wtc-wtp-formplugin")),
    CONVERT_CONFIG("toconvert", new MultiLangEnumBridge("离职折算", "QTCalRulePlugin_6", "wtc-wtp-formplugin")),;


    /**
     * Field key of the configuration on the rule form. getDescByConfig matches it by exact,
     * case-sensitive equality.
     */
    public final String config;
    public final MultiLangEnumBridge desc;

    QTConfigEnum(final String config, final MultiLangEnumBridge desc) {
        this.config = config;
        this.desc = desc;
    }

    public String getDesc() {
        return this.desc.loadKDString();
    }

    /**
     * Scans all constants in order. It returns null for an unknown key or a null input, since
     * equals on a non-null config never matches null.
     */
    public static String getDescByConfig(String config) {
        for (QTConfigEnum configEnum : values()){
            if (configEnum.config.equals(config)) {
                return configEnum.getDesc();
            }
        }
        return null;
    }
}
