/*
 * Serves the revise page's client events, each carrying a JSON argument map. "afterShowSlideBill"
 * loads the "modify" revise logs for a file's pkId and pushes them, oldest first, to the custom
 * control. "showLogDetail" opens a log detail tab, and "showDetailVersion" opens the attendance
 * file version form. Both require an entity and a non-zero logId.
 */
package kd.wtc.wtp.formplugin.web.attfile.revise;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.business.history.service.WTCCommonHisService;
import kd.wtc.wtbs.business.web.file.AttFileBusiness;
import kd.wtc.wtbs.common.his.ReviseLog;
import kd.wtc.wtbs.common.util.third.util.ObjectUtils;

/**
 * @Description: 修订页面表单插件
 */
public final class ReviseFormPlugin extends AbstractFormPlugin {

    /**
     * Same value as HBP_REVISEPAGE.
     */
    public static final String FORM_ID = "hbp_revisepage";

    /**
     * Keys read from the event argument map, and the event names that select each branch.
     */
    public static final String ENTITY = "entity";
    public static final String LOGID = "logId";
    public static final String PARAMS = "params";
    public static final String PKID = "pkId";
    public static final String ENTITY_NUMBER = "entityNumber";
    public static final String SHOW_LOG_DETAIL = "showLogDetail";
    public static final String SHOW_DETAIL_VERSION = "showDetailVersion";
    public static final String AFTER_SHOW_SLIDE_BILL = "afterShowSlideBill";
    public static final String HBP_HISREVISELOG =  "hbp_hisreviselog";
    public static final String HBP_REVISEPAGE = "hbp_revisepage";


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void customEvent(final CustomEventArgs e) {
        String entity = "";
        Map map = new HashMap<String, Object>(16);
        // With empty event arguments the map stays empty, so every branch finds no keys and does
        // nothing.
        if (HRStringUtils.isNotEmpty(e.getEventArgs())) {
            map = JSONObject.parseObject(e.getEventArgs(), Map.class);
        }
        // This branch matches on the event key, while the other two match on the event name.
        if (AFTER_SHOW_SLIDE_BILL.equals(e.getKey())) {
            String entityNumber = "";
            String boid = null;
            String pkId = "";
            List<ReviseLog> reviseLogs = new ArrayList<>(10);
            if (map.containsKey(PARAMS)) {
                Object params = map.get(PARAMS);
                if (ObjectUtils.isNotEmpty(params)) {
                    // The nested params are serialized and parsed again to get a Map; boid, entity
                    // and pkId are cast as strings.
                    String paramsStr = JSONObject.toJSONString(params);
                    Map paramsMap = JSONObject.parseObject(paramsStr, Map.class);
                    if (paramsMap.containsKey("boid")) {
                        boid = (String) paramsMap.get("boid");
                    }
                    if (paramsMap.containsKey(ENTITY)) {
                        entityNumber = (String) paramsMap.get(ENTITY);
                    }
                    if (paramsMap.containsKey(PKID)) {
                        pkId = (String) paramsMap.get(PKID);
                    }
                }
            }
            // Entity and boid only gate the query. The query itself always targets
            // "wtp_attfilebase" "modify" logs by pkId.
            if (HRStringUtils.isNotEmpty(entityNumber) && boid != null) {
                reviseLogs = WTCCommonHisService.queryReviseLogs("wtp_attfilebase",
                        Collections.singletonList(Long.valueOf(pkId)),
                        "modify",
                        true);
                // Sorting by operate time in ascending order puts the oldest revision first.
                reviseLogs = reviseLogs.stream().sorted(Comparator.comparing(ReviseLog::getOperateTime)).collect(Collectors.toList());
            }
            // The control always receives "hisModel", which is an empty list when the gate fails.
            JSONObject params = new JSONObject();
            params.put("hisModel", reviseLogs);
            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            proxy.setEntryProperty("customcontrolap", "data", params.toJSONString());
        } else if (SHOW_LOG_DETAIL.equals(e.getEventName())) {
            long logId = getLogId(map.get(LOGID));
            if (map.containsKey(ENTITY)) {
                entity = (String) map.get(ENTITY);
            }

            // A logId of 0 means no usable id was sent, so nothing opens.
            if (HRStringUtils.isNotEmpty(entity) && 0L != logId) {
                showReviseLog(logId);
            }
        } else if (SHOW_DETAIL_VERSION.equals(e.getEventName())) {
            long logId = getLogId(map.get(LOGID));
            if (map.containsKey(ENTITY)) {
                entity = (String) map.get(ENTITY);
            }
            if (HRStringUtils.isNotEmpty(entity) && 0L != logId) {
                // 版本详情
                AttFileBusiness.showAttFileDetailForm(getView(), this, null, logId);
            }
        }
    }

    /**
     * Opens the timeline log detail for "hbp_hismodellog" in a new main tab and marks the form as
     * already authorized.
     */
    private void showReviseLog(final Long logId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hbp_timelinelogdetail");
        showParameter.setCustomParam("pkId", logId);
        showParameter.setCustomParam("entityNumber", "hbp_hismodellog");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setHasRight(true);
        getView().showForm(showParameter);
    }

    /**
     * A Long is returned as is, and a String is parsed, so "42" gives 42. Anything else, null
     * included, gives 0.
     */
    private long getLogId(final Object logId) {
        if (logId instanceof Long) {
            return (Long) logId;
        }
        if (logId instanceof String) {
            return Long.parseLong((String) logId);
        }
        return 0L;
    }
}
