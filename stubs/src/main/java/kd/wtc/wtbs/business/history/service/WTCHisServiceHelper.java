/*
 * Stand-in for the attendance base app's history helper: filters on the version fields of a
 * history-tracked record (iscurrentversion, datastatus, and an effective date range given by a
 * start and an end field), and the version fields a copy between versions leaves out.
 */
package kd.wtc.wtbs.business.history.service;

import java.util.Arrays;
import java.util.Date;

import kd.bos.orm.query.QFilter;

public final class WTCHisServiceHelper {

    private WTCHisServiceHelper() {
    }

    /** Versions that are not discarded and not temporary: waiting, in effect or expired. */
    public static QFilter dataStatusValidQFilter() {
        return new QFilter("datastatus", "in", Arrays.asList("0", "1", "2"));
    }

    /** The end date of an open-ended version: 2999-12-31. */
    public static Date getMaxEndDate() {
        return kd.wtc.wtbs.common.util.WTCDateUtils.getMaxEndDate();
    }

    /** The version fields that are never copied from one version to another. */
    public static java.util.Set<String> getHisIgnoreKeysSet() {
        return new java.util.HashSet<>(Arrays.asList("id", "boid", "iscurrentversion", "datastatus", "sourcevid",
                "bsed", "bsled", "firstbsed", "hisversion", "createtime", "modifytime", "creator", "modifier"));
    }

    /** Versions whose status field holds none of the statuses. */
    public static QFilter statusNotInQFilter(String field, String[] statuses) {
        return new QFilter(field, "not in", Arrays.asList(statuses));
    }

    public static QFilter isCurrentVersion(boolean current) {
        return new QFilter("iscurrentversion", "=", current);
    }

    /** Versions whose range [startField, endField] meets [startDate, endDate]; an open side is not checked. */
    public static QFilter getDateQFilter(Date startDate, Date endDate, String startField, String endField) {
        QFilter filter = new QFilter("1", "=", 1);
        if (endDate != null) {
            filter.and(new QFilter(startField, "<=", endDate));
        }
        if (startDate != null) {
            filter.and(new QFilter(endField, ">=", startDate));
        }
        return filter;
    }
}
