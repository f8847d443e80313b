/*
 * Stand-in for the HR rule engine's rule-condition control: it keeps the condition JSON a user
 * edits in it (a RuleConditionInfo), the scene and policy its fields come from, its page state
 * ("EDIT" or "VIEW") and the reference date its field lists are read at.
 */
package kd.bos.ext.hr.ruleengine.controls;

import kd.bos.form.control.Control;

public class RuleCondition extends Control {

    public void setValue(String value) {
        setState("value", value);
    }

    public String getValue() {
        return (String) getState().get("value");
    }

    public void setScene(String sceneId) {
        setState("scene", sceneId);
    }

    public void setPolicy(String policyId) {
        setState("policy", policyId);
    }

    public void setPageState(String pageState) {
        setState("pageState", pageState);
    }

    public void setDate(String date) {
        setState("date", date);
    }
}
