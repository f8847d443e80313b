/*
 * Stand-in for the attendance base app's attendance-item filter helper: it limits attendance
 * items (wtbd_attitem) to the given data types.
 */
package kd.wtc.wtbs.business.web.attitem;

import java.util.List;

import kd.bos.orm.query.QFilter;

public final class AttItemFilterHelper {

    private AttItemFilterHelper() {
    }

    public static QFilter dataTypeFilter(List<String> dataTypes) {
        return new QFilter("datatype", "in", dataTypes);
    }
}
