/*
 * Stand-in for the attendance base app's query of employees' job records (hrpi_empposorgrel):
 * the employees, whether only primary jobs count, the org type of the assignment, extra filters
 * and the properties to read.
 */
package kd.wtc.wtbs.business.person;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;

public class JobDetailsQuery {

    private final Set<Long> employeeIds;
    private Boolean primaryJob;
    private Long orgTypeId;
    private QFilter filter;
    private List<QFilter> filterList = new ArrayList<>();
    private String selectFields = "id";

    private JobDetailsQuery(Set<Long> employeeIds) {
        this.employeeIds = employeeIds;
    }

    public static JobDetailsQuery of(Set<Long> employeeIds) {
        return new JobDetailsQuery(employeeIds);
    }

    public Set<Long> getEmployeeIds() {
        return employeeIds;
    }

    public Boolean getPrimaryJob() {
        return primaryJob;
    }

    public void setPrimaryJob(Boolean primaryJob) {
        this.primaryJob = primaryJob;
    }

    public Long getOrgTypeId() {
        return orgTypeId;
    }

    public void setOrgTypeId(Long orgTypeId) {
        this.orgTypeId = orgTypeId;
    }

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public List<QFilter> getFilterList() {
        return filterList;
    }

    public void setFilterList(List<QFilter> filterList) {
        this.filterList = filterList;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }
}
