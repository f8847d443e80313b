/*
 * Floating tree-filter popup for the attendance-file org tree list. Ticking chkshowdisablefile
 * writes the choice into the parent list's custom params and page cache, which the parent's
 * attend-status filter reads. It then refreshes the parent's tree view, pushes that update to the
 * client and closes itself. The checkbox starts from the chkshowdisablefile parameter the parent
 * passes when opening the popup.
 */
package kd.wtc.wtp.formplugin.web.attfile.treelist;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.org.template.OrgTreeListFilterTemplatePlugin;

/**
 * <p>
 *   关联人力资源管理系统的组织树插件扩展
 * </p>
 */
public final class AttFileOrgTreeListFilterTemplatePlugin extends OrgTreeListFilterTemplatePlugin {

    private static final String CHKSHOWDISABLE ="chkshowdisable";

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String propName = args.getProperty().getName();
        //显示空白文字的加载提示，关闭时隐藏
        if ("chkshowdisablefile".equals(propName) || CHKSHOWDISABLE.equals(propName)) {
            // The blank mask is shown before super handles the change and is removed in
            // beforeClosed when the popup closes.
            this.getView().showLoading(new LocaleString(" "));
        }
        super.propertyChanged(args);
        if("chkshowdisablefile".equals(propName)){
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                IListView iListView = (IListView) parentView;
                // The model value is turned to text and parsed, so only a true value counts.
                boolean isShowDisableFile = Boolean.parseBoolean(this.getModel().getValue("chkshowdisablefile").toString());
                ITreeListView adminOrgTreeView = iListView.getTreeListView();
                Map<String, Object> customParamMap = parentView.getFormShowParameter().getCustomParams();
                customParamMap.put("chkshowdisablefile",isShowDisableFile);
                // The page-cache copy is the one the parent's setAttendStatusQFilter reads and the
                // one passed back into this popup the next time it opens.
                iListView.getPageCache().put("chkshowdisablefile",String.valueOf(isShowDisableFile));
                //刷新过滤树，过滤树主要是靠树形列表模型来控制显示的内容
                adminOrgTreeView.refresh();
                // sendFormAction pushes the parent's refreshed state to the client before this
                // popup closes.
                this.getView().sendFormAction(parentView);
                this.getView().close();
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);
        boolean isShowDisableFile ;
        isShowDisableFile = false;
        String chkShowDisableFile = (String)this.getView().getFormShowParameter().getCustomParam("chkshowdisablefile");
        // A missing or empty parameter leaves the checkbox unticked.
        if(!HRStringUtils.isEmpty(chkShowDisableFile)){
            isShowDisableFile = Boolean.parseBoolean(chkShowDisableFile);
        }

        getModel().setValue("chkshowdisablefile",isShowDisableFile);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        this.getView().hideLoading();
    }
}
