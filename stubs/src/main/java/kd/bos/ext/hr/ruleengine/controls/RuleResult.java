/*
 * Stand-in for the HR rule engine's rule-result control: it keeps the result JSON a user edits
 * in it (a list of results, each {"param": result field, "paramName", "value": the value or the
 * id of the base data picked, "valueName"}), the scene its result fields come from, its page
 * state ("EDIT" or "VIEW") and the reference date its value lists are read at.
 */
package kd.bos.ext.hr.ruleengine.controls;

import kd.bos.form.control.Control;

public class RuleResult extends Control {

    public void setValue(String value) {
        setState("value", value);
    }

    public String getValue() {
        return (String) getState().get("value");
    }

    public void setScene(String sceneId) {
        setState("scene", sceneId);
    }

    public void setPageState(String pageState) {
        setState("pageState", pageState);
    }

    public void setDate(String date) {
        setState("date", date);
    }
}
