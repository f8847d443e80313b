/*
 * Drives the form for changing, editing or adding a version of an attendance file record. Before
 * the form opens in add-version or edit mode, and before the change and edit operations, it takes
 * an edit lock keyed by the record's boid. It keeps that boid in the mutex_file_id parameter,
 * which pageRelease uses to free the lock. The file_modify operation is first cancelled and held
 * behind a confirmation dialog; a Yes answer makes closedCallBack set confirmresult and invoke the
 * operation again, and beforeDoOperation then lets it through once. After a successful modify,
 * messages are passed to the parent view.
 */
package kd.wtc.wtp.formplugin.web.attfile;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;
import kd.wtc.wtbs.business.web.DataBaseEditService;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.common.enums.AttendEnum;
import kd.wtc.wtbs.common.enums.ConfirmDlgTypeEnum;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCInteDateUtil;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtbs.formplugin.util.WTCBillViewUtils;
import kd.wtc.wtbs.formplugin.util.WTCFormUtils;
import kd.wtc.wtp.business.attfile.AttFileFormUtils;
import kd.wtc.wtp.business.attfile.AttFileServiceHelper;

/**
 * 变更时的编辑操作
 */
public final class AttFileBaseModifyEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

    /**
     * Page-cache key showing that the one-time copy in afterLoadData has already run on this page.
     */
    private static final String IS_FIRST = "isfirst";

    @Override
    public void afterLoadData(EventObject evt) {
        super.afterLoadData(evt);
        String isFirst = getView().getPageCache().get(IS_FIRST);
        DynamicObject dataEntity = getModel().getDataEntity();
        // 复制考勤档案数据，单据加载时执行无数据记录的情况
        if (!"false".equals(isFirst)) {
            getView().getPageCache().put(IS_FIRST, "false");
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Object attFileIdObj = customParams.get("attfileid");
            Object attFileBoIdObj = customParams.get("boid");
            if (attFileIdObj != null && attFileBoIdObj != null) {
                if (!String.valueOf(attFileIdObj).equals(String.valueOf(attFileBoIdObj))) {
                    // 复制数据
                    DynamicObject dynamicObject = AttFileQueryServiceImpl.getInstance().queryOneAttFile(null,
                            attFileIdObj);
                    // Copies the record found by attfileid into the model, leaving out the keys in
                    // the history ignore set.
                    HRDynamicObjectUtils.copy(dynamicObject, dataEntity, WTCHisServiceHelper.getHisIgnoreKeysSet());
                }
            }
        }
        // The org field starts locked and is unlocked only when the loaded record has no org.
        getView().setEnable(Boolean.FALSE, "org");
        if (null == dataEntity.get("org")) {
            getView().setEnable(Boolean.TRUE, "org");
        }

        if ("addversion".equals(getView().getFormShowParameter().getCustomParams().get("operation"))) {
            IPageCache pageCache = getView().getPageCache();
            // The addversion page-cache flag makes the clearing below run once per page, so a
            // later reload doesn't wipe values the user has since entered.
            if (!HRStringUtils.isEmpty(pageCache.get("addversion"))) {
                return;
            }
            pageCache.put("addversion", "addversion");

            // A new version starts without the earlier version's position, organisation, grouping,
            // tag, workplace, effective dates, source fields and description.
            getModel().setValue("position", null);
            getModel().setValue("job", null);
            getModel().setValue("adminorg", null);
            getModel().setValue("assignment", null);
            getModel().setValue("empposorgrel", null);
            getModel().setValue("affiliateadminorg", null);
            getModel().setValue("empgroup", null);
            getModel().setValue("persongroup", null);
            getModel().setValue("dependency", null);
            getModel().setValue("atttag", null);
            getModel().setValue("workplace", null);
            getModel().setValue("bsed", null);
            getModel().setValue("bsled", null);
            getModel().setValue("sourcetype", null);
            getModel().setValue("sourcedata", null);
            getModel().setValue("description", null);
            // 清空数据后不标记为已修改，关闭时不弹框
            getModel().setDataChanged(false);
        }
        WTCFormUtils.setTips(getView(), "wtp_attfilebase");

        // Marks the model unchanged on every load, so the values set above, including the copied
        // data, don't count as user edits.
        getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        boolean isAddVersion = "addversion".equals(getView().getFormShowParameter().getCustomParams().get("operation"));
        boolean isEditVersion = "edit".equals(getView().getFormShowParameter().getCustomParams().get("operation"));
        //新增版本或编辑时显示变更说明
        if (isAddVersion || isEditVersion) {
            // The change description field is shown only for these two operations; in all other
            // cases it keeps its form default.
            getView().setVisible(Boolean.TRUE, "changedescription");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Registers this plugin as the F7 listener for empgroup so beforeF7Select can narrow that
        // list.
        BasedataEdit empGroupEdit = this.getView().getControl("empgroup");
        if (!HRObjectUtils.isEmpty(empGroupEdit)) {
            empGroupEdit.addBeforeF7SelectListener(this);
        }
        // 注册工具栏点击事件
        Toolbar tbMain = this.getControl("tbmain");
        if (tbMain != null) {

            tbMain.addItemClickListener(this);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String operateKey = evt.getOperationKey();
        if ("file_modify".equals(operateKey)) {
            // Set before the platform runs file_modify; closedCallBack sets the same flag on the
            // confirmed second run.
            this.getView().getPageCache().put("skipChangeTips", "true");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if (HRStringUtils.equals("empgroup", name)) {
            //filter过滤员工组下拉框范围
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Only employee groups whose bussinessfield is among the types from
            // getAuthEmpGroupType can be picked. Other F7 fields are left alone.
            QFilter qFilter = new QFilter("bussinessfield", "in", AttFileServiceHelper.getInstance().getAuthEmpGroupType());
            formShowParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (HRStringUtils.equals("file_modify", actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            // Only a Yes answer continues; any other answer leaves the operation cancelled. The
            // confirmresult parameter marks the re-invoked file_modify so that beforeDoOperation
            // doesn't show the dialog again.
            if ("Yes".equals(returnData)) {
                this.getView().getFormShowParameter().setCustomParam("confirmresult", "confirmresult");
                this.getView().getPageCache().put("skipChangeTips", "true");
                this.getView().invokeOperation("file_modify");
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if (StringUtils.equalsAny(operateKey, "file_modify", "change", "edit")) {
            // A non-empty message means the record is discarded: the operation is cancelled with the
            // notification.
            String errTips = AttFileFormUtils.checkAttFileIsDiscard(this.getModel().getDataEntity().getLong("id"));
            if (HRStringUtils.isNotEmpty(errTips)) {
                this.getView().showErrorNotification(errTips);
                args.setCancel(true);
                return;
            }
        }
        if (StringUtils.equalsAny(operateKey, "file_modify")) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            Date startDate = dataEntity.getDate("bsed");
            String startDateStr = null;
            if (startDate != null) {
                startDateStr = WTCInteDateUtil.formatDateBySysTzAndUserFmt(startDate);
            }
            // Without a start date no confirmation is asked and the operation goes ahead.
            if (!HRStringUtils.isNotEmpty(startDateStr)) {
                return;
            }
            Object confirmResult = this.getView().getFormShowParameter().getCustomParam("confirmresult");
            // This is the second pass after the user confirmed. The marker is cleared so that the
            // next file_modify asks again, and this run proceeds.
            if ("confirmresult".equals(confirmResult)) {
                this.getView().getFormShowParameter().setCustomParam("confirmresult", null);
                return;
            }
            // 取消考勤不弹确认框
            if (AttFileFormUtils.isStopAttendance(this.getModel().getDataEntity())) {
                return;
            }
            Date endDate = dataEntity.getDate("bsled");
            String formatMsg;
            // With an end date the message names the full range. Without one it names the start
            // date and the default maximum end date, and warns that the original data after the
            // start date will be overwritten.
            if (endDate != null) {
                String endDateStr = WTCInteDateUtil.formatDateBySysTzAndUserFmt(endDate);
                // 将插入从%1$s开始生效，至%2$s失效的数据，是否继续？
                formatMsg = String.format(
                        ResManager.loadKDString("将插入从%1$s开始生效，至%2$s失效的数据，是否继续？", "AttFileBaseModifyEdit_2", "wtc-wtp-formplugin",
                                new Object[0]),
                        startDateStr, endDateStr);
            } else {
                // 因您未填写失效日期，将从%1$s开始生效，失效日期默认为%2$s。%3$s之后的原数据将被覆盖删除。确认继续？
                formatMsg = String.format(
                        ResManager.loadKDString(
                                "因您未填写失效日期，将从%1$s开始生效，失效日期默认为%2$s。%3$s之后的原数据将被覆盖删除。确认继续？",
                                "AttFileBaseModifyEdit_3", "wtc-wtp-formplugin", new Object[0]),
                        startDateStr, WTCInteDateUtil.formatDateBySysTzAndUserFmt(WTCDateUtils.getMaxEndDate()),
                        startDateStr);
            }
            // The operation is cancelled here and runs again from closedCallBack only if the user
            // answers Yes.
            args.setCancel(true);
            FormShowParameter formShowParameter = DataBaseEditService.getFormShowParameter("wtbs_confirmdlg",
                    ShowType.Modal);
            formShowParameter.setCustomParam("message", formatMsg);
            formShowParameter.setCustomParam("confirmType", ConfirmDlgTypeEnum.OK_CANCEL.name());
            // The action id file_modify links the dialog's close event back to closedCallBack.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "file_modify"));
            this.getView().showForm(formShowParameter);

        } else if (StringUtils.equalsAny(operateKey, "change", "edit")) {
            Object boid = this.getView().getModel().getDataEntity().get("boid");
            StringBuilder errMsg = new StringBuilder();
            // Takes the edit lock for this boid on wtp_attfilebase. On failure errMsg holds the
            // reason, and its "edit" text is replaced with the localized word before it is shown.
            boolean require = WTCBillViewUtils.requireMutex(String.valueOf(boid), "wtp_attfilebase", "edit", errMsg);
            if (!require) {
                // 编辑
                String opMsg = ResManager.loadKDString("编辑", "AttFileBaseModifyEdit_1", "wtc-wtp-formplugin", new Object[0]);
                this.getView().showErrorNotification(errMsg.toString().replace("edit", opMsg));
                args.setCancel(true);
                return;
            }
            // Only a page that holds the lock keeps its boid, so pageRelease frees no other user's
            // lock.
            this.getView().getFormShowParameter().setCustomParam("mutex_file_id", String.valueOf(boid));
            this.getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
        } else if ("refresh".equals(operateKey)) {
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            Object fId = showParameter.getCustomParam("mutex_file_id");
            // On refresh, a page that holds the edit lock and is no longer editing releases it and
            // forgets the boid, so pageRelease does not free it again.
            if (fId != null && showParameter.getStatus() == OperationStatus.VIEW) {
                DataMutex.create().release(String.valueOf(fId), "wtp_attfilebase", "edit");
                showParameter.setCustomParam("mutex_file_id", null);
                this.getView().cacheFormShowParameter();
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        if (StringUtils.equalsAny(operateKey, "file_modify") && operationResult.isSuccess()) {
            this.getModel().setDataChanged(false);
            // A success message longer than 10 characters is hidden here and shown as a tip on the
            // parent view instead.
            if (operationResult.getMessage() != null && operationResult.getMessage().length() > 10) {
                operationResult.setShowMessage(false);
                IFormView parentView = getView().getParentView();
                if (parentView != null) {
                    parentView.showTipNotification(operationResult.getMessage());
                    getView().sendFormAction(parentView);
                }
            }

            //tips 当班次/排班操作异常时，展示提示信息
            AbstractOperate source = (AbstractOperate) afterDoOperationEventArgs.getSource();

            // 当考勤标签为离职时不提示排班或者班次信息
            if (null != source && null != source.getOption()
                    && !AttendEnum.LEAVE.getId().equals(this.getModel().getDataEntity().getLong("atttag.id"))) {
                String errMsg = source.getOption().getVariables().get("schedule_Msg");
                IFormView parentView = getView().getParentView();
                if (HRStringUtils.isNotEmpty(errMsg) && null != parentView) {
                    parentView.showTipNotification(errMsg);
                    getView().sendFormAction(parentView);
                }
                String periodErrMsg = source.getOption().getVariables().get("errMsg");
                if (HRStringUtils.isNotEmpty(periodErrMsg) && null != parentView) {
                    parentView.showTipNotification(periodErrMsg);
                    getView().sendFormAction(parentView);
                }
            }

            // Only the wtp_attfilebase_mod_ly form closes itself after a successful modify.
            if ("wtp_attfilebase_mod_ly".equals(this.getView().getFormShowParameter().getFormId())) {
                // 直接关闭当前页面
                this.getView().close();
            }
        } else if ("change".equals(operateKey)) {
            // After change, the save button is shown and the form is marked as a new-version page.
            // cacheFormShowParameter keeps the hisPage parameter for later requests.
            this.getView().setVisible(Boolean.TRUE, "bar_save");
            getView().getFormShowParameter().setCustomParam("hisPage", HisPageEnum.NEW_VERSION_PAGE.getPage());
            getView().cacheFormShowParameter();
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs eventArgs) {
        super.preOpenForm(eventArgs);
        Map<String, Object> customParams = ((BillShowParameter) eventArgs.getSource()).getCustomParams();
        // 获取进入前跳转标识
        String operation = (String) customParams.get("operation");
        // 新增版本或编辑时加锁
        if ("addversion".equals(operation)
                || ("edit".equals(operation) && eventArgs.getFormShowParameter() instanceof BillShowParameter)) {
            StringBuilder errMsg = new StringBuilder();
            Object pkId = ((BillShowParameter) (eventArgs.getFormShowParameter())).getPkId();
            DynamicObject attFileDy = AttFileQueryServiceImpl.getInstance().queryOneAttFile("id,boid", pkId);
            // If no record exists for pkId, the method returns without locking and without
            // reaching the setHasRight call at the end.
            if (attFileDy == null) {
                return;
            }
            boolean require = WTCBillViewUtils.requireMutex(attFileDy.getString("boid"), "wtp_attfilebase", "edit", errMsg);
            if (!require) {
                // 编辑
                String opMsg = ResManager.loadKDString("编辑", "AttFileBaseModifyEdit_1", "wtc-wtp-formplugin", new Object[0]);
                eventArgs.setCancel(true);
                // Opening is cancelled with the lock failure message, with "edit" replaced by the
                // localized word.
                eventArgs.setCancelMessage(errMsg.toString().replace("edit", opMsg));
            } else {
                // The MUTEX_* parameters describe the lock now held, and mutex_file_id is the
                // value pageRelease reads to free it.
                eventArgs.getFormShowParameter().setCustomParam("mutex_file_id", attFileDy.getString("boid"));
                eventArgs.getFormShowParameter().setCustomParam("MUTEX_OPER_KEY", "edit");
                eventArgs.getFormShowParameter().setCustomParam("MUTEX_OBJ_ID", attFileDy.getString("boid"));
                eventArgs.getFormShowParameter().setCustomParam("MUTEX_ENTITY_KEY", "wtp_attfilebase");
            }
        }
        eventArgs.getFormShowParameter().setHasRight(false);

    }

    @Override
    public void pageRelease(EventObject eventObject) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object mutexFileId = formShowParameter.getCustomParam("mutex_file_id");
        if (mutexFileId != null) {
            // Frees the edit lock when the page is released. Pages that never set mutex_file_id
            // skip this step.
            DataMutex.create().release(String.valueOf(mutexFileId), "wtp_attfilebase", "edit");
        }
    }
}
