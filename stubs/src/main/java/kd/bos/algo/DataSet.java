/*
 * Stand-in for the platform's data set: the rows of a query, iterated once or cached under an id
 * (see Algo).
 */
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {

    CachedDataSet cache(CacheHint hint);

    @Override
    void close();
}
