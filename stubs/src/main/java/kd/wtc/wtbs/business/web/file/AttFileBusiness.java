/*
 * Stand-in for the attendance base app's attendance-file page helper: opens the detail form of a
 * file version (wtp_attfiledetail) in a new tab, passing the file's boid as attfileid and in
 * customvariables (with the version's empposorgrel), with a close callback to the opener when an
 * action id is given.
 */
package kd.wtc.wtbs.business.web.file;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;

public final class AttFileBusiness {

    public static final String DETAIL_FORM = "wtp_attfiledetail";

    private AttFileBusiness() {
    }

    public static void showAttFileDetailForm(IFormView view, IFormPlugin plugin, String actionId, Object pkId) {
        DynamicObject version = Store.find(AttFileQueryServiceImpl.ENTITY, pkId);
        Object boId = version == null ? pkId : version.get("boid");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(DETAIL_FORM);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("attfileid", boId);
        Map<String, Object> variables = new HashMap<>();
        variables.put("boid", boId);
        variables.put("id", pkId);
        if (version != null) {
            variables.put("empposorgrel", WTCDynamicObjectUtils.getBaseDataId(version, "empposorgrel"));
        }
        parameter.setCustomParam("customvariables", variables);
        if (actionId != null) {
            parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        }
        view.showForm(parameter);
    }
}
