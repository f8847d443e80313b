package kd.wtc.wtp.formplugin.web.filter;

import java.util.Set;

import kd.hr.hbp.common.util.guava.ImmutableSetUtil;

/**
 * 表单操作校验工具
 */
public final class WTPValidate {

    /** 保存系列的操作（含工具栏按钮标识） */
    private static final Set<String> SAVE_OPS = ImmutableSetUtil.of("save", "submit", "saveandnew", "submitandaudit",
            "confirmchange", "bar_save", "bar_saveandnew", "bar_submit", "bar_submitandaudit");

    private WTPValidate() {
    }

    /**
     * 是否为保存系列操作
     *
     * @param operateKey 操作标识
     * @return true when the operation stores the data
     */
    public static boolean validateSave(String operateKey) {
        return SAVE_OPS.contains(operateKey);
    }
}
