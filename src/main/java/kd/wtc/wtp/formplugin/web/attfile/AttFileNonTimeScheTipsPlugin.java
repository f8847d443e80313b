/*
 * List plugin that, before data binding, shows the text tip configured for wtp_attfilenontimesche.
 */
package kd.wtc.wtp.formplugin.web.attfile;

import java.util.EventObject;

import kd.bos.list.plugin.AbstractListPlugin;
import kd.wtc.wtbs.formplugin.util.WTCFormUtils;

/**
 *
 * @Description 非排班人员档案列表,设置文本提醒.
 */
public final class AttFileNonTimeScheTipsPlugin extends AbstractListPlugin {

    @Override
    public void beforeBindData(EventObject obj) {
        super.beforeBindData(obj);
        WTCFormUtils.setTips(this.getView(), "wtp_attfilenontimesche");
    }
}
