/*
 * Stand-in for the platform's answer to "which orgs may this user act on": all orgs, or the
 * listed org ids.
 */
package kd.bos.permission.api;

import java.util.List;

public interface HasPermOrgResult {

    boolean hasAllOrgPerm();

    List<Long> getHasPermOrgs();
}
