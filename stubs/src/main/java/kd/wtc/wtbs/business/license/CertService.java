/*
 * Stand-in for the licence server as the attendance base app asks it. There is no licence here:
 * every check refuses (forbidden, not effective) and says so through the licence notice page.
 */
package kd.wtc.wtbs.business.license;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.hr.hbp.bussiness.cert.HRCertNoticeTypeEnum;

public final class CertService {

    public static final String FORBIDDEN = "forbidden";
    public static final String SHOW_MESSAGE = "showMessage";

    private CertService() {
    }

    private static String refusal() {
        return ResManager.loadKDString("没有可用的考勤许可，请联系管理员。", "CertService_0", "wtc-wtbs-business");
    }

    /** Licences for the persons: always forbidden, with the notice to show under "msg". */
    public static Map<String, Object> certControlOfAttPerson(String appId, String entity, Set<Long> personIds,
            CertControlType type) {
        Map<String, String> msg = new HashMap<>();
        msg.put("infoType", HRCertNoticeTypeEnum.ERROR.getName());
        msg.put("message", refusal());
        msg.put(SHOW_MESSAGE, Boolean.FALSE.toString());
        Map<String, Object> result = new HashMap<>();
        result.put(FORBIDDEN, Boolean.TRUE);
        result.put("msg", msg);
        return result;
    }

    /**
     * Whether the licence lets a person change go on: never; the notice page is shown and the
     * previous employee is put back (with no change event).
     */
    public static boolean checkEfftive(ChangeData changeData, IFormView view, IDataModel model) {
        view.showForm(HRCertCommonHelper.getFormShowParameter(HRCertNoticeTypeEnum.ERROR.getName(), null, refusal()));
        model.beginInit();
        model.setValue("employee", changeData.getOldValue());
        model.endInit();
        view.updateView("employee");
        return false;
    }
}
