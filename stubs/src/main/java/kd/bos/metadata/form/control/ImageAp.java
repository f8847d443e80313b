/*
 * Stand-in for the platform's designer metadata of an image control: its picture and corner radius.
 */
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class ImageAp extends ControlAp {

    private String imageKey;
    private String radius;

    public String getImageKey() {
        return imageKey;
    }

    public void setImageKey(String imageKey) {
        this.imageKey = imageKey;
    }

    public void setRadius(String radius) {
        this.radius = radius;
    }

    @Override
    protected String getType() {
        return "image";
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        put(map, "imageKey", imageKey);
        put(map, "radius", radius);
        return map;
    }
}
