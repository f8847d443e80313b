/*
 * List plugin for quota generation configs that only sets the list's sort order.
 */
package kd.wtc.wtp.formplugin.web.quota.genconfig;

import kd.bos.form.events.SetFilterEvent;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 额度生成配置列表界面
 */
public final class QTGenConfigList extends HRDataBaseList {


    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        // Newest created first, with ties ordered by latest modified.
        setFilterEvent.setOrderBy("createtime desc,modifytime desc");
    }
}
