/*
 * Limits the attendance-file list to the ids passed in the form's "ids" custom parameter, on top
 * of the base filter.
 */
package kd.wtc.wtp.formplugin.web.attfile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * @Description 按传入的ids过滤考勤档案查询列表
 */
public final class AttFileInfoQueryList extends HRDataBaseList {

    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);

        List<Long> idSet;


        JSONArray ids = (JSONArray) this.getView()
                                        .getFormShowParameter()
                                        .getCustomParam("ids");

        // A JSON round trip turns the JSONArray entries into Long values for the "in" filter on
        // id.
        idSet = JSON.parseArray(JSON.toJSONString(ids), Long.class);

        QFilter qFilter = new QFilter("id", "in", idSet);
        event.addCustomQFilter(qFilter);
    }
}
