/*
 * Stand-in for the platform's cached data set: the rows of a query kept under a cache id, read back
 * a page at a time.
 */
package kd.bos.algo;

import java.util.List;

public interface CachedDataSet {

    String getCacheId();

    int getRowCount();

    /** The rows from start, at most limit of them. */
    List<Row> getList(int start, int limit);
}
