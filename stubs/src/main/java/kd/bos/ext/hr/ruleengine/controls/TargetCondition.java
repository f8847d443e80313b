/*
 * Stand-in for the HR rule engine's target-condition control: it holds its condition JSON (the
 * value a user edits in it) and the reference date its field lists are read at.
 */
package kd.bos.ext.hr.ruleengine.controls;

import kd.bos.form.control.Control;

public class TargetCondition extends Control {

    public void setValue(String value) {
        setState("value", value);
    }

    public String getValue() {
        return (String) getState().get("value");
    }

    public void setDate(String date) {
        setState("date", date);
    }
}
