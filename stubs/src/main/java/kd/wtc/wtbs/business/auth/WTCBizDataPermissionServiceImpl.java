/*
 * Stand-in for the attendance base app's business data permission service: the orgs the current
 * user may act on for an entity (kd.bos.servicehelper.permission, view permission item).
 */
package kd.wtc.wtbs.business.auth;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public final class WTCBizDataPermissionServiceImpl {

    private static final WTCBizDataPermissionServiceImpl INSTANCE = new WTCBizDataPermissionServiceImpl();

    private WTCBizDataPermissionServiceImpl() {
    }

    public static WTCBizDataPermissionServiceImpl getInstance() {
        return INSTANCE;
    }

    public HasPermOrgResult getAllPermOrgs(String appId, String entity) {
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId, entity,
                PermissionServiceHelper.VIEW_PERM_ITEM);
    }
}
