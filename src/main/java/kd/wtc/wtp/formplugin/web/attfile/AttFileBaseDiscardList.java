/*
 * List plugin that guards the discard operation on attendance files with a two-pass flow. On the
 * first pass, beforeDoOperation checks the single selected file and always cancels the operation,
 * showing either a tip, a message box or a confirmation page. When the confirmation page closes
 * with "success", or a Yes callback arrives, the page cache key "discard" is set to "btnok" and
 * the operation is invoked again. The second pass sees that marker, removes it and lets the
 * discard run. afterDoOperation then clears the selection and refreshes the list.
 */
package kd.wtc.wtp.formplugin.web.attfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtp.business.attfile.AttFileFormUtils;
import kd.wtc.wtp.business.attfile.discard.AttFileDiscardServiceImpl;
import kd.wtc.wtp.common.kdstring.AttFileKDString;

/**
 * @Description: 档案废弃列表插件
 */
public final class AttFileBaseDiscardList extends HRDataBaseList {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // In lookup mode the list is used for picking records, so no discard checks run.
        if (this.isLookUp()) {
            return;
        }
        FormOperate operate = (FormOperate) args.getSource();
        String opKey = operate.getOperateKey();
        if ("discard".equals(opKey)) {
            String discardMarker = this.getView().getPageCache().get("discard");
            // The marker is single-use: it is removed as soon as it is seen, so a later discard
            // click starts the checks again.
            if ("btnok".equals(discardMarker)){
                this.getView().getPageCache().remove("discard");
            } else {
                discardOpCheck(args);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs){
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate operate = (FormOperate)afterDoOperationEventArgs.getSource();
        String opKey = operate.getOperateKey();
        if ("discard".equals(opKey)){
            BillList billListAp = this.getView().getControl("billlistap");
            if (billListAp != null) {
                // The selection is cleared before refreshing so that the discarded row does not
                // stay selected after the list reloads.
                billListAp.clearSelection();
                billListAp.refresh();
            }
        }
    }

    private void discardOpCheck(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        ListView view = (ListView) this.getView();
        // Exactly one row must be selected. An empty or multiple selection is rejected with a tip
        // and the operation is cancelled.
        if (listSelectedData == null || listSelectedData.size() == 0) {
            view.showTipNotification(AttFileKDString.discardNothing());
            args.setCancel(true);
            return;
        }
        //判断是否选中了多行数据
        if (listSelectedData.size() > 1) {
            view.showTipNotification(AttFileKDString.discardTooMuch());
            args.setCancel(true);
            return;
        }
        ListSelectedRow row = view.getCurrentSelectedRowInfo();
        if (row == null) {
            return;
        }

        Long pkId = (Long) row.getPrimaryKeyValue();
        // The file is reloaded by primary key with only the fields the discard checks and the
        // confirmation page read.
        List<DynamicObject> dataEntities = AttFileQueryServiceImpl.getInstance().queryAttFileByIds(
                "id,boid,employee,employee.id,textname,number,usablestatus", Collections.singletonList(pkId));

        // Both maps are keyed by boid and seeded with empty lists, so the service calls below can
        // append messages without creating entries. Every check reads only the first boid, which
        // is enough because a single file is queried.
        Map<Long, List<String>> resultMsgMap = Maps.newHashMapWithExpectedSize(dataEntities.size());
        Map<Long, List<String>> topTipsMsgMap = Maps.newHashMapWithExpectedSize(dataEntities.size());
        List<Long> boIdList = dataEntities.stream().map(dy -> dy.getLong("boid")).collect(Collectors.toList());

        //初始化提示信息list集合
        for (Long boId : boIdList) {
            resultMsgMap.put(boId, new ArrayList<>());
            topTipsMsgMap.put(boId, new ArrayList<>());
        }

        //校验特殊条件是否允许废弃
        AttFileDiscardServiceImpl.getInstance().checkAttFileDiscard(dataEntities, resultMsgMap);
        // A failed special-condition check shows only its first message as a tip and stops there.
        if (!CollectionUtils.isEmpty(resultMsgMap.get(boIdList.get(0)))) {
            Optional<String> firstElement = resultMsgMap.get(boIdList.get(0)).stream().findFirst();
            firstElement.ifPresent(view::showTipNotification);
            args.setCancel(true);
            return;
        }

        //同一个人的多个bo需要判断最后一个是不是已被废弃
        Map<Long, Long> boToLastBoMap = AttFileDiscardServiceImpl.getInstance().checkAttFileLatestDiscardAuth(dataEntities, resultMsgMap);

        if (!CollectionUtils.isEmpty(resultMsgMap.get(boIdList.get(0)))) {
            // Messages from the latest-BO and version checks are shown in a blocking OK box
            // instead of a passing tip.
            showMsgBox(args, view, resultMsgMap, boIdList);
            return;
        }

        //当前描述版本是否已被废弃
        AttFileDiscardServiceImpl.getInstance().checkAttFileVersionAuth(dataEntities, resultMsgMap);
        if (!CollectionUtils.isEmpty(resultMsgMap.get(boIdList.get(0)))) {
            showMsgBox(args, view, resultMsgMap, boIdList);
            return;
        }

        // If two entities share a boid, the later one replaces the earlier in the map.
        Map<Long, DynamicObject> personAttFileMap = dataEntities.stream()
                .collect(Collectors.toMap(d -> d.getLong("boid"), Function.identity(), (first, second) -> second));

        //处理同一人员的其他bo
        if (boToLastBoMap != null && kd.bos.util.CollectionUtils.isNotEmpty(boToLastBoMap.values())) {
            AttFileDiscardServiceImpl.getInstance().samePersonOtherBoProcessNew(boToLastBoMap, personAttFileMap, resultMsgMap, topTipsMsgMap);
        }

        //展示废弃确认页面
        AttFileFormUtils.genShowDiscardConfirmPageByBusinessDataNew(dataEntities, resultMsgMap, boIdList, this, this.getView(), 0L, topTipsMsgMap);
        // Cancelling here is unconditional on the first pass; reaching this point means only that
        // the checks passed and the user must confirm.
        args.setCancel(true);

    }

    private void showMsgBox(BeforeDoOperationEventArgs args, ListView view, Map<Long, List<String>> resultMsgMap, List<Long> boIdList) {
        Optional<String> firstElement = resultMsgMap.get(boIdList.get(0)).stream().findFirst();
        // The box offers only OK, and this method cancels the operation, so the user cannot
        // continue the discard from here.
        firstElement.ifPresent(s -> view.showConfirm(s, MessageBoxOptions.OK));
        args.setCancel(true);
    }

    private boolean isLookUp() {
        return ((ListShowParameter) this.getView().getFormShowParameter()).isLookUp();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent){
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only the "discard" action and the exact return value "success" re-trigger the operation.
        // The marker must be stored before invokeOperation so that beforeDoOperation skips the
        // checks on that second call.
        if ("discard".equals(actionId)){
            Object returnData = closedCallBackEvent.getReturnData();
            if ("success".equals(returnData)){
                this.getView().getPageCache().put("discard","btnok");
                this.getView().invokeOperation("discard");
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event){
        super.confirmCallBack(event);
        MessageBoxResult result = event.getResult();
        // Requires both the wtp_discardconfirms callback id and a Yes answer. Like closedCallBack,
        // it stores the marker first and then re-invokes discard.
        if ("wtp_discardconfirms".equals(event.getCallBackId()) && MessageBoxResult.Yes == result){
            this.getView().getPageCache().put("discard","btnok");
            this.getView().invokeOperation("discard");
        }
    }


}
