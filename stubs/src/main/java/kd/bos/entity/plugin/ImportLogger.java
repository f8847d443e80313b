/*
 * Stand-in for the platform's import logger: the row error logs of a batch import, kept by the
 * row's start index so a run or test can read which rows were refused and why.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ImportLogger {

    /** One message logged against a row. */
    public static class ImportLog {
        private final String message;

        public ImportLog(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return message;
        }
    }

    private Map<Integer, List<ImportLog>> logCache = new TreeMap<>();

    /** Starts the row's list of messages with this one, or adds it to the list. */
    public void log(int rowIndex, String message) {
        logCache.computeIfAbsent(rowIndex, k -> new ArrayList<>()).add(new ImportLog(message));
    }

    public Map<Integer, List<ImportLog>> getLogCache() {
        return logCache;
    }

    public void setLogCache(Map<Integer, List<ImportLog>> logCache) {
        this.logCache = logCache;
    }
}
