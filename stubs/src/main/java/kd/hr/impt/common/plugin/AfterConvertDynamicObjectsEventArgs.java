/*
 * Stand-in for the HR import framework's event after the rows became data objects: the objects
 * by key (an entity id, whose objects go to that entity's submit operation, or an operation key).
 */
package kd.hr.impt.common.plugin;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.impt.common.dto.ImptPluginContext;

public class AfterConvertDynamicObjectsEventArgs extends ImportBaseEventArgs {

    private Map<String, DynamicObject[]> dynamicObjects;

    public AfterConvertDynamicObjectsEventArgs(ImptPluginContext context, Map<String, DynamicObject[]> dynamicObjects) {
        super(context);
        this.dynamicObjects = dynamicObjects;
    }

    public Map<String, DynamicObject[]> getDynamicObjects() {
        return dynamicObjects;
    }

    public void setDynamicObjects(Map<String, DynamicObject[]> dynamicObjects) {
        this.dynamicObjects = dynamicObjects;
    }
}
