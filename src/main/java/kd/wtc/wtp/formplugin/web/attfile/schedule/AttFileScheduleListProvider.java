/*
 * Serves the rows of the attendance archive schedule list. The rows come from the list's own
 * filters and order, and each row carries the discard state of the archive the list was opened
 * for under "isdiscard", fixed when the provider is made, so a discarded archive's schedules show
 * as read-only rows.
 */
package kd.wtc.wtp.formplugin.web.attfile.schedule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListDataProvider;

/**
 * 档案日程列表数据源
 */
public class AttFileScheduleListProvider extends ListDataProvider {

    /**
     * 档案是否已废弃
     */
    private final boolean isDiscard;

    public AttFileScheduleListProvider(boolean isDiscard) {
        this.isDiscard = isDiscard;
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        for (DynamicObject row : rows) {
            row.set("isdiscard", isDiscard);
        }
        return rows;
    }
}
