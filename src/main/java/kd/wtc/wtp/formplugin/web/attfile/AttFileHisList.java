/*
 * Limits the history change list to rows with usablestatus 0 and orders them by number ascending,
 * then bsed and modifytime descending. Each non-null filter goes through
 * AttFileFormUtils.resetDateQFilter, which may rewrite the bsed/bsled date range conditions.
 */
package kd.wtc.wtp.formplugin.web.attfile;

import java.util.Iterator;
import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.wtc.wtp.business.attfile.AttFileFormUtils;

/**
 * <p>考勤档案历史变动表动态表单的列表插件</p>
 *
 */
public final class AttFileHisList extends HRDataBaseList {

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        List<QFilter> qFilters = setFilterEvent.getQFilters();
        qFilters.add(new QFilter("usablestatus", "=", "0"));
        setFilterEvent.setOrderBy("number asc,bsed desc,modifytime desc");
        //根据开始日期的值(bsed)，对日期区间的属性进行修正
        Iterator<QFilter> iterator = qFilters.iterator();
        // Holds the value returned for the previous filter and is passed into the next call;
        // whenever it is non-null it is ANDed onto the current filter.
        QFilter dateQFilter = null;
        while (iterator.hasNext()) {
            QFilter qFilter = iterator.next();
            if (qFilter == null) {
                continue;
            }

            dateQFilter = AttFileFormUtils.resetDateQFilter("bsed", "bsled", iterator, dateQFilter, qFilter);
            //重新提添缺失的QFilter
            if (dateQFilter != null) {
                qFilter.and(dateQFilter);
            }
        }
    }
}
