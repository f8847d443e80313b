/*
 * Stand-in for the attendance base app's common history service: the data statuses of a
 * history-tracked record ("-2" temporary, "-1" discarded, "0" waiting to take effect, "1" in
 * effect, "2" expired), the filter of versions in effect today (bsed <= today <= bsled), and the
 * revise logs kept in the store's hbp_hisreviselog rows (entitynumber, opobjid, operatetype,
 * operatetime, modifycontent).
 */
package kd.wtc.wtbs.business.history.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.wtc.wtbs.common.his.ReviseLog;

import kd.bos.orm.query.QFilter;
import kd.wtc.wtbs.common.util.WTCDateUtils;

public final class WTCCommonHisService {

    private WTCCommonHisService() {
    }

    public static String getEffectedDataStatus() {
        return "1";
    }

    /** The statuses of versions that may still be edited: waiting to take effect, in effect. */
    public static List<String> getEffectDataStatus() {
        return Arrays.asList("0", "1");
    }

    /** Every data status but the temporary one. */
    public static List<String> getAllDataStatusNoTemp() {
        return Arrays.asList("-1", "0", "1", "2");
    }

    /** Versions whose effective range holds today. */
    public static QFilter getInEffectQFilter() {
        Date today = WTCDateUtils.getZeroDate(new Date());
        return new QFilter("bsed", "<=", today).and(new QFilter("bsled", ">=", today));
    }

    /** The revise logs of one kind on the given versions of an entity, by operate time. */
    public static List<ReviseLog> queryReviseLogs(String entityNumber, List<Long> opObjIds, String operateType,
            boolean newestFirst) {
        List<ReviseLog> logs = new ArrayList<>();
        QFilter[] filters = {new QFilter("entitynumber", "=", entityNumber), new QFilter("opobjid", "in", opObjIds),
            new QFilter("operatetype", "=", operateType)};
        for (DynamicObject row : Store.select("hbp_hisreviselog", filters, newestFirst ? "operatetime desc" : "operatetime")) {
            ReviseLog log = new ReviseLog();
            log.setId(row.getLong("id"));
            log.setEntityNumber(entityNumber);
            log.setOpObjId(row.getLong("opobjid"));
            log.setOperateType(operateType);
            log.setOperateTime(row.getDate("operatetime"));
            log.setModifyContent(row.getString("modifycontent"));
            logs.add(log);
        }
        return logs;
    }
}
