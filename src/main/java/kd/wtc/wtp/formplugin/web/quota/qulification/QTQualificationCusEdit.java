package kd.wtc.wtp.formplugin.web.quota.qulification;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IFormView;
import kd.bos.form.control.CustomControl;
import kd.bos.form.events.CustomEventArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 定额资格：考勤项目条件的逻辑表达式控件（conditionlogic / varconditionlogic）与单据之间的数据同步。
 * 保存时先向控件取数（sendGetDataEvent），控件以 getData 事件回传条件 JSON，
 * 本插件写入 conditionstr、标记已同步（IS_SYN）后重新执行该操作。
 */
public final class QTQualificationCusEdit extends HRDataBaseEdit {

    private static final String GET_DATA = "getData";

    /**
     * 通知逻辑表达式控件回传数据，回传后再执行 operateKey 操作。
     */
    public static void sendGetDataEvent(IFormView view, String operateKey, String controlType) {
        // Sends method getData together with the operation key. The control passes operateKey back
        // in its getData event, and that is how customEvent knows which operation to run again.
        CustomControl control = view.getControl(controlType);
        Map<String, Object> data = new HashMap<>(2);
        data.put("method", GET_DATA);
        data.put("operateKey", operateKey);
        control.setData(data);
    }

    @Override
    public void customEvent(CustomEventArgs args) {
        super.customEvent(args);
        boolean logicControl = "conditionlogic".equals(args.getKey()) || "varconditionlogic".equals(args.getKey());
        // Ignores other controls, other events and empty payloads. Only a getData reply from one
        // of the two logic controls writes conditionstr and reruns the operation.
        if (!logicControl || !GET_DATA.equals(args.getEventName()) || HRStringUtils.isEmpty(args.getEventArgs())) {
            return;
        }
        JSONObject eventArgs = JSON.parseObject(args.getEventArgs());
        Object condition = eventArgs.get("data");
        this.getModel().setValue("conditionstr",
                condition == null || condition instanceof String ? condition : JSON.toJSONString(condition));
        // The flag goes into the page cache before the rerun, so it is already there when the
        // operation runs again.
        this.getPageCache().put("IS_SYN", "true");
        this.getView().invokeOperation(eventArgs.getString("operateKey"));
    }
}
