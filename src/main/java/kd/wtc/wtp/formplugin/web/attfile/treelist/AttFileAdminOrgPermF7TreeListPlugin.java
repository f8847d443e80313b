/*
 * Extends the attendance-file admin-org tree list for use as an F7 selector. It adds a start/end
 * date pair to the form, filters the list by that range and caps how many rows the OK button may
 * confirm. afterCreateNewData seeds the dates from an optional JSON "dateScope" parameter.
 * afterBindData decides whether the org tree or the selected-rows panel is shown. Any later change
 * to either date refreshes the tree list view under a loading mask.
 */
package kd.wtc.wtp.formplugin.web.attfile.treelist;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;
import kd.wtc.wtbs.business.model.attfile.AttFileF7DateScope;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.third.util.StringUtils;

/**
 * @Description 行政组织考勤人员权限列表F7树插件
 */
public final class AttFileAdminOrgPermF7TreeListPlugin extends AttFileAdminOrgPermTreeListPlugin {

    private static final String F_7_SELECTEDLISTAP = "selectedlistap";

    private static final String BUTTON_OK = "btnok";

    /**
     * Row cap for the OK button, read once per plugin instance from the WTC parameter
     * kd.wtc.wtp.attfile.maxSelectRows, with 1000 passed as the default. It replaces the base
     * class's fixed 100000 cap because beforeClick here does not call super.
     */
    private final int MAX_SELECT_ROWS = WTCAppContextHelper.getWTCParamWithProjectCompat().getIntValue("kd.wtc.wtp.attfile.maxSelectRows", 1000);

    /**
     * 点击分支过滤节点不需要进行行政组织过滤。
     */
    protected Long getCurNodeIdByRowClick(ListRowClickEvent evt) {
        return null;
    }

    /**
     * 设置默认值
     */
    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);
        // Both dates default to today at midnight, so without a dateScope parameter the list
        // covers a single day.
        Date startDate = WTCDateUtils.getZeroDate(new Date());
        Date endDate = WTCDateUtils.getZeroDate(new Date());
        boolean isAllowEdit = true;
        //如果有传参，获取传入的主要信息
        Object dateScopeCustomParam = getView().getFormShowParameter().getCustomParam("dateScope");
        //如果传入参数为空，走系统默认日期
        if (dateScopeCustomParam != null) {
            // The parameter is read as a JSON string. For isVisible and isAllowEdit only an
            // explicit false value is matched, so any other value leaves the date area visible and
            // editable.
            AttFileF7DateScope attFileF7DateScope = JSON.parseObject(String.valueOf(dateScopeCustomParam), AttFileF7DateScope.class);
            if (Boolean.FALSE.equals(attFileF7DateScope.isVisible())) {
                getView().setVisible(Boolean.FALSE, "datescopeflex");
                // Returning here hides the date area and skips both setEnable and
                // setDatePickerModel, so the date fields keep whatever values the model already
                // holds.
                return;
            }
            //是否允许自定义查询日期范围
            if (attFileF7DateScope.getStartDate() != null
                    && attFileF7DateScope.getEndDate() != null && attFileF7DateScope.getAllowCustomDate()) {
                startDate = attFileF7DateScope.getStartDate();
                endDate = attFileF7DateScope.getEndDate();
            } else {
                startDate = endDate = WTCDateUtils.getZeroDate(new Date());
            }
            if (Boolean.FALSE.equals(attFileF7DateScope.isAllowEdit())) {
                isAllowEdit = false;
            }
        }
        getView().setEnable(isAllowEdit, "daterange");
        setDatePickerModel(startDate, endDate);
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // Only the key's presence is checked here, whereas buildNodeClickFilter in the base class
        // drops the node filter only when the value is the string "true".
        if (customParams.containsKey("onlyShowList")) {
            Map<String, Object> prop = new HashMap<>(1);
            //平铺：将分割位置设置为0，隐藏左侧组织树
            prop.put("splitPosition", "0%");
            getView().updateControlMetadata("splitcontainerap", prop);
        } else {
            // The selected-rows panel is shown only for a multi-select list whose tree is not
            // hidden. Single-select F7s hide it.
            boolean isMultiSelect = ((ListShowParameter) getView().getFormShowParameter()).isMultiSelect();
            getView().setVisible(isMultiSelect, F_7_SELECTEDLISTAP);
        }
    }

    private void setDatePickerModel(Date startDate, Date endDate) {
        getModel().setValue("startdate", startDate);
        getModel().setValue("enddate", endDate);
    }

    /**
     * 属性变更事件监听
     *
     * @param args 属性变更监听参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        if (StringUtils.equalsAny(args.getProperty().getName(), "startdate", "enddate")) {
            // 刷新日期和列表
            refreshDateScopeAndList();
        }
    }

    /**
     * 刷新日期和列表
     */
    private void refreshDateScopeAndList() {
        // The loading mask wraps the refresh of the tree list view, so the user sees progress
        // while the changed startdate/enddate take effect.
        IListView iListView = (IListView) this.getView();
        iListView.showLoading(new LocaleString(ResManager.loadKDString("加载中，请稍候。", "AttFileAdminOrgPermF7TreeListPlugin_1", "wtc-wtp-formplugin", new Object[0])));
        ITreeListView adminOrgTreeView = iListView.getTreeListView();
        adminOrgTreeView.refresh();
        iListView.hideLoading();
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // 生效时间字段
        Date startDate = dataEntity.getDate("startdate");
        Date endDate = dataEntity.getDate("enddate");
        // The date filter is built by WTCHisServiceHelper from the form's startdate/enddate and
        // the list's bsed/bsled fields. It is added after the base filters, so it sits alongside
        // the permission, include-child and attend-status conditions.
        QFilter dateQFilter = WTCHisServiceHelper.getDateQFilter(startDate, endDate, "bsed", "bsled");

        List<QFilter> qFilters = setFilterEvent.getQFilters();
        qFilters.add(dateQFilter);
    }

    /**
     * 可选人员范围一次性可加载数量
     *
     * @param evt 监听事件参数
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Control control = (Control) evt.getSource();
        // Overrides the base check without calling super. Only on the wtp_attfilebase list and
        // only for btnok, a selection larger than MAX_SELECT_ROWS shows an error and cancels the
        // click. For example, with the default of 1000, selecting 1001 rows is refused while 1000
        // passes.
        if(((ListView) control.getView()).getBillFormId().equals("wtp_attfilebase")) {     
				if(control.getKey().equals(BUTTON_OK)) {	        
					ListSelectedRowCollection selectedRows=((ListView) control.getView()).getSelectedRows();      
		            if(selectedRows.size()>MAX_SELECT_ROWS) {
		            	getView().showErrorNotification(ResManager.loadKDString("不能选择超过{0}条。", "AttFileAdminOrgPermF7TreeListPlugin_0", "wtc-wtp-formplugin", MAX_SELECT_ROWS));
		                evt.setCancel(true);
		            }
		        }
        }
    }
}
