/*
 * Stand-in for the attendance base app's attendance-file query helper: the current user's file
 * permission as a filter (no rows without view permission on wtp_attfilebase, else the files of
 * the orgs the user may act on), and the ids of the files that pass a filter list as a data set.
 */
package kd.wtc.wtbs.business.web.file;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public final class AttFileQueryHelper {

    /** One attendance file with its attendance period. */
    public static class AttFileBo {
        private final DynamicObject attFileDy;

        public AttFileBo(DynamicObject attFileDy) {
            this.attFileDy = attFileDy;
        }

        public DynamicObject getAttFileDy() {
            return attFileDy;
        }

        public Date getStartDate() {
            return attFileDy.getDate("startdate");
        }

        public Date getEndDate() {
            return attFileDy.getDate("enddate");
        }
    }

    private AttFileQueryHelper() {
    }

    /** The files the current user may see; customParams are not read here. */
    public static QFilter getAttFileAuthQFilter(String appId, Map<String, Object> customParams) {
        long userId = RequestContext.get().getCurrUserId();
        if (!PermissionServiceHelper.hasViewPermission(userId, appId, AttFileQueryServiceImpl.ENTITY)) {
            return new QFilter("1", "=", 0);
        }
        HasPermOrgResult orgs = PermissionServiceHelper.getAllPermOrgs(userId, appId, AttFileQueryServiceImpl.ENTITY,
                PermissionServiceHelper.VIEW_PERM_ITEM);
        return orgs.hasAllOrgPerm() ? new QFilter("1", "=", 1) : new QFilter("org", "in", orgs.getHasPermOrgs());
    }

    /** Rows of id and boid of the files that pass every filter, by number then bsed. */
    public static DataSet queryAttFileDataSet(List<QFilter> qFilters) {
        List<Row> rows = new ArrayList<>();
        for (DynamicObject file : Store.query(AttFileQueryServiceImpl.ENTITY, "id,boid", qFilters.toArray(new QFilter[0]),
                "number,bsed", -1)) {
            rows.add(new Row(file.getValues()));
        }
        return Algo.createDataSet(rows);
    }

    /**
     * The usable current files (status "0" or "-1") of the employees with these numbers, by employee
     * number, in number order; a file whose period misses [startDate, endDate] is left out (an open
     * side is not checked).
     */
    public static Map<String, List<AttFileBo>> getAttFileBoMapByPersonNumAndDateRange(java.util.Set<String> personNums,
            Date startDate, Date endDate) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("employee.empnumber", "in", personNums));
        filters.add(new QFilter("usablestatus", "in", new String[] {"0", "-1"}));
        filters.add(new QFilter("iscurrentversion", "=", true));
        if (endDate != null) {
            filters.add(new QFilter("startdate", "<=", endDate));
        }
        if (startDate != null) {
            filters.add(new QFilter("enddate", ">=", startDate));
        }
        Map<String, List<AttFileBo>> result = new LinkedHashMap<>();
        for (DynamicObject file : Store.query(AttFileQueryServiceImpl.ENTITY,
                "id,boid,number,employee,employee.empnumber,org,org.number,startdate,enddate",
                filters.toArray(new QFilter[0]), "number", -1)) {
            result.computeIfAbsent(file.getString("employee.empnumber"), k -> new ArrayList<>()).add(new AttFileBo(file));
        }
        return result;
    }
}
