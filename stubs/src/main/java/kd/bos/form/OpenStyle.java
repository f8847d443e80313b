/*
 * Stand-in for the platform open style of a form: how it is shown and where.
 */
package kd.bos.form;

import java.io.Serializable;
import java.util.Map;

public class OpenStyle implements Serializable {

    private static final long serialVersionUID = 1L;
    private ShowType showType = ShowType.MainNewTabPage;
    private String targetKey;
    private FloatingDirection floatingDirection;
    private Map<String, Object> inlineStyleCss;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public Object getInlineStyleCss() {
        return inlineStyleCss;
    }

    public void setInlineStyleCss(StyleCss css) {
        this.inlineStyleCss = css == null ? null : css.toMap();
    }

    public FloatingDirection getFloatingDirection() {
        return floatingDirection;
    }

    public void setFloatingDirection(FloatingDirection floatingDirection) {
        this.floatingDirection = floatingDirection;
    }
}
