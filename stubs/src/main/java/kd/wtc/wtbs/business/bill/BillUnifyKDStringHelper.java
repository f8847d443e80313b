/*
 * Stand-in for the attendance base app's bill message texts used by imports.
 */
package kd.wtc.wtbs.business.bill;

import kd.bos.dataentity.resource.ResManager;

public final class BillUnifyKDStringHelper {

    private BillUnifyKDStringHelper() {
    }

    /** No usable attendance file was found for the person number. */
    public static String attErrorByPersonNum(String personNum) {
        return ResManager.loadKDString("工号“{0}”未匹配到有效的考勤档案。", "BillUnifyKDStringHelper_0", "wtc-wtbs-business", personNum);
    }
}
