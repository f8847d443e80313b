/*
 * Drives a revise dialog for an attendance file. Before binding, it fills the entryentity grid
 * from a JSON list of colon-separated strings passed in the tips custom parameter, or hides the
 * plan area when none is passed. When btnok runs, it checks data permission on the selected
 * version and, if syncplan is ticked, runs a schedule verification. It then copies syncplan, the
 * version id and bsed into the operation's variables. After a successful btnok it updates and
 * notifies the grandparent view and closes the parent view; on failure it hides the loading mask.
 */
package kd.wtc.wtp.formplugin.web.attfile;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.wtc.wtbs.business.auth.WTCDataPermissionServiceImpl;
import kd.wtc.wtbs.common.enums.AttFileScheduleConfig;
import kd.wtc.wtbs.common.util.WTCCollectionIndexUtil;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtp.business.attfile.AttFileFormUtils;

/**
 * description 考勤档案修订
 */
public final class AttFileBaseRevisePlugin extends HRDynamicFormBasePlugin {
    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String tips = (String)customParams.get("tips");
        if (WTCStringUtils.isNotEmpty(tips)) {
            List<String> msgList =
                (List<String>)SerializationUtils.fromJsonString(tips, List.class);
            IDataModel model = this.getModel();
            // One row is created per message, and the loop below writes message i into row i of
            // the entry.
            model.batchCreateNewEntryRow("entryentity", msgList.size());
            int index = 0;
            for (String str : msgList) {
                // Each message splits on colons: for "A:B", planname gets A and influence gets B.
                // A missing part becomes an empty string, and anything after a second colon is
                // dropped.
                String[] split = str.split(":");
                DynamicObject rowDy =
                    model.getEntryEntity("entryentity").get(index);
                rowDy.set("planname", WTCCollectionIndexUtil.getEleFromArr(split, 0).orElse(""));
                rowDy.set("influence", WTCCollectionIndexUtil.getEleFromArr(split, 1).orElse(""));
                index++;
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"plan"});
        }
    }

    /**
     * description: 执行操作前校验
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        FormOperate formOperate = (FormOperate)args.getSource();
        String key = formOperate.getOperateKey();
        if ("btnok".equals(key)) {
            Object selectAttFileVersionId = customParams.get("selectattfileversionid");
            String appId = this.getView().getFormShowParameter().getAppId();
            // 判断数据权限
            if (selectAttFileVersionId != null) {
                // Permission is checked against the wtp_attfilebase entity with a filter on the
                // selected version's id. When no version id was passed, this check is skipped
                // entirely.
                QFilter[] qFilters = {new QFilter("id", "=", selectAttFileVersionId)};
                boolean hasPerm = WTCDataPermissionServiceImpl.getInstance().checkPermissionAndMatchDataRule(appId,
                        "wtp_attfilebase", "0NXNH9TN69JH", qFilters, null);
                if (!hasPerm) {
                    this.getView().showErrorNotification(ResManager
                            .loadKDString("无“日常考勤>考勤档案”的“修订”权限，请检查授权。", "AttFileBaseAdjustPlugin_7",
                                    "wtc-wtp-formplugin", new Object[] {}));
                    args.setCancel(true);
                    return;
                }
            }

            // cache_boid and bsed are read without null checks, so both custom parameters must be
            // present. bsed is parsed as yyyy-MM-dd HH:mm:ss here and passed on as raw text to the
            // operation below.
            Long fileBoId = (Long)customParams.get("cache_boid");
            Map<Long, Date> verifyMap = new HashMap<>(16);
            verifyMap.put(fileBoId, WTCDateUtils
                .str2Date(customParams.get("bsed").toString(), "yyyy-MM-dd HH:mm:ss"));

            // 勾选联动才走排班校验
            if(this.getModel().getDataEntity().getBoolean("syncplan")){
                this.getView().showLoading(null);
                Map<String, Object> extParam = new HashMap<>(2);
                Map<Long, Long> attFileMap = new HashMap<>(2);
                // The verification receives a map from the file's boid to the selected version id;
                // if no version id was passed, that map holds a null value.
                attFileMap.put(fileBoId, (Long)selectAttFileVersionId);
                extParam.put("attFileMap", attFileMap);
                Map<Long, Map<AttFileScheduleConfig, String>> result =
                        AttFileFormUtils.attFileScheduleReviseVerify(verifyMap, extParam);
                // Only messages returned for this file's boid block the operation. They are joined
                // with spaces into one tip, and the loading mask shown above is hidden before
                // cancelling, since the operation will not run.
                if (WTCCollections.isNotEmpty(result)) {
                    Map<AttFileScheduleConfig, String> msgMap = result.get(fileBoId);
                    if (WTCCollections.isNotEmpty(msgMap)) {
                        this.getView().showTipNotification(String.join(" ", msgMap.values()));
                        args.setCancel(true);
                        this.getView().hideLoading();
                        return;
                    }
                }
            }

            // The operation receives its inputs as string variables: syncplan as "true" or
            // "false", and the version id through String.valueOf, so a missing id becomes the text
            // "null".
            OperateOption option = formOperate.getOption();
            option.setVariableValue("syncplan",
                String.valueOf(this.getModel().getDataEntity().getBoolean("syncplan")));
            option.setVariableValue("selectattfileversionid",
                String.valueOf(customParams.get("selectattfileversionid")));
            option.setVariableValue("bsed",
                customParams.get("bsed").toString());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        OperationResult operationResult = args.getOperationResult();

        if (operationResult.isSuccess()) {
            if ("btnok".equals(operateKey)) {
                // The grandparent view is refreshed and notified, and sendFormAction pushes those
                // changes to the client before the parent view is closed and its closing is sent
                // as well.
                this.getView().getParentView().getParentView().updateView();
                this.getView().getParentView().getParentView()
                    .showSuccessNotification(ResManager.loadKDString("更新成功。",
                            "AttFileBaseAdjustPlugin_1", "wtc-wtp-formplugin", new Object[0]));
                this.getView().sendFormAction(this.getView().getParentView().getParentView());
                this.getView().getParentView().close();
                this.getView().sendFormAction(this.getView().getParentView());
            }
        } else {
            // On failure only the loading mask is hidden; showLoading is called only when syncplan
            // is ticked.
            this.getView().hideLoading();
        }
    }
}
