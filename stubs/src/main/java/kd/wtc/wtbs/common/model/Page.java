/*
 * Stand-in for the attendance base app's page of query results: the records of one page and the
 * total count the query found.
 */
package kd.wtc.wtbs.common.model;

import java.util.List;

public class Page<T> {

    private final List<T> listRecords;
    private final long total;

    public Page(List<T> listRecords, long total) {
        this.listRecords = listRecords;
        this.total = total;
    }

    public List<T> getListRecords() {
        return listRecords;
    }

    public long getTotal() {
        return total;
    }
}
