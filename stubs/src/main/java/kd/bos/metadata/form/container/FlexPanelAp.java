/*
 * Stand-in for the platform's designer metadata of a flex panel: a container laying out its items
 * in a row or a column.
 */
package kd.bos.metadata.form.container;

import java.util.Map;

import kd.bos.metadata.form.ContainerAp;

public class FlexPanelAp extends ContainerAp {

    private String direction;
    private String alignContent;
    private String alignItems;
    private String justifyContent;
    private Boolean wrap;

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setAlignContent(String alignContent) {
        this.alignContent = alignContent;
    }

    public void setAlignItems(String alignItems) {
        this.alignItems = alignItems;
    }

    public void setJustifyContent(String justifyContent) {
        this.justifyContent = justifyContent;
    }

    public void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    @Override
    protected String getType() {
        return "flexpanel";
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        put(map, "direction", direction);
        put(map, "ac", alignContent);
        put(map, "ai", alignItems);
        put(map, "jc", justifyContent);
        put(map, "wrap", wrap);
        return map;
    }
}
