/*
 * Stand-in for the HR import framework's event after one row's base-data value was matched: the
 * field, the row's data and the base data rows it matched (a plugin may narrow the list).
 */
package kd.hr.impt.common.plugin;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.impt.common.dto.ImptPluginContext;

public class AfterF7MatchedEventArgs extends ImportBaseEventArgs {

    private final String fieldId;
    private final JSONObject data;
    private final List<DynamicObject> baseDataDys;

    public AfterF7MatchedEventArgs(ImptPluginContext context, String fieldId, JSONObject data, List<DynamicObject> baseDataDys) {
        super(context);
        this.fieldId = fieldId;
        this.data = data;
        this.baseDataDys = baseDataDys;
    }

    public String getFieldId() {
        return fieldId;
    }

    public JSONObject getData() {
        return data;
    }

    public List<DynamicObject> getBaseDataDys() {
        return baseDataDys;
    }
}
