/*
 * Carries the core data of one tenure record used to save an attendance file. The static factory
 * of copies ids, names and dates from a query row; id and boId are left for callers to set, and
 * every other member is a plain getter or setter.
 */
package kd.wtc.wtp.common.model.file;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 档案保存数据：由人员的一段行政任职经历（岗位经历）得到的档案核心数据。
 */
public class FileSaveDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 档案版本ID */
    private Long id;
    /** 档案BO */
    private Long boId;
    /**
     * The fields from employeeId to workplaceId are filled by of from the matching employee,
     * assignment and org reference fields of the row; none of them is checked there.
     */
    private Long employeeId;
    private String personName;
    private String empNumber;
    private Long assignmentId;
    private Long empPosOrgRelId;
    private Long adminOrgId;
    private Long positionId;
    private Long jobId;
    private Long companyId;
    private Long workplaceId;
    /** 任职经历开始日期 */
    private Date empStartDate;
    /** 任职经历结束日期 */
    private Date empEndDate;

    /**
     * 由岗位经历查询行（id,assignment.id,employee.id,employee.name,employee.empnumber,startdate,enddate,
     * company.id,adminorg.id,position.id,job.id,workplace.id）生成。
     */
    public static FileSaveDto of(DynamicObject empPosOrgRel) {
        FileSaveDto dto = new FileSaveDto();
        // The row's own id becomes empPosOrgRelId, not the dto's id.
        dto.setEmpPosOrgRelId(empPosOrgRel.getLong("id"));
        // Reference ids are read through dotted paths such as assignment.id, so the query must
        // select exactly these field names.
        dto.setAssignmentId(empPosOrgRel.getLong("assignment.id"));
        dto.setEmployeeId(empPosOrgRel.getLong("employee.id"));
        dto.setPersonName(empPosOrgRel.getString("employee.name"));
        dto.setEmpNumber(empPosOrgRel.getString("employee.empnumber"));
        dto.setEmpStartDate(empPosOrgRel.getDate("startdate"));
        dto.setEmpEndDate(empPosOrgRel.getDate("enddate"));
        dto.setCompanyId(empPosOrgRel.getLong("company.id"));
        dto.setAdminOrgId(empPosOrgRel.getLong("adminorg.id"));
        dto.setPositionId(empPosOrgRel.getLong("position.id"));
        dto.setJobId(empPosOrgRel.getLong("job.id"));
        dto.setWorkplaceId(empPosOrgRel.getLong("workplace.id"));
        return dto;
    }

    /**
     * Version id; null for a dto built by of until it is set.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Null for a dto built by of until it is set.
     */
    public Long getBoId() {
        return boId;
    }

    public void setBoId(Long boId) {
        this.boId = boId;
    }

    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public String getEmpNumber() {
        return empNumber;
    }

    public void setEmpNumber(String empNumber) {
        this.empNumber = empNumber;
    }

    public Long getAssignmentId() {
        return assignmentId;
    }

    public void setAssignmentId(Long assignmentId) {
        this.assignmentId = assignmentId;
    }

    /**
     * The key under which FileCoreDataVo stores this dto.
     */
    public Long getEmpPosOrgRelId() {
        return empPosOrgRelId;
    }

    public void setEmpPosOrgRelId(Long empPosOrgRelId) {
        this.empPosOrgRelId = empPosOrgRelId;
    }

    public Long getAdminOrgId() {
        return adminOrgId;
    }

    public void setAdminOrgId(Long adminOrgId) {
        this.adminOrgId = adminOrgId;
    }

    public Long getPositionId() {
        return positionId;
    }

    public void setPositionId(Long positionId) {
        this.positionId = positionId;
    }

    public Long getJobId() {
        return jobId;
    }

    public void setJobId(Long jobId) {
        this.jobId = jobId;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public Long getWorkplaceId() {
        return workplaceId;
    }

    public void setWorkplaceId(Long workplaceId) {
        this.workplaceId = workplaceId;
    }

    public Date getEmpStartDate() {
        return empStartDate;
    }

    public void setEmpStartDate(Date empStartDate) {
        this.empStartDate = empStartDate;
    }

    public Date getEmpEndDate() {
        return empEndDate;
    }

    public void setEmpEndDate(Date empEndDate) {
        this.empEndDate = empEndDate;
    }
}
