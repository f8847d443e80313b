/*
 * Stand-in for the attendance base app's date range: a start and an end date, with the filter
 * that finds rows whose own [start field, end field] range meets it.
 */
package kd.wtc.wtbs.common.model;

import java.util.Date;

import kd.bos.orm.query.QFilter;

public class DateRange {

    private final Date startDate;
    private final Date endDate;

    private DateRange(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public static DateRange range(Date startDate, Date endDate) {
        return new DateRange(startDate, endDate);
    }

    /** Rows whose range, both ends included, overlaps this one, both ends included. */
    public QFilter getFilterIntersectionLCRC(String startField, String endField) {
        return new QFilter(startField, "<=", endDate).and(new QFilter(endField, ">=", startDate));
    }
}
