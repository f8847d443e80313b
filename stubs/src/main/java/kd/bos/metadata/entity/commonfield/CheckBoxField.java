/*
 * Stand-in for the platform's designer metadata of a check-box field: its show style (0 check box,
 * 1 switch).
 */
package kd.bos.metadata.entity.commonfield;

import java.util.Map;

public class CheckBoxField extends Field {

    private int showStyle;

    public void setShowStyle(int showStyle) {
        this.showStyle = showStyle;
    }

    @Override
    protected String getType() {
        return "checkbox";
    }

    @Override
    public Map<String, Object> createEditor() {
        Map<String, Object> map = super.createEditor();
        map.put("showStyle", showStyle);
        return map;
    }
}
