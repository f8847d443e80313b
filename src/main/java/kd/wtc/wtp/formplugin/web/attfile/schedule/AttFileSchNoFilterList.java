/*
 * Sets the text of panel flexpanelap2 to the caption the page was opened with, so the heading
 * follows whatever caption the caller supplied.
 */
package kd.wtc.wtp.formplugin.web.attfile.schedule;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;

public final class AttFileSchNoFilterList extends AbstractFormPlugin {

    /**
     * The constant LOG.
     */
    private static final Log LOG = LogFactory.getLog(AttFileSchNoFilterList.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setCaption();
    }

    /**
     * 动态修改页面标签
     */
    private void setCaption() {
        String caption = this.getView().getFormShowParameter().getCaption();
        // A null or empty caption leaves the panel's designed text. Otherwise a one-entry map
        // carries the "text" property, wrapped as a LocaleString, which updateControlMetadata
        // applies to the panel.
        if (HRStringUtils.isNotEmpty(caption)) {
            Map<String, Object> map = new HashMap<>(1);
            map.put("text", new LocaleString(caption));
            this.getView().updateControlMetadata("flexpanelap2", map);
        }
    }

}
