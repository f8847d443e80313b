package kd.wtc.wtp.formplugin.web.quota.carrydown;

import kd.bos.form.events.SetFilterEvent;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 定额结转列表插件
 */
public final class QTCarryDownList extends HRDataBaseList {

    /**
     * set order by
     * @param setFilterEvent filterEvent
     */
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        // 默认按照创建时间、修改时间降序
        setFilterEvent.setOrderBy("createtime desc,modifytime desc");
    }
}
