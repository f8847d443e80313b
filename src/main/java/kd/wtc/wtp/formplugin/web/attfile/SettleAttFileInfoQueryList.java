/*
 * Restricts the list to the attendance file ids that the opener passes in the "ids" custom
 * parameter.
 */
package kd.wtc.wtp.formplugin.web.attfile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * score: 核算版考勤档案历史数据统计表单插件
 */
public final class SettleAttFileInfoQueryList extends HRDataBaseList {
    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        // 把核算版页面需要查看的考勤档案数据过滤出来
        JSONArray ids = (JSONArray) this.getView().getFormShowParameter().getCustomParam("ids");
        QFilter qFilter;
        // The JSONArray is serialized and parsed again to get a typed List<Long>.
        List<Long> idSet = JSON.parseArray(JSON.toJSONString(ids), Long.class);
        if (idSet != null && !idSet.isEmpty()) {
            qFilter = new QFilter("id", "in", idSet);
        } else {
            // With no ids given, the list is filtered on "id is null" instead of being left
            // unfiltered.
            qFilter = new QFilter("id", "is null", null);
        }
        event.addCustomQFilter(qFilter);
    }
}
