/*
 * Stand-in for the attendance base app's permission checks on a form: whether the current user
 * lacks data permission on one record (no view permission on its entity, or, for an attendance
 * file, its attendance org is not among the user's orgs). When it does, the view shows an error.
 */
package kd.wtc.wtbs.business.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.Store;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.wtc.wtbs.business.web.file.AttFileQueryHelper;

public final class WTCPermUtils {

    private WTCPermUtils() {
    }

    /** True (and an error shown) when the user may not see the record; permItemId null means viewing. */
    public static boolean noDataPermission(Long pkId, String entity, String appId, IFormView view, String permItemId) {
        long userId = RequestContext.get().getCurrUserId();
        boolean allowed = PermissionServiceHelper.checkPermission(userId, appId, entity,
                permItemId == null ? PermissionServiceHelper.VIEW_PERM_ITEM : permItemId);
        if (allowed && "wtp_attfilebase".equals(entity)) {
            DynamicObject row = Store.find(entity, pkId);
            allowed = row == null || Store.matches(row, AttFileQueryHelper.getAttFileAuthQFilter(appId, null));
        }
        if (!allowed && view != null) {
            view.showErrorNotification(ResManager.loadKDString("无该数据的查看权限。", "WTCPermUtils_0", "wtc-wtbs-business"));
        }
        return !allowed;
    }
}
