/*
 * Stand-in for the HR import framework's event after the stored objects the rows update were
 * loaded: one group (array) per entity; a plugin may drop groups.
 */
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.impt.common.dto.ImptPluginContext;

public class AfterLoadEntityEventArgs extends ImportBaseEventArgs {

    private final List<DynamicObject[]> listDys;

    public AfterLoadEntityEventArgs(ImptPluginContext context, List<DynamicObject[]> listDys) {
        super(context);
        this.listDys = listDys;
    }

    public List<DynamicObject[]> getListDys() {
        return listDys;
    }
}
