/*
 * Builds the FormShowParameter for opening a child form from a show type, optional caption, form
 * id, close callback, optional custom parameters and status. The caller then shows the returned
 * parameter.
 */
package kd.wtc.wtp.utils;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * 弹出子界面的参数构造。
 */
public final class WTCSheetUtil {

    private WTCSheetUtil() {
    }

    /**
     * 按打开方式、标题（可空）、表单、关闭回调、自定义参数和状态构造打开参数。
     */
    public static FormShowParameter showFormParameter(ShowType showType, String caption, String formId,
            CloseCallBack closeCallBack, Map<String, Object> customParams, OperationStatus status) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        // A null caption or null parameter map is skipped, so the form keeps its own defaults. The
        // close callback and status are set even when null.
        if (caption != null) {
            parameter.setCaption(caption);
        }
        parameter.setCloseCallBack(closeCallBack);
        if (customParams != null) {
            parameter.setCustomParams(customParams);
        }
        parameter.setStatus(status);
        return parameter;
    }
}
