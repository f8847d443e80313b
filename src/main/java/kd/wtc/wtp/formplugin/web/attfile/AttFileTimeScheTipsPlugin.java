/*
 * Shows the configured tips for "wtp_attfiletimesche" on this list every time it binds data.
 */
package kd.wtc.wtp.formplugin.web.attfile;

import java.util.EventObject;

import kd.bos.list.plugin.AbstractListPlugin;
import kd.wtc.wtbs.formplugin.util.WTCFormUtils;

public final class AttFileTimeScheTipsPlugin extends AbstractListPlugin {

    /**
     * 提示维护
     *
     * @param obj BeforeBindDataEvent
     */
    @Override
    public void beforeBindData(EventObject obj) {
        super.beforeBindData(obj);
        WTCFormUtils.setTips(this.getView(), "wtp_attfiletimesche");
    }
}
