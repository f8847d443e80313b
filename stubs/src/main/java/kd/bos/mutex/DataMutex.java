/*
 * Stand-in for the platform's data mutex: in-memory locks on one record of an entity for one
 * operation, held by the current user. A lock another user holds refuses the request; the holder
 * may take it again; release frees it.
 */
package kd.bos.mutex;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public final class DataMutex {

    private static final Map<String, Long> LOCKS = new HashMap<>();

    private DataMutex() {
    }

    public static DataMutex create() {
        return new DataMutex();
    }

    private static String key(String dataObjId, String entityKey, String operationKey) {
        return entityKey + "/" + dataObjId + "/" + operationKey;
    }

    /** Takes the lock for the current user; false when another user holds it. */
    public boolean require(String dataObjId, String entityKey, String operationKey) {
        synchronized (LOCKS) {
            long user = RequestContext.get().getCurrUserId();
            Long holder = LOCKS.putIfAbsent(key(dataObjId, entityKey, operationKey), user);
            return holder == null || holder == user;
        }
    }

    /** The user holding the lock, or null. */
    public Long getLockHolder(String dataObjId, String entityKey, String operationKey) {
        synchronized (LOCKS) {
            return LOCKS.get(key(dataObjId, entityKey, operationKey));
        }
    }

    /** Frees the lock; true when there was one. */
    public boolean release(String dataObjId, String entityKey, String operationKey) {
        synchronized (LOCKS) {
            return LOCKS.remove(key(dataObjId, entityKey, operationKey)) != null;
        }
    }
}
