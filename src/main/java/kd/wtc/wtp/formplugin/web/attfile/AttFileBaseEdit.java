/*
 * Edit-form plugin for an attendance file record: it sets up the form on bind, keeps field
 * must-input states and F7 pickers in line with the chosen attendance organization, mode and
 * save-schedule flag, and checks licences before save. Changing "org" asks for confirmation;
 * confirmCallBack either clears the dependent schedule and rule-plan fields or restores the old
 * org. A page-cache marker stops that restore from prompting again. After a successful save,
 * messages the server left in the operation result or operation variables are forwarded to the
 * parent view.
 */
package kd.wtc.wtp.formplugin.web.attfile;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.hr.hbp.bussiness.cert.HRCertNoticeTypeEnum;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.wtc.wtbs.business.license.CertControlType;
import kd.wtc.wtbs.business.license.CertService;
import kd.wtc.wtbs.business.web.file.AttFileBusiness;
import kd.wtc.wtbs.business.web.mservice.HRCSMServiceImpl;
import kd.wtc.wtbs.common.enums.AttFileScheduleConfig;
import kd.wtc.wtbs.common.enums.AttModeEnum;
import kd.wtc.wtbs.common.enums.AttendEnum;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCGrayscaleUtils;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtp.business.attfile.AttFileFormUtils;
import kd.wtc.wtp.business.attfile.cert.AttFileCertService;

/**
 * One instance serves as the form plugin and as the BeforeF7SelectListener for every picker it
 * registers, so all F7 clicks go through beforeF7Select.
 */
public final class AttFileBaseEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

    /**
     * Field keys whose edits are not counted as business changes when the form closes.
     * beforeClosed matches whole names against this list.
     */
    private static final List<String> NOT_SHOW_FIELDS = Arrays.asList("firstbsed", "bsed", "bsled", "employee_id", "enddate");

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Only the employee picker gets the extra admin-org scoping in beforeF7Select; the
        // schedule, period and ws pickers are hooked by addFileEntrySelectListener.
        BasedataEdit personEdit = this.getView().getControl("employee");
        if (!HRObjectUtils.isEmpty(personEdit)) {
            personEdit.addBeforeF7SelectListener(this);
        }
        addFileEntrySelectListener(this.getView(), this);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        long pkId = dataEntity.getLong("id");
        // Opening a saved record (non-zero id) in VIEW status never binds this form: it closes
        // itself and opens the detail page for that id.
        if (OperationStatus.VIEW == status && 0L != pkId) {
            this.getView().close();
            AttFileBusiness.showAttFileDetailForm(this.getView(), this, "wtp_attfilebase", pkId);
            return;
        }
        setCardIsMustInput(this.getModel(), this.getView());
        FieldEdit affiliateAdminOrgFieldEdit = this.getView().getControl("affiliateadminorg");
        affiliateAdminOrgFieldEdit.setMustInput(true);
        // An id of 0 means no employee is chosen yet, so the dependent "depempf7" field stays
        // disabled.
        if (this.getModel().getDataEntity().getLong("employee.id") == 0) {
            this.getView().setEnable(Boolean.FALSE, "depempf7");
        }
        String isAttFileInited = this.getPageCache().get("isAttFileInited");
        // The page-cache flag limits the org reset to the first bind of a new record, so a later
        // bind of the same page keeps the org the user picked.
        if (!"true".equals(isAttFileInited) && OperationStatus.ADDNEW == status) {
            this.getModel().setValue("org", null);
            this.getPageCache().put("isAttFileInited", "true");
        }
        if (!WTCGrayscaleUtils.isQTFormulaOpen()) {
            this.getView().setVisible(Boolean.FALSE, "qf");
        }
        fileScheduleSet();
        // The setValue calls above, including those inside fileScheduleSet, would otherwise mark
        // the new page as modified before the user has typed anything.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if ("save".equals(operateKey)) {
            // 证书校验
            List<Long> needAddCert = AttFileCertService.getAddCertDealId(Collections.singletonList(this.getModel().getDataEntity()));
            if (WTCCollections.isNotEmpty(needAddCert)) {
                Map<String, Object> checkMap = CertService.certControlOfAttPerson("wtp",
                        "wtp_attfilebase", new HashSet<>(needAddCert), CertControlType.VALIDATORANDAPPLYCHECK);
                Map<String, String> msg = (Map<String, String>) checkMap.get("msg");
                // 禁止操作
                if (Boolean.TRUE.equals(checkMap.get(CertService.FORBIDDEN))) {
                    this.getView().showForm(HRCertCommonHelper.getFormShowParameter(msg.get("infoType"), null, msg.get("message")));
                    args.setCancel(true);
                    return;
                }
                // 提醒功能
                if (HRStringUtils.equals(msg.get(CertService.SHOW_MESSAGE), Boolean.TRUE.toString())) {
                    this.getView()
                            .showForm(HRCertCommonHelper.getFormShowParameter(HRCertNoticeTypeEnum.WARNING.getName(), null,
                                    msg.get("message")));
                }
            }
            boolean saveSchedule = this.getModel().getDataEntity().getBoolean("saveschedule");
            // When schedule saving is off, the card number is cleared before the save so it is not
            // stored.
            if (!saveSchedule && this.getView().getControl("card") != null) {
            	this.getModel().setValue("card", null);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        DataEntityState dataEntityState = this.getModel().getDataEntity().getDataEntityState();
        DataEntityPropertyCollection properties = this.getModel().getDataEntity().getDataEntityType().getProperties();
        // Index i is the property's position in the entity type, which is the index setBizChanged
        // expects. Clearing the flag makes these fields count as unchanged, so editing only them
        // does not show the form as modified on close.
        for (int i = 0; i < properties.size(); i++) {
            IDataEntityProperty iDataEntityProperty = properties.get(i);
            String name = iDataEntityProperty.getName();
            // 以下字段不涉及页面保存,修改为数据未修改
            if (HRStringUtils.isNotEmpty(name) && NOT_SHOW_FIELDS.contains(name)) {
                dataEntityState.setBizChanged(i, false);
            }
        }
    }

    /**
     * 监听单据上字段的变化
     *
     * @param propertyChangedArgs ：属性变化监听事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        IDataEntityProperty property = propertyChangedArgs.getProperty();
        String name = property.getName();
        // Runs for every property change, before the per-field handling below.
        AttFileFormUtils.setIsManaged(name, this.getModel());
        // Only the first entry of the change set is used, for example the old and new org when
        // "org" changes.
        ChangeData changeData = propertyChangedArgs.getChangeSet()[0];
        DynamicObject dataEntity = this.getModel().getDataEntity();
        switch (name) {
            case "org":
                // 组织的变化会影响非常多的字段
                if (this.getView().getPageCache().get("org") != null) {
                    this.getView().getPageCache().remove("org");
                } else {
                    orgChangeTips(changeData);
                }
                break;
            case "mode":
                // 考勤方式变化后，表头工号 必录 状态要变化
                setCardIsMustInput(this.getModel(), this.getView());
                break;
            case "card":
                // 填写考勤工号是否重复
                String cardStr = dataEntity.getString("card");
                long employeeId = dataEntity.getLong("employee.id");
                if (HRStringUtils.isNotEmpty(cardStr)) {
                    Map<String, Long> paramCard = Maps.newHashMapWithExpectedSize(1);
                    Map<String, Boolean> cardMustInput = Maps.newHashMapWithExpectedSize(1);
                    // The check takes one-entry maps, card→employee id and card→must-input for the
                    // current mode. A non-empty result is only shown as a tip; the value is kept.
                    paramCard.put(cardStr, employeeId);
                    cardMustInput.put(cardStr, AttFileFormUtils.getCardIsMustInput(dataEntity.getString("mode")));
                    String cardMsg = AttFileFormUtils.checkCardPage(paramCard, cardMustInput, true);
                    if (HRStringUtils.isNotEmpty(cardMsg)) {
                        this.getView().showTipNotification(cardMsg);
                    }
                }
                break;
            case "saveschedule":
                fileScheduleSet();
                break;
            default:
                break;
        }
        // Cleared after every field change, whichever branch ran.
        this.getView().getPageCache().remove("adminorg");
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("org".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // 清空规则方案
                for (AttFileScheduleConfig value : AttFileScheduleConfig.getAllRulePlanScheduleEnum()) {
                    Control control = this.getView().getControl(value.getKey());
                    if (control != null) {
                        this.getModel().setValue(value.getKey(), null);
                    }
                }
                // 清空基础方案及考勤标识
                for (AttFileScheduleConfig value : AttFileScheduleConfig.values()) {
                    this.getModel().setValue(value.getKey(), null);
                }
                this.getModel().setValue("atttag", null);
            } else {
                // The marker must go in before setValue. setValue fires propertyChanged for "org",
                // and the marker makes that call skip orgChangeTips. The custom value is the old
                // org id, passed as a string by orgChangeTips.
                this.getView().getPageCache().put("org", "org");
                this.getView().getModel().setValue("org", Long.parseLong(messageBoxClosedEvent.getCustomVaule()));
                this.getView().updateView();
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        setEntryF7QFilter(beforeF7SelectEvent, name, this.getView(), this.getModel().getDataEntity());

        //仅员工选择F7 控制可选为 有权限的行政组织下的人员
        if ("employee".equals(name)) {
            // The parent-prop hint is cached with the form show parameter so the picker opened
            // from this click can read it.
            this.getView().getFormShowParameter().setCustomParam("custom_parent_f7_prop", "affiliateadminorg");
            this.getView().cacheFormShowParameter();
            // Asks for the current user's data rule on the affiliateadminorg property. If there is
            // no rule, no employee filter is added; if no admin org matches it, no employee is listed.
            QFilter dataRule = HRCSMServiceImpl.getInstance().getDataRuleForBdProp(UserServiceHelper.getCurrentUserId(), this.getView()
                            .getFormShowParameter()
                            .getCheckRightAppId(),
                    "wtp_attfilebase", "affiliateadminorg",
                    "47150e89000000ac", Collections.emptyMap());
            if (dataRule != null) {
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorghrf7");
                DynamicObject[] adminOrgDys = serviceHelper.queryOriginalArray("id", new QFilter[]{dataRule});
                if (adminOrgDys.length > 0) {
                    // For example, if the rule matches admin orgs 101 and 102, only employees
                    // whose position relation adminorg is in [101, 102] are listed.
                    List<Object> adminOrgIds = Arrays.stream(adminOrgDys).map(dy -> dy.getLong("id")).collect(Collectors.toList());
                    beforeF7SelectEvent.getCustomQFilters().add(new QFilter("hrpi_empposorgrel.adminorg", "in", adminOrgIds));
                } else {
                    beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "=", 0L));
                }
            }
        }
    }

    /**
     * 高级设置-选择排班档案后，开启必录标识
     */
    private void fileScheduleSet() {
        // The flag is read before the loop clears fields, so the must-input state follows the
        // value at the time of the call.
        boolean saveSchedule = this.getModel().getDataEntity().getBoolean("saveschedule");
        DynamicObject dataEntity = this.getModel().getDataEntity();
        AttFileScheduleConfig[] values = AttFileScheduleConfig.values();
        for (AttFileScheduleConfig value : values) {
            Control control = this.getView().getControl(value.getKey());
            if (control != null && !saveSchedule) {
                // The value is written through the model and also set directly on the data entity.
                // Only keys with a control on this form are cleared, and only while schedule
                // saving is off.
                this.getModel().setValue(value.getKey(), null);
                dataEntity.set(value.getKey(), null);
            }
        }
        // 设置基础排班字段是否必录
        setBaseScheduleMustInput(this.getView(), saveSchedule);
    }

    /**
     * 考勤组织变化提示信息
     *
     * @param changeData:变化字段
     */
    private void orgChangeTips(ChangeData changeData) {
        // No prompt when the org is first chosen or cleared, because old and new values must both
        // be present. Those changes keep the dependent fields.
        if (changeData.getOldValue() != null && changeData.getNewValue() != null) {
            // 旧组织的信息
            DynamicObject oldDy = (DynamicObject) changeData.getOldValue();
            String msg = ResManager.loadKDString("更改考勤管理组织，会清空“考勤标识”、基础方案以及规则方案面板中的信息，是否继续?", "AttFileBaseEdit_1", "wtc-wtp-formplugin", new Object[0]);
            this.getView()
                    .showConfirm(
                            msg,
                            null,
                            MessageBoxOptions.YesNo,
                            ConfirmTypes.Default,
                            new ConfirmCallBackListener("org", this),
                            null,
                            oldDy.getString("id"));
        }
    }

    /**
     * 设置基础排班字段是否必录
     *
     * @param view:
     */
    private void setBaseScheduleMustInput(IFormView view, boolean mustInput) {
        for (AttFileScheduleConfig value : AttFileScheduleConfig.values()) {
            // Only history-time schedule configs are toggled; the other keys keep their must-input
            // state.
            if (value.isTimeHis()) {
                FieldEdit fieldEdit = view.getControl(value.getKey());
                if (fieldEdit != null) {
                    fieldEdit.setMustInput(mustInput);
                }
            }
        }
    }

    /**
     * 保存成功后，把后台返回的提示信息显示到父页面
     *
     * @param afterDoOperationEventArgs：操作后执行事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (operateKey.equals("save")) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            if (operationResult.isSuccess()) {
                // A success message is forwarded only when it is longer than 8 characters.
                // sendFormAction delivers the tip to the parent, because the parent is not the
                // view answering this request.
                if (operationResult.getMessage() != null && operationResult.getMessage().length() > 8) {
                    IFormView parentView = this.getView().getParentView();
                    if (parentView != null) {
                        parentView.showTipNotification(operationResult.getMessage());
                        this.getView().sendFormAction(parentView);
                    }
                }
                // 日历初始化失败 返回err错误字符串过去
                AbstractOperate source = (AbstractOperate) afterDoOperationEventArgs.getSource();
                if (null != source && null != source.getOption()) {
                    // 离职不需要初始化排版档案信息
                    if (!AttendEnum.LEAVE.getId().equals(this.getModel().getDataEntity().getLong("atttag.id"))) {
                        String errMsg = source.getOption().getVariables().get("schedule_Msg");
                        IFormView parentView = this.getView().getParentView();
                        if (HRStringUtils.isNotEmpty(errMsg) && null != parentView) {
                            parentView.showTipNotification(errMsg);
                            this.getView().sendFormAction(parentView);
                        }
                        // Period errors travel in a separate "errMsg" variable and get their own
                        // tip, so both messages can appear after one save.
                        String periodErrMsg = source.getOption().getVariables().get("errMsg");
                        if (HRStringUtils.isNotEmpty(periodErrMsg) && null != parentView) {
                            parentView.showTipNotification(periodErrMsg);
                            this.getView().sendFormAction(parentView);
                        }
                    }
                }
            }
        }
    }

    /**
     * 判断 页面的考勤工号 是否 必录
     *
     * @param model：该考勤档案的数据体，主表数据和分录数据的集合模型
     * @param view： 业务界面的视图，提供管理界面元素的属性
     */
    private void setCardIsMustInput(IDataModel model, IFormView view) {
        Control control = view.getControl("mode");
        // Without a "mode" control the card's must-input state is left as it is.
        if (control != null) {
            String mode = model.getDataEntity().getString("mode");
            TextEdit card = view.getControl("card");
            if (card != null) {
                // The card number is required for every mode except the NO_CARD code, including
                // when mode is empty.
                card.setMustInput(!AttModeEnum.NO_CARD.getCode().equals(mode));
            }
            // The card control is refreshed so the changed must-input mark shows at once.
            view.updateView("card");
        }
    }

    /**
     * 给排班方案、规则、时间设置 F7 选择事件
     *
     * @param view：视图
     * @param selectListener：F7按钮点击事件
     */
    private void addFileEntrySelectListener(IFormView view, BeforeF7SelectListener selectListener) {
        // 单据上排班档案的控制
        for (AttFileScheduleConfig value : AttFileScheduleConfig.getAllRulePlanScheduleEnum()) {
            String key = value.getKey();
            BasedataEdit planBaseDataEdit = view.getControl(key);
            if (planBaseDataEdit != null) {
                planBaseDataEdit.addBeforeF7SelectListener(selectListener);
            }
        }
        BasedataEdit periodBaseDataEdit = view.getControl("period");
        periodBaseDataEdit.addBeforeF7SelectListener(selectListener);
        BasedataEdit wsBaseDataEdit = view.getControl("ws");
        wsBaseDataEdit.addBeforeF7SelectListener(selectListener);
    }

    /**
     * F7下拉列表可选内容控制
     *
     * @param event：F7按钮点击事件
     * @param key：控件名称
     */
    private void setEntryF7QFilter(BeforeF7SelectEvent event, String key, IFormView view, DynamicObject entity) {
        switch (key) {
            case "vp":
            case "tp":
            case "otp":
            case "ex":
            case "ad":
            case "idp":
            case "mhs":
            case "att":
            case "cp":
            case "fm":
            case "qf":
            case "period":
            case "ws":
            case "atttag":
            case "qt":
            case "swshift":
                // 选择考勤组织后才可选择排班档案
                DynamicObject org = entity.getDynamicObject("org");
                if (HRObjectUtils.isEmpty(org)) {
                    view.showErrorNotification(ResManager.loadKDString("请先选择“考勤管理组织”。", "AttFileHelper_0", "wtc-wtp-business", new Object[0]));
                    event.setCancel(true);
                    return;
                }

                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                // The list then uses the chosen org. For example, with org id 100 the picker
                // offers data used by org 100.
                showParameter.setUseOrgId(org.getLong("id"));
                break;
            default:
                break;
        }
    }
}
