/*
 * Stand-in for the attendance base app's attendance-file query parameter. Each condition set here
 * narrows the query of wtp_attfilebase that AttFileQueryServiceImpl runs: business ids (boid),
 * file numbers, employees, usable status, attendance status (atttag.attendstatus), data status,
 * current version, a free filter and the current user's file permission (authCheck). A new
 * parameter asks for usable files ("0") with normal attendance; the flag of the constructor that
 * takes one turns the permission check on or off (on by default).
 */
package kd.wtc.wtbs.common.model.attfile;

import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.wtc.wtbs.common.enums.file.AttStatusEnum;
import kd.wtc.wtbs.common.util.third.collect.Sets;

public class AttFileQueryParam {

    public static final String baseProperties = "id,boid,number,name,employee,employee.empnumber,assignment,empposorgrel,org,"
            + "affiliateadminorg,dependency,atttag,usablestatus,datastatus,iscurrentversion,bsed,bsled,firstbsed,"
            + "startdate,enddate";

    public static final String usuallyProperties = baseProperties + ",employee.number,employee.name,org.name,atttag.attendstatus";

    private String properties = baseProperties;
    private QFilter qFilter;
    private Long boId;
    private Set<Long> setBoIds;
    private Set<String> setFileNumber;
    private Long employeeId;
    private Set<Long> employeeSetIds;
    private Set<String> usableStatus = Sets.newHashSet("0");
    private String attStatus = AttStatusEnum.ATT_NORMAL.getCode();
    private Set<String> hisStatus;
    private Boolean beCurrent;
    private boolean authCheck;

    public AttFileQueryParam() {
        this(true);
    }

    public AttFileQueryParam(boolean authCheck) {
        this.authCheck = authCheck;
    }

    public String getProperties() {
        return properties;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }

    public QFilter getqFilter() {
        return qFilter;
    }

    public void setqFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public Long getBoId() {
        return boId;
    }

    public void setBoId(Long boId) {
        this.boId = boId;
    }

    public Set<Long> getSetBoIds() {
        return setBoIds;
    }

    public void setSetBoIds(Set<Long> setBoIds) {
        this.setBoIds = setBoIds;
    }

    public Set<String> getSetFileNumber() {
        return setFileNumber;
    }

    public void setSetFileNumber(Set<String> setFileNumber) {
        this.setFileNumber = setFileNumber;
    }

    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public Set<Long> getEmployeeSetIds() {
        return employeeSetIds;
    }

    public void setEmployeeSetIds(Set<Long> employeeSetIds) {
        this.employeeSetIds = employeeSetIds;
    }

    public Set<String> getUsableStatus() {
        return usableStatus;
    }

    public void setUsableStatus(Set<String> usableStatus) {
        this.usableStatus = usableStatus;
    }

    public String getAttStatus() {
        return attStatus;
    }

    public void setAttStatus(String attStatus) {
        this.attStatus = attStatus;
    }

    public Set<String> getHisStatus() {
        return hisStatus;
    }

    public void setHisStatus(Set<String> hisStatus) {
        this.hisStatus = hisStatus;
    }

    public Boolean getBeCurrent() {
        return beCurrent;
    }

    public void setBeCurrent(Boolean beCurrent) {
        this.beCurrent = beCurrent;
    }

    public boolean isAuthCheck() {
        return authCheck;
    }

    public void setAuthCheck(boolean authCheck) {
        this.authCheck = authCheck;
    }
}
