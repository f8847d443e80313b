/*
 * List plugin that sorts rows by modification time, newest first, with number ascending breaking
 * ties.
 */
package kd.wtc.wtp.formplugin.web.incrdecrrules;

import kd.bos.form.events.SetFilterEvent;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;

/***
 * <p>
 *     加扣/减扣方案列表插件
 * </p>
 **/
public final class IncrDecrRuleList extends HRCoreBaseBillList {
    @Override
    public void setFilter(SetFilterEvent evt) {
        evt.setOrderBy("modifytime desc,number asc");
    }
}
