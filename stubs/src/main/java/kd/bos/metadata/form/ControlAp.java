/*
 * Stand-in for the platform's designer metadata of a control: the settings a plugin gives a
 * control it builds at run time. createControl() gives them as the map the client is sent (only
 * the settings made), with the control's type.
 */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public abstract class ControlAp {

    private String id;
    private String key;
    private LocaleString name;
    private Integer index;
    private String parentId;
    private Integer fontSize;
    private Style style;
    private Integer grow;
    private Integer shrink;
    private LocaleString width;
    private LocaleString height;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public void setGrow(int grow) {
        this.grow = grow;
    }

    public void setShrink(int shrink) {
        this.shrink = shrink;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    /** The control's type as the client knows it. */
    protected abstract String getType();

    public Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", getType());
        put(map, "id", id == null ? key : id);
        put(map, "key", key);
        put(map, "name", name == null ? null : name.toString());
        put(map, "index", index);
        put(map, "parentid", parentId);
        put(map, "fs", fontSize);
        put(map, "s", style == null ? null : style.createControl());
        put(map, "grow", grow);
        put(map, "shrink", shrink);
        put(map, "w", width == null ? null : width.toString());
        put(map, "h", height == null ? null : height.toString());
        return map;
    }

    /** The run-time control this metadata builds: a control with its key. */
    public kd.bos.form.control.Control buildRuntimeControl() {
        kd.bos.form.control.Control control = new kd.bos.form.control.Control();
        control.setKey(key);
        return control;
    }

    protected static void put(Map<String, Object> map, String name, Object value) {
        if (value != null) {
            map.put(name, value);
        }
    }
}
