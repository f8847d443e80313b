/*
 * Stand-in for the HR layer's data rule service: the records of an entity a user may act on under a
 * permission item, as a filter on their org (null when the user has every org), and the rows of a
 * base-data field the user may pick.
 */
package kd.wtc.wtbs.business.web.mservice;

import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public final class HRCSMServiceImpl {

    private static final HRCSMServiceImpl INSTANCE = new HRCSMServiceImpl();

    private HRCSMServiceImpl() {
    }

    public static HRCSMServiceImpl getInstance() {
        return INSTANCE;
    }

    public QFilter getDataRule(long userId, String appId, String entity, String permItemId, Map<String, Object> params) {
        HasPermOrgResult orgs = PermissionServiceHelper.getAllPermOrgs(userId, appId, entity, permItemId);
        return orgs.hasAllOrgPerm() ? null : new QFilter("org", "in", orgs.getHasPermOrgs());
    }

    /**
     * The rows of a base-data property the user may pick under a permission item (null: all):
     * org properties by their own id, other base data (job records, assignments) by their adminorg.
     */
    public QFilter getDataRuleForBdProp(long userId, String appId, String entity, String propKey, String permItemId,
            Map<String, Object> params) {
        HasPermOrgResult orgs = PermissionServiceHelper.getAllPermOrgs(userId, appId, entity, permItemId);
        if (orgs.hasAllOrgPerm()) {
            return null;
        }
        boolean orgProp = propKey.endsWith("org");
        return new QFilter(orgProp ? "id" : "adminorg", "in", orgs.getHasPermOrgs());
    }
}
