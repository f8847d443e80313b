/*
 * Form plugin for editing an attendance file's core data. It fills the file's position relation,
 * organization and related fields from the chosen employee's job data, limits the F7 pickers to
 * that employee's records, and runs add-file checks before save. getCacheFileCoreDataVo builds a
 * FileCoreDataVo from the employee's assignments and position-org relations on first use and keeps
 * it on the instance; propertyChanged, confirmCallBack, beforeF7Select and beforeDoOperation all
 * read it. Changing the employee goes through a confirm dialog whose callback either applies the
 * new employee's data or writes the old employee back, and an "employee" page-cache flag stops
 * that write-back from prompting again. Save can run twice: the first pass may cancel and ask
 * about ending another file, and on Yes a "confirmresult" custom param lets the second save skip
 * the check.
 */
package kd.wtc.wtp.formplugin.web.attfile;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.webapi.RowMapper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.wtc.wtbs.business.auth.WTCBizDataPermissionServiceImpl;
import kd.wtc.wtbs.business.license.CertService;
import kd.wtc.wtbs.business.person.AssignmentQuery;
import kd.wtc.wtbs.business.person.JobDetailsQuery;
import kd.wtc.wtbs.business.person.WTCAssignmentQuerySupport;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.business.web.mservice.HRCSMServiceImpl;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;
import kd.wtc.wtbs.common.predata.hbss.PreDataBizType;
import kd.wtc.wtbs.common.predata.hbss.PreDataObjectType;
import kd.wtc.wtbs.common.predata.hbss.PreDataOtClassify;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCInteDateUtil;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtp.business.attfile.AttFileCheckService;
import kd.wtc.wtp.business.attfile.AttFileCoreDataService;
import kd.wtc.wtp.business.attfile.AttFileFormUtils;
import kd.wtc.wtp.business.attfile.AttFileServiceHelper;
import kd.wtc.wtp.business.attfile.dto.CheckAddAttFileParam;
import kd.wtc.wtp.business.newcoordination.helper.CoordinationHelper;
import kd.wtc.wtp.common.kdstring.AttFileKDString;
import kd.wtc.wtp.common.model.file.FileCoreDataVo;
import kd.wtc.wtp.common.model.file.FileSaveDto;

/**
 * 员工核心数据表单插件
 */
public final class AttFileBaseCoreDataEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

    private static final Log LOG = LogFactory.getLog(AttFileBaseCoreDataEdit.class);
    /**
     * Filled by getCacheFileCoreDataVo on first use; null means not built yet. The empty result
     * for a form with no employee is never stored, so the build runs again once an employee is
     * set. It is reset to null whenever the employee field changes.
     */
    private FileCoreDataVo fileCoreDataVo = null;


    /**
     * Registers this plugin as the before-F7 listener on the empposorgrel, assignment and empgroup
     * pickers, each only when that control exists on the current form, so beforeF7Select can
     * filter their lists.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        BasedataEdit empPosOrgRel = this.getView().getControl("empposorgrel");
        if (!HRObjectUtils.isEmpty(empPosOrgRel)) {
            empPosOrgRel.addBeforeF7SelectListener(this);
        }
        BasedataEdit assignment = this.getView().getControl("assignment");
        if (!HRObjectUtils.isEmpty(assignment)) {
            assignment.addBeforeF7SelectListener(this);
        }
        Control control = this.getControl("empgroup");
        if (control != null) {
            // The cast assumes the empgroup control is a BasedataEdit; any other control type
            // would throw here.
            BasedataEdit basedataEdit = (BasedataEdit) control;
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterLoadData(EventObject evt) {
        super.afterLoadData(evt);
        // A loaded entity with no position relation reads as id 0 and is skipped; a non-zero id is
        // written back through the model's setValue.
        final long empposorgrelId = this.getModel().getDataEntity().getLong("empposorgrel.id");
        if (empposorgrelId != 0) {
            this.getModel().setValue("empposorgrel", empposorgrelId);
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // An operation that is already cancelled returns at once, before super.beforeDoOperation
        // runs.
        if (args.cancel) {
            return;
        }
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        OperateOption option = source.getOption();
        // Only the save operation is handled; other operations pass through after super.
        if ("save".equals(operateKey)) {
            Object confirmResult = this.getView().getFormShowParameter().getCustomParam("confirmresult");
            // The marker is set by the "savefile" confirm callback, so this branch runs only for
            // the save it reissues after the user answered Yes.
            if ("confirmresult".equals(confirmResult)) {
                // The marker is cleared first so any later save goes through the full check again.
                this.getView().getFormShowParameter().setCustomParam("confirmresult", null);
                // The cached core data goes to the save operation as JSON under the option
                // variable "fileCoreDataVo"; the check is skipped on this pass.
                option.setVariableValue("fileCoreDataVo", SerializationUtils.toJsonString(getCacheFileCoreDataVo()));
                return;
            }
            AttFileCheckService checkInstance = AttFileCheckService.getInstance();
            // Checks the current entity against the cached map of relation id to FileSaveDto; the
            // result maps integer keys to message sets.
            Map<Integer, Set<String>> msgSetMap = checkInstance.checkAddAttFile(CheckAddAttFileParam.of(this.getCacheFileCoreDataVo().getEmpPosOrgRelToFileCoreDataVo(), Collections.singletonList((this.getModel().getDataEntity())), true));
            Set<String> collectMsg = msgSetMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
            // The dialog is shown only when the messages flattened across all keys are exactly the
            // one "showNewConfirm" marker. The save is then cancelled, and the dialog names the
            // day before startdate as the end date of the other file.
            if(!CollectionUtils.isEmpty(collectMsg) && collectMsg.size() == 1  && collectMsg.contains("showNewConfirm")) {
                Date startDate = this.getModel().getDataEntity().getDate("startdate");
                String preDayStr = WTCInteDateUtil.formatDateBySysTzAndUserFmt(HRDateTimeUtils.addDay(startDate, -1L));
                args.setCancel(true);
                String msg = ResManager.loadKDString("检测到该人员在其他考勤组织已存在档案，系统将自动终止该档案，并赋予结束日期{0}，是否继续？", "AttFileBaseCoreDataEdit_3", "wtc-wtp-formplugin", new Object[] {preDayStr});
                // The callback id "savefile" routes the answer to confirmCallBack, and the
                // employee_id value travels as the custom value.
                this.getView().showConfirm(msg, null, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("savefile", this), null, String.valueOf(this.getView().getModel().getValue("employee_id")));
            }
            // Every other outcome (no messages, several messages, or real errors) does not cancel
            // here, and the save proceeds with the serialized core data attached.
            option.setVariableValue("fileCoreDataVo", SerializationUtils.toJsonString(getCacheFileCoreDataVo()));
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        IDataEntityProperty property = propertyChangedArgs.getProperty();
        String name = property.getName();
        // Runs for every changed field before the field-specific branches.
        AttFileFormUtils.setIsManaged(name, getModel());
        // Only the first ChangeData entry is read, so a change covering several rows is handled
        // only for the first.
        ChangeData changeData = propertyChangedArgs.getChangeSet()[0];
        DynamicObject fileDataEntity = this.getModel().getDataEntity();
        switch (name) {
            case "employee":
                this.fileCoreDataVo = null;
            	// When CertService.checkEfftive returns false, the employee change gets no further
            	// handling here.
            	if(!CertService.checkEfftive(changeData,this.getView(),this.getModel())){
            		break;
            	}
                // reSetAttPersonId puts this flag just before it writes the previous employee
                // back. When that write arrives here, the flag is removed and no confirm is shown,
                // so restoring does not prompt again.
                if (this.getView().getPageCache().get("employee") != null) {
                    this.getView().getPageCache().remove("employee");
                    break;
                }
                personChangeTips(changeData);
                break;
            case "empposorgrel":
                // A cleared relation reads as id 0.
                long empposId = WTCDynamicObjectUtils.getBaseDataId(fileDataEntity, "empposorgrel");
                Map<Long, FileSaveDto> empPosOrgRelMap = this.getCacheFileCoreDataVo().getEmpPosOrgRelToFileCoreDataVo();
                FileSaveDto fileSaveDto = empPosOrgRelMap.get(empposId);
                // A non-zero relation missing from the cached map is one this user may not pick
                // for this employee. The field goes back to its old value with a tip, and the
                // return also skips the adminorg cache removal and the time-zone step below.
                if (null == fileSaveDto && empposId != 0L) {
                    getModel().setValue("empposorgrel", changeData.getOldValue());
                    getView().showTipNotification(AttFileKDString.getNoAuthEmpPosOrg());
                    getView().updateView("empposorgrel");
                    return;
                }
                // checkFirst is true here, so picking a relation other than the default may raise
                // the "changeToFirstEmp" prompt instead of applying it.
                initFileDyAndUpdateView(fileDataEntity,empposId , true);
                break;
            case "startdate":
                Date startDate = fileDataEntity.getDate("startdate");
                Date bsedDate = fileDataEntity.getDate("bsed");
                // Keeps bsed equal to startdate whenever both are set and differ; if either is
                // null, bsed is left as it is.
                if (startDate != null && bsedDate != null && startDate.getTime() != bsedDate.getTime()) {
                    getModel().setValue("bsed", startDate);
                }
                break;
            default:
                // do nothing
                break;
        }
        // The "adminorg" page-cache entry is dropped after every change that reaches this point.
        this.getView().getPageCache().remove("adminorg");
        this.setTimeZoneByWs(name, getModel());
    }
    
    /**
     * When the ws field changes and tz is still empty, tz takes the work schedule's timezoneid; a
     * tz the user already set is never overwritten.
     */
    private void setTimeZoneByWs(String name,IDataModel model){
    	if("ws".equals(name)){
    		DynamicObject worksch = model.getDataEntity()
                    .getDynamicObject("ws");
            DynamicObject timeZone = model.getDataEntity()
                    .getDynamicObject("tz");
            if(!HRObjectUtils.isEmpty(worksch) && HRObjectUtils.isEmpty(timeZone)){
            	model.setValue( "tz" , worksch.getDynamicObject("timezoneid"));
            }	
    	}
    }

    /**
     * 人员改变数据得变
     * @param fileDataEntity
     */
    private void personDataChange(DynamicObject fileDataEntity, long oldEmployeeId) {
        // Does nothing when the employee field is empty.
        DynamicObject selectPersonDy = fileDataEntity.getDynamicObject("employee");
        if (selectPersonDy != null) {
            FileCoreDataVo cacheFileCoreDataVo = this.getCacheFileCoreDataVo();
            String personNumber = selectPersonDy.getString("empnumber");
            // card is filled with the employee number only when that number is non-empty,
            // saveschedule is TRUE and the form has a card control.
            boolean checkFlag = HRStringUtils.isNotEmpty(personNumber) && Boolean.TRUE.equals(this.getView().getModel().getValue("saveschedule"));
            if (checkFlag ) {
                if (this.getView().getControl("card") != null) {
                    this.getModel().setValue("card", personNumber);
                }
            }
            // Uses the default relation chosen in getCacheFileCoreDataVo; oldEmployeeId lets
            // initAndUpdateView write the previous employee back if nothing can be applied.
            initAndUpdateView(cacheFileCoreDataVo.getEmpPosOrgRelId(),oldEmployeeId);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult messageResult = messageBoxClosedEvent.getResult();
        // The custom value is the previous employee's id as a string, put there by
        // personChangeTips. Yes applies the new employee's data; No writes the old employee back
        // and refreshes the whole view.
        if ("employee".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageResult)) {
                personDataChange(this.getModel().getDataEntity(),Long.parseLong(messageBoxClosedEvent.getCustomVaule()));
            } else {
                reSetAttPersonId(Long.parseLong(messageBoxClosedEvent.getCustomVaule()));
                this.getView().updateView();
            }
        }else if("savefile".equals(callBackId)){
            // Only Yes sets the marker and reissues save; any other answer leaves the first save
            // cancelled.
            if(MessageBoxResult.Yes.equals(messageResult)) {
                this.getView().getFormShowParameter().setCustomParam("confirmresult", "confirmresult");
                this.getView().invokeOperation("save");
            }
        } else if("changeToFirstEmp".equals(callBackId)) {
            final DynamicObject fileDataEntity = this.getModel().getDataEntity();
            // Yes switches to the cached default relation, with checkFirst false so the order
            // check is not repeated. setF7Value then writes assignment and empposorgrel back
            // before both fields are refreshed.
            if(MessageBoxResult.Yes.equals(messageResult)) {
                final FileCoreDataVo fileCoreDataVo = getCacheFileCoreDataVo();
                initFileDyAndUpdateView(fileDataEntity, fileCoreDataVo.getEmpPosOrgRelId(), false);
                setF7Value();
                this.getView().updateView("empposorgrel");
                this.getView().updateView("assignment");
            } else{
                // Otherwise the relation the user picked is applied as is, without the order
                // check.
                final DynamicObject dynamicObject = fileDataEntity.getDynamicObject("empposorgrel");
                final Long empPosRelId = dynamicObject.getLong("id");
                initFileDyAndUpdateView(fileDataEntity, empPosRelId, false);
                this.getView().updateView();
            }
        }
    }

    /**
     * 员工改变弹窗提示
     * @param changeData
     */
    private void personChangeTips(ChangeData changeData) {
        // Clearing the employee (new value null) does nothing.
        if (changeData.getNewValue() != null) {
            // Replacing one employee with another asks first, and the old employee's id rides
            // along as the custom value so the No answer can restore it.
            if (changeData.getOldValue() != null) {
                String msg = ResManager.loadKDString("更改人员，会重新赋值“岗位”、“职位”、“行政组织”、“档案开始日期”及“挂靠行政组织”，是否继续?", "AttFileBaseCoreDataEdit_1", "wtc-wtp-formplugin");
                DynamicObject oldDy = (DynamicObject) changeData.getOldValue();
                this.getView().showConfirm(msg, null, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("employee", this), null, oldDy.getString("id"));
            } else {
                // A first selection (old value null) is applied directly; oldEmployeeId 0 means
                // there is nothing to roll back to.
                personDataChange(this.getModel().getDataEntity(), 0L);
            }
        }
    }

    private void initFileDyAndUpdateView(DynamicObject fileDataEntity, Long empposId, boolean checkFirst) {
        // Shorthand with no old employee to restore and isDepEmpChange true, so checkFirst alone
        // decides whether the order check runs.
        initFileDyAndUpdateView(fileDataEntity, empposId, null, true, checkFirst);
    }

    /**
     *
     * @param fileDataEntity
     * @param empposId 所维护调动的岗位ID
     * @param oldValue 用于处理主动撤回的判断
     * @param isDepEmpChange
     * @param checkFirst
     */
    private void initFileDyAndUpdateView(DynamicObject fileDataEntity, Long empposId, Long oldValue, boolean isDepEmpChange, boolean checkFirst) {

        //针对于主动撤回的处理
        if (empposId == null || 0L == empposId) {
            // With no relation there is nothing to apply; the only action is writing the old
            // employee back when one was given.
            if (oldValue != null) {
                reSetAttPersonId(oldValue);
            }
        } else {
            FileCoreDataVo cacheFileCoreDataVo = this.getCacheFileCoreDataVo();
            long employeeId = WTCDynamicObjectUtils.getBaseDataId(fileDataEntity, "employee");
            // The order check runs only when both flags are set. When it fails, a confirm is
            // already showing and nothing is applied now; the "changeToFirstEmp" callback finishes
            // the work.
            if(isDepEmpChange && checkFirst && !validateEmpPosOrgRelIsFirst(employeeId, empposId)){
               return;
            }
            FileSaveDto fileSaveDto = cacheFileCoreDataVo.getEmpPosOrgRelToFileCoreDataVo().get(empposId);
            // The relation is absent from the cached map: roll back to the old employee if known,
            // log, and stop without touching the entity.
            if (fileSaveDto == null) {
                if (oldValue != null) {
                    reSetAttPersonId(oldValue);
                }
                LOG.info("initFileDyAndUpdateView getFileSaveDto is null");
                return;
            }
            // Copies the relation's data from the FileSaveDto into the file entity and model.
            AttFileCoreDataService.getInstance().initFileByFileSaveDto(fileSaveDto, fileDataEntity, getModel());
            String formId = this.getView().getFormShowParameter().getFormId();
            // The organization is derived here only on the "wtp_attfilebase" form;
            // initAndUpdateView does the same only on "wtp_attfilebase_add_ly".
            if (HRStringUtils.equals("wtp_attfilebase", formId)) {
                setOrgByEmpPosOrgRel(fileSaveDto);
            }
            AttFileCheckService checkInstance = AttFileCheckService.getInstance();
            // This in-form check sets the flag to FALSE first; the check in beforeDoOperation does
            // not call setOperateCheck.
            checkInstance.setOperateCheck(Boolean.FALSE);
            Map<Integer, Set<String>> msgSetMap = checkInstance.checkAddAttFile(CheckAddAttFileParam.of(cacheFileCoreDataVo.getEmpPosOrgRelToFileCoreDataVo(), Collections.singletonList(fileDataEntity), true));
            // Results are only shown as error notifications and block nothing; the
            // "showNewConfirm" marker is removed before display.
            showFileErrMsg(msgSetMap);
        }
    }

    private void setOrgByEmpPosOrgRel(FileSaveDto fileSaveDto) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_org");
        // The relation's admin org is mapped to an attendance management org through the
        // coordination strategy lookup.
        Long orgId = getOrgIdByEmpPosOrgRel(fileSaveDto.getAdminOrgId());
        // When no single org is found, org is cleared.
        if(orgId != null && orgId != 0) {
            HasPermOrgResult allPermOrgs = WTCBizDataPermissionServiceImpl.getInstance().getAllPermOrgs(this.getView().getFormShowParameter().getCheckRightAppId(), "wtp_attfilebase");
            // The org is filled only if the user has permission on all orgs, or the org is among
            // the permitted orgs for form "wtp_attfilebase" under the form's check-right app id.
            if(allPermOrgs.hasAllOrgPerm() || allPermOrgs.getHasPermOrgs().contains(orgId)) {
                // An empty bos_org object with only its id set is enough for setValue to reference
                // the org.
                DynamicObject bosOrgDy = helper.generateEmptyDynamicObject();
                bosOrgDy.set("id", orgId);
                this.getModel().setValue("org", bosOrgDy);
            }else{
                // Without permission, the org field is left as it is and only a tip naming the org
                // is shown; if the name lookup finds no row, nothing is shown.
                final DynamicObject dy = helper.queryOne("name", orgId);
                if(dy != null) {
                    String tips = ResManager.loadKDString("系统自动获取到考勤管理组织“%s”，因无权限无法填入", "AttFileBaseCoreDataEdit_5", "wtc-wtp-formplugin");
                    this.getView().showTipNotification(String.format(tips, dy.getString("name")));
                }
            }
        } else {
            this.getModel().setValue("org", null);
        }
    }

    private Long getOrgIdByEmpPosOrgRel(Long adminOrgId) {
        // Asks for the strategy of a single admin org and a single business type, PD_104010L,
        // under object type PD_1010L.
        Set<Long> attMgrSet = Collections.singleton(PreDataBizType.PD_104010L);

        Map<Long, Set<Long>> newOrgIdBusinessTypeMap = Maps.newHashMapWithExpectedSize(1);
        newOrgIdBusinessTypeMap.put(adminOrgId,attMgrSet);
        final List<Map<String, Long>> strategies = CoordinationHelper.getInstance()
                .invokeHRMPIHRCSStrategyService(newOrgIdBusinessTypeMap, PreDataObjectType.PD_1010L);
        // The hrBuId is used only when the service returns exactly one entry; zero entries,
        // several entries, or a null or 0 hrBuId all give null.
        if(!WTCCollections.isEmpty(strategies) && strategies.size() <= 1){
            Long orgId = strategies.get(0).get("hrBuId");
            if(orgId != null && orgId != 0) {
                return orgId;
            }
        }
        return null;
    }

    private boolean isAttFileAlreadyExists(long employeeId) {
        // Selects only the id; the result counts only as the existence of any file for this
        // employee.
        AttFileQueryParam attFileQueryParam = new AttFileQueryParam(false);
        attFileQueryParam.setProperties("id");
        attFileQueryParam.setEmployeeId(employeeId);
        return AttFileQueryServiceImpl.getInstance().queryOneAttFiles(attFileQueryParam) != null;
    }

    private void showFileErrMsg(Map<Integer, Set<String>> msgSetMap) {
        // A null map shows nothing.
        if (msgSetMap != null) {
            // Messages are flattened across all keys and de-duplicated, so the same text appears
            // once.
            Set<String> collectMsg = msgSetMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
            collectMsg.remove("showNewConfirm");
            for (String s:collectMsg) {
                this.getView().showErrorNotification(s);
            }
        }
    }

    /**
     * 人员F7及断开动态绑定，解决选择后切换上一个，无法得到上一个值得问题
     * @param oldValue
     */
    private void reSetAttPersonId(Long oldValue) {
        // The flag must be set before setValue so that propertyChanged sees it when the old
        // employee is written back and skips the confirm.
        this.getView().getPageCache().put("employee", "employee");
        this.getView().getModel().setValue("employee", oldValue);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // Picking a relation requires an employee; without one the F7 is cancelled with a tip.
        if (HRStringUtils.equals("empposorgrel", name)) {
            DynamicObject selectPersonDy = getModel().getDataEntity().getDynamicObject("employee");
            if (selectPersonDy == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择考勤人员。", "AttFileBaseCoreDataEdit_0", "wtc-wtp-formplugin"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            DynamicObject dataEntity = this.getView().getModel().getDataEntity();
            long employeeId = dataEntity.getLong("employee.id");
            // An employee reference with id 0 opens the F7 with no added filter.
            if (employeeId == 0L) {
                return;
            }
            // Queries the employee's primary-job relations of the admin-org type, keeping rows
            // with isquitassignment "1" or a post-state class other than 1030.
            JobDetailsQuery jobDetailsQuery = JobDetailsQuery.of(Sets.newHashSet(employeeId));
            jobDetailsQuery.setPrimaryJob(Boolean.TRUE);
            jobDetailsQuery.setOrgTypeId(PreDataOtClassify.OTCLASSIFY_ADMINORG);
            jobDetailsQuery.setFilter(new QFilter("isquitassignment", "=", "1").or(new QFilter("posstatus.poststatecls", "<>", 1030L)));
            jobDetailsQuery.setSelectFields("id,assignment.id,assignment.number,assignment.country.id,assignment.persongroup.id,assignment.orgtype.id,assignment.isprimary,employee.id,employee.name,employee.gender.id,employee.empnumber,postype.id,posstatus.id,isprimary,startdate,enddate,company.id,adminorg.id,position.id,job.id,workplace.id,contractworkplace.id,timeseq,orgrelseq,isdeleted");
            Map<Long, List<DynamicObject>> jobDetailsMap = WTCAssignmentQuerySupport.queryJobDetailsMapByEmployeeBoIds(jobDetailsQuery);
            List<DynamicObject> jobDetails = jobDetailsMap.get(employeeId);
            if(WTCCollections.isEmpty(jobDetails)){
                // When the employee has no matching rows, filtering on id -1 makes the picker show
                // an empty list.
                beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "=", -1L));
                return;
            }

            Set<Long> jobDetailIds = jobDetails.stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toSet());
            // Guards the "in" filter against an empty set by putting -1 into it.
            if(WTCCollections.isEmpty(jobDetailIds)){
                jobDetailIds.add(-1L);
            }
            beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", jobDetailIds));
        } else if (HRStringUtils.equals("assignment", name)) {
            // The assignment picker has the same employee requirement and id-0 rule as the
            // relation picker.
            DynamicObject selectPersonDy = getModel().getDataEntity().getDynamicObject("employee");
            if (selectPersonDy == null) {
                beforeF7SelectEvent.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先选择考勤人员。", "AttFileBaseCoreDataEdit_0", "wtc-wtp-formplugin"));
                return;
            }
            DynamicObject dataEntity = this.getView().getModel().getDataEntity();
            long employeeId = dataEntity.getLong("employee.id");
            if (employeeId == 0L) {
                return;
            }

            // Only assignments with a strategy relation for the employee are offered; null means
            // no assignment pre-filter is passed.
            Map<Long, List<DynamicObject>> assignmentsMapByEmployeeBoIds = AttFileCoreDataService.getInstance().getAssignmentMagMap(Sets.newHashSet(employeeId), null);
            List<DynamicObject> assignmentDys = assignmentsMapByEmployeeBoIds.get(employeeId);
            if(WTCCollections.isEmpty(assignmentDys)){
                // No strategy assignments for the employee gives an empty list through the id -1
                // filter.
                beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "=", -1L));
                return;
            }

            // The relation rows hold the assignment id under "assignment", and the set removes
            // duplicates.
            Set<Long> assignIds = assignmentDys.stream().map(ass -> ass.getLong("assignment")).collect(Collectors.toSet());

            beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", assignIds));

        }

        // Independent of the branches above, the empgroup picker is limited to the business fields
        // of group types the user is authorised for.
        if ("empgroup".equals(name)) {
            final List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
            customQFilters.add(new QFilter("bussinessfield", "in", AttFileServiceHelper.getInstance().getAuthEmpGroupType()));
        }
    }

    /**
     * 根据人员获取对应的任职经历、行政组织兼职、岗位兼职、有策略的分配关系
     * @return
     */
    private FileCoreDataVo getCacheFileCoreDataVo() {
        // Every caller after the first gets the same object until the employee changes, so other
        // edits to the form do not rebuild it.
        if (fileCoreDataVo != null) {
            return fileCoreDataVo;
        }

        long employeeId = WTCDynamicObjectUtils.getBaseDataId(this.getModel().getDataEntity(),
                "employee");
        // With no employee, an empty object is returned and not stored.
        if(employeeId == 0L){
            return new FileCoreDataVo();
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Set<Long> employeeIds = Sets.newHashSet(employeeId);
        //获取任职经历(主)
        AssignmentQuery assignmentQuery = AssignmentQuery.of(employeeIds);
        assignmentQuery.setSelectFields("id,employee.id,orgtype.id,isprimary,adminorg.id,country.id,persongroup.id,startdate");
        assignmentQuery.setOrgTypeId(PreDataOtClassify.OTCLASSIFY_ADMINORG);
        // The assignments are limited by the current user's data rule for the "assignment"
        // property of form "wtp_attfilebase".
        QFilter assignmentF7Auth = getAssignmentF7Auth("wtp_attfilebase", formShowParameter.getCheckRightAppId());
        assignmentQuery.setFilter(assignmentF7Auth);
        Map<Long, List<DynamicObject>> assignmentsMap = WTCAssignmentQuerySupport.queryAssignmentsMapByEmployeeBoIds(assignmentQuery);

        //获取有策略的任职分配关系(人员id->List<Assignmentid>)
        Map<Long, List<DynamicObject>> assignmentMagsMap = AttFileCoreDataService.getInstance().getAssignmentMagMap(employeeIds, assignmentsMap.values().stream().flatMap(Collection::stream).map(dy -> dy.getLong("id")).collect(Collectors.toSet()));

        // Per employee, the distinct assignment ids in the order the strategy query returned them;
        // the merge function matters only if a key repeats.
        Map<Long, List<Long>> empIdToAssignmentMap = assignmentMagsMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                entry -> entry.getValue().stream()
                        .map(dy -> dy.getLong("assignment"))
                        .distinct()
                        .collect(Collectors.toList()),
                (existing, replacement) -> replacement));

        FileCoreDataVo fileCoreDataVo = new FileCoreDataVo();
        fileCoreDataVo.setEmpIdToAssignmentMap(empIdToAssignmentMap);

        // When the employee has no strategy assignments, the object keeps only the empty mapping
        // and has no default relation.
        List<Long> assignmentIds = empIdToAssignmentMap.get(employeeId);
        if (WTCCollections.isNotEmpty(assignmentIds)) {
            JobDetailsQuery jobDetailsQuery = JobDetailsQuery.of(employeeIds);
            jobDetailsQuery.setPrimaryJob(Boolean.TRUE);
            jobDetailsQuery.setOrgTypeId(PreDataOtClassify.OTCLASSIFY_ADMINORG);
            jobDetailsQuery.setSelectFields("id,assignment.id,assignment.number,assignment.country.id,assignment.persongroup.id,assignment.orgtype.id,assignment.isprimary,employee.id,employee.name,employee.gender.id,employee.empnumber,postype.id,posstatus.id,isprimary,startdate,enddate,company.id,adminorg.id,position.id,job.id,workplace.id,contractworkplace.id,timeseq,orgrelseq,isdeleted");
            // Relations must be not deleted and allowed by the user's data rule for the
            // "empposorgrel" property.
            QFilter qFilter = new QFilter("isdeleted", "=", Boolean.FALSE);
            QFilter empPosOrgRelF7Auth = getEmpPosOrgRelF7Auth("wtp_attfilebase", formShowParameter.getCheckRightAppId());
            qFilter.and(empPosOrgRelF7Auth);
            jobDetailsQuery.setFilter(qFilter);
            //获取任职经历(主)下的岗位经历(主、兼)
            Map<Long, List<DynamicObject>> jobDetailsMap = WTCAssignmentQuerySupport.queryJobDetailsMapByEmployeeBoIds(jobDetailsQuery);
            // Sorting by startdate before grouping leaves each assignment's relation list in
            // ascending start order, so index 0 is the earliest relation and the last index the
            // latest.
            Map<Long, List<Long>> assignmentIdToEmpPosOrgRelMap = jobDetailsMap.values().stream().flatMap(Collection::stream)
                    .sorted(Comparator.comparing(dy -> dy.getDate("startdate")))
                    .collect(Collectors.groupingBy(dy -> dy.getLong("assignment.id"),
                            Collectors.mapping(dy -> dy.getLong("id"), Collectors.toList())));
            fileCoreDataVo.setAssignmentIdToEmpPosOrgRelMap(assignmentIdToEmpPosOrgRelMap);

            //构建每个岗位对应的员工数据,用于赋值
            for (Map.Entry<Long, List<DynamicObject>> entry : jobDetailsMap.entrySet()) {
                List<DynamicObject> value = entry.getValue();
                for (DynamicObject empPosOrgRelDy : value) {
                   // Every returned relation is registered in the relation-to-FileSaveDto map, not
                   // only those of the chosen assignment; this map decides which relations
                   // propertyChanged accepts.
                   fileCoreDataVo.addFileCoreDataVo(empPosOrgRelDy);
                }
            }
            // With an existing file the default is the last assignment and its latest relation;
            // for a new file it is the first assignment and its earliest relation. For example,
            // assignments [11, 12] and a new file give assignment 11, and relations [101, 102]
            // under 11 give 101.
            boolean attFileAlreadyExist = isAttFileAlreadyExists(employeeId);
            Long assignmentId;
            if (attFileAlreadyExist) {
                assignmentId = assignmentIds.get(assignmentIds.size() - 1);
            } else {
                assignmentId = assignmentIds.get(0);
            }
            List<Long> empPosOrgRelIds = assignmentIdToEmpPosOrgRelMap.get(assignmentId);
            // If the chosen assignment has no relation left after filtering, the default relation
            // id stays unset and initAndUpdateView falls back to restoring the old employee.
            if (WTCCollections.isNotEmpty(empPosOrgRelIds)) {
                if (attFileAlreadyExist) {
                    fileCoreDataVo.setEmpPosOrgRelId(empPosOrgRelIds.get(empPosOrgRelIds.size() - 1));
                } else {
                    fileCoreDataVo.setEmpPosOrgRelId(empPosOrgRelIds.get(0));
                }
                
            }

        }

        // The result is stored only at the end, so a build that throws leaves the field null and
        // is retried on the next call.
        this.fileCoreDataVo = fileCoreDataVo;
        return this.fileCoreDataVo;
    }

    /**
     * 人员改变数据得变
     */
    private void initAndUpdateView(Long empPosId, long oldEmployeeId) {
        //针对于主动撤回的处理
        if (empPosId == null || 0L == empPosId) {
            // With no default relation, the only action is writing the previous employee back, and
            // only when there was one.
            if (oldEmployeeId != 0L) {
                reSetAttPersonId(oldEmployeeId);
            }
        } else {

            DynamicObject dynamicObject = getModel().getDataEntity();
            FileCoreDataVo cacheFileCoreDataVo = this.getCacheFileCoreDataVo();
            FileSaveDto fileSaveDto = cacheFileCoreDataVo.getEmpPosOrgRelToFileCoreDataVo().get(empPosId);
            // The default relation is missing from the map: roll back to the old employee if
            // known, log, and stop.
            if (fileSaveDto == null) {
                if (oldEmployeeId != 0L) {
                    reSetAttPersonId(oldEmployeeId);
                }
                LOG.info("initFileDyAndUpdateView getFileSaveDto is null");
                return;
            }

            String formId = this.getView().getFormShowParameter().getFormId();
            // Organization derivation on this path happens only on the "wtp_attfilebase_add_ly"
            // form.
            if(HRStringUtils.equals("wtp_attfilebase_add_ly", formId)) {
                setOrgByEmpPosOrgRel(fileSaveDto);
            }
            // Writes the default relation into the empposorgrel field; unlike
            // initFileDyAndUpdateView, this method does not call initFileByFileSaveDto itself.
            this.getModel().setValue("empposorgrel", fileSaveDto.getEmpPosOrgRelId());
            AttFileCheckService checkInstance = AttFileCheckService.getInstance();
            checkInstance.setOperateCheck(Boolean.FALSE);
            Map<Integer, Set<String>> msgSetMap = checkInstance.checkAddAttFile(CheckAddAttFileParam.of(cacheFileCoreDataVo.getEmpPosOrgRelToFileCoreDataVo(), Collections.singletonList(dynamicObject), true));
            // As in initFileDyAndUpdateView, check results are only shown and never block.
            showFileErrMsg(msgSetMap);

        }
    }

    /**
     * <pre>desc:校验员工历史任职经历与选择的任职经历#岗位经历的先后顺序。
     *
     * return Boolean true为按先后顺序，false则反之
     * 
     */
    private boolean validateEmpPosOrgRelIsFirst(long employeeId, Long empPosId){
        FileCoreDataVo fileCoreDataVo = this.getCacheFileCoreDataVo();
        // Returns true without a prompt when there is no default relation or no chosen relation.
        if (fileCoreDataVo.getEmpPosOrgRelId() == null || fileCoreDataVo.getEmpPosOrgRelId() == 0L || null == empPosId){
            return true;
        }
        // An employee who already has a file is never prompted.
        if(this.isAttFileAlreadyExists(employeeId)) {
            return true;
        }
        // A prompt appears only when the chosen relation differs from the default (earliest) one.
        // It states that the span from the default relation's start to the day before the chosen
        // relation's start could no longer be used for attendance.
        if(!empPosId.equals(fileCoreDataVo.getEmpPosOrgRelId())){
            Map<Long, FileSaveDto> empPosOrgRelMap = fileCoreDataVo.getEmpPosOrgRelToFileCoreDataVo();
            FileSaveDto curDto = empPosOrgRelMap.get(empPosId);
            FileSaveDto firstDto = empPosOrgRelMap.get(fileCoreDataVo.getEmpPosOrgRelId());
            String firstEmpRelStartDate = WTCInteDateUtil.formatDateBySysTzAndUserFmt(firstDto.getEmpStartDate());
            // getBeforeDate gives the day before the chosen relation's start, which is the last
            // day of the span that would be lost.
            String curEmpRelStartDate = WTCInteDateUtil.formatDateBySysTzAndUserFmt(WTCDateUtils.getBeforeDate(curDto.getEmpStartDate()));
            String kdString = ResManager.loadKDString("%1$s的入职日期为%2$s，执行本次新增后，将无法再基于%3$s至%4$s开展考勤业务，建议切换至第1段任职经历的岗位信息（即档案开始日期等于入职日期），是否切换?", "AttFileBaseCoreDataEdit_4", "wtc-wtp-formplugin");
            // The default relation's start date is used twice: once as the hire date and once as
            // the start of the lost span.
            String tips = String.format(kdString, curDto.getPersonName(), firstEmpRelStartDate, firstEmpRelStartDate, curEmpRelStartDate);

            this.getView().showConfirm(tips, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("changeToFirstEmp", this));
            // false makes initFileDyAndUpdateView stop; the "changeToFirstEmp" callback applies
            // either relation after the user answers.
            return false;
        }
        return true;
    }

    private QFilter getEmpPosOrgRelF7Auth(String formId, String appId) {
        // An empty check-right app id falls back to "wtam".
        if (HRStringUtils.isEmpty(appId)) {
            appId = "wtam";
        }
        // Returns the current user's data-rule filter for the empposorgrel property of the given
        // form; getCacheFileCoreDataVo ANDs it into the relation query.
        return HRCSMServiceImpl.getInstance().getDataRuleForBdProp(RequestContext.get().getCurrUserId(),
                appId, formId, "empposorgrel",
                "47150e89000000ac",
                null);
    }

    private QFilter getAssignmentF7Auth(String formId, String appId) {
        if (HRStringUtils.isEmpty(appId)) {
            appId = "wtam";
        }
        // Same lookup for the assignment property; its filter is set directly on the assignment
        // query.
        return HRCSMServiceImpl.getInstance().getDataRuleForBdProp(RequestContext.get().getCurrUserId(),
                appId, formId, "assignment",
                "47150e89000000ac",
                null);
    }

    /**
     * 设置F7的值
     */
    private void setF7Value() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Each field is written back with its own current id; an empty reference gives id 0.
        this.getModel().setValue("assignment", dataEntity.getLong("assignment.id"));
        this.getModel().setValue("empposorgrel", dataEntity.getLong("empposorgrel.id"));

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        DataEntityState dataEntityState = this.getModel().getDataEntity().getDataEntityState();
        DataEntityPropertyCollection properties = this.getModel().getDataEntity().getDataEntityType().getProperties();
        // Only when the entity type has a "name" property is its business-changed flag cleared, so
        // an edit to name alone is not counted as a business change when the form closes.
        IDataEntityProperty property = properties.get("name");
        if (property != null) {
            dataEntityState.setBizChanged(property.getOrdinal(), false);
        }
    }

    /**
     * 导入时人员匹配到多条数据，取入职日期不晚于开始日期的最后一条，否则取入职日期最早的一条
     * @param args
     */
    public void queryImportBasedata(QueryImportBasedataEventArgs args) {
        // Imports with no search result are left alone, and only row-mapped sources are handled.
        if (args.getSearchResult() != null) {
            if(!(args.getSource() instanceof RowMapper)){
                return;
            }
            Map<BasedataItem, List<Object>> map = null;
            for (Map.Entry<BasedataItem, List<Object>> entry : args.getSearchResult().entrySet()) {
                final BasedataItem basedataItem = entry.getKey();
                // Only employee fields that matched more than one candidate id are narrowed.
                if("employee".equals(basedataItem.getFieldKey()) && entry.getValue() != null) {
                    if(entry.getValue().size() > 1 ) {
                        // Loads the current versions of the candidates with their firstbsed date.
                        final Map<Object, DynamicObject> employeeDyMap = BusinessDataServiceHelper.loadFromCache("hrpi_employee", "id,firstbsed",
                                new QFilter[]{
                                        new QFilter("id", "in", entry.getValue()),
                                        new QFilter("iscurrentversion", "=", Boolean.TRUE)});
                        // When none of the candidates loads, the original matches stay untouched.
                        if(WTCCollections.isEmpty(employeeDyMap))  {
                            continue;
                        }
                        // Candidates are sorted by firstbsed ascending, and the earliest hire is
                        // the default pick.
                        final List<DynamicObject> dyColl = employeeDyMap.values().stream()
                                .sorted(Comparator.comparing((DynamicObject dy) -> dy.getDate("firstbsed"), Comparator.nullsLast(Comparator.naturalOrder())))
                                .collect(Collectors.toList());
                        map =  new HashMap<>();
                        map.put(entry.getKey(), Lists.newArrayList(dyColl.get(0).get("id")));
                        RowMapper rowMapper = (RowMapper)args.getSource();
                        // The row's startdate is read as text and parsed as yyyy-MM-dd; if it is
                        // missing or does not parse, the earliest hire stays.
                        final Object startDateObj = rowMapper.getSourceObj() != null ? rowMapper.getSourceObj().get("startdate") : null;
                        if(startDateObj != null) {
                            final Date startDate = WTCDateUtils.str2Date(startDateObj.toString(), "yyyy-MM-dd");
                            if(startDate != null) {
                                // Among candidates hired on or before startdate, the last in sort
                                // order (the latest hire) wins. For example, hires in months 1, 5
                                // and 9 with startdate in month 6 give the month-5 candidate; a
                                // startdate before every hire keeps the month-1 candidate.
                                List<DynamicObject> employeeDysInValid = dyColl.stream()
                                        .filter(dy -> dy.getDate("firstbsed") != null && dy.getDate("firstbsed").compareTo(startDate) <= 0)
                                        .collect(Collectors.toList());
                                if(WTCCollections.isNotEmpty(employeeDysInValid)) {
                                    map.put(entry.getKey(), Lists.newArrayList(employeeDysInValid.get(employeeDysInValid.size() - 1).get("id")));
                                }
                            }
                        }
                    }
                }
            }
            if(map != null) {
                // The single chosen id replaces the candidate list in the search result for that
                // employee field.
                args.getSearchResult().putAll(map);
            }
        }
    }

}
