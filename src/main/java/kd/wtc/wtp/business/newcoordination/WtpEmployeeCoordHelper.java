/*
 * Supports attendance employee change coordination. A fixed, ordered map links coordination
 * confirm fields to attendance file properties, and getFieldToFullKeyMap hands out copies so the
 * shared map is never altered. Separate helpers find the business org of an administrative org and
 * build per-property filters that limit selectable base data by enablement, creating org and a
 * reference date.
 */
package kd.wtc.wtp.business.newcoordination;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.util.WTCStringUtils;

/**
 * 考勤员工变动协同助手：协同确认单字段与考勤档案属性的对应关系，以及按业务组织过滤可选的基础资料。
 */
public final class WtpEmployeeCoordHelper {

    /**
     * 协同确认单字段（参数标识_字段）-> 考勤档案上的完整属性；以 .id 结尾的是基础资料。
     */
    private static final Map<String, String> FIELD_TO_FULL_KEY;

    static {
        // LinkedHashMap keeps the order below, and the copies returned to callers keep it too.
        Map<String, String> map = new LinkedHashMap<>(16);
        // 排班制度
        map.put("ws_ws", "ws.id");
        // 考勤周期
        map.put("period_period", "period.id");
        // 取卡规则
        map.put("card_card", "card.id");
        // 考勤方式
        map.put("mode_mode", "mode");
        // 时区
        map.put("tz_tz", "tz.id");
        // 休假方案
        map.put("vp_vp", "vp.id");
        // 定额方案
        map.put("qt_qt", "qt.id");
        // 出差方案
        map.put("tp_tp", "tp.id");
        // 加班方案
        map.put("otp_otp", "otp.id");
        // 异常方案
        map.put("ex_ex", "ex.id");
        // 补签方案
        map.put("ad_ad", "ad.id");
        // 定额公式方案
        map.put("qf_qf", "qf.id");
        // Only mode maps to a plain property; every other entry ends in .id, so those entries get
        // filters in matchFilesForField.
        FIELD_TO_FULL_KEY = map;
    }

    private WtpEmployeeCoordHelper() {
    }

    /**
     * 协同确认单字段与考勤档案属性的映射（返回副本）
     */
    public static Map<String, String> getFieldToFullKeyMap() {
        return new LinkedHashMap<>(FIELD_TO_FULL_KEY);
    }

    /**
     * 行政组织所属的考勤业务组织（行政组织的 org），没有时为 0
     */
    public static long getOrgIdByEmpPosOrgRel(long adminOrgId) {
        // Zero means no admin org, so no query is run.
        if (adminOrgId == 0L) {
            return 0L;
        }
        DynamicObject adminOrg = new HRBaseServiceHelper("haos_adminorghr").queryOriginalOne("id,org.id", adminOrgId);
        // A missing admin org also yields 0, the same value that matchFilesForField reads as no
        // org limit.
        return adminOrg == null ? 0L : adminOrg.getLong("org.id");
    }

    /**
     * 按业务组织为每个基础资料属性生成可选范围：已启用、由该组织创建的资料；给出参照日期（yyyy-MM-dd）时
     * 只取该日期有效的资料。非基础资料属性（不以 .id 结尾）没有过滤。
     *
     * @param fullKeys 考勤档案属性
     * @param orgId    业务组织，0 表示不限组织
     * @param dateStr  参照日期，空表示不限日期
     * @return 属性 -> 过滤条件
     */
    public static Map<String, List<QFilter>> matchFilesForField(List<String> fullKeys, long orgId, String dateStr) {
        Map<String, List<QFilter>> result = new LinkedHashMap<>(fullKeys.size());
        Date date = parseDate(dateStr);
        for (String fullKey : fullKeys) {
            // Null keys and plain properties get no entry in the result at all, not an empty
            // filter list; e.g. [ws.id, mode] gives a map that holds only ws.id.
            if (fullKey == null || !fullKey.endsWith(".id")) {
                continue;
            }
            List<QFilter> filters = new ArrayList<>(4);
            filters.add(new QFilter("enable", "=", "1"));
            if (orgId != 0L) {
                filters.add(new QFilter("createorg.id", "=", orgId));
            }
            // Both bounds are inclusive, so a record whose bsed and bsled both equal the date
            // still matches.
            if (date != null) {
                filters.add(new QFilter("bsed", "<=", date));
                filters.add(new QFilter("bsled", ">=", date));
            }
            result.put(fullKey, filters);
        }
        return result;
    }

    /**
     * A fresh SimpleDateFormat per call avoids sharing that non-thread-safe class. Parsing starts
     * at the beginning of the text, so text after a valid date is ignored, and an unparsable
     * string becomes an IllegalArgumentException that carries the input.
     */
    private static Date parseDate(String dateStr) {
        if (WTCStringUtils.isEmpty(dateStr)) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(dateStr);
        } catch (ParseException e) {
            throw new IllegalArgumentException(dateStr, e);
        }
    }
}
