/*
 * Stand-in for the HR layer's org permission of a user with sub-orgs: all orgs, or the permitted
 * orgs together with every org under them.
 */
package kd.hr.hbp.common.util.org.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.api.HasPermOrgResult;

public class PermOrgResultWithSub {

    private final boolean hasAllOrgPerm;
    private final List<Long> hasPermOrgs = new ArrayList<>();

    public PermOrgResultWithSub(HasPermOrgResult result, OrgTreeModel tree) {
        this.hasAllOrgPerm = result.hasAllOrgPerm();
        for (Long org : result.getHasPermOrgs()) {
            for (Long sub : tree.getOrgWithSubs(org)) {
                if (!hasPermOrgs.contains(sub)) {
                    hasPermOrgs.add(sub);
                }
            }
        }
    }

    public boolean isHasAllOrgPerm() {
        return hasAllOrgPerm;
    }

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
