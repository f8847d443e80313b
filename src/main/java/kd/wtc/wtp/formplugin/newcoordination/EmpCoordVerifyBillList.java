/*
 * Provides the list plugin for the same verify bills. beforeDoOperation stores fixed page numbers
 * in the page cache for batchedit and batchsave. On a first-pass confirmeffect it loads the
 * selected bills, requires any 9990_S bill to be confirmed alone and singly, and lets
 * CoordinationHelper show a discard page. As on the edit form, the confirm and closed callbacks
 * set confirm to "true" and re-invoke confirmeffect. Other hooks cache the app id and a
 * usable-status filter, hide fixed tabs and, depending on the formula grayscale switch, the
 * qf_qf.name column, and pass effect_skip_validate to opened bills.
 */
package kd.wtc.wtp.formplugin.newcoordination;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListColumn;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.coordination.EmpChgDealResultEnum;
import kd.hr.hbp.formplugin.web.coordination.EmpChgCoordinationListParentPlugin;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCGrayscaleUtils;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtp.business.newcoordination.helper.CoordinationHelper;

public final class EmpCoordVerifyBillList extends EmpChgCoordinationListParentPlugin {

    @Override
    public void initialize() {
        super.initialize();
        // 缓存当前应用ID
        String appNumber = this.getView().getFormShowParameter().getAppId();
        if (WTCStringUtils.isNotEmpty(appNumber)) {
            // The form's app id is used as an app number and resolved to the app's metadata id;
            // nothing is cached when either value is empty.
            String appId = AppMetadataCache.getAppInfo(appNumber).getId();
            if (WTCStringUtils.isNotEmpty(appId)) {
                getPageCache().put("permPublishAppId", appId);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // confirm is "true" only on a rerun started by confirmCallBack or closedCallBack, which
        // skips the 9990_S checks below.
        String confirm = (String) getView().getFormShowParameter().getCustomParam("confirm");
        String key = ((FormOperate) args.getSource()).getOperateKey();
        FormOperate operate = (FormOperate) args.getSource();
        if ("confirmeffect".equals(key) && "true".equals(confirm)) {
            // The rerun consumes the flag so later confirmeffect runs repeat the checks.
            this.getView().getFormShowParameter().setCustomParam("confirm", "false");
        }
        // 生效时跳过校验
        if (null != operate && null != operate.getOption()) {
            // Set for every operation that has an option, matching the edit form.
            operate.getOption().setVariableValue("effect_skip_validate", Boolean.TRUE.toString());
        }
        // 批量编辑操作--页面标识直接分发不同的页面
        if ("batchedit".equals(key)) {
            // For batchedit, only the target page number and caption are stored here, under fixed
            // cache keys.
            this.getView().getPageCache().put("batchEditPageNum", "wtp_empcoordbatchedit");
            this.getView().getPageCache().put("batchEditPageCaption", ResManager.loadKDString("批量编辑", "EmpCoordVerifyBillList_0", "wtc-wtp-formplugin"));
        } else if ("confirmeffect".equals(key) && !"true".equals(confirm)) {
            // 考勤变动回溯仅可单独处理
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            // With no selected rows, or no bills loaded for them, confirmeffect proceeds without
            // the 9990_S checks.
            if (WTCCollections.isEmpty(listSelectedData)) {
                return;
            }
            Object[] pkIds = listSelectedData.getPrimaryKeyValues();
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("wtp_empcoordverifbill");
            // The bills are reloaded by primary key so that their group and dealresult can be
            // read.
            DynamicObject[] billDys = serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", pkIds)});
            if (null == billDys || billDys.length == 0) {
                return;
            }
            long rollbackCount = Arrays.stream(billDys).filter(bill -> "9990_S".equals(bill.getString("group"))).count();
            // 没有变动回溯类型数据，则走其他通用处理
            if (rollbackCount == 0) {
                return;
            }
            // Example: three selected bills with one 9990_S give 1 < 3 and are rejected as mixed;
            // two 9990_S bills give 2 == 2 but 2 > 1 and are rejected as a batch; one 9990_S bill
            // selected alone passes.
            if (rollbackCount < billDys.length) {
                this.getView().showTipNotification(ResManager.loadKDString("选中记录包含多种变动分类，请单独操作“变动撤回”分类的数据。", "EmpCoordVerifyBillList_1", "wtc-wtp-formplugin"));
                args.setCancel(true);
                return;
            }
            if (rollbackCount > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("变动撤回不支持批量确认生效，请重新选择数据。", "EmpCoordVerifyBillList_2", "wtc-wtp-formplugin"));
                args.setCancel(true);
                return;
            }
            // 考勤变动回溯类型校验
            String dealResult = billDys[0].getString("dealresult");
            // Statuses outside TOBE_COORD, TOBE_PROCESS and FAIL_PROCESS, including null, cancel
            // the operation with the same tip as the edit form.
            if (!WTCStringUtils.equals(dealResult, EmpChgDealResultEnum.TOBE_COORD.getStatus()) && !WTCStringUtils.equals(dealResult, EmpChgDealResultEnum.TOBE_PROCESS.getStatus()) && !WTCStringUtils.equals(dealResult, EmpChgDealResultEnum.FAIL_PROCESS.getStatus())) {
                this.getView().showTipNotification(ResManager.loadKDString("仅支持对处理状态为“待处理、待确认、处理异常”，且变动分类不为“信息变更、变动补录”的数据进行处理。", "EmpCoordVerifyBillList_3", "wtc-wtp-formplugin"));
                args.setCancel(true);
                return;
            }
            // 变动生效时处理对应的考勤数据
            boolean showAttDiscard = CoordinationHelper.getInstance().showAttDiscardPage(billDys[0], this, getView());
            // A true result means a discard page or prompt is open, so the operation waits for the
            // callbacks below to rerun it.
            args.setCancel(showAttDiscard);
        } else if ("batchsave".equals(key)) {
            this.getView().getPageCache().put("batchSavePageNum", "wtp_empcoordbatchsave");
            // 未指定参数时按公式引擎灰度开关设置默认参数
            String paramKey = (String) this.getView().getFormShowParameter().getCustomParam("paramKey");
            // A paramKey supplied by the caller is kept. Otherwise the default list, which ends
            // with qf only when the formula switch is on, is stored back on the show parameter for
            // later batchsave runs.
            if (WTCStringUtils.isEmpty(paramKey)) {
                boolean isFormulaOpen = WTCGrayscaleUtils.isQTFormulaOpen();
                paramKey = isFormulaOpen ? "r51,ws,period,card,mode,tz,swshift,vp,qt,tp,otp,ex,ad,idp,att,fm,qf" : "r51,ws,period,card,mode,tz,swshift,vp,qt,tp,otp,ex,ad,idp,att,fm";
                this.getView().getFormShowParameter().setCustomParam("paramKey", paramKey);
            }
        }
    }

    /**
     * 确认弃用后重新执行确认生效
     *
     * @param messageBoxClosedEvent 确认框关闭事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("wtp_discardconfirms".equals(messageBoxClosedEvent.getCallBackId())
                && MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
            // confirm must be set before invoking; otherwise the rerun would repeat the checks and
            // call the discard helper again.
            this.getView().getFormShowParameter().setCustomParam("confirm", "true");
            this.getView().invokeOperation("confirmeffect");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("discard".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            // Only the return data "success" from the discard page triggers the rerun.
            if ("success".equals(returnData)) {
                this.getView().getFormShowParameter().setCustomParam("confirm", "true");
                this.getView().invokeOperation("confirmeffect");
            }
        }
    }

    /**
     * 数据绑定前调用
     *
     * @param e BeforeBindDataEvent
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 暂去掉对应的页签
        List<String> tabNumbers = getTabNumbers();
        // The tabs are removed both from the inherited tab list and from the view, so they are
        // neither listed nor shown.
        tabNumbers.removeAll(Lists.newArrayList("tab_1030_s", "tab_1050_s", "tab_1160_s"));
        setTabNumbers(tabNumbers);
        getView().setVisible(Boolean.FALSE, new String[]{"tab_1030_s", "tab_1050_s", "tab_1160_s"});
        // 考勤变动回溯分类页签显示确认生效按钮
        final String activeTabNumber = getPageCache().get("activeTabNumber");
        // The cached active tab is compared by exact value; the confirm-effect button is only
        // shown for tab_9990_s and is never hidden here for other tabs.
        if (WTCStringUtils.equals("tab_9990_s", activeTabNumber)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"tblconfirmeffect"});
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 缓存可用档案的过滤条件
        QFilter fileQFilter = new QFilter("usablestatus", "=", "0");
        // The filter on usablestatus "0" is cached as a serialized string under fileQFilter and is
        // rebuilt on each registerListener call.
        getPageCache().put("fileQFilter", fileQFilter.toSerializedString());
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent evt) {
        super.beforeShowBill(evt);
        // Bills opened from the list carry the same skip flag that the edit form sets in
        // preOpenForm.
        evt.getParameter().setCustomParam("effect_skip_validate", Boolean.TRUE.toString());
    }

    /**
     * 公式引擎灰度未开启时隐藏公式列
     *
     * @param args BeforeCreateListColumnsArgs可获取到所有列头
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        boolean isFormulaOpen = WTCGrayscaleUtils.isQTFormulaOpen();
        List<IListColumn> list = args.getListColumns();
        // A new list is built so that the columns keep their order; only qf_qf.name is dropped,
        // and only when the formula switch is off.
        List<IListColumn> result = new ArrayList<>(list.size());
        for (IListColumn col : list) {
            String listFieldKey = col.getListFieldKey();
            if (WTCStringUtils.equals(listFieldKey, "qf_qf.name") && !isFormulaOpen) {
                continue;
            }
            result.add(col);
        }
        args.setListColumns(result);
    }
}
