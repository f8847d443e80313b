/*
 * Stand-in for the HR layer's floating filter popup of an org tree list: its checkbox
 * "chkshowdisable" (show disabled orgs) starts from the parameter of the same name; ticking it
 * writes the choice into the parent list's page cache, refreshes the parent's tree and closes the
 * popup.
 */
package kd.hr.hbp.formplugin.web.org.template;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public abstract class OrgTreeListFilterTemplatePlugin extends HRDynamicFormBasePlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object showDisable = getView().getFormShowParameter().getCustomParam("chkshowdisable");
        getModel().setValue("chkshowdisable", showDisable != null && Boolean.parseBoolean(showDisable.toString()));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (!"chkshowdisable".equals(e.getProperty().getName())) {
            return;
        }
        IFormView parentView = getView().getParentView();
        if (parentView instanceof IListView) {
            parentView.getPageCache().put("chkshowdisable", String.valueOf(getModel().getValue("chkshowdisable")));
            ((IListView) parentView).getTreeListView().refresh();
            getView().sendFormAction(parentView);
            getView().close();
        }
    }
}
