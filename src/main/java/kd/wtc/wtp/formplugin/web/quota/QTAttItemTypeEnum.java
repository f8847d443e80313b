/*
 * Lists the quota duration fields of the rule configuration pages, each with a field key and a
 * multi-language label. The label already includes its quotation marks, so it can be joined
 * straight into messages. QTAttItemFilterUtils uses getDesc() to name the fields whose item starts
 * too late.
 */
package kd.wtc.wtp.formplugin.web.quota;

import kd.wtc.wtbd.common.enums.retrieval.ConditionFieldTypeEnum;
import kd.wtc.wtbs.common.MultiLangEnumBridge;

public enum QTAttItemTypeEnum {
    /**
     * 定额配置
     */
    RULE("rule",new MultiLangEnumBridge("“定额规则”","QTSchemeEdit_1","wtc-wtp-formplugin")),
    FREEZE("freeze",new MultiLangEnumBridge("“定额冻结时长”","QTUseConfigEdit_4","wtc-wtp-formplugin")),

    //定额使用配置
    USEDURATION("useduration", new MultiLangEnumBridge("“定额使用时长”","QTUseConfigEdit_3","wtc-wtp-formplugin")),

    //定额透支配置
    RAWODVALUE("rawodvalue", new MultiLangEnumBridge("“定额标准透支时长”","QTOverdrawEdit_3","wtc-wtp-formplugin")),
    ODVALUE("odvalue", new MultiLangEnumBridge("“定额透支时长”","QTOverdrawEdit_4","wtc-wtp-formplugin")),
    CANODVALUE("canodvalue", new MultiLangEnumBridge("“定额可透支时长”","QTOverdrawEdit_5","wtc-wtp-formplugin")),
    ODINVALIVALUE("odinvalivalue", new MultiLangEnumBridge("“定额透支失效时长”","QTOverdrawEdit_6","wtc-wtp-formplugin")),

    //定额结转配置
    DEPARTDURATION("departduration", new MultiLangEnumBridge("“离职时长”","QTCarryDownEdit_7","wtc-wtp-formplugin")),
    KEY_SLMENTATTITEM("key_slmentattitem", new MultiLangEnumBridge("“跨考勤管理组织结算时长”","QTCarryDownEdit_8","wtc-wtp-formplugin")),
    CDDURATION("cdduration", new MultiLangEnumBridge("“结转时长”","QTCarryDownEdit_5","wtc-wtp-formplugin")),
    PASTDURATION("pastduration", new MultiLangEnumBridge("“过期时长”","QTCarryDownEdit_4","wtc-wtp-formplugin")),
    KEY_CDSALARYDURATION("key_cdsalaryduration", new MultiLangEnumBridge("“结转至薪资时长”","QTCarryDownEdit_10","wtc-wtp-formplugin")),
    KEY_DPEXPIREDURATION("key_dpexpireduration", new MultiLangEnumBridge("“离职失效时长”","QTCarryDownEdit_12","wtc-wtp-formplugin")),
    ;


    /**
     * The field key, matched against property names on the data entity.
     */
    private String code;
    private MultiLangEnumBridge name;

    QTAttItemTypeEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }
    public String getCode() {
        return code;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }

    /**
     * Looks the code up in ConditionFieldTypeEnum, not in this enum's own values. It scans those
     * values in order and returns the description of the first match, or null when code is null or
     * nothing matches.
     */
    public static String getDesc(String code) {
        if (code == null) {
            return null;
        } else {
            ConditionFieldTypeEnum[] valueArr = ConditionFieldTypeEnum.values();
            for (ConditionFieldTypeEnum fieldTypeEnum : valueArr) {
                if (fieldTypeEnum.getCode().equals(code)) {
                    return fieldTypeEnum.getDesc();
                }
            }
        }
        return null;
    }
    /**
     * Loads the label text through the bridge at call time, so the result follows the current
     * language.
     */
    public String getDesc() {
        return name.loadKDString();
    }
}
