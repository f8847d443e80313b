/*
 * Stand-in for the attendance base app's attendance-file query service. It queries the
 * wtp_attfilebase rows of the in-memory store: flat rows with one value per selected property
 * (dotted paths allowed), through the conditions of an AttFileQueryParam, the current user's
 * file permission when the parameter asks for it, and ordered by number, then bsed.
 * A file's current version is the row whose id is its boid.
 */
package kd.wtc.wtbs.business.web.file;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.Store;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtbs.common.model.Page;
import kd.wtc.wtbs.common.model.attfile.AttFileF7QueryParam;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;

public class AttFileQueryServiceImpl implements IAttFileQueryService {

    public static final String ENTITY = "wtp_attfilebase";
    private static final String ORDER = "number,bsed";
    private static final AttFileQueryServiceImpl INSTANCE = new AttFileQueryServiceImpl();

    public static AttFileQueryServiceImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public List<DynamicObject> queryAttFiles(AttFileQueryParam param) {
        return new ArrayList<>(query(param, -1));
    }

    @Override
    public DynamicObject queryOneAttFiles(AttFileQueryParam param) {
        DynamicObjectCollection rows = query(param, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** One file version by its id (a boid gives the current version); all properties when none are named. */
    @Override
    public DynamicObject queryOneAttFile(String properties, Object id) {
        if (id == null) {
            return null;
        }
        QFilter[] filters = {new QFilter("id", "=", id)};
        if (properties == null || properties.trim().isEmpty()) {
            List<DynamicObject> rows = Store.load(ENTITY, filters, null);
            return rows.isEmpty() ? null : rows.get(0);
        }
        DynamicObjectCollection rows = Store.query(ENTITY, properties, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public List<DynamicObject> queryAttFileByIds(String properties, List<?> ids) {
        return new ArrayList<>(Store.query(ENTITY, properties, new QFilter[] {new QFilter("id", "in", ids)}, ORDER, -1));
    }

    @Override
    public Page<DynamicObject> queryAttFileF7WithPerm(AttFileF7QueryParam param, int start, int limit) {
        List<DynamicObject> all = query(param, -1);
        int from = Math.min(Math.max(start, 0), all.size());
        int to = limit < 0 ? all.size() : (int) Math.min((long) all.size(), (long) from + limit);
        return new Page<>(new ArrayList<>(all.subList(from, to)), all.size());
    }

    private DynamicObjectCollection query(AttFileQueryParam param, int top) {
        return Store.query(ENTITY, param.getProperties(), filters(param).toArray(new QFilter[0]), ORDER, top);
    }

    /** The store filters a parameter stands for. */
    static List<QFilter> filters(AttFileQueryParam param) {
        List<QFilter> filters = new ArrayList<>();
        if (param.getqFilter() != null) {
            filters.add(param.getqFilter());
        }
        if (param.getBoId() != null) {
            filters.add(new QFilter("boid", "=", param.getBoId()));
        }
        if (param.getSetBoIds() != null) {
            filters.add(new QFilter("boid", "in", param.getSetBoIds()));
        }
        if (param.getSetFileNumber() != null) {
            filters.add(new QFilter("number", "in", param.getSetFileNumber()));
        }
        if (param.getEmployeeId() != null) {
            filters.add(new QFilter("employee", "=", param.getEmployeeId()));
        }
        if (param.getEmployeeSetIds() != null) {
            filters.add(new QFilter("employee", "in", param.getEmployeeSetIds()));
        }
        if (param.getUsableStatus() != null && !param.getUsableStatus().isEmpty()) {
            filters.add(new QFilter("usablestatus", "in", param.getUsableStatus()));
        }
        if (param.getAttStatus() != null) {
            filters.add(new QFilter("atttag.attendstatus", "=", param.getAttStatus()));
        }
        if (param.getHisStatus() != null && !param.getHisStatus().isEmpty()) {
            filters.add(new QFilter("datastatus", "in", param.getHisStatus()));
        }
        if (param.getBeCurrent() != null) {
            filters.add(new QFilter("iscurrentversion", "=", param.getBeCurrent()));
        }
        if (param.isAuthCheck()) {
            filters.add(AttFileQueryHelper.getAttFileAuthQFilter(null, null));
        }
        return filters;
    }
}
