/*
 * Stand-in for the attendance base app's data permission service: a user may act on records
 * when it holds the permission item on the entity (kd.bos.servicehelper.permission) and every
 * record the filters (or primary keys) name lies in an org it may act on.
 */
package kd.wtc.wtbs.business.auth;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public final class WTCDataPermissionServiceImpl {

    private static final WTCDataPermissionServiceImpl INSTANCE = new WTCDataPermissionServiceImpl();

    private WTCDataPermissionServiceImpl() {
    }

    public static WTCDataPermissionServiceImpl getInstance() {
        return INSTANCE;
    }

    /** Whether the user may act on every record of the entity that passes the filters. */
    public boolean checkPermissionAndMatchDataRule(String appId, String entity, String permItemId, QFilter[] filters,
            Map<String, Object> params) {
        long userId = RequestContext.get().getCurrUserId();
        if (!PermissionServiceHelper.checkPermission(userId, appId, entity, permItemId)) {
            return false;
        }
        HasPermOrgResult orgs = PermissionServiceHelper.getAllPermOrgs(userId, appId, entity, permItemId);
        for (DynamicObject row : Store.select(entity, filters, null)) {
            if (!inOrgs(orgs, row)) {
                return false;
            }
        }
        return true;
    }

    /** Per primary key, whether the user may act on that record. */
    public Map<Object, Boolean> checkPermissionAndMatchDataRule(String appId, String entity, String permItemId,
            Object[] pks, Map<String, Object> params) {
        Map<Object, Boolean> result = new LinkedHashMap<>();
        for (Object pk : pks) {
            result.put(pk, checkPermissionAndMatchDataRule(appId, entity, permItemId,
                    new QFilter[] {new QFilter("id", "=", pk)}, params));
        }
        return result;
    }

    private static boolean inOrgs(HasPermOrgResult orgs, DynamicObject row) {
        if (orgs.hasAllOrgPerm()) {
            return true;
        }
        List<Object> values = Store.values(row, "org.id");
        return !values.isEmpty() && values.get(0) != null && orgs.getHasPermOrgs().contains(((Number) values.get(0)).longValue());
    }
}
