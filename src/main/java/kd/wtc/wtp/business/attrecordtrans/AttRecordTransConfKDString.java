/*
 * Supplies localized prompt texts for the attendance record transfer configuration. Each text is
 * loaded through ResManager by a fixed resource key under PROJECT, with the Chinese literal as the
 * default text.
 */
package kd.wtc.wtp.business.attrecordtrans;

import kd.bos.dataentity.resource.ResManager;

/**
 * 出勤数据转存配置 多语言提示
 */
public final class AttRecordTransConfKDString {

    private static final String PROJECT = "wtc-wtte-formplugin";

    private AttRecordTransConfKDString() {
    }

    public static String releasedEntryCannotDelete() {
        return ResManager.loadKDString("已发布的分录行不允许删除。", "AttRecordTransConfKDString_0", PROJECT);
    }

    public static String transTypeNotSelected() {
        return ResManager.loadKDString("请先选择转存类型。", "AttRecordTransConfKDString_1", PROJECT);
    }

    public static String metadataParseEmpty() {
        return ResManager.loadKDString("元数据解析为空。", "AttRecordTransConfKDString_2", PROJECT);
    }
}
