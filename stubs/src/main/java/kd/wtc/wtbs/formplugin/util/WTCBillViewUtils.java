/*
 * Stand-in for the attendance base app's bill view helper: taking the data mutex of a record for
 * an operation, with the refusal written into the message the caller shows.
 */
package kd.wtc.wtbs.formplugin.util;

import kd.bos.mutex.DataMutex;

public final class WTCBillViewUtils {

    private WTCBillViewUtils() {
    }

    /** Takes the record's lock for the operation; when another user holds it, says so in errMsg and gives false. */
    public static boolean requireMutex(String pkId, String entityTypeId, String operation, StringBuilder errMsg) {
        DataMutex mutex = DataMutex.create();
        if (mutex.require(pkId, entityTypeId, operation)) {
            return true;
        }
        errMsg.append("The data is locked by user ").append(mutex.getLockHolder(pkId, entityTypeId, operation))
                .append(" for edit, please try again later.");
        return false;
    }
}
