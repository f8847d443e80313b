/*
 * Stand-in for the platform's permission service: whether a user holds a permission item on an
 * entity (form) of an app. Everything is granted unless a run takes an item away with deny().
 * Data permission by org: a user with "perm_userorg" rows (user, org) in the store may act on
 * those orgs only, one with none on all; a "bos_user" row with issuperuser marks a super user.
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public final class PermissionServiceHelper {

    private static final Set<String> DENIED = new HashSet<>();

    private PermissionServiceHelper() {
    }

    /** Takes the permission item on the entity away from every user (app null: in every app). */
    public static synchronized void deny(String appId, String entity, String permItemId) {
        DENIED.add((appId == null ? "*" : appId) + "/" + entity + "/" + permItemId);
    }

    /** Gives back every item taken away. */
    public static synchronized void grantAll() {
        DENIED.clear();
    }

    public static synchronized boolean checkPermission(long userId, String appId, String entity, String permItemId) {
        return !DENIED.contains("*/" + entity + "/" + permItemId) && !DENIED.contains(appId + "/" + entity + "/" + permItemId);
    }

    /** The platform's permission item of viewing. */
    public static final String VIEW_PERM_ITEM = "47150e89000000ac";

    public static boolean hasViewPermission(long userId, String appId, String entity) {
        return checkPermission(userId, appId, entity, VIEW_PERM_ITEM);
    }

    public static boolean isSuperUser(long userId) {
        DynamicObject user = Store.find("bos_user", userId);
        return user != null && user.getBoolean("issuperuser");
    }

    /** The orgs the user may act on: those of its perm_userorg rows, or all orgs when it has none. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entity, String permItemId) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : Store.select("perm_userorg", new QFilter[] {new QFilter("user", "=", userId)}, null)) {
            orgs.add(row.getLong("org"));
        }
        boolean all = orgs.isEmpty();
        return new HasPermOrgResult() {
            @Override
            public boolean hasAllOrgPerm() {
                return all;
            }

            @Override
            public List<Long> getHasPermOrgs() {
                return orgs;
            }
        };
    }
}
