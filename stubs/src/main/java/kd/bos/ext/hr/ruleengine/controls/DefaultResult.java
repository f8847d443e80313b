/*
 * Stand-in for the HR rule engine's default-result control: the result used when no rule
 * matches. It keeps, per base-data entity, the filters its pickers apply (a JSON list of
 * serialized QFilters under the entity number) and its page state ("EDIT" or "VIEW").
 */
package kd.bos.ext.hr.ruleengine.controls;

import java.util.Map;

import kd.bos.form.control.Control;

public class DefaultResult extends Control {

    @SuppressWarnings("unchecked")
    public Map<String, String> getFilterMap() {
        return (Map<String, String>) getState().get("filterMap");
    }

    public void setFilterMap(Map<String, String> filterMap) {
        setState("filterMap", filterMap);
    }

    public void setPageState(String pageState) {
        setState("pageState", pageState);
    }
}
