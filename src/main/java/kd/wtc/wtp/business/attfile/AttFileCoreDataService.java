/*
 * Links HR person data to attendance-file fields. It finds a person's assignments whose admin org
 * has an attendance-management strategy, turns position-experience rows into FileSaveDto objects,
 * and writes such a DTO onto a file being edited. Reads go through HRBaseServiceHelper and
 * WTCAssignmentQuerySupport. The write path is initFileByFileSaveDto, which takes a DTO built by
 * getFileSaveDtoMapByEmpIds from the EMP_POS_ORG_REL_FIELDS columns together with the form's data
 * model. The class keeps no mutable fields and is used as a single shared instance.
 */
package kd.wtc.wtp.business.attfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.person.WTCAssignmentQuerySupport;
import kd.wtc.wtbs.common.predata.hbss.PreDataBizType;
import kd.wtc.wtbs.common.predata.hbss.PreDataObjectType;
import kd.wtc.wtp.business.newcoordination.helper.CoordinationHelper;
import kd.wtc.wtp.common.model.file.FileSaveDto;

/**
 * 档案核心数据服务：人员的任职、岗位经历与档案字段之间的取数和赋值。
 */
public final class AttFileCoreDataService {

    /** 岗位经历查询字段（FileSaveDto.of 读取） */
    public static final String EMP_POS_ORG_REL_FIELDS = "id,assignment.id,employee.id,employee.name,employee.empnumber,"
            + "startdate,enddate,company.id,adminorg.id,position.id,job.id,workplace.id";

    /**
     * It has no fields, so one instance serves all callers.
     */
    private static final AttFileCoreDataService INSTANCE = new AttFileCoreDataService();

    private AttFileCoreDataService() {
    }

    public static AttFileCoreDataService getInstance() {
        return INSTANCE;
    }

    /**
     * 人员有考勤管理策略的任职：任职的行政组织配置了考勤管理业务的组织策略。assignmentIds 为空时不限任职。
     *
     * @return 人员 -> 任职行（id、assignment 为任职ID，employee、adminorg、startdate），按开始日期升序
     */
    public Map<Long, List<DynamicObject>> getAssignmentMagMap(Set<Long> employeeIds, Set<Long> assignmentIds) {
        List<QFilter> filters = new ArrayList<>(2);
        // employeeIds must not be null: it feeds the filter here and the map capacity below.
        filters.add(new QFilter("employee", "in", employeeIds));
        // A null assignmentIds means no restriction. An empty set is still added, as an "in"
        // filter.
        if (assignmentIds != null) {
            filters.add(new QFilter("id", "in", assignmentIds));
        }
        // The aliases flatten references into plain columns read with getLong. Ordering by
        // startdate makes each person's list ascending, because rows are appended in query order.
        DynamicObject[] assignments = new HRBaseServiceHelper("hrpi_assignment").queryOriginalArray(
                "id,id as assignment,employee.id as employee,adminorg.id as adminorg,startdate",
                filters.toArray(new QFilter[0]), "startdate");
        Map<Long, List<DynamicObject>> result = new HashMap<>(employeeIds.size());
        Set<Long> attMgr = Collections.singleton(PreDataBizType.PD_104010L);
        for (DynamicObject assignment : assignments) {
            // Makes one strategy-service call per assignment, with a one-org map that asks only
            // about PreDataBizType.PD_104010L. A non-empty reply means the assignment's admin org
            // is managed.
            Map<Long, Set<Long>> orgBizType = new HashMap<>(1);
            orgBizType.put(assignment.getLong("adminorg"), new HashSet<>(attMgr));
            boolean managed = !CoordinationHelper.getInstance()
                    .invokeHRMPIHRCSStrategyService(orgBizType, PreDataObjectType.PD_1010L).isEmpty();
            if (managed) {
                // People with no managed assignment get no key at all.
                result.computeIfAbsent(assignment.getLong("employee"), k -> new ArrayList<>()).add(assignment);
            }
        }
        return result;
    }

    /**
     * 岗位经历的档案保存数据。
     *
     * @return 岗位经历 -> 档案保存数据，找不到的岗位经历不出现
     */
    public Map<Long, FileSaveDto> getFileSaveDtoMapByEmpIds(List<Long> empPosOrgRelIds) {
        // Duplicate ids in the list collapse through the HashSet. Ids the query does not return
        // are simply absent from the result.
        Map<Long, DynamicObject> rows = WTCAssignmentQuerySupport.queryJobDetailsMapByIds(new HashSet<>(empPosOrgRelIds),
                EMP_POS_ORG_REL_FIELDS);
        Map<Long, FileSaveDto> result = new HashMap<>(rows.size());
        for (Map.Entry<Long, DynamicObject> entry : rows.entrySet()) {
            result.put(entry.getKey(), FileSaveDto.of(entry.getValue()));
        }
        return result;
    }

    /**
     * 按岗位经历给档案赋值：岗位经历、任职、岗位、职位、行政组织、挂靠行政组织、公司、工作地，档案开始日期为任职经历
     * 开始日期。
     */
    public void initFileByFileSaveDto(FileSaveDto fileSaveDto, DynamicObject attFile, IDataModel model) {
        // 岗位经历与任职直接写入档案（不触发字段变化），页面需要时再经模型刷新
        attFile.set("empposorgrel", new HRBaseServiceHelper("hrpi_empposorgrel").loadDynamicObject(fileSaveDto.getEmpPosOrgRelId()));
        attFile.set("assignment", new HRBaseServiceHelper("hrpi_assignment").loadDynamicObject(fileSaveDto.getAssignmentId()));
        // These fields go through model.setValue, which fires field-change handling. idOrNull
        // turns an id of 0 or null into a cleared field.
        model.setValue("position", idOrNull(fileSaveDto.getPositionId()));
        model.setValue("job", idOrNull(fileSaveDto.getJobId()));
        model.setValue("adminorg", idOrNull(fileSaveDto.getAdminOrgId()));
        // The affiliate admin org is filled with the same admin org id.
        model.setValue("affiliateadminorg", idOrNull(fileSaveDto.getAdminOrgId()));
        model.setValue("company", idOrNull(fileSaveDto.getCompanyId()));
        model.setValue("workplace", idOrNull(fileSaveDto.getWorkplaceId()));
        // The start date is copied as is, so a null from the DTO clears the field.
        model.setValue("startdate", fileSaveDto.getEmpStartDate());
        // 自动带出的值不算自行维护
        attFile.set("ismanaged", Boolean.FALSE);
    }

    /**
     * Maps both null and 0 to null, so a missing id clears the field instead of pointing at record
     * 0.
     */
    private static Long idOrNull(Long id) {
        return id == null || id == 0L ? null : id;
    }
}
