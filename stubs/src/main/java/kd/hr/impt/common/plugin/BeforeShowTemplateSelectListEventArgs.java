/*
 * Stand-in for the HR import framework's template-picker event: the filters the picker's list of
 * templates gets (null until a plugin sets some).
 */
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.hr.impt.common.dto.ImptPluginContext;

public class BeforeShowTemplateSelectListEventArgs extends ImportBaseEventArgs {

    private List<QFilter> qFilterList;

    public BeforeShowTemplateSelectListEventArgs(ImptPluginContext context, List<QFilter> qFilterList) {
        super(context);
        this.qFilterList = qFilterList;
    }

    public List<QFilter> getqFilterList() {
        return qFilterList;
    }

    public void setqFilterList(List<QFilter> qFilterList) {
        this.qFilterList = qFilterList;
    }
}
