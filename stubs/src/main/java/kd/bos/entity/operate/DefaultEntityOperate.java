/*
 * Stand-in for the platform's operation metadata of an entity: the operation key and the success
 * message its metadata sets (null when none is set).
 */
package kd.bos.entity.operate;

import kd.bos.dataentity.entity.LocaleString;

public class DefaultEntityOperate {

    private final String operationKey;
    private final LocaleString successMsg;

    public DefaultEntityOperate(String operationKey, LocaleString successMsg) {
        this.operationKey = operationKey;
        this.successMsg = successMsg;
    }

    public LocaleString getSuccessMsg() {
        return successMsg;
    }
}
