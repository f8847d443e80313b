/*
 * Filters the template picker of a schedule import so that templates whose importtype is "new"
 * never appear in the list.
 */
package kd.wtc.wtp.formplugin.web.attfile.schedule;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.impt.common.plugin.BeforeShowTemplateSelectListEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.wtc.wtbs.common.util.third.collect.Lists;

/**
 * 排班导入选择模板过滤模板类型
 */
public class AttFileScheduleImportUpdatePlugin extends HRDataBaseList implements HRImportPlugin {

    /**
     * The constant LOG.
     */
    private static final Log LOG = LogFactory.getLog(AttFileScheduleImportUpdatePlugin.class);

    /**
     * 选择模板时，对模板过滤
     *
     * @param args 选择模板前置事件参数
     */
    @Override
    public void beforeShowTemplateSelectList(BeforeShowTemplateSelectListEventArgs args) {
        List<QFilter> qFilters = args.getqFilterList();
        // The event may arrive without a filter list, so a new list is created and set back on the
        // args. Otherwise the condition is appended to the filters already present.
        if (qFilters == null) {
            qFilters = Lists.newArrayList();
        }
        qFilters.add(new QFilter("importtype", "!=", "new"));
        args.setqFilterList(qFilters);
    }
}
