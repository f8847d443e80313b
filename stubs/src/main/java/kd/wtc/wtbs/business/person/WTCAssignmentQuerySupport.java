/*
 * Stand-in for the attendance base app's queries of the HR person data of assignments: job
 * records (hrpi_empposorgrel) by id or by employee, assignments (hrpi_assignment) by employee and
 * service-length records (hrpi_perserlen) by assignment, read from the in-memory store as flat
 * rows of the named properties. A job record's org type is its assignment's (assignment.orgtype).
 */
package kd.wtc.wtbs.business.person;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.orm.query.QFilter;

public final class WTCAssignmentQuerySupport {

    private WTCAssignmentQuerySupport() {
    }

    /** Job records by id. */
    public static Map<Long, DynamicObject> queryJobDetailsMapByIds(Set<Long> ids, String properties) {
        Map<Long, DynamicObject> result = new HashMap<>();
        for (DynamicObject row : Store.query("hrpi_empposorgrel", withId(properties), new QFilter[] {new QFilter("id", "in", ids)},
                null, -1)) {
            result.put(row.getLong("id"), row);
        }
        return result;
    }

    /** Service-length records of each assignment, by assignment id. */
    public static Map<Long, List<DynamicObject>> queryServiceYearsMapByAssignmentIds(Set<Long> assignmentIds, String properties) {
        Map<Long, List<DynamicObject>> result = new HashMap<>();
        for (DynamicObject row : Store.query("hrpi_perserlen", properties,
                new QFilter[] {new QFilter("assignment", "in", assignmentIds)}, null, -1)) {
            result.computeIfAbsent(row.getLong("assignment"), k -> new ArrayList<>()).add(row);
        }
        return result;
    }

    /** Job records of the query's employees, by employee id. */
    public static Map<Long, List<DynamicObject>> queryJobDetailsMapByEmployeeBoIds(JobDetailsQuery query) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("employee", "in", query.getEmployeeIds()));
        if (Boolean.TRUE.equals(query.getPrimaryJob())) {
            filters.add(new QFilter("isprimary", "=", Boolean.TRUE));
        }
        if (query.getOrgTypeId() != null) {
            filters.add(new QFilter("assignment.orgtype", "=", query.getOrgTypeId()));
        }
        if (query.getFilter() != null) {
            filters.add(query.getFilter());
        }
        if (query.getFilterList() != null) {
            filters.addAll(query.getFilterList());
        }
        return byEmployee("hrpi_empposorgrel", query.getSelectFields(), filters);
    }

    /** Assignments of the query's employees, by employee id. */
    public static Map<Long, List<DynamicObject>> queryAssignmentsMapByEmployeeBoIds(AssignmentQuery query) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("employee", "in", query.getEmployeeIds()));
        if (query.getOrgTypeId() != null) {
            filters.add(new QFilter("orgtype", "=", query.getOrgTypeId()));
        }
        if (query.getFilter() != null) {
            filters.add(query.getFilter());
        }
        return byEmployee("hrpi_assignment", query.getSelectFields(), filters);
    }

    private static Map<Long, List<DynamicObject>> byEmployee(String entity, String properties, List<QFilter> filters) {
        Map<Long, List<DynamicObject>> result = new HashMap<>();
        String fields = withId(properties) + ",employee.id as employee_key";
        for (DynamicObject row : Store.query(entity, fields, filters.toArray(new QFilter[0]), "startdate", -1)) {
            result.computeIfAbsent(row.getLong("employee_key"), k -> new ArrayList<>()).add(row);
        }
        return result;
    }

    private static String withId(String properties) {
        return properties.replace(" ", "").matches("(^|.*,)id(,.*|$)") ? properties : "id," + properties;
    }
}
