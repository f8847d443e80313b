/*
 * Stand-in for the attendance apps' bill kinds, with the name a message shows for each.
 */
package kd.wtc.wtbs.common.enums.bill;

import kd.bos.dataentity.resource.ResManager;

public enum BillTypeEnum {
    EVECTIONBILL("出差", "BillTypeEnum_0");

    private final String billName;
    private final String resourceId;

    BillTypeEnum(String billName, String resourceId) {
        this.billName = billName;
        this.resourceId = resourceId;
    }

    public String getBillName() {
        return ResManager.loadKDString(billName, resourceId, "wtc-wtbs-common");
    }
}
