/*
 * Stand-in for the HR layer's admin-org tree list template: a list with the admin-org tree on its
 * left. Clicking a node narrows the list to the node's orgs (buildNodeClickFilter: the node's org
 * and, with include-child, every org under it, on the field getListPermProKey names; the whole
 * tree when no node is focused), and the list keeps to the orgs the user may view (getPermFilter),
 * read from the platform's permission service for the list's entity. The focused node and
 * include-child last with the page (its page cache), as the plugins are made anew for each request.
 * Its tree filter button "btntreefilter" opens the floating popup wtbs_orgtreefiter, given the
 * page's "chkshowdisable".
 */
package kd.hr.hbp.formplugin.web.org.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;
import kd.hr.hbp.common.util.org.model.PermOrgResultWithSub;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public abstract class AdminOrgTreeListTemplate extends HRDataBaseList {

    /** The user's view permission on orgs, loaded when the list first sets its filter. */
    protected PermOrgResultWithSub permOrgResultWithSub;

    private final OrgTreeModel treeModel;
    private boolean includeChild;

    protected AdminOrgTreeListTemplate(OrgTreeModel treeModel) {
        this.treeModel = treeModel;
    }

    @Override
    public void initialize() {
        super.initialize();
        treeModel.setCurrentNodeId(getPageCache().get("treelist_focusnode"));
        includeChild = Boolean.parseBoolean(getPageCache().get("treelist_includechild"));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btntreefilter");
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        if ("btntreefilter".equals(((Control) e.getSource()).getKey())) {
            FormShowParameter popup = new FormShowParameter();
            popup.setFormId("wtbs_orgtreefiter");
            popup.getOpenStyle().setShowType(ShowType.Floating);
            popup.getOpenStyle().setTargetKey("btntreefilter");
            popup.setCustomParam("chkshowdisable", getPageCache().get("chkshowdisable"));
            getView().showForm(popup);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        if (permOrgResultWithSub == null) {
            ListShowParameter parameter = (ListShowParameter) getView().getFormShowParameter();
            permOrgResultWithSub = new PermOrgResultWithSub(PermissionServiceHelper.getAllPermOrgs(
                    RequestContext.get().getCurrUserId(), parameter.getAppId(), parameter.getBillFormId(),
                    PermissionServiceHelper.VIEW_PERM_ITEM), treeModel);
        }
        QFilter permFilter = getPermFilter();
        if (permFilter != null) {
            e.getQFilters().add(permFilter);
        }
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        treeModel.setCurrentNodeId(e.getNodeId() == null ? null : e.getNodeId().toString());
        getPageCache().put("treelist_focusnode", treeModel.getCurrentNodeId());
        QFilter nodeFilter = buildNodeClickFilter(e);
        if (nodeFilter != null) {
            e.addQFilter(nodeFilter);
        }
    }

    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent event) {
        List<Long> orgs = getAllOrgBoIdList();
        return orgs.isEmpty() ? null : new QFilter(getListPermProKey(), "in", orgs);
    }

    /** Limits the list to the orgs the user may view; none when the user may view all. */
    protected QFilter getPermFilter() {
        return permOrgResultWithSub != null && !permOrgResultWithSub.isHasAllOrgPerm()
                ? new QFilter(getListPermProKey(), "in", permOrgResultWithSub.getHasPermOrgs()) : null;
    }

    /** The list's field that holds the admin org. */
    protected String getListPermProKey() {
        return "adminorg";
    }

    public void setInCludeChild(boolean includeChild) {
        this.includeChild = includeChild;
        getPageCache().put("treelist_includechild", String.valueOf(includeChild));
    }

    protected OrgTreeModel getTreeModel() {
        return treeModel;
    }

    /**
     * The orgs of the focused node (the whole tree from the root when none is focused), with every
     * org under it when include-child is on, kept to the orgs the user may view.
     */
    protected List<Long> getAllOrgBoIdList() {
        String node = treeModel.getCurrentNodeId();
        boolean wholeTree = node == null;
        if (node == null) {
            TreeNode root = treeModel.getRoot();
            node = root == null ? null : root.getId();
        }
        List<Long> orgs = new ArrayList<>();
        if (node != null) {
            long org = Long.parseLong(node);
            if (includeChild || wholeTree) {
                orgs.addAll(treeModel.getOrgWithSubs(org));
            } else {
                orgs.add(org);
            }
        }
        if (permOrgResultWithSub != null && !permOrgResultWithSub.isHasAllOrgPerm()) {
            orgs.retainAll(permOrgResultWithSub.getHasPermOrgs());
        }
        return orgs;
    }

    /** The parent form's property that this list, opened as its picker, fills. */
    protected String getParentF7PropWrap(ListShowParameter listParameter) {
        Object prop = listParameter.getCustomParam("custom_parent_f7_prop");
        return prop == null ? null : prop.toString();
    }
}
