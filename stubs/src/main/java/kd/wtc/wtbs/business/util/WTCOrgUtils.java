/*
 * Stand-in for the attendance base app's organisation helper: the organisation a list starts
 * filtered on, which is the current user's organisation (0 for none), and the attendance
 * organisations (bos_org) the current user may act on for an entity.
 */
package kd.wtc.wtbs.business.util;

import kd.bos.context.RequestContext;
import kd.bos.mvc.list.ListView;

public final class WTCOrgUtils {

    private WTCOrgUtils() {
    }

    /** The org ids the user may act on: every stored bos_org row when all orgs are permitted. */
    public static java.util.List<Long> getAllPermOrgs(String entity, String appId) {
        kd.bos.permission.api.HasPermOrgResult orgs = kd.bos.servicehelper.permission.PermissionServiceHelper.getAllPermOrgs(
                RequestContext.get().getCurrUserId(), appId, entity, kd.bos.servicehelper.permission.PermissionServiceHelper.VIEW_PERM_ITEM);
        if (!orgs.hasAllOrgPerm()) {
            return orgs.getHasPermOrgs();
        }
        java.util.List<Long> all = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject org : kd.bos.db.Store.rows("bos_org")) {
            all.add(org.getLong("id"));
        }
        return all;
    }

    public static long getDefaultOrgIdOfList(ListView view) {
        return RequestContext.get().getOrgId();
    }
}
