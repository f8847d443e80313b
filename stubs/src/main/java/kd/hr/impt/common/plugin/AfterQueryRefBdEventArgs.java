/*
 * Stand-in for the HR import framework's event after the base data a field names was queried:
 * the rows found, which the plugin may replace.
 */
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.hr.impt.common.dto.ImptPluginContext;

public class AfterQueryRefBdEventArgs extends ImportBaseEventArgs {

    private final IDataEntityProperty prop;
    private List<DynamicObject> datas;

    public AfterQueryRefBdEventArgs(ImptPluginContext context, IDataEntityProperty prop, List<DynamicObject> datas) {
        super(context);
        this.prop = prop;
        this.datas = datas;
    }

    public IDataEntityProperty getProp() {
        return prop;
    }

    public List<DynamicObject> getDatas() {
        return datas;
    }

    public void setDatas(List<DynamicObject> datas) {
        this.datas = datas;
    }
}
