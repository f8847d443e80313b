/*
 * Stand-in for the HR layer's model of an org tree: the orgs of the tree entity's org base data
 * (for the admin-org structure, the haos_adminorghr rows, each linked to its parent by
 * "parentorg"), the root (the first org without a parent) and the node the user focused.
 */
package kd.hr.hbp.common.util.org.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.entity.tree.TreeNode;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;

public class OrgTreeModel {

    private static final String ORG_ENTITY = "haos_adminorghr";

    private final String treeEntity;
    private final String f7Entity;
    private String currentNodeId;

    /** treeEntity: the org structure shown; f7Entity: the org picker; the flags are display options. */
    public OrgTreeModel(String treeEntity, String f7Entity, Boolean showRoot, Boolean showCount, boolean showDisable) {
        this.treeEntity = treeEntity;
        this.f7Entity = f7Entity;
    }

    public String getTreeEntity() {
        return treeEntity;
    }

    public String getF7Entity() {
        return f7Entity;
    }

    public TreeNode getRoot() {
        for (DynamicObject org : Store.rows(ORG_ENTITY)) {
            if (WTCDynamicObjectUtils.getBaseDataId(org, "parentorg") == 0L) {
                return new TreeNode(null, String.valueOf(org.getPkValue()), org.getString("name"));
            }
        }
        return null;
    }

    public String getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(String currentNodeId) {
        this.currentNodeId = currentNodeId;
    }

    /** The org and every org under it. */
    public List<Long> getOrgWithSubs(long orgId) {
        List<Long> orgs = new ArrayList<>();
        orgs.add(orgId);
        for (int i = 0; i < orgs.size(); i++) {
            for (DynamicObject org : Store.rows(ORG_ENTITY)) {
                long id = org.getLong("id");
                if (WTCDynamicObjectUtils.getBaseDataId(org, "parentorg") == orgs.get(i) && !orgs.contains(id)) {
                    orgs.add(id);
                }
            }
        }
        return orgs;
    }
}
