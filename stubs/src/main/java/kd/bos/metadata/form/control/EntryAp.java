/*
 * Stand-in for the platform's designer metadata of an entry grid: whether rows show their
 * operation icons and sequence numbers.
 */
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ControlAp {

    private Boolean hasOperateIcon;
    private Boolean showSeq;

    public void setHasOperateIcon(boolean hasOperateIcon) {
        this.hasOperateIcon = hasOperateIcon;
    }

    public void setShowSeq(boolean showSeq) {
        this.showSeq = showSeq;
    }

    @Override
    protected String getType() {
        return "entrygrid";
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        put(map, "hasOperateIcon", hasOperateIcon);
        put(map, "showSeq", showSeq);
        return map;
    }
}
