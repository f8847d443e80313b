/*
 * Stand-in for the platform's designer metadata of a label: its text is the control's name.
 */
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {

    private String labelStyle;

    public void setLabelStyle(String labelStyle) {
        this.labelStyle = labelStyle;
    }

    @Override
    protected String getType() {
        return "label";
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        put(map, "labelStyle", labelStyle);
        return map;
    }
}
