/*
 * Stand-in for the attendance base app's mutex helper over the platform's data mutex
 * (kd.bos.mutex.DataMutex): locks keyed by entity, operation and data id.
 */
package kd.wtc.wtbs.common.concurrent;

import kd.bos.mutex.DataMutex;

public final class WTCMutexHelper {

    private WTCMutexHelper() {
    }

    /** Takes the lock the info names; when someone else holds it, says so in the info's message. */
    public static boolean require(WTCMutexLockInfo info) {
        kd.bos.mutex.impl.MutexLockInfo lock = info.getLockInfo();
        DataMutex mutex = DataMutex.create();
        if (mutex.require(lock.getDataObjId(), lock.getEntityNumber(), lock.getOperationKey())) {
            return true;
        }
        info.getErrorMessage().append(kd.bos.dataentity.resource.ResManager.loadKDString(
                "数据已被用户{0}锁定（{1}），请稍后再试。", "WTCMutexHelper_0", "wtc-wtbs-common",
                mutex.getLockHolder(lock.getDataObjId(), lock.getEntityNumber(), lock.getOperationKey()), lock.getOperationKey()));
        return false;
    }

    /** Frees the lock of the operation on the record; true when there was one. */
    public static boolean release(String entity, String operation, String dataId) {
        return DataMutex.create().release(dataId, entity, operation);
    }
}
