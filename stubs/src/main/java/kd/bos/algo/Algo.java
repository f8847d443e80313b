/*
 * Stand-in for the platform's data-set engine: it makes a data set of rows and keeps cached data
 * sets in memory by cache id, until removed. Asking for an id it does not hold fails, as an
 * expired cache does.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Algo {

    private static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

    private Algo() {
    }

    public static DataSet createDataSet(List<Row> rows) {
        List<Row> copy = Collections.unmodifiableList(new ArrayList<>(rows));
        return new DataSet() {
            @Override
            public Iterator<Row> iterator() {
                return copy.iterator();
            }

            @Override
            public CachedDataSet cache(CacheHint hint) {
                String id = UUID.randomUUID().toString();
                CachedDataSet cached = new CachedDataSet() {
                    @Override
                    public String getCacheId() {
                        return id;
                    }

                    @Override
                    public int getRowCount() {
                        return copy.size();
                    }

                    @Override
                    public List<Row> getList(int start, int limit) {
                        int from = Math.min(Math.max(start, 0), copy.size());
                        int to = limit < 0 ? copy.size() : Math.min(copy.size(), from + limit);
                        return new ArrayList<>(copy.subList(from, to));
                    }
                };
                CACHE.put(id, cached);
                return cached;
            }

            @Override
            public void close() {
                // rows are held in memory: nothing to release
            }
        };
    }

    public static CachedDataSet getCacheDataSet(String cacheId) {
        CachedDataSet cached = cacheId == null ? null : CACHE.get(cacheId);
        if (cached == null) {
            throw new IllegalStateException("no cached data set " + cacheId);
        }
        return cached;
    }

    public static void removeCacheDataSet(String cacheId) {
        if (cacheId != null) {
            CACHE.remove(cacheId);
        }
    }
}
