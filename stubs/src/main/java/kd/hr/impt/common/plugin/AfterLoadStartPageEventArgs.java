/*
 * Stand-in for the HR import framework's start-page event: the page that started the import, and
 * what the plugin decides for the start page (template choice enabled, extension parameters).
 */
package kd.hr.impt.common.plugin;

import kd.hr.impt.common.dto.ImptPluginContext;

public class AfterLoadStartPageEventArgs extends ImportBaseEventArgs {

    private final String pageId;
    private boolean enableSelectModelView = true;
    private boolean enableSelectModelItem = true;
    private String extParams;

    public AfterLoadStartPageEventArgs(ImptPluginContext context, String pageId) {
        super(context);
        this.pageId = pageId;
    }

    public String getPageId() {
        return pageId;
    }

    public boolean isEnableSelectModelView() {
        return enableSelectModelView;
    }

    public void setEnableSelectModelView(boolean enableSelectModelView) {
        this.enableSelectModelView = enableSelectModelView;
    }

    public boolean isEnableSelectModelItem() {
        return enableSelectModelItem;
    }

    public void setEnableSelectModelItem(boolean enableSelectModelItem) {
        this.enableSelectModelItem = enableSelectModelItem;
    }

    public String getExtParams() {
        return extParams;
    }

    public void setExtParams(String extParams) {
        this.extParams = extParams;
    }
}
