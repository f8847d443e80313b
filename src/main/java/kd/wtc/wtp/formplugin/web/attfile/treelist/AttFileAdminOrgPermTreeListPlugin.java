/*
 * Lists attendance files filtered by administrative organisation, built on the HR admin-org tree
 * template. When the list opens from another page, preOpenForm can swap that parent's
 * customHREntityNumber and custom_parent_f7_prop for org parameters passed in, saving the
 * originals in the parent's page cache. beforeClosed writes them back, so the two steps must stay
 * paired. List filters combine the include-child checkbox, the user's org permission and, in
 * lookup mode, an attend-status condition driven by the chkshowdisablefile page-cache value. The
 * floating tree-filter popup opened by the filter button writes that value.
 */
package kd.wtc.wtp.formplugin.web.attfile.treelist;

import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDException;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;
import kd.hr.hbp.formplugin.web.org.template.AdminOrgTreeListTemplate;
import kd.wtc.wtbs.common.util.WTCStringUtils;

/**
 * @Description 行政组织考勤人员权限插件
 */
public class AttFileAdminOrgPermTreeListPlugin extends AdminOrgTreeListTemplate {

    private static final String BUTTON_OK = "btnok";

    private static final String BTNTREEFILTERF_7 = "btntreefilterf7";

    /**
     * Page-cache keys on the parent view, under which preOpenForm saves the parent's original
     * parameters for beforeClosed to restore.
     */
    private static final String PARENT_F_7_PROP = "parentF7Prop";

    private static final String PARENT_CUSTOM_ENTITY_NUMBER = "parentCustomEntityNumber";

    public AttFileAdminOrgPermTreeListPlugin() {
        //默认使用行政组织类型
        super(new OrgTreeModel("haos_adminorgstruct", "haos_adminorghrf7", Boolean.TRUE, Boolean.TRUE, false));
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        IFormView parentView = null;
        // Any KDException from the lookup ends preOpenForm before the parent is touched, so
        // nothing is cached or replaced.
        try {
            parentView = SessionManager.getCurrent().getView(args.getFormShowParameter().getParentPageId());
        } catch (KDException exception) {
            //兼容方案：当父页面没有缓存时上文会抛出一个KDException
            return;
        }
        if (parentView != null) {
            FormShowParameter parameter = parentView.getFormShowParameter();
            Map<String, Object> customParams = args.getFormShowParameter().getCustomParams();

            //特定组织控件传入的自定义HR组织参数，均存在时缓存父form原参数
            Object fileF7OrgEntityID = customParams.get("orgEntityId");
            Object fileF7OrgField = customParams.get("orgField");
            Object fileF7AppId = customParams.get("orgAppId");
            // All three of orgEntityId, orgField and orgAppId must be present. The originals are
            // cached before being overwritten because beforeClosed restores them from that cache.
            if (fileF7OrgEntityID != null && fileF7OrgField != null && fileF7AppId != null) {
                this.cacheOriParentParam(parameter, parentView);
                //将父参数部分替换掉
                parameter.setCustomParam("customHREntityNumber", String.valueOf(fileF7OrgEntityID));
                parameter.setCustomParam("custom_parent_f7_prop", String.valueOf(fileF7OrgField));
                args.getFormShowParameter().setAppId(String.valueOf(fileF7AppId));
            }
            // Both calls run whenever a parent view was found. The first persists the possibly
            // changed parent parameters, and the second persists the page-cache entries written by
            // cacheOriParentParam.
            parentView.cacheFormShowParameter();
            parentView.getPageCache().saveChanges();
        }
    }

    private void cacheOriParentParam(FormShowParameter parameter, IFormView view) {
        IPageCache pageCache = view.getPageCache();
        // The casts expect string values in the parent's custom params.
        pageCache.put(PARENT_CUSTOM_ENTITY_NUMBER, (String) parameter.getCustomParam("customHREntityNumber"));
        pageCache.put(PARENT_F_7_PROP, (String) parameter.getCustomParam("custom_parent_f7_prop"));
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        //注册界面事件
        this.addClickListeners(BUTTON_OK);
        this.addClickListeners(BTNTREEFILTERF_7);
    }

    /**
     * 设置数据的过滤条件
     */
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        // The include-child checkbox value is handed to the template on every filter pass. The
        // attend-status filter is added only when the list is opened as a lookup (F7).
        super.setInCludeChild(getChkincludechild());
        List<QFilter> qFilters = setFilterEvent.getQFilters();
        boolean isLookUp = ((ListShowParameter) getView().getFormShowParameter()).isLookUp();
        if (isLookUp) {
            setAttendStatusQFilter(qFilters);
        }

    }

    /**
     * 重写父类的点击方法,改变树组件弹出框的内容
     */
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        // Only the button whose key matches targetKey opens a popup: btntreefilter in a normal
        // list, btntreefilterf7 in lookup mode. The key is compared in lower case.
        String targetKey = "btntreefilter";
        boolean isLookUp = ((ListShowParameter) getView().getFormShowParameter()).isLookUp();
        if (isLookUp) {
            //F7组织控件的树形列表弹出框的数据只显示员工考勤档案数据
            targetKey = BTNTREEFILTERF_7;
        }
        genShowFileOrgTreeFilter(control, targetKey);
    }

    private void genShowFileOrgTreeFilter(Control control, String targetKey) {
        if (targetKey.equals(control.getKey().toLowerCase(Locale.ROOT))) {
            // The popup floats to the right centre of the clicked button, anchored by targetKey.
            FormShowParameter formShowParameter = new FormShowParameter();
            OpenStyle openStyle = formShowParameter.getOpenStyle();
            openStyle.setShowType(ShowType.Floating);
            openStyle.setFloatingDirection(FloatingDirection.RightCenter);
            openStyle.setTargetKey(targetKey);
            StyleCss cssValue = new StyleCss();
            // The F7 variant opens wtc_attfileorgtreefiter at 200x67 px and also passes the
            // current chkshowdisablefile value, so its checkbox starts in the same state. The
            // normal variant opens wtbs_orgtreefiter at 140x50 px. Both variants get
            // chkshowdisable from the page cache.
            if (BTNTREEFILTERF_7.equals(targetKey)) {
                formShowParameter.setFormId("wtc_attfileorgtreefiter");
                formShowParameter.setCustomParam("chkshowdisablefile", getPageCache().get("chkshowdisablefile"));
                cssValue.setWidth("200px");
                cssValue.setHeight("67px");
            } else {
                formShowParameter.setFormId("wtbs_orgtreefiter");
                cssValue.setWidth("140px");
                cssValue.setHeight("50px");
            }
            openStyle.setInlineStyleCss(cssValue);
            formShowParameter.setCustomParam("chkshowdisable", getPageCache().get("chkshowdisable"));
            formShowParameter.setShowTitle(false);
            getView().showForm(formShowParameter);
        }
    }

    /**
     * 可选人员范围一次性可加载数量
     *
     * @param evt 监听事件参数
     */
    public void beforeClick(BeforeClickEvent evt) {
        Control control = (Control) evt.getSource();
        if (((ListView) control.getView()).getBillFormId().equals("wtp_attfilebase")) {
            if (control.getKey().equals(BUTTON_OK)) {
            	// Fixed cap of 100000 rows for btnok on the wtp_attfilebase list. Exceeding it
            	// shows an error and cancels the click, so selecting 100001 rows is refused.
            	int MAX_SELECT_ROWS=100000;
                ListSelectedRowCollection selectedRows = ((ListView) control.getView()).getSelectedRows();
                if (selectedRows.size() > MAX_SELECT_ROWS) {
                    this.getView().showErrorNotification(ResManager.loadKDString("不能选择超过100000条。", "AttFileAdminOrgPermTreeListPlugin_0", "wtc-wtp-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
            }
        }
    }

    /**
     * 设置是否离职的条件
     */
    private void setAttendStatusQFilter(List<QFilter> qFilters) {
        boolean isIncludeStop = false;
        // The flag is a string in this view's page cache, written by the filter popup. A missing
        // or empty value, or anything Boolean.parseBoolean does not read as true, leaves stopped
        // files excluded.
        String isIncludeStopObj = getView().getPageCache().get("chkshowdisablefile");
        if (HRStringUtils.isNotEmpty(isIncludeStopObj)) {
            isIncludeStop = Boolean.parseBoolean(isIncludeStopObj);
        }
        QFilter attendStatusQFilter;
        // By default only files whose atttag.attendstatus equals '1' are kept. With the flag on,
        // the condition becomes atttag.id not equal to 0 instead, so stopped files are included.
        if (!isIncludeStop) {
            //过滤停用的人员
            attendStatusQFilter = new QFilter("atttag.attendstatus", "=", '1');
        } else {
            attendStatusQFilter = new QFilter("atttag.id", "!=", 0);
        }
        qFilters.add(attendStatusQFilter);

    }

    protected QFilter getPermFilter() {
        // No permission filter is returned when no permission result is loaded or the user holds
        // all-org permission. Otherwise affiliateadminorg is limited to the organisations from
        // getAllOrgBoIdList.
        return super.permOrgResultWithSub != null && !super.permOrgResultWithSub.isHasAllOrgPerm() ? new QFilter("affiliateadminorg", "in", this.getAllOrgBoIdList()) : null;
    }

    protected String getListPermProKey() {
        return "affiliateadminorg";
    }

    @Override
    protected String getParentF7PropWrap(ListShowParameter listParameter) {
        String f7PropWrap = super.getParentF7PropWrap(listParameter);
        // When the wrapped prop equals the close-callback control key, the affiliateadminorg
        // sub-field is appended with a dot, so a key "x" becomes "x.affiliateadminorg". Any other
        // value passes through unchanged.
        if (HRStringUtils.isNotEmpty(f7PropWrap) && f7PropWrap.equals(listParameter.getCloseCallBack().getControlKey())) {
            f7PropWrap = WTCStringUtils.joinStr(f7PropWrap, ".", "affiliateadminorg");
        }
        return f7PropWrap;
    }

    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent event) {
        Object onlyShowList = getView().getFormShowParameter().getCustomParam("onlyShowList");
        // The value is compared with the string "true", so an onlyShowList value of any other type
        // or text keeps the node filter.
        if ("true".equals(onlyShowList)) {
            // 隐藏左侧组织树后不需要该过滤器
            return null;
        }
        boolean chkincludechild = getChkincludechild();
        super.setInCludeChild(chkincludechild);

        // For example, clicking the root with include-child ticked returns null. The same root
        // click with include-child unticked falls through to the org-list filter.
        if (chkincludechild && (getTreeModel() != null && getTreeModel().getRoot() != null && HRObjectUtils.equals(getTreeModel().getRoot().getId(), getTreeModel().getCurrentNodeId()))) {

            // 有下级而且点击的是根节点的情况下，不需要过滤
            return null;
        }
        List<Long> allOrgBoIdList = this.getAllOrgBoIdList();
        // An empty org list yields no filter rather than an empty IN clause.
        if (allOrgBoIdList.isEmpty()) {
            return null;
        }
        return new QFilter("affiliateadminorg", "in", allOrgBoIdList);
    }

    private boolean getChkincludechild() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Forms whose data entity lacks chkincludechild are treated as unticked.
        return dataEntity.containsProperty("chkincludechild") && dataEntity.getBoolean("chkincludechild");
    }


    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        super.beforeClosed(evt);

        // 恢复参数
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Puts the values cached by preOpenForm back into the parent's parameters and re-caches
        // them. A null parent view, or any of the three org parameters missing, skips the restore.
        if (parentView != null && customParams.get("orgEntityId") != null && customParams.get("orgField") != null
                && customParams.get("orgAppId") != null) {
            FormShowParameter parameter = parentView.getFormShowParameter();
            IPageCache pageCache = parentView.getPageCache();

            parameter.setCustomParam("customHREntityNumber", pageCache.get(PARENT_CUSTOM_ENTITY_NUMBER));
            parameter.setCustomParam("custom_parent_f7_prop", pageCache.get(PARENT_F_7_PROP));
            parentView.cacheFormShowParameter();
        }
    }
}
