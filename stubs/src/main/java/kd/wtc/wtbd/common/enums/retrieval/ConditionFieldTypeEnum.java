/*
 * Stand-in for the attendance base data's condition field types: each code with its label.
 */
package kd.wtc.wtbd.common.enums.retrieval;

import kd.wtc.wtbs.common.MultiLangEnumBridge;

/**
 * Four field types, each a fixed code plus a label that getDesc loads through its bridge on each
 * call.
 */
public enum ConditionFieldTypeEnum {
    TEXT("text", new MultiLangEnumBridge("文本", "ConditionFieldTypeEnum_0", "wtc-wtbd-common")),
    NUMBER("number", new MultiLangEnumBridge("数值", "ConditionFieldTypeEnum_1", "wtc-wtbd-common")),
    DATE("date", new MultiLangEnumBridge("日期", "ConditionFieldTypeEnum_2", "wtc-wtbd-common")),
    BASEDATA("basedata", new MultiLangEnumBridge("基础资料", "ConditionFieldTypeEnum_3", "wtc-wtbd-common"));

    private final String code;
    private final MultiLangEnumBridge desc;

    ConditionFieldTypeEnum(String code, MultiLangEnumBridge desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc.loadKDString();
    }
}
