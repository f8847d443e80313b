/*
 * Stand-in for the platform's designer metadata of a field's control on a form: the field it
 * shows, its back colour and whether a change fires an update event at once. Its run-time control
 * is a field editor with its key.
 */
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp {

    private Field field;
    private String backColor;
    private Boolean fireUpdEvt;

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    @Override
    protected String getType() {
        return "fieldaphtml";
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        put(map, "bc", backColor);
        put(map, "fireupdevt", fireUpdEvt);
        put(map, "field", field == null ? null : field.createEditor());
        return map;
    }

    @Override
    public Control buildRuntimeControl() {
        FieldEdit edit = new FieldEdit();
        edit.setKey(getKey());
        return edit;
    }
}
