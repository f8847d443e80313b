/*
 * Lists "other info" records and narrows them by the user's attendance-file permission. For users
 * who are not superusers, setFilter first queries the permitted attendance files and keeps only
 * records whose attfile is among those files' boid values. Every user gets the list newest first,
 * by create time and then modify time. filterContainerInit removes the default value of the
 * organization filter. The close toolbar item closes the parent form only when this list is
 * embedded in wtp_attfilebaserelateb.
 */
package kd.wtc.wtp.formplugin.web.attinfo;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.wtc.wtbs.business.web.file.AttFileQueryHelper;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.common.model.Page;
import kd.wtc.wtbs.common.model.attfile.AttFileF7QueryParam;

/**
 * 人员档案-其他信息列表插件
 */
public final class AttInfoList extends HRDataBaseList implements HRImportPlugin {

    private static final Log LOG = LogFactory.getLog(AttInfoList.class);

    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        // Superusers see every record, so the permission query is skipped.
        if (!PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId())) {
            // 非超级用户需要根据用户权限过滤数据
            AttFileF7QueryParam queryParam = new AttFileF7QueryParam(false);
            queryParam.setqFilter(AttFileQueryHelper.getAttFileAuthQFilter(this.getView().getFormShowParameter().getAppId(),
                    this.getView().getFormShowParameter().getCustomParams()));
            queryParam.setProperties("boid");
            // One page from row 0 with up to 9999999 rows is fetched, so the filter uses every
            // permitted file within that size.
            Page<DynamicObject> attFileDys = AttFileQueryServiceImpl.getInstance().queryAttFileF7WithPerm(queryParam,0, 9999999);
            // The list's attfile field is compared against each file's boid, not its id.
            Set<Long> attFileBoIds = attFileDys.getListRecords().stream().map(dy -> dy.getLong("boid")).collect(Collectors.toSet());
            evt.getQFilters().add(new QFilter("attfile", "in", attFileBoIds));
        }
        // 按创建时间、修改时间倒序排列
        evt.setOrderBy("createtime desc,modifytime desc");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> filterColumns = args.getCommonFilterColumns();
        for (FilterColumn column : filterColumns) {
            String fieldName = column.getFieldName();
            // Only the organization-name column loses its default, so the list does not start
            // prefiltered by organization.
            if ("attfile.org.name".equals(fieldName)){
                column.setDefaultValue(null);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String operationKey = evt.getOperationKey();
        if ("close".equals(operationKey)) {
            closeParentView();
        }
    }

    private void closeParentView() {
        IFormView view = this.getView();
        // Both conditions must hold, so the list closes nothing when shown as a standalone list or
        // under any other parent form.
        if (view instanceof ListView) {
            if ("wtp_attfilebaserelateb".equals(this.getView().getFormShowParameter().getParentFormId())) {
                this.getView().getParentView().invokeOperation("close");
                // The parent's close is queued on the parent view, and sendFormAction sends it
                // from this request.
                this.getView().sendFormAction(this.getView().getParentView());
            }
        }
    }
}
