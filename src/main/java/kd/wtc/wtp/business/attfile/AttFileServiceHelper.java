/*
 * Singleton with two read helpers for attendance files. getAuthEmpGroupType checks the current
 * user's view right on personnel groups (hbss_empgroup) in the wtp app and, only when that right
 * exists, returns the ids of enabled business fields bound to wtp. queryAttInfoDyMap loads
 * wtp_attinfo rows that match both the given persons and the given file BO ids, and indexes them
 * by file BO id. Both methods return a new mutable collection, and an empty one rather than null
 * when nothing applies.
 */
package kd.wtc.wtp.business.attfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 考勤档案服务助手
 */
public final class AttFileServiceHelper {

    private static final AttFileServiceHelper INSTANCE = new AttFileServiceHelper();

    private AttFileServiceHelper() {
    }

    public static AttFileServiceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 当前用户可用的人员分组业务类型：已启用且适用于考勤应用（wtp）的业务领域ID，用于过滤人员分组
     * （bussinessfield in ...）；当前用户在考勤应用中没有人员分组（hbss_empgroup）的查看权限时为空。
     */
    public List<Long> getAuthEmpGroupType() {
        // The permission check runs first, so a user without the view right causes no business
        // field query at all.
        if (!PermissionServiceHelper.hasViewPermission(RequestContext.get().getCurrUserId(), "wtp", "hbss_empgroup")) {
            return new ArrayList<>(0);
        }
        DynamicObject[] fields = new HRBaseServiceHelper("hbss_bussinessfield").query("id",
                new QFilter[] {new QFilter("enable", "=", "1"), new QFilter("bizapp", "=", "wtp")});
        List<Long> ids = new ArrayList<>(fields.length);
        for (DynamicObject field : fields) {
            ids.add(field.getLong("id"));
        }
        return ids;
    }

    /**
     * 查询考勤档案的其他信息（wtp_attinfo），按档案BoId分组；同一档案多条时取第一条。
     *
     * @param employeeIds 人员ID
     * @param attFileBoIds 档案BoId
     * @param properties 查询字段（需含attfile）
     * @return 档案BoId-其他信息
     */
    public Map<Long, DynamicObject> queryAttInfoDyMap(List<Long> employeeIds, Collection<Long> attFileBoIds, String properties) {
        Map<Long, DynamicObject> result = new HashMap<>(attFileBoIds.size());
        // If either list is empty, the IN filters could match nothing, so the query is skipped.
        // The map is created before this check, so the caller still gets an empty map.
        if (employeeIds.isEmpty() || attFileBoIds.isEmpty()) {
            return result;
        }
        DynamicObject[] infos = new HRBaseServiceHelper("wtp_attinfo").query(properties,
                new QFilter[] {new QFilter("employee", "in", employeeIds), new QFilter("attfile", "in", attFileBoIds)});
        for (DynamicObject info : infos) {
            // putIfAbsent keeps the first row returned for each file BO and drops later ones. The
            // attfile value is read here, so properties must include it.
            result.putIfAbsent(info.getLong("attfile"), info);
        }
        return result;
    }
}
