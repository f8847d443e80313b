/*
 * Base list plugin for timeline lists that switches between grid and card views. It listens for
 * view changes on "billlistap" and stores the active view in the page cache. In card view it also
 * sets the "timeline" show parameter. That parameter drives afterBindData, which hides the editing
 * buttons and turns off multi-select, and the data provider, which marks the last row of each page
 * through "fseq".
 */
package kd.wtc.wtp.formplugin.web.attfile;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.events.ActiveViewEvent;
import kd.bos.form.control.events.ActiveViewListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * score:时间轴模板单据列表插件
 */
public class TimeLineTemplateList extends HRDataBaseList implements ActiveViewListener {

    private static final Log LOG = LogFactory.getLog(TimeLineTemplateList.class);

    /**
     * Field keys that subclasses use for the summary text and the valid-only flag.
     */
    protected static final String SHOW_INFO1 = "showinfo1";
    protected static final String SHOWVALID = "showvalid";
    private static final String GRID_VIEW = "gridview";
    private static final String CARD_VIEW = "cardview";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Registering itself here is what routes grid/card switches to activeView.
        BillList billList = getControl("billlistap");
        if (billList != null) {
            billList.addActiveViewListener(this);
        }
    }

    /**
     * 时间轴，都是编辑态，不允许用户点击删除等功能
     *
     * @param e EventObject
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The "timeline" parameter is set only while card view is active; see activeView.
        String fromTimeline = (String) this.getView().getFormShowParameter().getCustomParam("timeline");
        if (HRStringUtils.isNotEmpty(fromTimeline)) {
            getView().setVisible(Boolean.FALSE, "new", "edit", "baritemap", "tbexport");

            BillList billListAp = (BillList) getView().getControl("billlistap");
            billListAp.setMulti(false);
        }
    }


    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        String fromTimeline = (String) this.getView().getFormShowParameter().getCustomParam("timeline");
        if (HRStringUtils.isNotEmpty(fromTimeline)) {
            args.setListDataProvider(new ListDataProvider() {

                @Override
                public DynamicObjectCollection getData(int start, int limit) {
                    // "fseq" is overwritten per fetched page: a page of three rows gets 0, 0, 1,
                    // so each page's last row is flagged, not only the last row overall.
                    DynamicObjectCollection rows = super.getData(start, limit);
                    for (int index = 0; index < rows.size(); index++) {
                        int isLast = index == rows.size() - 1 ? 1 : 0;
                        DynamicObject rowDy = rows.get(index);
                        if (rowDy.containsProperty("fseq")) {
                            rowDy.set("fseq", isLast);
                        }
                    }
                    return rows;
                }
            });
        }
    }


    @Override
    public void activeView(ActiveViewEvent activeViewEvent) {
        activeView(activeViewEvent.getView());
    }

    private void activeView(String activeView) {
        // isCardView reads this cache entry later.
        this.getView().getPageCache().put("selectview", activeView);
        if (CARD_VIEW.equals(activeView)) {
            this.getView().getFormShowParameter().setCustomParam("timeline", "true");
        } else {
            this.getView().getFormShowParameter().setCustomParam("timeline", null);
        }
        this.getView().setVisible(CARD_VIEW.equals(activeView), "textempposorgrelpanelap");
        // Caching the show parameter keeps the changed "timeline" value for later requests, such
        // as the provider creation that refresh triggers.
        this.getView().cacheFormShowParameter();
        // Clearing the selection and refreshing rebuilds the list, so the data provider and
        // filters react to the new view.
        if (this.getView() instanceof ListView) {
            ((ListView) this.getView()).clearSelection();
            ((ListView) this.getView()).refresh();
        }
    }

    protected boolean isCardView() {
        // Returns false when no view has been chosen yet, because the cached value is then null.
        String selectview = this.getPageCache().get("selectview");
        return CARD_VIEW.equals(selectview);
    }

}
