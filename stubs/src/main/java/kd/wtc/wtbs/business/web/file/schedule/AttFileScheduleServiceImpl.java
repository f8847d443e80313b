/*
 * Stand-in for the attendance base app's schedule query service: the schedule records of a
 * schedule's page that pass the parameter's conditions, grouped by the file (attfileid) they
 * belong to.
 */
package kd.wtc.wtbs.business.web.file.schedule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtbs.common.enums.AttFileScheduleConfig;
import kd.wtc.wtbs.common.model.attfile.AttFileScheduleQueryParam;

public final class AttFileScheduleServiceImpl {

    private static final AttFileScheduleServiceImpl INSTANCE = new AttFileScheduleServiceImpl();

    private AttFileScheduleServiceImpl() {
    }

    public static AttFileScheduleServiceImpl getInstance() {
        return INSTANCE;
    }

    public Map<Long, List<DynamicObject>> queryAttFileSchedule(AttFileScheduleConfig config, AttFileScheduleQueryParam param) {
        List<QFilter> filters = new ArrayList<>();
        if (param.getFileBoIdSet() != null) {
            filters.add(new QFilter("attfileid", "in", param.getFileBoIdSet()));
        }
        if (param.getqFilter() != null) {
            filters.add(param.getqFilter());
        }
        String select = param.getProperties().contains("attfileid") ? param.getProperties() : param.getProperties() + ",attfileid";
        Map<Long, List<DynamicObject>> result = new LinkedHashMap<>();
        for (DynamicObject row : Store.query(config.getPageNumber(), select, filters.toArray(new QFilter[0]), null, -1)) {
            result.computeIfAbsent(row.getLong("attfileid"), k -> new ArrayList<>()).add(row);
        }
        return result;
    }
}
