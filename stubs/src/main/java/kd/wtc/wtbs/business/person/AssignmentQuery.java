/*
 * Stand-in for the attendance base app's query of employees' assignments (hrpi_assignment): the
 * employees, the org type, an extra filter and the properties to read.
 */
package kd.wtc.wtbs.business.person;

import java.util.Set;

import kd.bos.orm.query.QFilter;

public class AssignmentQuery {

    private final Set<Long> employeeIds;
    private Long orgTypeId;
    private QFilter filter;
    private String selectFields = "id";

    private AssignmentQuery(Set<Long> employeeIds) {
        this.employeeIds = employeeIds;
    }

    public static AssignmentQuery of(Set<Long> employeeIds) {
        return new AssignmentQuery(employeeIds);
    }

    public Set<Long> getEmployeeIds() {
        return employeeIds;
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

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }
}
