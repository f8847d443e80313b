/*
 * Restricts an attendance-file F7 picker to files whose attendance status is normal, and only when
 * the list opens in lookup mode. When the picker is a base-data field, it also adds usable-status,
 * org, version and in-effect conditions and runs the query itself. It then replaces both the list
 * filters and the event filters with a single id-in filter built from the result.
 */
package kd.wtc.wtp.formplugin.web.attfile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.AbstractBasedataController;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtbs.business.history.service.WTCCommonHisService;
import kd.wtc.wtbs.business.web.file.AttFileQueryHelper;
import kd.wtc.wtbs.common.enums.file.AttStatusEnum;
import kd.wtc.wtp.business.attfile.AttFileFormUtils;

public final class AttFileBaseF7FastFilter extends AbstractBasedataController {

    private static final String FTLIKE = "ftlike";

    @Override
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
        super.buildBaseDataCoreFilter(event);
        // Non-lookup lists keep the platform's default filtering.
        boolean isLookUp = event.getListShowParameter().isLookUp();
        if (!isLookUp) {
            return;
        }
        List<QFilter> qFilters = event.getListShowParameter().getListFilterParameter().getQFilters();
        // 设置，表头的考勤标识为正常 过滤条件
        qFilters.add(new QFilter("atttag.attendstatus", "=", AttStatusEnum.ATT_NORMAL.getCode()));

        Object source = event.getSource();
        if (source instanceof BasedataEdit) {
            // 按可用状态过滤
            qFilters.add(new QFilter("usablestatus", "=", "0"));
            // queryAttFileDataSet adds its conditions to this same list before querying, so the
            // query uses all of them.
            AttFileFormUtils.addOrgQFilter(qFilters, event.getListShowParameter(), ((BasedataEdit) event.getSource()).getView());
            DataSet finish = queryAttFileDataSet(event, qFilters);
            resetQFliters(event, qFilters, finish);
        }
    }

    /**
     * 重置过滤条件
     *
     * @param event：该基础资料快速过滤器事件
     * @param qFilters：过滤列表
     * @param finish：最终的数据集合
     */
    private void resetQFliters(BaseDataCustomControllerEvent event, List<QFilter> qFilters, DataSet finish) {
        try {
            Iterator<Row> iterator = finish.iterator();
            ArrayList<Object> idList = new ArrayList<>();
            while (iterator.hasNext()) {
                idList.add(iterator.next().getLong("id"));
            }
            // Every gathered condition is replaced by one id filter. If the query finds nothing,
            // the list is empty, so the picker shows no rows.
            qFilters.clear();
            qFilters.add(new QFilter("id", "in", idList));
            List<QFilter> eventQfilters = event.getQfilters();
            eventQfilters.clear();
            eventQfilters.addAll(qFilters);
        } finally {
            // The DataSet is closed even if reading a row or setting the filters throws.
            finish.close();
        }
    }

    /**
     * 查询出本版本数据
     *
     * @param event：该基础资料快速过滤器事件
     * @param qFilters：过滤列表
     * @return 考勤档案数据集
     */
    private DataSet queryAttFileDataSet(BaseDataCustomControllerEvent event, List<QFilter> qFilters) {
        // 仅现行有效
        qFilters.add(new QFilter("iscurrentversion", "=", Boolean.FALSE));
        // Combined with the version condition and all the filters already gathered.
        qFilters.add(WTCCommonHisService.getInEffectQFilter());
        return AttFileQueryHelper.queryAttFileDataSet(qFilters);
    }
}
