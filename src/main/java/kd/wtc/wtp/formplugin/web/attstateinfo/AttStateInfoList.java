/*
 * Restricts this list to rows whose fileboid belongs to an attendance file the current user may
 * see, opens the common filter panel with no default organisation name, and lets a close item shut
 * the parent view. On each filter event, setFilter builds a permission filter from the form's app
 * id and custom parameters. It then queries the matching files for their boid values only. Finally
 * it adds an "in" filter on fileboid for those ids.
 */
package kd.wtc.wtp.formplugin.web.attstateinfo;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.wtc.wtbs.business.web.file.AttFileQueryHelper;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.common.model.Page;
import kd.wtc.wtbs.common.model.attfile.AttFileF7QueryParam;

/**
 * @Description 考勤状态信息列表插件
 */
public final class AttStateInfoList extends HRDataBaseList implements HRImportPlugin {
    


    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
    }

    @Override
    public void setFilter(SetFilterEvent evt) {

        AttFileF7QueryParam queryParam = new AttFileF7QueryParam(false);
        queryParam.setqFilter(AttFileQueryHelper.getAttFileAuthQFilter(this.getView().getFormShowParameter().getAppId(), this.getView().getFormShowParameter().getCustomParams()));
        queryParam.setProperties("boid");
        // One query with the bounds 0 and 9999999 collects the permitted files, and it runs again
        // every time the filter event fires.
        Page<DynamicObject> attFileDys = AttFileQueryServiceImpl.getInstance().queryAttFileF7WithPerm(queryParam, 0, 9999999);
        // Collecting into a set drops duplicate boids before they go into the filter.
        Set<Long> attFileBoIds = attFileDys.getListRecords().stream().map(dy -> dy.getLong("boid")).collect(Collectors.toSet());
        // The filter is appended to the event's list rather than replacing it, so filters already
        // there stay in place.
        evt.getQFilters().add(new QFilter("fileboid", "in", attFileBoIds));
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> filterColumns = args.getCommonFilterColumns();
        for (FilterColumn column : filterColumns) {
            String fieldName = column.getFieldName();
            // Only the organisation-name common filter loses its default, so the list opens with
            // no organisation preselected while every other column keeps its default.
            if ("fileboid.org.name".equals(fieldName)) {
                column.setDefaultValue(null);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        final String operationKey = evt.getOperationKey();
        if ("close".equals(operationKey)) {
            this.closeParentView();
        }
    }

    private void closeParentView() {
        IFormView view = this.getView();
        // Only a ListView whose bill form is wtp_attstateinfo closes its parent; other view types
        // or bill forms ignore the close item.
        if (view instanceof ListView) {
            String billFormId = ((ListView) view).getBillFormId();
            if ("wtp_attstateinfo".equals(billFormId)) {
                this.getView().getParentView().invokeOperation("close");
                // The parent's close operation is sent through this view, so it goes out with this
                // view's response.
                this.getView().sendFormAction(this.getView().getParentView());
            }
        }
    }
}
