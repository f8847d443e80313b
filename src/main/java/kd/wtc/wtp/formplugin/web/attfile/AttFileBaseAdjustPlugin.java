/*
 * Drives a dialog that either moves an attendance file to another attendance management org or
 * revises one chosen file version, by relinking its administrative job record (empposorgrel) and
 * assignment or by changing its effective date. beforeBindData loads the selected version, stores
 * its ids in the page cache and builds a serialized FileSaveDto snapshot; the F7 hooks then narrow
 * and cross-clear the pickers using the same cache. On the OK operation, beforeDoOperation checks
 * permission, validates input and copies cached values into operation variables. afterDoOperation
 * then saves the revision, opens a confirmation dialog or refreshes the parent views, and
 * beforeClosed releases the "revisefile" mutex.
 */
package kd.wtc.wtp.formplugin.web.attfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.wtc.wtbs.business.auth.WTCDataPermissionServiceImpl;
import kd.wtc.wtbs.business.person.JobDetailsQuery;
import kd.wtc.wtbs.business.person.WTCAssignmentQuerySupport;
import kd.wtc.wtbs.business.person.WTCEmployeeQuerySupport;
import kd.wtc.wtbs.business.timeline.WTCTimeLineService;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.business.util.WTCOrgUtils;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.business.web.mservice.HRCSMServiceImpl;
import kd.wtc.wtbs.common.concurrent.WTCMutexHelper;
import kd.wtc.wtbs.common.enums.AttFileScheduleConfig;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;
import kd.wtc.wtbs.common.predata.hbss.PreDataOtClassify;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCInteDateUtil;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtp.business.attfile.AttFileCoreDataService;
import kd.wtc.wtp.business.attfile.AttFileFormUtils;
import kd.wtc.wtp.business.attfile.AttFileServiceImpl;
import kd.wtc.wtp.common.kdstring.AttFileKDString;
import kd.wtc.wtp.common.model.file.FileSaveDto;

/**
 * 考勤档案表单插件
 */
public final class AttFileBaseAdjustPlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener, AfterF7SelectListener {

    private static final Log LOG = LogFactory.getLog(AttFileBaseAdjustPlugin.class);

    /**
     * Key of the org picker control, also compared with the property name in beforeF7Select.
     */
    private static final String FLAG_ORG = "org";

    /**
     * Used both as the control key for the click listener and as the operation key checked in
     * beforeDoOperation, afterDoOperation and checkAuth.
     */
    public static final String BTN_OK = "btnok";

    /**
     * The org, btnok and empposorgrel controls are used without a null check, so the form is
     * expected to contain them, while position and assignment are optional; empposorgrel and
     * assignment get both before-F7 and after-F7 hooks.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit fieldEdit = (BasedataEdit) this.getView().getControl(FLAG_ORG);
        fieldEdit.addBeforeF7SelectListener(this);
        Button button = (Button)this.getView().getControl(BTN_OK);
        button.addClickListener(this);
        BasedataEdit positionBaseDataEdit = this.getView().getControl("position");
        if (!HRObjectUtils.isEmpty(positionBaseDataEdit)) {
            positionBaseDataEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit empposF7 = this.getView().getControl("empposorgrel");
        empposF7.addAfterF7SelectListener(this);

        BasedataEdit empPosOrgRel = this.getView().getControl("empposorgrel");
        if(!HRObjectUtils.isEmpty(empPosOrgRel)){
            empPosOrgRel.addBeforeF7SelectListener(this);
        }
        BasedataEdit assignmentF7 = this.getView().getControl("assignment");
        if(!HRObjectUtils.isEmpty(assignmentF7)){
            assignmentF7.addAfterF7SelectListener(this);
        }

        BasedataEdit assignment = this.getView().getControl("assignment");
        if(!HRObjectUtils.isEmpty(assignment)){
            assignment.addBeforeF7SelectListener(this);
        }

    }


    /**
     * In revise mode, fills the model from the selected version and decides whether the
     * effective-date revision option stays usable; in either mode, toggles which fields are
     * visible.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams != null) {
            // A non-null version id means a single version is being revised; a null id means the
            // org-adjust mode (see isReviseOrg below).
            Object selectAttFileVersionId = customParams.get("selectattfileversionid");
            if (selectAttFileVersionId != null) {
                // Loads the selected version with the listed fields; bsed and bsled are its
                // version start and end, startdate is the file's own start date.
                DynamicObject fileDy=AttFileQueryServiceImpl.getInstance().queryOneAttFile("org, employee,empposorgrel, position, position.bsed,startdate, bsed, bsled, id, boid,assignment",selectAttFileVersionId);
                if(fileDy != null){
                    this.getModel().setValue("employee", fileDy.get("employee"));
                    this.getModel().setValue("startdate", fileDy.getDate("bsed"));
                    this.getModel().setValue("enddate",fileDy.getDate("bsled"));
                    this.getModel().setValue("assignment", fileDy.get("assignment"));
                    this.getModel().setValue("assignment", WTCDynamicObjectUtils.getBaseDataId(fileDy, "assignment"));
                    //缓存了生效的档案BoId 档案VersionId
                    this.getPageCache().put("attfileid", String.valueOf(fileDy.getLong("boid")));
                    // The version id is later copied into every FileSaveDto built from this cache.
                    this.getPageCache().put("attfilevid", String.valueOf(fileDy.getLong("id")));
                    //修订的时候要
                    long empPosOrgRelBoId = WTCDynamicObjectUtils.getBaseDataId(fileDy, "empposorgrel");
                    this.getModel().setValue("empposorgrel", empPosOrgRelBoId);
                    // Stored as a string so propertyChanged and afterDoOperation can read it back
                    // with Long.parseLong.
                    this.getPageCache().put("empPosOrgRelBoId", String.valueOf(empPosOrgRelBoId));
                    // Must run after the two cache puts above, because genFileSaveDto reads
                    // attfilevid and attfileid from the page cache to stamp the DTO.
                    genFileSaveDto(WTCDynamicObjectUtils.getBaseDataId(fileDy, "empposorgrel"));
                    Date startDate = fileDy.getDate("startdate");
                    Date bSed = fileDy.getDate("bsed");
                    //查询该员工所有任职经历
                    Map<Long, List<DynamicObject>> employmentMap = WTCEmployeeQuerySupport.queryEmploymentsMapByEmployeeBoIds(
                            Collections.singleton(WTCDynamicObjectUtils.getBaseDataId(fileDy, "employee")),"id,employee.id,startdate,enddate,entrydate");
                    // May be null when the employee has no employment rows; the isNotEmpty check
                    // below covers that case.
                    List<DynamicObject> employmentDys = employmentMap.get(WTCDynamicObjectUtils.getBaseDataId(fileDy, "employee"));
                    //查询该员工有效考勤档案
                    AttFileQueryParam param=new AttFileQueryParam();
                    // Permission checking is turned off and attStatus is set to null, so the
                    // lookup is not narrowed by the current user's rights.
                    param.setAuthCheck(false);
                    param.setAttStatus(null);
                    param.setEmployeeSetIds(new HashSet<>(Collections.singletonList(WTCDynamicObjectUtils.getBaseDataId(fileDy, "employee"))));
                    List<DynamicObject> list = AttFileQueryServiceImpl.getInstance().queryAttFiles(param);
                    //找出该任职经历生效日期范围内 所有档案版本 且 生效日期大于等于入职日期
                    Date minStartDate = null;
                    if(WTCCollections.isNotEmpty(list) && WTCCollections.isNotEmpty(employmentDys)){
                        // Picks the employment version whose time range contains the file's
                        // startdate.
                        DynamicObject employmentDy = WTCTimeLineService.getInstance().getVersionDy(startDate, employmentDys);
                        if(employmentDy != null && employmentDy.getDate("entrydate") != null){
                            // Earliest file startdate that falls on or after the entry date; for
                            // example, with entry on day 5 and file startdates on days 1, 10 and
                            // 20, minStartDate is day 10.
                            minStartDate = list.stream().filter(dy->dy.getDate("startdate")!=null).map(dy->dy.getDate("startdate")).filter(date -> date.compareTo(employmentDy.getDate("entrydate")) >= 0).min(Date::compareTo).orElse(null);
                        }
                    }
                    // Revision stays enabled only when this file is the earliest one since entry
                    // (its startdate equals minStartDate) and the selected version is the file's
                    // first version (bsed equals startdate); in every other case the revise option
                    // is disabled and bsed is hidden.
                    if(!(startDate != null && minStartDate != null && minStartDate.compareTo(startDate) == 0)){
                        getView().setEnable(Boolean.FALSE, new String[]{"revise"});
                        getView().setVisible(Boolean.FALSE, new String[]{"bsed"});
                    } else if(bSed == null || startDate.compareTo(bSed) != 0){
                        getView().setEnable(Boolean.FALSE, new String[]{"revise"});
                        getView().setVisible(Boolean.FALSE, new String[]{"bsed"});
                    }
                }
            }
            // Org mode shows only the org picker; revise mode shows the job record, assignment and
            // revise controls instead.
            boolean isReviseOrg = selectAttFileVersionId == null;
            //如果修订的配置--考勤管理组织，和配置--其他(按当前的岗位和考勤组重新赋值)
            this.getView().setVisible(isReviseOrg, new String[]{"org", "orgtipsflex"});
            this.getView().setVisible(!isReviseOrg, new String[]{"empposorgrel", "assignment", "adminorgtipsflex", "revise"});
        }
    }

    /**
     * 获取"行政任职经历"生效日期
     * 如果查询不到，会返回null
     * */
    private Date getEmpPosOrgRelStartDate(Long empPosOrgRelBoId) {
        // Looks up the job record by id, asking only for id and startdate; the result is null when
        // the record is missing or has no start date.
        Map<Long, DynamicObject> empposMap = WTCAssignmentQuerySupport.queryJobDetailsMapByIds(Sets.newHashSet(empPosOrgRelBoId), "id,startdate");
        DynamicObject empPosOrgRel = empposMap.get(empPosOrgRelBoId);
        return empPosOrgRel != null ? empPosOrgRel.getDate("startdate") : null;
    }

    /**
     * Reacts only to the revise field; the value "2" selects effective-date revision, and any
     * other value leaves bsed unchanged.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        if("revise".equalsIgnoreCase(name)){
            //选择修正后,生效日期置为档案开始日期,如果不晚于行政任职经历开始日期则锁定
            String revise = getModel().getDataEntity().getString("revise");
            if("2".equals(revise)){
                // Relies on the cache entry written by beforeBindData in revise mode.
                long empPosOrgRelBoId = Long.parseLong(getPageCache().get("empPosOrgRelBoId"));
                Date empPosOrgRelStartDate = getEmpPosOrgRelStartDate(empPosOrgRelBoId);
                Date startDate = getModel().getDataEntity().getDate("startdate");
                //根据返回值为空作为查询不到的判定
                getModel().setValue("bsed", startDate);
                // When the file start is on or before the job record start, the date cannot move,
                // so bsed is locked; otherwise it may only move back as far as the job start. For
                // example, with a file start on day 20 and a job start on day 10, bsed can range
                // from day 10 to day 20. With no job start date, the range collapses to the file
                // start.
                if(startDate != null && empPosOrgRelStartDate != null && startDate.compareTo(empPosOrgRelStartDate) <= 0){
                    this.getView().setEnable(Boolean.FALSE, "bsed");
                }else{
                    DateEdit dateEdit=getView().getControl("bsed");
                    if(startDate != null){
                        dateEdit.setMaxDate(startDate);
                        dateEdit.setMinDate(empPosOrgRelStartDate!=null ? WTCDateUtils.getMinDate(startDate, empPosOrgRelStartDate) : startDate);
                    }
                }
            }
        }
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent evt) {
        // The same cache_boid value is passed to queryOneAttFile to find the file's current org.
        final Long boId = (Long) getView().getFormShowParameter().getCustomParam("cache_boid");
        final String name = evt.getProperty().getName();
        //只是解决了重复选择同一考勤管理组织的数据，而并不能解决其他重复的档案
        if (FLAG_ORG.equals(name)) {
            // The org filter is added only when the current file's org was found; if it was not,
            // the picker gets neither the exclusion nor the permission restriction.
            Set<Long> filterIdSet = Sets.newHashSetWithExpectedSize(16);
            AttFileQueryServiceImpl instance = AttFileQueryServiceImpl.getInstance();
            DynamicObject dy = instance.queryOneAttFile("org.id", boId);
            if (null != dy) {
                Long orgId = dy.getLong("org.id");
                filterIdSet.add(orgId);
            }
            List<Long> allPermOrgs = WTCOrgUtils.getAllPermOrgs("wtp_attfilebase", "wtam");
            if(!CollectionUtils.isEmpty(filterIdSet)) {
                // Hides the file's current org and limits choices to orgs the user holds for
                // wtp_attfilebase under the wtam app.
                QFilter filter = new QFilter("id", "not in", filterIdSet);
                filter.and(new QFilter("id", "in", allPermOrgs));
                evt.addCustomQFilter(filter);
            }
        }else if(HRStringUtils.equals("empposorgrel",name) && "click".equals(evt.getSourceMethod()) ){
        	DynamicObject dataEntity = this.getView().getModel().getDataEntity();
        	// getLong on an unset employee yields 0, which makes the employee filter match
        	// nothing.
        	long employeeId = dataEntity.getLong("employee.id");
 
        	evt.addCustomQFilter(new QFilter("employee", "=", employeeId));
        	//选取符合条件的行政任职经历
        	Set<Long> jobDetailIds = getJobDetailIds();
        	if(WTCCollections.isEmpty(jobDetailIds)){
        		// A -1 placeholder keeps the "in" filter valid while matching no rows; this relies
        		// on getJobDetailIds returning a mutable set.
        		jobDetailIds.add(-1L);
        	}
        	evt.addCustomQFilter(new QFilter("id", "in", jobDetailIds));
        }else if(HRStringUtils.equals("assignment",name)  && "click".equals(evt.getSourceMethod()) ) {
            DynamicObject dataEntity = this.getView().getModel().getDataEntity();
            long employeeId = dataEntity.getLong("employee.id");
            // With no employee chosen, the assignment picker is left unfiltered.
            if(employeeId == 0) return;
            //查询员工的任职
            Map<Long, List<DynamicObject>> assignmentsMapByEmployeeBoIds = AttFileCoreDataService.getInstance().getAssignmentMagMap(Sets.newHashSet(employeeId), null);
            List<DynamicObject> assignmentDys = assignmentsMapByEmployeeBoIds.get(employeeId);
            if(WTCCollections.isEmpty(assignmentDys)){
                // An id of -1 matches no assignment, so the picker opens empty when the employee
                // has none.
                evt.addCustomQFilter(new QFilter("id", "=", -1L));
                return;
            }
            // Collects the value of each row's "assignment" field as the candidate ids.
            Set<Long> assignIds = assignmentDys.stream().map(ass -> ass.getLong("assignment")).collect(Collectors.toSet());
            if(WTCCollections.isEmpty(assignIds)){
                //加上只是为了查询不出数据
                assignIds.add(-1L);
            }
            evt.addCustomQFilter(new QFilter("id", "in", assignIds));
        }
    }

    /**
     * Returns the ids of the employee's primary admin-org job records that satisfy the status
     * filter, the user's data rule, and fully cover the form's startdate to enddate range. Used
     * both to filter the picker and to check whether a chosen record is still valid. It always
     * returns a mutable set, empty when there is no employee or no match.
     */
    private Set<Long> getJobDetailIds(){
    	DynamicObject dataEntity = this.getModel().getDataEntity();
    	long employeeId = WTCDynamicObjectUtils.getBaseDataId(dataEntity, "employee");
    	if(employeeId == 0){
    		return new HashSet<>(0);
    	}
    	JobDetailsQuery jobDetailsQuery = JobDetailsQuery.of(Sets.newHashSet(employeeId));
    	jobDetailsQuery.setPrimaryJob(Boolean.TRUE);
    	jobDetailsQuery.setOrgTypeId(PreDataOtClassify.OTCLASSIFY_ADMINORG);
    	// Keeps records marked as a quit assignment ("1") or whose position state class differs
    	// from 1030.
    	jobDetailsQuery.setFilter(new QFilter("isquitassignment", "=", "1").or(new QFilter("posstatus.poststatecls", "<>", 1030L)));
    	List<QFilter> qFilters = new ArrayList<>();
    	jobDetailsQuery.setSelectFields("id,assignment.id,assignment.number,assignment.country.id,assignment.persongroup.id,assignment.orgtype.id,assignment.isprimary,employee.id,employee.name,employee.gender.id,employee.empnumber,postype.id,posstatus.id,isprimary,startdate,enddate,company.id,adminorg.id,position.id,job.id,workplace.id,contractworkplace.id,timeseq,orgrelseq,isdeleted");
    	// Data rule of the current user on the empposorgrel field of wtp_attfilebase, under the
    	// app resolved by getCheckRightAppId; when null, no rule is added.
    	QFilter dataRuleForBdProp = HRCSMServiceImpl.getInstance().getDataRuleForBdProp(RequestContext.get().getCurrUserId(),getCheckRightAppId(), "wtp_attfilebase", "empposorgrel", "47150e89000000ac", null);
    	if (null != dataRuleForBdProp){
    		qFilters.add(dataRuleForBdProp);
    	}
    	// A record qualifies only if it starts on or before the form start and ends on or after
    	// the form end; for example, a record from day 1 to day 30 covers a form range of day 5 to
    	// day 20, but a record starting on day 6 does not.
    	QFilter dateQFilter = new QFilter("startdate", "<=", getModel().getDataEntity().getDate("startdate"));
    	dateQFilter.and(new QFilter("enddate", ">=", getModel().getDataEntity().getDate("enddate")));
    	qFilters.add(dateQFilter);
    	jobDetailsQuery.setFilterList(qFilters);
    	Map<Long, List<DynamicObject>> jobDetailsMap = WTCAssignmentQuerySupport.queryJobDetailsMapByEmployeeBoIds(jobDetailsQuery);
    	List<DynamicObject> jobDetails = jobDetailsMap.get(employeeId);
    	if(WTCCollections.isEmpty(jobDetails)){
    		return new HashSet<>(0);
    	}
    	return jobDetails.stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toSet());
    }
 
    /**
     * Uses the show parameter's permission app id, falling back to "wtam" when it is empty.
     */
    private String getCheckRightAppId() {
        String checkRightAppId = this.getView().getFormShowParameter().getCheckRightAppId();
        if (HRStringUtils.isEmpty(checkRightAppId)) {
            checkRightAppId = "wtam";
        }
        return checkRightAppId;
    }

    /**
     * Acts only when a row with a Long key was picked from a Control, and keeps the assignment and
     * job record choices consistent with each other.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        ListSelectedRow listSelectedRow = afterF7SelectEvent.getListSelectedRow();
        if (listSelectedRow != null && listSelectedRow.getPrimaryKeyValue() instanceof Long && afterF7SelectEvent.getSource() instanceof Control) {
            String ctrlKey = ((Control)afterF7SelectEvent.getSource()).getKey();
            if("assignment".equals(ctrlKey)){
                Long assignmentId = (Long) listSelectedRow.getPrimaryKeyValue();
                DynamicObject dataEntity = this.getView().getModel().getDataEntity();
                long empposorgRelId = WTCDynamicObjectUtils.getBaseDataId(dataEntity, "empposorgrel");
                if(empposorgRelId != 0){
                    //清除值重新计算
                    Set<Long> jobDetailIds = getJobDetailIds();
                    if(jobDetailIds == null || !jobDetailIds.contains(empposorgRelId)){
                        this.getModel().setValue("empposorgrel", null);
                    }
                }
            }else if("empposorgrel".equals(ctrlKey)){
                Long empposId = (Long) listSelectedRow.getPrimaryKeyValue();
                // Rebuilds the snapshot for the newly picked job record the same way
                // genFileSaveDto does, but syncs the assignment from the DTO instead of the job
                // record itself.
                Map<Long, FileSaveDto> dtoMap = AttFileCoreDataService.getInstance().getFileSaveDtoMapByEmpIds(Collections.singletonList(empposId));
                if (WTCCollections.isNotEmpty(dtoMap)) {
                    FileSaveDto fileSaveDto = dtoMap.get(empposId);
                    if (fileSaveDto != null) {
                        Map<String, String> map = this.getPageCache().getAll();
                        // Needs attfilevid and attfileid, which only beforeBindData's revise path
                        // writes to the cache.
                        fileSaveDto.setId(Long.valueOf(map.get("attfilevid")));
                        fileSaveDto.setBoId(Long.valueOf(map.get("attfileid")));
                        IPageCache pageCache = this.getPageCache();
                        // checkAdminOrgBsedBeforeFileVersionBsed later reads this JSON back to
                        // compare dates.
                        pageCache.put("fileCoreDataVo", SerializationUtils.toJsonString(fileSaveDto));
                        getModel().setValue("position", fileSaveDto.getPositionId());
                        getModel().setValue("assignment", fileSaveDto.getAssignmentId());
                    }
                }
            }
        }
    }

    /**
     * Builds the FileSaveDto for the given job record, stamps it with the cached version and file
     * ids, stores it as JSON under fileCoreDataVo, and syncs the position and empposorgrel fields
     * from it; it does nothing when no DTO is returned.
     */
    private void genFileSaveDto(Long empPosOrgRelId) {
        Map<Long, FileSaveDto> dtoMap = AttFileCoreDataService.getInstance().getFileSaveDtoMapByEmpIds(Collections.singletonList(empPosOrgRelId));
        if (WTCCollections.isNotEmpty(dtoMap)) {
            FileSaveDto fileSaveDto = dtoMap.get(empPosOrgRelId);
            if (fileSaveDto != null) {
                Map<String, String> map = this.getPageCache().getAll();
                fileSaveDto.setId(Long.valueOf(map.get("attfilevid")));
                fileSaveDto.setBoId(Long.valueOf(map.get("attfileid")));
                IPageCache pageCache = this.getPageCache();
                pageCache.put("fileCoreDataVo", SerializationUtils.toJsonString(fileSaveDto));
                getModel().setValue("position", fileSaveDto.getPositionId());
                getModel().setValue("empposorgrel", fileSaveDto.getEmpPosOrgRelId());
            }
        }
    }

    /**
     * Releases the "revisefile" lock on wtp_attfilebase for the caller's primaryKey, but only when
     * both operation and primaryKey were passed in.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();//--获取自定义参数
        String operation = (String) customParams.get("operation");//锁标识
        String primaryKey = (String) customParams.get("primaryKey");//锁主键
        if (WTCStringUtils.isNotEmpty(operation) && WTCStringUtils.isNotEmpty(primaryKey)) {
            WTCMutexHelper.release("wtp_attfilebase", "revisefile", primaryKey);
        }

    }

    /**
     * For the OK operation, stops the operation when checkAuth fails. For every other operation
     * that continues, the file boid is passed both as a self-keyed variable and as
     * op_org_variables.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        if(BTN_OK.equals(key) && !checkAuth()){
            args.setCancel(true);
            return;
        }
        Long boId = (Long) this.getView().getFormShowParameter().getCustomParam("cache_boid");
        Map<String, String> map = new HashMap<>(16);
        map.put(String.valueOf(boId), String.valueOf(boId));
        formOperate.getOption().getVariables().putAll(map);
        Object customParam = this.getView().getFormShowParameter().getCustomParam("selectattfileversionid");
        formOperate.getOption().setVariableValue("op_org_variables", String.valueOf(boId));
        // Only revise mode sets the revise variable: "2" needs a bsed value, and any other choice
        // runs the relink checks.
        if (customParam != null) {
            //修正 emp position 已经选定
            String reviseType = this.getModel().getDataEntity().getString("revise");
            if ("2".equals(reviseType)) {
                Date date = this.getModel().getDataEntity().getDate("bsed");
                if (date == null) {
                    // Cancels the operation so no effective-date revision is sent without a date.
                    this.getView().showErrorNotification(ResManager.loadKDString("请按要求填写“生效日期”。", "AttFileBaseAdjustPlugin_2", "wtc-wtp-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                formOperate.getOption().setVariableValue("revise", "2");
            } else {
                formOperate.getOption().setVariableValue("revise", "1");
                checkAdminOrgBsedBeforeFileVersionBsed(args, formOperate);
            }
        }
    }

    /**
     * In the relink path, requires both assignment and empposorgrel, then requires the cached job
     * record to cover the version's range: its start must not be after the version bsed and its
     * end must not be before the version bsled. For example, a version from day 10 to day 40
     * passes with a job from day 5 to day 50, while a job starting on day 12 triggers the
     * start-date tip and cancels.
     */
    private void checkAdminOrgBsedBeforeFileVersionBsed(BeforeDoOperationEventArgs args, FormOperate formOperate) {
        if(mustValidate(args, "assignment")){
            return;
        }
        if(mustValidate(args, "empposorgrel")){
            return;
        }
        Object selectAttFileVersionId = this.getView().getFormShowParameter().getCustomParam("selectattfileversionid");
        if (selectAttFileVersionId != null) {
            // Tells the operation this is a version revision rather than an org change, and which
            // version it targets.
            formOperate.getOption().setVariableValue("isReviseOrg", "false");
            formOperate.getOption().setVariableValue("selectattfileversionid", String.valueOf(selectAttFileVersionId));
            DynamicObject existsFileDy=AttFileQueryServiceImpl.getInstance().queryOneAttFile("bsed, bsled",selectAttFileVersionId);
            if(existsFileDy != null){
                Date bsed = existsFileDy.getDate("bsed");
                String fileCoreDataVoStr=getPageCache().get("fileCoreDataVo");
                // When no snapshot is cached, the date checks are skipped and the cache value is
                // forwarded as it is.
                if(HRStringUtils.isNotEmpty(fileCoreDataVoStr)){
                    FileSaveDto fileSaveDto = SerializationUtils.fromJsonString(fileCoreDataVoStr,FileSaveDto.class);
                    Date adminOrgBsed = fileSaveDto.getEmpStartDate();
                    if(!(bsed != null && adminOrgBsed != null && adminOrgBsed.compareTo(bsed) > 0)){
                        Date bsled = existsFileDy.getDate("bsled");
                        Date empEndDate = fileSaveDto.getEmpEndDate();
                        if(!(bsled != null && empEndDate != null && empEndDate.compareTo(bsled) < 0)){
                            formOperate.getOption().setVariableValue("fileCoreDataVo", getPageCache().get("fileCoreDataVo"));
                            return ;
                        }
                        getView().showTipNotification(AttFileKDString.getAdminOrgReviseEndDateDateTips(WTCInteDateUtil.formatDateBySysTzAndUserFmt(bsled)));
                        args.setCancel(true);
                        return;
                    }
                    getView().showTipNotification(AttFileKDString.getAdminOrgReviseStartDateTips(WTCInteDateUtil.formatDateBySysTzAndUserFmt(bsed)));
                    args.setCancel(true);
                    return;
                }
            }

            formOperate.getOption().setVariableValue("fileCoreDataVo", getPageCache().get("fileCoreDataVo"));
        }
    }

    /**
     * Returns true and cancels the operation when the field is empty, showing the field's display
     * name in the tip when it can be read; returns false otherwise.
     */
    private boolean mustValidate(BeforeDoOperationEventArgs args, String key){
        if(this.getModel().getDataEntity().get(key) == null){
            IDataEntityProperty property = this.getModel().getDataEntity().getDataEntityType().getProperties().get(key);
            if(property != null && property.getDisplayName() != null){
                this.getView().showErrorNotification(String.format(AttFileKDString.getPositionEmptyTips(), property.getDisplayName().getLocaleValue()));
            }
            args.setCancel(true);
            return true;
        }
        return false;
    }

    /**
     * Runs only after a successful OK operation.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case BTN_OK:
                if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    Long fileVid = (Long) this.getView().getFormShowParameter().getCustomParam("selectattfileversionid");
                    Long fileBoId = (Long) this.getView().getFormShowParameter().getCustomParam("cache_boid");
                    Date bSed = this.getModel().getDataEntity().getDate("bsed");
                    String reviseType = this.getModel().getDataEntity().getString("revise");
                    // Effective-date revision path; org changes and relinks fall through to the
                    // else branch.
                    if (fileVid != null && "2".equals(reviseType)) {
                        //无排班数据
                        if(!AttFileFormUtils.existScheduleData(Collections.singleton(fileBoId))){
                            this.getView().showLoading(null);
                            AttFileFormUtils.saveReviseInfo(fileVid, bSed, false);
                            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("更新成功。", "AttFileBaseAdjustPlugin_1", "wtc-wtp-formplugin", new Object[0]));
                            this.getView().getParentView().updateView();
                            this.getView().hideLoading();
                            this.getView().close();
                            return;
                        }
                        long empPosOrgRelBoId = Long.parseLong(getPageCache().get("empPosOrgRelBoId"));
                        getEmpPosOrgRelStartDate(empPosOrgRelBoId);
                        Date startDate = this.getModel().getDataEntity().getDate("startdate");
                        // An unchanged effective date (bsed equal to the file start) needs no
                        // confirmation, so the dialog simply closes.
                        if(bSed != null && startDate != null && bSed.compareTo(startDate) == 0){
                            this.getView().close();
                            return;
                        }
                        // Opens the modal confirmation dialog with the version, file and new bsed,
                        // so the user can review the schedule effects.
                        FormShowParameter showParameter = new FormShowParameter();
                        showParameter.setFormId("wtp_adjustattconfirmdlg");
                        showParameter.getOpenStyle().setShowType(ShowType.Modal);
                        Map<String, Object> map = new HashMap<>(16);
                        map.put("selectattfileversionid", fileVid);
                        map.put("cache_boid", fileBoId);
                        map.put("bsed", this.getModel().getDataEntity().getDate("bsed"));
                        showParameter.setCustomParams(map);
                        showParameter.setCustomParam("revise", "2");
                        //校验排班数据
                        verifyReviseBSed(fileBoId, this.getModel().getDataEntity().getDate("bsed"), map);
                        String high = (String)map.get("high");
                        // A height is set only when verifyReviseBSed provided one: 250px with no
                        // schedule entries, 383px with exactly one; otherwise the dialog keeps its
                        // default size.
                        if(WTCStringUtils.isNotEmpty(high)){
                            StyleCss styleCss = new StyleCss();
                            styleCss.setWidth("630px");
                            styleCss.setHeight(high);
                            showParameter.getOpenStyle().setInlineStyleCss(styleCss);
                        }
                        // The callback id "2" identifies this confirmation when the dialog closes.
                        showParameter.setCloseCallBack(new CloseCallBack(this, "2"));
                        this.getView().showForm(showParameter);
                    } else {
                        AttFileServiceImpl.getInstance();
                        Long attFileIdLong = (Long) this.getView().getFormShowParameter().getCustomParam("cache_boid");
                        HRBaseServiceHelper fileService = new HRBaseServiceHelper("wtp_attfilebase");
                        // Reads the file's current job record id without going through the version
                        // query service.
                        DynamicObject file = fileService.queryOriginalOne("empposorgrel.id", attFileIdLong);
                        // The file header is reopened three view levels up, so this dialog is
                        // expected to be nested that deep.
                        IFormView view = this.getView().getParentView().getParentView().getParentView();
                        if (null != file) {
                            AttFileFormUtils.openFileHeader(view, file.getLong("empposorgrel.id"), attFileIdLong, "personheader");
                        }


                        this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("更新成功。", "AttFileBaseAdjustPlugin_1", "wtc-wtp-formplugin", new Object[0]));
                        this.getView().sendFormAction(view);
                        this.getView().getParentView().updateView();
                        this.getView().close();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Asks for schedule conflicts if the file takes the new start date, and writes the results
     * into param. "tips" gets one "schedule name:message" line per returned config, and "high"
     * gets 250px when there are no entries or 383px when there is exactly one. A null result adds
     * nothing.
     */
    private void verifyReviseBSed(Long fileBoId, Date startDate, Map<String, Object> param){
        Map<Long, Date> boIdToStartDate = new HashMap<>(16);
        boIdToStartDate.put(fileBoId, startDate);
        Map<Long, Map<AttFileScheduleConfig, String>> result = AttFileFormUtils.attFileTimeHisScheduleReviseVerify(boIdToStartDate, null);
        if(result != null){
            Map<AttFileScheduleConfig, String> map = result.get(fileBoId);
            if(WTCCollections.isEmpty(map)){
                //没有排班数据
                param.put("high", "250px");
                return;
            }
            List<String> list = new ArrayList<>(2);
            for (Map.Entry<AttFileScheduleConfig, String> entry : map.entrySet()) {
                AttFileScheduleConfig scheduleEnum = entry.getKey();
                String msg = entry.getValue();
                list.add(scheduleEnum.getScheduleName() + ":" + msg);
            }
            param.put("tips", SerializationUtils.toJsonString(list));
            if(map.size() == 1){
                //如果有1个排班数据
                param.put("high", "383px");
            }
        }
    }

    /**
     * Checks the user's right for the action named by cache_type, showing an error and returning
     * false when it is missing; any unknown type is refused.
     */
    private boolean checkAuth(){
        String cacheType = (String)this.getView().getFormShowParameter().getCustomParam("cache_type");
        String appId = this.getView().getFormShowParameter().getAppId();
        switch(cacheType){
            //修订
            case "revisefile":
                //boId => vId
                Object selectAttFileVersionId = this.getView().getFormShowParameter().getCustomParam("selectattfileversionid");
                // Revision checks one permission item against the selected version only; when no
                // version id is given, the check passes.
                if (selectAttFileVersionId != null) {
                    QFilter[] qFilters = new QFilter[]{new QFilter("id", "=", selectAttFileVersionId)};
                    boolean hasPerm = WTCDataPermissionServiceImpl.getInstance().checkPermissionAndMatchDataRule(appId, "wtp_attfilebase", "0NXNH9TN69JH", qFilters, null);
                    LOG.info("修订是否有权限:{}", hasPerm);
                    if(!hasPerm){
                        this.getView().showErrorNotification(ResManager.loadKDString("无“日常考勤>考勤档案”的“修订”权限，请检查授权。", "AttFileBaseAdjustPlugin_7", "wtc-wtp-formplugin", new Object[0]));
                        return false;
                    }
                }
                return true;
            //调整
            case "adjust":
                Long boId = (Long) this.getView().getFormShowParameter().getCustomParam("cache_boid");
                AttFileQueryParam attFileQueryParam = new AttFileQueryParam(true);
                attFileQueryParam.setSetBoIds(Collections.singleton(boId));
                attFileQueryParam.setProperties("id");
                attFileQueryParam.setAuthCheck(Boolean.FALSE);
                attFileQueryParam.setAttStatus(null);
                // Adjustment gathers every version id of the file, with no status or permission
                // narrowing, so that each version can be checked.
                Object[] versionIds = AttFileQueryServiceImpl.getInstance().queryAttFiles(attFileQueryParam).stream().map(d->d.get("id")).toArray();
                Map<Object, Boolean> authCheckBatch = WTCDataPermissionServiceImpl.getInstance().checkPermissionAndMatchDataRule(appId, "wtp_attfilebase", "0A3J+YT5CUD4", versionIds, new HashMap<>());
                LOG.info("调整是否有权限:{}", authCheckBatch);
                // A single version without the right blocks the adjustment; a null result is
                // treated as allowed.
                if(authCheckBatch != null && authCheckBatch.containsValue(Boolean.FALSE)){
                    this.getView().showErrorNotification(ResManager.loadKDString("无“日常考勤>考勤档案”的“调整”权限，请检查授权。", "AttFileBaseAdjustPlugin_8", "wtc-wtp-formplugin", new Object[0]));
                    return false;
                }
                return true;
            default:
                return false;
        }
    }

}
