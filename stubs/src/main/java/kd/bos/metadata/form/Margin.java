/*
 * Stand-in for the platform's designer margin of a control: top, right, bottom, left.
 */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Margin {

    private String top;
    private String right;
    private String bottom;
    private String left;

    public void setTop(String top) {
        this.top = top;
    }

    public void setRight(String right) {
        this.right = right;
    }

    public void setBottom(String bottom) {
        this.bottom = bottom;
    }

    public void setLeft(String left) {
        this.left = left;
    }

    Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("t", top);
        map.put("r", right);
        map.put("b", bottom);
        map.put("l", left);
        return map;
    }
}
