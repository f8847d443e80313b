/*
 * Stateless helpers for configuration forms. check marks every empty required field on the view in
 * one pass and reports whether all were filled. getPromptMap loads the enabled tip rows configured
 * for a form id into a label-key to content map.
 */
package kd.wtc.wtp.formplugin.web.ex.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FieldTip;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.wtc.wtp.business.ex.helper.ExKDStringHelper;

/**
 * 配置界面的公共视图处理。
 */
public final class ExConfigViewService {

    private ExConfigViewService() {
    }

    /**
     * 校验所列字段必填：每个为空的字段旁显示错误提示，全部有值时返回 true。
     */
    public static boolean check(List<String> keyList, DynamicObject dataEntity, IFormView view) {
        boolean result = true;
        for (String key : keyList) {
            Object value = dataEntity.get(key);
            // A value counts as empty when it is null or when its string form is blank after
            // trimming, so a text field holding only spaces fails too.
            if (value == null || "".equals(value.toString().trim())) {
                FieldTip fieldTip = new FieldTip();
                fieldTip.setSuccess(false);
                fieldTip.setTip(ExKDStringHelper.fillInError());
                fieldTip.setFieldKey(key);
                fieldTip.setTipsType(FieldTip.FieldTipsTypes.notNull);
                fieldTip.setLevel(FieldTip.FieldTipsLevel.Error);
                view.showFieldTip(fieldTip);
                // The loop keeps going instead of returning early, so each empty field gets its
                // own tip in a single call.
                result = false;
            }
        }
        return result;
    }

    /**
     * 表单的提示配置（wtbs_tipsconfig 中启用的行）：提示标签标识 -> 提示内容。
     */
    public static Map<String, String> getPromptMap(IFormView view, String formId) {
        Map<String, String> prompts = new HashMap<>(4);
        // Both filters must hold: the row belongs to this form and is enabled. A missing form or
        // no rows gives an empty map.
        for (DynamicObject row : QueryServiceHelper.query("wtbs_tipsconfig", "labelkey,content",
                new QFilter[] {new QFilter("formid", "=", formId), new QFilter("enable", "=", "1")})) {
            // If two rows share a labelkey, the one read last overwrites the earlier.
            prompts.put(row.getString("labelkey"), row.getString("content"));
        }
        return prompts;
    }
}
