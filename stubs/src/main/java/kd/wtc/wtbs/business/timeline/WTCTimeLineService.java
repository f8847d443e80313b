/*
 * Stand-in for the attendance base app's timeline service: the version of a record that holds a
 * date, by its startdate and enddate (an empty end is open).
 */
package kd.wtc.wtbs.business.timeline;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public final class WTCTimeLineService {

    private static final WTCTimeLineService INSTANCE = new WTCTimeLineService();

    private WTCTimeLineService() {
    }

    public static WTCTimeLineService getInstance() {
        return INSTANCE;
    }

    public DynamicObject getVersionDy(Date date, List<DynamicObject> versions) {
        if (date == null) {
            return null;
        }
        for (DynamicObject version : versions) {
            Date start = version.getDate("startdate");
            Date end = version.getDate("enddate");
            if ((start == null || !start.after(date)) && (end == null || !end.before(date))) {
                return version;
            }
        }
        return null;
    }
}
