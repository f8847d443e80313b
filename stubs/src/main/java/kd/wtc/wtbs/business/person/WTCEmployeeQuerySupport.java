/*
 * Stand-in for the attendance base app's query of employees' employment records
 * (hrpi_employment: employee, startdate, enddate, entrydate), read from the in-memory store.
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

public final class WTCEmployeeQuerySupport {

    private WTCEmployeeQuerySupport() {
    }

    /** Employment records of the employees, by employee id, oldest first. */
    public static Map<Long, List<DynamicObject>> queryEmploymentsMapByEmployeeBoIds(Set<Long> employeeIds, String properties) {
        Map<Long, List<DynamicObject>> result = new HashMap<>();
        for (DynamicObject row : Store.query("hrpi_employment", properties + ",employee.id as employee_key",
                new QFilter[] {new QFilter("employee", "in", employeeIds)}, "startdate", -1)) {
            result.computeIfAbsent(row.getLong("employee_key"), k -> new ArrayList<>()).add(row);
        }
        return result;
    }
}
