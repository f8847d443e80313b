/*
 * Before the group selection result control binds its data, adds a permission condition to the
 * filters it holds for hbss_empgroup. The existing hbss_empgroup entry is a JSON list of
 * serialized QFilters. It is deserialized, extended with a bussinessfield condition limited to the
 * group types the current user may access, serialized back and written to the control.
 */
package kd.wtc.wtp.formplugin.newcoordination;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.hr.ruleengine.controls.DefaultResult;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtp.business.attfile.AttFileServiceHelper;

/**
 * @Description 汇总核算归集分组 选择表单
 */
public final class WtpEmpCoordBatchSavePlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        DefaultResult defaultResult = this.getControl("defaultresultap");
        Map<String, String> filterMap = defaultResult.getFilterMap();
        // A control with no filter map gets a new one, so the permission filter is still added.
        if (null == filterMap) {
            filterMap = new HashMap<>();
        }
        // 当前筛选条件
        String empGroupQFilterStrs = filterMap.get("hbss_empgroup");
        List<QFilter> empGroupQFilterList = new ArrayList<>();
        // An empty entry leaves the list empty, so the stored result is the permission filter
        // alone.
        if (WTCStringUtils.isNotEmpty(empGroupQFilterStrs)) {
            List<String> empGroupQFilterStrList = SerializationUtils.fromJsonString(empGroupQFilterStrs, List.class);
            for (String empGroupQFilterStr : empGroupQFilterStrList) {
                QFilter qFilter = QFilter.fromSerializedString(empGroupQFilterStr);
                empGroupQFilterList.add(qFilter);
            }
        }
        // 群组 业务字段 权限过滤
        empGroupQFilterList.add(new QFilter("bussinessfield", "in", AttFileServiceHelper.getInstance().getAuthEmpGroupType()));
        // Each QFilter is turned back into its string form, so the entry keeps the same
        // JSON-list-of-strings shape it was read in.
        String empGroupQFilters = SerializationUtils.toJsonString(empGroupQFilterList.stream().map(QFilter::toSerializedString).collect(Collectors.toList()));
        filterMap.put("hbss_empgroup", empGroupQFilters);
        // 更新
        defaultResult.setFilterMap(filterMap);
    }
}
