/*
 * Provides the edit form for an employee coordination verify bill. During initialize it stores a
 * field-to-full-key map in the page cache as JSON. registerListener reads that map to attach this
 * plugin as the F7 listener on base-data fields, and beforeF7Select reads it again to add lookup
 * filters derived from the rule parameter's admin org. For group 9990_S, the confirmeffect
 * operation is validated and may be cancelled while CoordinationHelper asks about discarding
 * attendance data; the callbacks then set the "confirm" custom parameter to "true" and re-invoke
 * confirmeffect. afterLoadData and beforeBindData set toolbar and field visibility.
 */
package kd.wtc.wtp.formplugin.newcoordination;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.constants.coordination.EmpChangeGroupEnum;
import kd.hr.hbp.common.constants.coordination.EmpChgDealResultEnum;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCGrayscaleUtils;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtp.business.newcoordination.WtpEmployeeCoordHelper;
import kd.wtc.wtp.business.newcoordination.helper.CoordinationHelper;

/**
 * Acts as both the tbmain toolbar's item-click listener and the before-F7 listener of base-data
 * fields; both registrations happen in registerListener.
 */
public final class EmpCoordVerifyBillEdit extends HRDataBaseEdit implements BeforeF7SelectListener, ItemClickListener {


    @Override
    public void initialize() {
        // The map is computed once and cached as a JSON string so that registerListener and
        // beforeF7Select can read it; both return early if the entry is missing.
        Map<String, String> fieldToFullKeyMap = WtpEmployeeCoordHelper.getFieldToFullKeyMap();
        getView().getPageCache().put("empcoordverifbillFullKey", SerializationUtils.toJsonString(fieldToFullKeyMap));
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        Toolbar toolbar = this.getView().getControl("tbmain");
        toolbar.addItemClickListener(this);
        // 获取所有属性
        DataEntityPropertyCollection properties = this.getModel().getDataEntity().getDynamicObjectType().getProperties();
        // Only the names of the bill's own properties are considered, so map entries without a
        // matching property are ignored.
        List<String> propertyNames = new ArrayList<>(properties.size());
        for (IDataEntityProperty property : properties) {
            propertyNames.add(property.getName());
        }
        // If initialize stored no map, no F7 listener is added and every base-data lookup keeps
        // its default filters.
        String fullKeyMapStr = getView().getPageCache().get("empcoordverifbillFullKey");
        if (WTCStringUtils.isEmpty(fullKeyMapStr)) {
            return;
        }
        // The map is deserialized as a raw Map whose values are used as strings for the ".id"
        // suffix test.
        Map<String, String> fieldToFullKeyMap = SerializationUtils.fromJsonString(fullKeyMapStr, Map.class);
        for (String propertyName : propertyNames) {
            // Only properties whose full key ends in ".id" get the listener; a full key of "x.id"
            // qualifies, while "x.name" does not.
            if (fieldToFullKeyMap.containsKey(propertyName) && fieldToFullKeyMap.get(propertyName).endsWith(".id")) {
                // getControl can return null when the property has no control on this form, so
                // only existing controls are registered.
                BasedataEdit basedataEdit = getControl(propertyName);
                if (null != basedataEdit) {
                    basedataEdit.addBeforeF7SelectListener(this);
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        BasedataEdit basedataEdit = (BasedataEdit) beforeF7SelectEvent.getSource();
        String key = basedataEdit.getKey();
        String[] splitKeys = WTCStringUtils.split(key, '_');
        // Only keys that split into exactly two parts on '_' are filtered; "ab_cd" passes, while
        // "abcd" or "a_b_c" return and leave the lookup unfiltered.
        if (null == splitKeys || splitKeys.length != 2) {
            return;
        }
        String fullKeyMapStr = getView().getPageCache().get("empcoordverifbillFullKey");
        if (WTCStringUtils.isEmpty(fullKeyMapStr)) {
            return;
        }
        Map<String, String> fieldToFullKeyMap = SerializationUtils.fromJsonString(fullKeyMapStr, Map.class);
        // Keys absent from the cached map keep the default lookup, even if they passed the split
        // check.
        if (!fieldToFullKeyMap.containsKey(key)) {
            return;
        }
        String fullkey = fieldToFullKeyMap.get(key);
        // 得到规则参数对应的业务组织
        long adminorgId = getModel().getDataEntity().getLong("coordruleparam.adminorg_c" + ".id");
        // The admin org is resolved to an org id, and matchFilesForField uses that id with the
        // single full key to build the filter list for this field.
        long org = WtpEmployeeCoordHelper.getOrgIdByEmpPosOrgRel(adminorgId);
        Map<String, List<QFilter>> fieldFilterMap = WtpEmployeeCoordHelper.matchFilesForField(Lists.newArrayList(fullkey), org, "");
        // A missing entry or an empty list leaves the lookup unchanged.
        List<QFilter> qFilters = fieldFilterMap.getOrDefault(fullkey, Collections.emptyList());
        if (WTCCollections.isNotEmpty(qFilters)) {
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // The filters are appended to the list's existing filters, so they narrow the
            // selection rather than replace it.
            listShowParameter.getListFilterParameter().getQFilters().addAll(qFilters);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // confirm is "true" only after a callback re-invoked confirmeffect; it marks the discard
        // step as already handled.
        String confirm = (String) getView().getFormShowParameter().getCustomParam("confirm");
        String key = ((FormOperate) args.getSource()).getOperateKey();
        FormOperate operate = (FormOperate) args.getSource();
        // 生效时跳过校验
        if (null != operate && null != operate.getOption()) {
            // This option variable is set for every operation that has an option, not only for
            // confirmeffect.
            operate.getOption().setVariableValue("effect_skip_validate", Boolean.TRUE.toString());
        }
        DynamicObject verifyBillDy = this.getModel().getDataEntity();
        String group = getModel().getDataEntity().getString("group");
        if ("confirmeffect".equalsIgnoreCase(key)) {
            // Only 9990_S bills on the first pass are checked; other groups, and reruns with
            // confirm set, go straight through.
            if ("9990_S".equals(group) && !"true".equals(confirm)) {
                // If an earlier handler has already cancelled, the status check and the discard
                // page are skipped.
                if (args.isCancel()) {
                    return;
                }
                // 考勤变动回溯类型校验
                String dealResult = verifyBillDy.getString("dealresult");
                // Any deal result other than TOBE_COORD, TOBE_PROCESS or FAIL_PROCESS, including a
                // null one, cancels the operation with a tip.
                if (!WTCStringUtils.equals(dealResult, EmpChgDealResultEnum.TOBE_COORD.getStatus()) && !WTCStringUtils.equals(dealResult, EmpChgDealResultEnum.TOBE_PROCESS.getStatus()) && !WTCStringUtils.equals(dealResult, EmpChgDealResultEnum.FAIL_PROCESS.getStatus())) {
                    this.getView().showTipNotification(ResManager.loadKDString("仅支持对处理状态为“待处理、待确认、处理异常”，且变动分类不为“信息变更、变动补录”的数据进行处理。", "EmpCoordVerifyBillList_3", "wtc-wtp-formplugin"));
                    args.setCancel(true);
                    return;
                }
                // 变动生效时处理对应的考勤数据
                boolean showAttDiscard = CoordinationHelper.getInstance().showAttDiscardPage(verifyBillDy, this, getView());
                // When the helper shows a discard page or prompt it returns true, so the operation
                // is cancelled for now and is rerun from a callback.
                args.setCancel(showAttDiscard);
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
        // Only a Yes answer on the wtp_discardconfirms box reruns the operation; other boxes and
        // answers only reach the superclass.
        if ("wtp_discardconfirms".equals(messageBoxClosedEvent.getCallBackId())
                && MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
            // Setting confirm before invoking makes beforeDoOperation skip the 9990_S checks, so
            // the helper is not called again; the parameter is not reset here afterward.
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
            // Only a discard page that closes with the return data "success" triggers the rerun;
            // any other result leaves the operation cancelled.
            if ("success".equals(returnData)) {
                this.getView().getFormShowParameter().setCustomParam("confirm", "true");
                this.getView().invokeOperation("confirmeffect");
            }
        }
    }


    @Override
    public void afterLoadData(EventObject evt) {
        super.afterLoadData(evt);
        // 设置按钮可见性
        String group = getModel().getDataEntity().getString("group");
        String dealResult = getModel().getDataEntity().getString("dealresult");
        // 暂不支持“信息变更、变动补录”的数据协作处理
        if (WTCStringUtils.equals(group, EmpChangeGroupEnum.MSG_CHANGE.getGroup()) || WTCStringUtils.equals(group, EmpChangeGroupEnum.CHANGE_SUPPLE.getGroup())) {
            // The tip and the hidden buttons apply only while the deal result is neither
            // COMPLETE_PROCESS nor NO_NEED_PROCESS; finished bills keep their toolbar.
            if (!WTCStringUtils.equals(dealResult, EmpChgDealResultEnum.COMPLETE_PROCESS.getStatus()) && !WTCStringUtils.equals(dealResult, EmpChgDealResultEnum.NO_NEED_PROCESS.getStatus())) {
                this.getView().showTipNotification(ResManager.loadKDString("“信息变更、变动补录”的数据暂不支持协作处理，请人工对档案进行处理后标记“已处理”。", "EmpCoordVerifyBillEdit_2", "wtc-wtp-formplugin"));
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_unsubmit", "bar_viewflowchart", "bar_save", "bar_submiteffect", "baritemap"});
            }
        }
        // 考勤变动回溯，仅可执行变动生效
        if ("9990_S".equals(group)) {
            if (!WTCStringUtils.equals(dealResult, EmpChgDealResultEnum.COMPLETE_PROCESS.getStatus()) && !WTCStringUtils.equals(dealResult, EmpChgDealResultEnum.NO_NEED_PROCESS.getStatus())) {
                // For 9990_S, bar_submiteffect is forced visible and the other listed items are
                // hidden; for bills that are both MSG_CHANGE or CHANGE_SUPPLE and 9990_S, this
                // runs last and wins.
                getView().setVisible(Boolean.TRUE, new String[]{"bar_submiteffect"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_unsubmit", "bar_viewflowchart", "bar_save", "baritemap"});
            }
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs evt) {
        // The flag is placed on the show parameter before the form opens, as the list's
        // beforeShowBill does for bills opened from the list.
        evt.getFormShowParameter().setCustomParam("effect_skip_validate", Boolean.TRUE.toString());
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // 按公式引擎灰度开关控制字段可见性
        boolean isFormulaOpen = WTCGrayscaleUtils.isQTFormulaOpen();
        // qf_qf is shown only when the switch is on, matching the list plugin's removal of the
        // qf_qf.name column.
        this.getView().setVisible(isFormulaOpen, "qf_qf");
    }
}
