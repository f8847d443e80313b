/*
 * Remembers the list row the user clicked: when exactly one row is selected, its primary key is
 * cached as a string under select_id.
 */
package kd.wtc.wtp.formplugin.web.abnormal;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.list.events.ListRowClickEvent;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;

public final class ExPushRuleList extends HRCoreBaseList {
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        Object[] rows = getSelectedRows().getPrimaryKeyValues();
        List<Long> collect = Arrays.stream(rows).map(Long.class::cast).collect(Collectors.toList());
        // With zero or several selected rows the cached entry is left unchanged, so it may still
        // hold an earlier selection.
        if (collect.size() == 1) {
            getView().getPageCache().put("select_id", String.valueOf(collect.get(0)));
        }
    }
}
