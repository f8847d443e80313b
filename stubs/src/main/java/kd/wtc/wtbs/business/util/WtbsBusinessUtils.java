/*
 * Stand-in for the attendance base app's business utilities: opening a form of another app from
 * the current view (the parameter takes the target app's id and the view shows it).
 */
package kd.wtc.wtbs.business.util;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public final class WtbsBusinessUtils {

    private WtbsBusinessUtils() {
    }

    /** Opens the form of the given app from the view. */
    public static void openTargetFormView(IFormView view, FormShowParameter parameter, String appId) {
        parameter.setAppId(appId);
        view.showForm(parameter);
    }

    /** Whether the current user is a super user. */
    public static boolean isSuperUser() {
        return kd.bos.servicehelper.permission.PermissionServiceHelper.isSuperUser(kd.bos.context.RequestContext.get().getCurrUserId());
    }
}
