/*
 * Stand-in for the attendance base app's header of an attendance file: the names shown on the
 * file's summary card (employee, job record, orgs, status) and the employee's direct supervisors
 * and department managers.
 */
package kd.wtc.wtbs.business.attfile.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds an attendance file's header as string fields set one by one, plus supervisor and manager
 * lists that start empty, are final and are filled through their getters, as AttFileServiceSupport
 * does.
 */
public class AttFileHeaderDto {

    /** A person shown by name and picture. */
    public static class Person {
        private final String name;
        private final String headSculpture;

        public Person(String name, String headSculpture) {
            this.name = name;
            this.headSculpture = headSculpture;
        }

        public String getName() {
            return name;
        }

        public String getHeadSculpture() {
            return headSculpture;
        }
    }

    public static class DirectSupervisor extends Person {
        public DirectSupervisor(String name, String headSculpture) {
            super(name, headSculpture);
        }
    }

    public static class DepartmentManager extends Person {
        public DepartmentManager(String name, String headSculpture) {
            super(name, headSculpture);
        }
    }

    private String empNumber;
    private String textName;
    private String companyName;
    private String adminOrgName;
    private String positionName;
    private String jobName;
    private String hrWorkPlaceName;
    private String posTypeName;
    private String genderName;
    private String headSculpture;
    private String laborRelStatusName;
    private String laborRelTypeName;
    private String nationalityName;
    private String orgName;
    private String affiliateAdminOrgName;
    private String dependencyName;
    private String attStatus;
    private String usableStatus;
    private final List<DirectSupervisor> directSupervisors = new ArrayList<>();
    private final List<DepartmentManager> departmentManagers = new ArrayList<>();

    public String getEmpNumber() {
        return empNumber;
    }

    public void setEmpNumber(String empNumber) {
        this.empNumber = empNumber;
    }

    public String getTextName() {
        return textName;
    }

    public void setTextName(String textName) {
        this.textName = textName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getAdminOrgName() {
        return adminOrgName;
    }

    public void setAdminOrgName(String adminOrgName) {
        this.adminOrgName = adminOrgName;
    }

    public String getPositionName() {
        return positionName;
    }

    public void setPositionName(String positionName) {
        this.positionName = positionName;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getHrWorkPlaceName() {
        return hrWorkPlaceName;
    }

    public void setHrWorkPlaceName(String hrWorkPlaceName) {
        this.hrWorkPlaceName = hrWorkPlaceName;
    }

    public String getPosTypeName() {
        return posTypeName;
    }

    public void setPosTypeName(String posTypeName) {
        this.posTypeName = posTypeName;
    }

    public String getGenderName() {
        return genderName;
    }

    public void setGenderName(String genderName) {
        this.genderName = genderName;
    }

    public String getHeadSculpture() {
        return headSculpture;
    }

    public void setHeadSculpture(String headSculpture) {
        this.headSculpture = headSculpture;
    }

    public String getLaborRelStatusName() {
        return laborRelStatusName;
    }

    public void setLaborRelStatusName(String laborRelStatusName) {
        this.laborRelStatusName = laborRelStatusName;
    }

    public String getLaborRelTypeName() {
        return laborRelTypeName;
    }

    public void setLaborRelTypeName(String laborRelTypeName) {
        this.laborRelTypeName = laborRelTypeName;
    }

    public String getNationalityName() {
        return nationalityName;
    }

    public void setNationalityName(String nationalityName) {
        this.nationalityName = nationalityName;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getAffiliateAdminOrgName() {
        return affiliateAdminOrgName;
    }

    public void setAffiliateAdminOrgName(String affiliateAdminOrgName) {
        this.affiliateAdminOrgName = affiliateAdminOrgName;
    }

    public String getDependencyName() {
        return dependencyName;
    }

    public void setDependencyName(String dependencyName) {
        this.dependencyName = dependencyName;
    }

    public String getAttStatus() {
        return attStatus;
    }

    public void setAttStatus(String attStatus) {
        this.attStatus = attStatus;
    }

    public String getUsableStatus() {
        return usableStatus;
    }

    public void setUsableStatus(String usableStatus) {
        this.usableStatus = usableStatus;
    }

    public List<DirectSupervisor> getDirectSupervisors() {
        return directSupervisors;
    }

    public List<DepartmentManager> getDepartmentManagers() {
        return departmentManagers;
    }
}
