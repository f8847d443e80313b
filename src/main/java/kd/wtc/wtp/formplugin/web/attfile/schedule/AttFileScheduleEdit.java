/*
 * Runs the edit form for one attendance-file schedule record. It locks the record while it is
 * edited, fills and locks the org and date fields from the chosen attendance file, filters the
 * file and schedule pickers, and guards save with permission, card and date-continuity checks. The
 * mutex taken in preOpenForm is released in pageRelease, and both build the same key from the
 * rowid, the entity type and the operation. On save, beforeDoOperation runs checkPerm, then
 * checkCard, then fills the end date and org. Then, for pages without time history, it asks
 * AttFileScheduleCheckService for date gaps, and callBusinessInterface asks remote bill services
 * whether bills fall inside those gaps. If any do, the save is cancelled and a confirm box is
 * shown; confirmCallBack re-runs the operation with an option variable that skips the check.
 * Custom params set by the opener ("attfileid", "rowid", "operation", "isHavePlan", "isAddNew")
 * steer most branches.
 */
package kd.wtc.wtp.formplugin.web.attfile.schedule;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.guava.ImmutableMapUtil;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.wtc.wtbs.business.auth.WTCDataPermissionServiceImpl;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;
import kd.wtc.wtbs.business.model.PersonHasBillVo;
import kd.wtc.wtbs.business.relate.WTCLeftRelateService;
import kd.wtc.wtbs.business.servicehelper.WTCServiceHelper;
import kd.wtc.wtbs.business.web.file.AttFileBusiness;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.business.web.mservice.HRCSMServiceImpl;
import kd.wtc.wtbs.common.enums.AttFileScheduleConfig;
import kd.wtc.wtbs.common.enums.AttOperEnum;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCInteDateUtil;
import kd.wtc.wtbs.common.util.WTCPageCache;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtbs.formplugin.util.WTCBillViewUtils;
import kd.wtc.wtp.business.attfile.AttFileFormUtils;
import kd.wtc.wtp.business.attfile.schedule.AttFileScheduleCheckService;
import kd.wtc.wtp.business.attfile.schedule.AttFileScheduleFormUtils;
import kd.wtc.wtp.common.constants.AttFileConstants;
import kd.wtc.wtp.common.enums.FileGroupEnum;
import kd.wtc.wtp.common.kdstring.AttFileKDString;

/**
 * The same instance is registered as both the before-select and the after-select listener, so
 * picker events on attfileid and on the page's schedule key field all arrive at beforeF7Select and
 * afterF7Select.
 */
public final class AttFileScheduleEdit extends HRDataBaseEdit implements BeforeF7SelectListener, AfterF7SelectListener {
    private static final Log LOG = LogFactory.getLog(AttFileScheduleEdit.class);

    /**
     * Maps the form status to an AttOperEnum code, used only to name the operation in checkPerm's
     * error text. Only ADDNEW and EDIT have entries; for any other status the lookup uses the code
     * of the operation being run.
     */
    private final static Map<OperationStatus, String> OP_PERSION_MAP = ImmutableMapUtil.of(
            OperationStatus.ADDNEW, "15",
            OperationStatus.EDIT, "16");


    /**
     * For the edit and editrule operations that carry a rowid, tries to take a data mutex on that
     * record before the form opens. If the mutex can't be taken, opening is cancelled with the
     * message that requireMutex wrote.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs evt) {
        super.preOpenForm(evt);
        Map<String, Object> customParams = ((BillShowParameter) evt.getSource()).getCustomParams();
        String operation = (String) customParams.get("operation");
        if ("editrule".equals(operation) || "edit".equals(operation)) {
            // 如果操作是编辑、维度编辑，就校验数据并发
            Long pkId = (Long) customParams.get("rowid");
            if (pkId != null) {
                StringBuilder errMsg = new StringBuilder();
                String formId = ((BillShowParameter) evt.getSource()).getFormId();
                // The lock key is the record id as text plus the entity type id of the form and
                // the operation name. pageRelease rebuilds exactly these three values to free it,
                // so changing one side means changing the other.
                boolean require = WTCBillViewUtils.requireMutex(
                        String.valueOf(pkId), FormMetadataCache.getFormConfig(formId).getEntityTypeId(), operation, errMsg);
                if (!require) {
                    String opMsg = ResManager.loadKDString("编辑", "AttFileBaseModifyEdit_1", "wtc-wtp-formplugin", new Object[0]);
                    evt.setCancel(true);
                    // Every literal "edit" in the mutex message is swapped for the localized
                    // operation label before it is shown.
                    evt.setCancelMessage(errMsg.toString().replace("edit", opMsg));
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // A zero id means none has been assigned yet. A generated long id gives the new record its
        // key before its first save.
        if (dataEntity.getLong("id") == 0L) {
            dataEntity.set("id", ID.genLongId());
        }
    }

    @Override
    public void pageRelease(EventObject evt) {
        // Frees the mutex taken in preOpenForm under the same key. Here rowid is read as Object,
        // and String.valueOf gives the same text that preOpenForm used for a Long.
        super.pageRelease(evt);

        String operation = (String) getView().getFormShowParameter().getCustomParam("operation");
        if ("editrule".equals(operation) || "edit".equals(operation)) {
            Object pkId = getView().getFormShowParameter().getCustomParam("rowid");
            if (pkId != null) {
                String formId = getView().getFormShowParameter().getFormId();
                DataMutex.create().release(String.valueOf(pkId), FormMetadataCache.getFormConfig(formId).getEntityTypeId(), operation);
            }
        }

    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);

        // attfileid gets all three hooks: the before-select filter, a replacement for the detail
        // view, and after-select handling.
        BasedataEdit attFile = (BasedataEdit) getControl("attfileid");
        attFile.addBeforeF7SelectListener(this);
        attFile.addBeforeF7ViewDetailListener(this::showDetailAttFile);
        attFile.addAfterF7SelectListener(this);
        // The schedule key field for this page comes from AttFileScheduleConfig by entity id. It
        // gets only the before-select filter, and only when a key exists and its control is a
        // basedata field.
        String key = AttFileScheduleConfig.getScheduleKeyByPageNumber(getEntityId());
        if (HRStringUtils.isNotEmpty(key)) {
            Control control = this.getControl(key);
            if (control instanceof BasedataEdit) {
                ((BasedataEdit) control).addBeforeF7SelectListener(this);
            }
        }
    }


    public void beforeImportData(BeforeImportDataEventArgs args) {
        // The source row is treated as a fastjson JSONObject and read as attfileid.number. A row
        // whose number matches a current file marks the form as adding new and takes that file's
        // org.
        Map<String, Object> sourceData = args.getSourceData();
        String attFileNumber = ((JSONObject) sourceData).getJSONObject("attfileid").getString("number");
        DynamicObject attFileBo = getAttFileBo(attFileNumber);
        if (attFileBo != null) {
            // setOptionVariable later copies isAddNew into the save operation's option.
            this.getView().getFormShowParameter().setCustomParam("isAddNew", "true");
            this.getModel().setValue("org", attFileBo.getLong("org"));
        }
    }

    private DynamicObject getAttFileBo(String attFileNumber) {
        // Looks up a single file number among current versions only (beCurrent true), with no
        // attendance-status filter, and loads just the listed fields.
        AttFileQueryParam param = new AttFileQueryParam();
        param.setSetFileNumber(Sets.newHashSet(attFileNumber));
        param.setAttStatus(null);
        param.setBeCurrent(Boolean.TRUE);
        param.setProperties("id,number,org,name,startdate,bsled");
        List<DynamicObject> dynamicObjectList = AttFileQueryServiceImpl.getInstance().queryAttFiles(param);

        // Returns the first file in service order when several match, and null when none do.
        if (!CollectionUtils.isEmpty(dynamicObjectList)) {
            return dynamicObjectList.get(0);
        }

        return null;
    }

    private void showDetailAttFile(BeforeF7ViewDetailEvent beforeF7ViewDetailEvent) {
        // Only the attfileid picker is handled. The event is cancelled so the platform's own
        // detail page does not open, and the attendance-file detail form opens for the clicked pk
        // instead.
        BasedataEdit source = (BasedataEdit) beforeF7ViewDetailEvent.getSource();
        if ("attfileid".equals(source.getFieldKey())) {
            beforeF7ViewDetailEvent.setCancel(true);
            AttFileBusiness.showAttFileDetailForm(getView(), this, null, beforeF7ViewDetailEvent.getPkId());
        }
    }

    @SuppressWarnings("checkstyle:MethodLength")
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        // A new attendance file changes the date range and org of the schedule.
        if (StringUtils.equals("attfileid", name)) {
            ChangeData[] changeSet = args.getChangeSet();
            if (changeSet != null && changeSet.length > 0) {
                // Only the first change row is read.
                DynamicObject newValue = (DynamicObject) changeSet[0].getNewValue();
                AttFileScheduleConfig attFileScheduleConfig = this.getAttFileScheduleEnum();
                // On time-history pages the dates follow the file: the start comes from the file's
                // start date and the end is the max end date. A null new value, meaning the field
                // was cleared, leaves both dates and the org as they were.
                if (newValue != null && attFileScheduleConfig != null && attFileScheduleConfig.isTimeHis()) {
                    this.setStartEndDate(getEntityId(), newValue.getLong("id"));
                }
                if (newValue != null) {
                    this.getModel().setValue("org", newValue.get("org"));
                }

            }
        }
        //卡号变动时校验卡号
        if (StringUtils.equals("card", name)) {
            // Builds one-entry maps, card to the file's employee id and card to must-input true,
            // for checkCardPage. The third argument is true only while the record id is 0. An
            // error is only shown here and the value is kept; the blocking check is checkCard at
            // save.
            Map<String, Long> paramCard = Maps.newHashMapWithExpectedSize(1);
            Map<String, Boolean> cardMustInput = Maps.newHashMapWithExpectedSize(1);
            String cardStr = this.getModel().getDataEntity().getString("card");
            // An empty card skips the check.
            if (HRStringUtils.isNotEmpty(cardStr)) {
                paramCard.put(cardStr, (Long) this.getModel().getDataEntity().getLong("attfileid.employee.id"));
                cardMustInput.put(cardStr, Boolean.TRUE);
                String cardMsg = AttFileFormUtils.checkCardPage(paramCard, cardMustInput, this.getModel().getDataEntity().getLong("id") == 0L);
                if (HRStringUtils.isNotEmpty(cardMsg)) {
                    getView().showErrorNotification(cardMsg);
                }
            }
        }
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // This page-cache flag is reset to "false" on every bind.
        getPageCache().put("skipPropertyChangeSetDefault", "false");
        // Copies the file's org before controls bind. The file comes from the opener's attfileid,
        // or else from the model's attfileid.
        DynamicObject fileDy = getAttFileDy();
        if (fileDy != null) {
            this.getModel().setValue("org", fileDy.get("org"));
        }
    }


    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);

        // 修改时，档案锁定，防止换绑
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // A single-file page, meaning the opener passed attfileid, always hides the file picker
        // and reloads the file from the custom param. On other pages, EDIT does the same, while
        // ADDNEW leaves the picker visible and disables bsed and bsled instead.
        if (!isSingleFileSchPage()) {
            if (OperationStatus.EDIT.equals(status)) {
                this.getView().setVisible(Boolean.FALSE, "attfileid");
                reSetAttFileId();
            } else if (OperationStatus.ADDNEW.equals(status)) {// 新增时，控制时间不可修改
                this.getView().setEnable(Boolean.FALSE, "bsed", "bsled");
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, "attfileid");
            this.reSetAttFileId();
        }

        //首次新增计划时带出默认日期
        if ("true".equals(this.getView().getFormShowParameter().getCustomParam("isHavePlan"))) {
            this.firstAddSch();
            this.getModel().setDataChanged(false);
        }

        // The end date is optional on the client because setEndDate fills the page's end-date
        // field with the max end date on save when it is empty.
        Control endDateCtrl = this.getControl("enddate");
        if (endDateCtrl instanceof DateEdit) {
            ((DateEdit) endDateCtrl).setMustInput(false);
        }
    }

    /**
     * 在当前档案第一次新增计划时，开始日期取档案开始日期，结束日期取最大结束日期
     */
    private void firstAddSch() {
        // The opener's attfileid must be a Long. Only the file's startdate is queried, and the
        // file is assumed to exist.
        Long attFileBoid = (Long) this.getView().getFormShowParameter().getCustomParam("attfileid");
        DynamicObject attFileDy = AttFileQueryServiceImpl.getInstance().queryOneAttFile("startdate", attFileBoid);
        Date startDate = attFileDy.getDate("startdate");
        this.getModel().setValue("startdate", startDate);
        this.getModel().setValue("enddate", WTCHisServiceHelper.getMaxEndDate());
        // On time-history pages both dates are locked, so they stay at the file's start and the
        // max end date. This lookup uses the data entity type name rather than getEntityId.
        if (AttFileScheduleConfig.getIsTimeHisByPageNumber(getModel().getDataEntity().getDataEntityType().getName())) {
            this.getView().setEnable(Boolean.FALSE, "startdate", "enddate");
        }
    }

    //当修改换绑后主档案时，将主档案重新设值
    private void reSetAttFileId() {
        // The file object is written straight into the data entity rather than through
        // getModel().setValue. resetData then restores time-history fields from the stored row,
        // and clearDataByAdd blanks schedule fields for new records. The order matters: restore
        // first, then clear only on ADDNEW.
        DynamicObject attFileDy = AttFileScheduleFormUtils
                .queryAttFileDyByBoid((Long) this.getView().getFormShowParameter().getCustomParam("attfileid"));
        this.getModel().getDataEntity().set("attfileid", attFileDy);
        //需要重置一下数据
        this.resetData();
        this.clearDataByAdd();
        // Keeps the reload and the clearing from marking the form as changed.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // A child form closed under action id "save" with return data "Yes" sets the confirmresult
        // marker and runs save again. beforeDoOperation resets confirmresult to null on each save.
        String actionId = closedCallBackEvent.getActionId();
        if ("save".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if ("Yes".equals(returnData)) {
                this.getView().getFormShowParameter().setCustomParam("confirmresult", "confirmresult");
                this.getView().invokeOperation(actionId);
            }
        }
    }


    /**
     * 设置控制时间范围
     */
    private void setStartEndDate(String formId, long attFileBoId) {
        // startdate, enddate and bsled are queried, but only startdate is used.
        DynamicObject attFileDy = AttFileQueryServiceImpl.getInstance().queryOneAttFile("startdate,enddate,bsled", attFileBoId);
        Date startDate = attFileDy.getDate("startdate");
        // The field names come from AttFileScheduleConfig for the form (true for the start field,
        // false for the end field). The end is set to WTCHisServiceHelper's max end date, not to
        // the file's own end date.
        this.getModel().setValue(AttFileScheduleConfig.getDateStrByPageNumber(true, formId), startDate);
        this.getModel().setValue(AttFileScheduleConfig.getDateStrByPageNumber(false, formId), WTCHisServiceHelper.getMaxEndDate());
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // The order is fixed: pass the file id into the option, check permission, check the card,
        // set option variables and the end date, then on save set the org and run the continuity
        // check. Each guard that fails has already cancelled args.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        boolean isSaveOp = "save".equals(operateKey);
        boolean isEditOP = Arrays.asList("edit", "editrule").contains(operateKey);
        // On single-file pages the opener's file id is passed to the operation as the option
        // variable "attfileid". This only happens when the operation has an option.
        if (operate.getOption() != null && isSingleFileSchPage()) {
            Object attFileBoid = this.getView().getFormShowParameter().getCustomParam("attfileid");
            if (attFileBoid != null) {
                if (operate.getOption() != null) {
                    operate.getOption().setVariableValue("attfileid", attFileBoid.toString());
                }
            }
        }
        Object attFileId = this.getModel().getDataEntity().getLong("attfileid.id");

        // 按数据规则权限判断
        if (checkPerm(args, status, isSaveOp, isEditOP, getEntityId(), attFileId)) {
            return;
        }

        if (checkCard(args, isSaveOp)) {
            return;
        }

        // Loaded once here and used on save for org.id and employee.id.
        DynamicObject fileDy = getAttFileDy();

        if ("save".equals(operateKey)) {
            //保存时将操作确认标记置为false
            getPageCache().put("enableOpConfirm", "false");
            this.setOptionVariable(operate, true);
        }

        // Fills an empty end date before the operation runs; operations other than save are
        // ignored.
        this.setEndDate(operateKey);


        if (isSaveOp && fileDy != null) {//保存时记录组织
            long orgId = fileDy.getLong("org.id");
            LOG.info("AttFileSchedule OrgId {}", orgId);
            // At save the record's org is overwritten with the file's org, whatever the form
            // shows.
            this.getModel().setValue("org", orgId);

            // confirmresult is reset to null on every save.
            this.getView().getFormShowParameter().setCustomParam("confirmresult", null);

            // 未开启时间历史化的，检查计划时间修改后，业务数据是否在连续的时间内
            if (!AttFileScheduleConfig.getIsTimeHisByPageNumber(this.getEntityId())) {
                RefObject<String> afterConfirm = new RefObject<>();
                if (!operate.getOption().tryGetVariableValue("changeWithNotSequenceAndHaveBusinessData", afterConfirm)) {
                    DynamicObject dy = this.getModel().getDataEntity();
                    Long id = dy.getLong("id");
                    // Only the current record is checked. The result maps a schedule record id to
                    // its list of (start, end) gaps.
                    Map<Long, List<Tuple<Date, Date>>> scheduleBoIdHaveNonSequenceDateMap = AttFileScheduleCheckService.getInstance().checkFileScheduleInterruptDate(Collections.singletonList(dy), false);
                    // Maps this record id to the file's employee id, so gaps can be tied to a
                    // person.
                    Map<Long, Long> scheduleBoIdEmployeeIdMap = Maps.newHashMapWithExpectedSize(1);
                    scheduleBoIdEmployeeIdMap.put(id, fileDy.getLong("employee.id"));
                    // 如果存在有时间不连续的数据，且调用相关业务接口判断是否时间不连续的时间段内存在业务数据，如果存在业务数据，就弹窗提示
                    if (WTCCollections.isNotEmpty(scheduleBoIdHaveNonSequenceDateMap.get(id))) {
                        // The result is keyed by employee id, not by schedule id, which is why the
                        // lookup below uses employee.id. requireNonNull throws if the page has no
                        // schedule config.
                        Map<Long, List<Tuple<Date, Date>>> haveNonSequenceAndHaveBusinessDataMap = this.callBusinessInterface(scheduleBoIdHaveNonSequenceDateMap, scheduleBoIdEmployeeIdMap, Objects.requireNonNull(AttFileScheduleConfig.getAttFileScheduleEnumByPageId(this.getEntityId())));
                        if (WTCCollections.isNotEmpty(haveNonSequenceAndHaveBusinessDataMap)) {
                            List<Tuple<Date, Date>> haveNonSequenceAndHaveBusinessDataList = haveNonSequenceAndHaveBusinessDataMap.get(fileDy.getLong("employee.id"));
                            if (WTCCollections.isNotEmpty(haveNonSequenceAndHaveBusinessDataList)) {
                                // Cancels this save and asks the user; a Yes re-runs the same
                                // operation through confirmCallBack.
                                this.changeIfExistNonSequenceAndHaveBusinessDataTips(this.getView().getFormShowParameter().getFormId(), args, fileDy, haveNonSequenceAndHaveBusinessDataList);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * 调用具体的业务接口判断在非连续时间段内是否存在业务数据(e.g. 补签单、加班单、出差单、假期申请单)
     *
     * @param scheduleBoIdHaveNonSequenceDateMap 计划BoId-非连续时间段集合map
     * @param scheduleBoIdEmployeeIdMap          计划BOId-档案EmployeeId关联集合map
     * @param attFileScheduleConfig              计划信息
     * @return 人员标识-存在业务数据的非连续时间段Map
     */
    private Map<Long, List<Tuple<Date, Date>>> callBusinessInterface(Map<Long, List<Tuple<Date, Date>>> scheduleBoIdHaveNonSequenceDateMap, Map<Long, Long> scheduleBoIdEmployeeIdMap, AttFileScheduleConfig attFileScheduleConfig) {
        // 不连续时间段标识-人员Id关联集合map(其中不连续时间段标识无业务含义，只是为了业务接口的调用而设置的标识)
        Map<Long, Long> businessIdPersonIdMap = Maps.newHashMapWithExpectedSize(scheduleBoIdHaveNonSequenceDateMap.size());
        // 在非连续时间段内存在业务数据的时间区间map
        Map<Long, List<Tuple<Date, Date>>> nonSequenceDateHaveBusinessDataMap = Maps.newHashMapWithExpectedSize(scheduleBoIdHaveNonSequenceDateMap.size());
        // Stays null when the schedule key matches none of the branches below, and the method then
        // returns an empty map.
        Map<Long, Boolean> resBooleanMap = null;

        // 不连续时间段标识-人员标识(员工Id)
        List<PersonHasBillVo> employeeHasBillVoList = Lists.newArrayListWithExpectedSize(scheduleBoIdHaveNonSequenceDateMap.size());
        // Each gap becomes one PersonHasBillVo with a fresh generated id, and that id is how
        // service results are matched back. For example, a schedule with two gaps yields VOs A and
        // B; if only A comes back with a value, only the first gap is kept for that employee.
        this.initPersonHasBillVoList(scheduleBoIdHaveNonSequenceDateMap, scheduleBoIdEmployeeIdMap, employeeHasBillVoList, businessIdPersonIdMap);

        // 获取计划Key
        String key = attFileScheduleConfig.getKey();
        // The services asked depend on the schedule key. VP and QT are compared ignoring case, and
        // OTP, EX and AD are compared case-sensitively. QT and EX query several services and merge
        // the results with putAll.
        if (AttFileScheduleConfig.VP.getKey().equalsIgnoreCase(key)) {
            resBooleanMap = invokeIfHaveBusinessData(employeeHasBillVoList, "wtabm", "IVaApplyBillService",
                    "personHasVaBill");

        } else if (AttFileScheduleConfig.QT.getKey().equalsIgnoreCase(key)) {
            resBooleanMap = invokeIfHaveBusinessData(employeeHasBillVoList, "wtabm", "IVaApplyBillService",
                    "personHasVaBill");
            resBooleanMap.putAll(invokeIfHaveBusinessData(employeeHasBillVoList, "wtom", "IOverTimeApplyBillService",
                    "personHasOtBill"));

        } else if (AttFileScheduleConfig.TP.getKey().equalsIgnoreCase(key)) {
            resBooleanMap = invokeIfHaveBusinessData(employeeHasBillVoList, "wtam", "IBusitripBillService",
                    "personHasBtBill");

        } else if (AttFileScheduleConfig.OTP.getKey().equals(key)) {
            resBooleanMap = invokeIfHaveBusinessData(employeeHasBillVoList, "wtom", "IOverTimeApplyBillService",
                    "personHasOtBill");

        } else if (AttFileScheduleConfig.EX.getKey().equals(key)) {
            resBooleanMap = invokeIfHaveBusinessData(employeeHasBillVoList, "wtabm", "IVaApplyBillService",
                    "personHasVaBill");
            resBooleanMap.putAll(invokeIfHaveBusinessData(employeeHasBillVoList, "wtam", "IBusitripBillService",
                    "personHasBtBill"));
            resBooleanMap.putAll(invokeIfHaveBusinessData(employeeHasBillVoList, "wtpm", "ISupSignService",
                    "personHasSupBill"));

        } else if (AttFileScheduleConfig.AD.getKey().equals(key)) {
            resBooleanMap = invokeIfHaveBusinessData(employeeHasBillVoList, "wtpm", "ISupSignService",
                    "personHasSupBill");
        }

        // A gap is kept when the merged map holds a non-null entry for its VO id.
        if (!CollectionUtils.isEmpty(employeeHasBillVoList) && !CollectionUtils.isEmpty(resBooleanMap)) {
            Map<Long, Boolean> finalResBooleanMap = resBooleanMap;
            // Gaps are grouped by employee id in VO order. The list for an employee is created on
            // that employee's first kept gap, and later gaps are appended to it.
            employeeHasBillVoList.forEach(personHasBillVo -> {
                if (finalResBooleanMap.get(personHasBillVo.getId()) != null) {
                    List<Tuple<Date, Date>> tuplesList = nonSequenceDateHaveBusinessDataMap.get(personHasBillVo.getEmployeeId());
                    if (tuplesList == null) {
                        tuplesList = Lists.newArrayListWithExpectedSize(2);
                        Tuple<Date, Date> tuple = new Tuple<>(personHasBillVo.getStartDate(), personHasBillVo.getEndDate());
                        tuplesList.add(tuple);
                        nonSequenceDateHaveBusinessDataMap.put(personHasBillVo.getEmployeeId(), tuplesList);
                    } else {
                        Tuple<Date, Date> tuple = new Tuple<>(personHasBillVo.getStartDate(), personHasBillVo.getEndDate());
                        tuplesList.add(tuple);
                    }
                }
            });
        }
        return nonSequenceDateHaveBusinessDataMap;
    }

    private void initPersonHasBillVoList(Map<Long, List<Tuple<Date, Date>>> scheduleBoIdHaveNonSequenceDateMap, Map<Long, Long> scheduleBoIdEmployeeIdMap, List<PersonHasBillVo> personHasBillVoList, Map<Long, Long> businessIdPersonIdMap) {
        // Fills personHasBillVoList and businessIdPersonIdMap in place. The employee id is null
        // for a schedule id that is missing from scheduleBoIdEmployeeIdMap.
        scheduleBoIdHaveNonSequenceDateMap.forEach((boId, nonSequenceDateList) -> {
            Long employeeId = scheduleBoIdEmployeeIdMap.get(boId);
            for (Tuple<Date, Date> dateDateTuple : nonSequenceDateList) {
                PersonHasBillVo personHasBillVo = new PersonHasBillVo();
                personHasBillVo.setId(ID.genLongId());
                personHasBillVo.setEmployeeId(employeeId);
                personHasBillVo.setStartDate(dateDateTuple.item1);
                personHasBillVo.setEndDate(dateDateTuple.item2);
                businessIdPersonIdMap.put(personHasBillVo.getId(), employeeId);
                personHasBillVoList.add(personHasBillVo);
            }
        });
    }

    @SuppressWarnings("static-access")
    private Map<Long, Boolean> invokeIfHaveBusinessData(List<PersonHasBillVo> personHasBillVoList, String appId, String serviceName, String methodName) {
        // Pass-through that orders the arguments for invokeWtcBizService.
        return this.invokeWtcBizService(appId, serviceName, methodName, personHasBillVoList);
    }

    private Map<Long, Boolean> invokeWtcBizService(String appId, String serviceName, String methodName, List<PersonHasBillVo> personHasBillVoList) {
        // Remote call with the VO list as its only argument. The result is cast unchecked to a map
        // from VO id to Boolean.
        return (Map<Long, Boolean>) WTCServiceHelper.invokeWtcBizService(appId, serviceName, methodName, new Object[]{personHasBillVoList});
    }


    /**
     * 当存在非连续且存在业务数据提示信息
     *
     * @param pageId                   页面ID
     * @param args                     beforeDoOperation参数信息
     * @param attFile                  档案信息
     * @param nonSequenceDateRangeList 非连续时间
     */
    @SuppressWarnings("checkstyle:MethodLength")
    private void changeIfExistNonSequenceAndHaveBusinessDataTips(String pageId, BeforeDoOperationEventArgs args, DynamicObject attFile, List<Tuple<Date, Date>> nonSequenceDateRangeList) {
        // The save is cancelled first, so it stays stopped even when no confirm box is shown
        // because the page has no schedule config.
        args.setCancel(true);
        String personName = attFile.getString("employee.name");
        String number = attFile.getString("employee.empnumber");
        String date1;
        String date2;
        String date3 = null;
        String date4 = null;

        // 不连续的时间段
        if (nonSequenceDateRangeList.size() > 1) {
            date1 = WTCInteDateUtil.formatDateBySysTzAndUserFmt(nonSequenceDateRangeList.get(0).item1);
            date2 = WTCInteDateUtil.formatDateBySysTzAndUserFmt(nonSequenceDateRangeList.get(0).item2);
            date3 = WTCInteDateUtil.formatDateBySysTzAndUserFmt(nonSequenceDateRangeList.get(1).item1);
            date4 = WTCInteDateUtil.formatDateBySysTzAndUserFmt(nonSequenceDateRangeList.get(1).item2);
        } else {
            date1 = WTCInteDateUtil.formatDateBySysTzAndUserFmt(nonSequenceDateRangeList.get(0).item1);
            date2 = WTCInteDateUtil.formatDateBySysTzAndUserFmt(nonSequenceDateRangeList.get(0).item2);
        }

        AttFileScheduleConfig scheduleConfig = AttFileScheduleConfig.getAttFileScheduleEnumByPageId(pageId);
        if (scheduleConfig == null) {
            return;
        }
        String scheduleName = Objects.requireNonNull(scheduleConfig).getScheduleName();
        // Drops the last two characters of the schedule name, so the name must be at least two
        // characters long.
        String scheduleShortName = scheduleName.substring(0, scheduleName.length() - 2);

        String msg;

        // EX and QT pages have their own message templates. All other pages share the Otp
        // template, which also takes the schedule names.
        if (AttFileScheduleConfig.EX.getPageNumber().equals(pageId)) {
            if (nonSequenceDateRangeList.size() > 1) {
                msg = AttFileKDString.getExNonSequenceDateTips(new Object[]{personName, number, date1, date2, date3, date4});
            } else {
                msg = AttFileKDString.getExNonSequenceDateTips2(new Object[]{personName, number, date1, date2});
            }

        } else if (AttFileScheduleConfig.QT.getPageNumber().equals(pageId)) {
            if (nonSequenceDateRangeList.size() > 1) {
                msg = AttFileKDString.getQtNonSequenceDateTips(new Object[]{personName, number, date1, date2, date3, date4});
            } else {
                msg = AttFileKDString.getQtNonSequenceDateTips2(new Object[]{personName, number, date1, date2});
            }
        } else {
            if (nonSequenceDateRangeList.size() > 1) {
                msg = AttFileKDString.getOtpNonSequenceDateTips(new Object[]{personName, number, date1, date2, date3, date4, scheduleShortName, scheduleName, scheduleShortName});
            } else {
                msg = AttFileKDString.getOtpNonSequenceDateTips2(new Object[]{personName, number, date1, date2, scheduleShortName, scheduleName, scheduleShortName});
            }
        }

        // The callback id ties the user's answer to confirmCallBack. The operation key is stored
        // in the page cache so the confirmed run repeats the same operation.
        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("changeWithNotSequenceAndHaveBusinessData", this);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        WTCPageCache cache = new WTCPageCache(this.getView());
        cache.put("changeWithNotSequenceAndHaveBusinessDataOp", operateKey);
        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBackListener);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // Only the gap confirmation is handled here. On Yes, the cached operation is invoked again
        // with changeWithNotSequenceAndHaveBusinessData set, so beforeDoOperation skips the gap
        // check. Cancel leaves the save cancelled.
        if ("changeWithNotSequenceAndHaveBusinessData".equals(callBackId)) {
            int result = event.getResult().getValue();
            if (result == MessageBoxResult.Yes.getValue()) {
                // 自定义参数
                OperateOption operateOption = OperateOption.create();
                // 给操作设置自定义参数
                operateOption.setVariableValue(
                        "changeWithNotSequenceAndHaveBusinessData", "true");
                WTCPageCache cache = new WTCPageCache(this.getView());
                this.getView().invokeOperation(cache.get("changeWithNotSequenceAndHaveBusinessDataOp", String.class), operateOption);
            }
        }

    }

    /**
     * 校验此操作是否有权限
     *
     * @param args          当前操作事件参数
     * @param status        表单状态
     * @param isSaveOp      是否为保存操作
     * @param isEditOP      是否为编辑单条操作
     * @param formId        当前表单ID
     * @param attFileId     员工档案ID
     * @return  true-表示无权限(且args已设置取消)，false-表示有权限或按钮无需检验权限
     */
    private boolean checkPerm(BeforeDoOperationEventArgs args, OperationStatus status, boolean isSaveOp, boolean isEditOP, String formId, Object attFileId) {
        // Only save, edit and editrule are checked. Save uses the ATT_SCHEDULE_ADD permission
        // item, and edit uses a fixed item id.
        if (isSaveOp || isEditOP) {
            String permItemId = isSaveOp ? AttOperEnum.ATT_SCHEDULE_ADD.permItemId : "4715a0df000000ac";
            // The operation description for the message comes from the form status through
            // OP_PERSION_MAP.
            AttOperEnum attOperEnumByCode = AttOperEnum.getAttOperEnumByCode(OP_PERSION_MAP.getOrDefault(status,
                    (isSaveOp ? AttOperEnum.ATT_SCHEDULE_ADD : AttOperEnum.ATT_SCHEDULE_EDIT).code));

            AttFileScheduleConfig attFileScheduleConfig = AttFileScheduleConfig.getAttFileScheduleEnumByPageId(formId);
            // A page with no schedule config is refused and cancelled without any message.
            if (attFileScheduleConfig == null) {
                args.setCancel(true);
                return true;
            }
            FileGroupEnum fileGroupEnum = FileGroupEnum.getEnumByAppId(this.getView().getFormShowParameter().getAppId());

            Object pkValue = this.getModel().getDataEntity().getPkValue();
            // When the entity has no primary key value, the check is skipped and the operation is
            // allowed.
            if (pkValue == null) {
                return false;
            } else {
                // Checks the permission item together with the data rule against a filter on this
                // record's id. The app id comes from the file group of the form's app.
                boolean hasPerm = WTCDataPermissionServiceImpl.getInstance()
                        .checkPermissionAndMatchDataRule(fileGroupEnum.getAppId(), formId, permItemId,
                                new QFilter[]{new QFilter("id", "=", pkValue)}, null);
                if (!hasPerm) {
                    // Positional placeholders: %3$s is the file group description, %1$s the
                    // schedule name and %2$s the operation description.
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString(
                                    "无“%3$s-%1$s”的“%2$s”权限，请联系管理员。",
                                    "AttFileScheduleEdit_6", "wtc-wtp-formplugin", new Object[0]),
                            attFileScheduleConfig.getScheduleName(), attOperEnumByCode.getDescription(),
                            fileGroupEnum.getDescription()));
                    args.setCancel(true);
                    return true;
                }
            }

        }

        return false;
    }

    private boolean checkCard(BeforeDoOperationEventArgs args, boolean isSaveOp) {
        //卡号逻辑
        if (isSaveOp) {
            String name = this.getModel().getDataEntity().getDataEntityType().getName();
            // Runs only on save, and only on pages whose entity name starts with the CARD page
            // number. It is the same check as in propertyChanged, but here a message cancels the
            // save.
            if (HRStringUtils.isNotEmpty(name) && name.startsWith(AttFileScheduleConfig.CARD.getPageNumber())) {
                Map<String, Long> paramCard = Maps.newHashMapWithExpectedSize(1);
                Map<String, Boolean> cardMustInput = Maps.newHashMapWithExpectedSize(1);
                String cardStr = this.getModel().getDataEntity().getString("card");
                if (HRStringUtils.isNotEmpty(cardStr)) {
                    paramCard.put(cardStr, (Long) this.getModel().getDataEntity().getLong("attfileid.employee.id"));
                    cardMustInput.put(cardStr, Boolean.TRUE);
                    String cardMsg = AttFileFormUtils.checkCardPage(paramCard, cardMustInput, this.getModel().getDataEntity().getLong("id") == 0L);
                    if (HRStringUtils.isNotEmpty(cardMsg)) {
                        getView().showErrorNotification(cardMsg);
                        args.setCancel(true);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private DynamicObject getAttFileDy() {
        // Prefers the opener's attfileid and falls back to the model's attfileid.id, then loads
        // that id from wtp_attfilebase.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtp_attfilebase");
        Object attFileBoId = getView().getFormShowParameter().getCustomParam("attfileid");
        if (attFileBoId == null) {
            attFileBoId = getView().getModel().getDataEntity().getLong("attfileid.id");
        }
        QFilter qFilter = new QFilter("id", "=", attFileBoId);
        return helper.loadDynamicObject(qFilter);
    }

    private void setEndDate(String operateKey) {
        if ("save".equals(operateKey)) {
            // The end-date field name comes from AttFileScheduleConfig for this page. When the
            // field is empty, the max end date is written as yyyy-MM-dd text.
            String dateStr = AttFileScheduleConfig.getDateStrByPageNumber(false, this.getEntityId());
            Date bsled = (Date) this.getModel().getValue(dateStr);

            if (bsled == null) {
                this.getModel().setValue(dateStr, WTCDateUtils.date2Str(WTCDateUtils.getMaxEndDate(), "yyyy-MM-dd"));
            }
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // A missing or failed result does nothing.
        if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
            return;
        }

        String operateKey = args.getOperateKey();
        if ("save".equals(operateKey)) {
            //在此处刷新父页面
            IFormView parentView = this.getView().getParentView();
            if (null != parentView) {
                parentView.setReturnData("op_save_success_flg");
                parentView.invokeOperation("refresh");
                this.getView().sendFormAction(parentView);
            }

            //显示信息
            AbstractOperate source = (AbstractOperate) args.getSource();
            // An errMsg variable left in the operation's option is shown as a tip on the parent,
            // but only when a parent view exists.
            if (null != source && null != source.getOption()) {
                String errMsg = source.getOption().getVariables().get("errMsg");
                if (HRStringUtils.isNotEmpty(errMsg)) {
                    if (null != parentView) {
                        parentView.showTipNotification(errMsg);
                        this.getView().sendFormAction(parentView);
                    }
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        String scheduleKey = AttFileScheduleConfig.getScheduleKeyByPageNumber(this.getEntityId());
        // Routes by field: the page's schedule key gets the org of the file, and attfileid gets
        // the file data rule.
        if (StringUtils.isNotEmpty(scheduleKey) && scheduleKey.equals(name)) {
            setF7OrgFilter(event);
        } else if ("attfileid".equals(name)) {
            setFileTypeFilter(event);
        }
    }

    private void setFileTypeFilter(BeforeF7SelectEvent event) {
        // Tells the file list which entity and field carry the org, and adds the current user's
        // data rule on wtp_attfilebase under app wtam with a fixed permission item. A null rule
        // adds no filter.
        event.getFormShowParameter().setCustomParam("orgEntityId", "wtp_attfilebase");
        event.getFormShowParameter().setCustomParam("orgField", "affiliateadminorg");
        QFilter dataRule = HRCSMServiceImpl.getInstance().getDataRule(RequestContext.get().getCurrUserId(),
                "wtam", "wtp_attfilebase", "47150e89000000ac", new HashMap<>());
        if (dataRule != null) {
            event.addCustomQFilter(dataRule);
        }
    }

    private void setF7OrgFilter(BeforeF7SelectEvent event) {
        // With an opener file id, the list uses that file's org. Otherwise, when the top common
        // search is shown, the file chosen on the form sets the org, and if no file is chosen yet
        // the user is prompted and the selection is cancelled.
        Object attFileBoid = this.getView().getFormShowParameter().getCustomParam("attfileid");
        if (!HRObjectUtils.isEmpty(attFileBoid)) {
            AttFileQueryServiceImpl instance = AttFileQueryServiceImpl.getInstance();
            DynamicObject dy = instance.queryOneAttFile("org.id", attFileBoid);
            if (dy != null) {
                ((ListShowParameter) event.getFormShowParameter()).setUseOrgId(dy.getLong("org.id"));
            }
        } else if (WTCLeftRelateService.isShowTopCommonSearch(getView()) && attFileBoid == null) {
            DynamicObject attFileIdDy = getView().getModel().getDataEntity().getDynamicObject("attfileid");
            if (attFileIdDy == null) {
                getView().showTipNotification(
                        ResManager.loadKDString("请先选择“档案”。",
                                "AttFileScheduleEdit_4", "wtc-wtp-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            } else {
                ((ListShowParameter) event.getFormShowParameter()).setUseOrgId(attFileIdDy.getLong("org.id"));
            }
        }
    }


    private void resetData() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Acts only when the opener passed a rowid and the page keeps time history. It reloads the
        // stored row and copies the schedule key value and the time-history fields back into the
        // model. A missing row leaves the model unchanged.
        if (!customParams.containsKey("rowid")) {
            return;
        }
        Object rowId = customParams.get("rowid");
        AttFileScheduleConfig attFileScheduleConfig = getAttFileScheduleEnum();
        if (attFileScheduleConfig != null && attFileScheduleConfig.isTimeHis()) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(this.getEntityId());
            DynamicObject queryDy = helper.loadSingle(rowId);
            if (queryDy == null) {
                return;
            }
            this.getModel().setValue(attFileScheduleConfig.getKey(), queryDy.get(attFileScheduleConfig.getKey()));
            for (String name : AttFileConstants.STR_ARRAY_TIMEHIS_QUERYFIELD) {
                this.getModel().setValue(name, queryDy.get(name));
            }
        }

    }


    private void clearDataByAdd() {
        // Acts only on ADDNEW. Pages whose entity id ends with "time" and pages without a schedule
        // key are left alone; on the rest, the key, both dates and the description are blanked.
        if (!OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
            return;
        }
        String pageId = this.getEntityId();
        if (pageId.endsWith("time")) {
            return;
        }
        String key = AttFileScheduleConfig.getScheduleKeyByPageNumber(pageId);
        if (StringUtils.isEmpty(key)) {
            return;
        }

        String startDateStr = AttFileScheduleConfig.getDateStrByPageNumber(true, pageId);
        String endDateStr = AttFileScheduleConfig.getDateStrByPageNumber(false, pageId);


        this.getModel().setValue(key, null);
        this.getModel().setValue(startDateStr, null);
        this.getModel().setValue(endDateStr, null);
        this.getModel().setValue("description", null);
    }

    private void setOptionVariable(FormOperate operate, boolean isBase) {

        FormShowParameter parameter = this.getView().getFormShowParameter();
        // Copies the opener's flags into the operation option, always isAddNew and also isBaseSche
        // when isBase is true. The casts require these params to be strings or null.
        operate.getOption().setVariableValue("isAddNew", (String) parameter.getCustomParam("isAddNew"));
        if (isBase) {
            operate.getOption().setVariableValue("isBaseSche", (String) parameter.getCustomParam("isBaseSche"));
        }
    }


    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        // Reads the file the user just picked and re-sets the field by its boid. setValue runs
        // propertyChanged for attfileid, which also copies the org.
        DynamicObject fileDy = this.getModel().getDataEntity().getDynamicObject("attfileid");
        if (fileDy != null) {
            AttFileScheduleConfig attFileScheduleConfig = this.getAttFileScheduleEnum();
            long fileBoId = fileDy.getLong("boid");
            // On time-history pages the dates are filled from the file's boid before the field is
            // re-set.
            if (attFileScheduleConfig != null && attFileScheduleConfig.isTimeHis()) {
                this.setStartEndDate(this.getEntityId(), fileBoId);
            }
            this.getModel().setValue("attfileid", fileBoId);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Clears the biz-changed flag of attfilevid_id only, so that field alone does not count as
        // an unsaved change when the form closes. The loop walks by index because setBizChanged
        // takes the property index.
        DataEntityState dataEntityState = this.getModel().getDataEntity().getDataEntityState();
        DataEntityPropertyCollection properties = this.getModel().getDataEntity().getDataEntityType().getProperties();
        for (int i = 0; i < properties.size(); i++) {
            IDataEntityProperty iDataEntityProperty = properties.get(i);
            String name = iDataEntityProperty.getName();
            if (HRStringUtils.isNotEmpty(name) && name.equals("attfilevid_id")) {
                dataEntityState.setBizChanged(i, false);
            }
        }

    }

    /**
     * 在读取档案时单独取出而作为FormShowParameter入参传入的才是true
     *
     * @return 是否为单档案计划页面
     */
    private boolean isSingleFileSchPage() {
        Object attFileBoId = this.getView().getFormShowParameter().getCustomParam("attfileid");
        // Any non-null value counts, including an empty string.
        return attFileBoId != null;
    }

    private AttFileScheduleConfig getAttFileScheduleEnum() {
        // Returns null for a page id with no schedule config, and callers check for that.
        return AttFileScheduleConfig.getAttFileScheduleEnumByPageId(getEntityId());
    }

    /**
     * 获取模型ID
     *
     * @return FormID
     */
    private String getEntityId() {
        // The view's entity id serves as the page id for every AttFileScheduleConfig lookup.
        return this.getView().getEntityId();
    }
}
