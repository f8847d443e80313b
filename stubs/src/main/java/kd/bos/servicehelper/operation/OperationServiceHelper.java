/*
 * Stand-in for the platform's server-side operation call: runs an operation of an entity on the
 * records with the given primary keys, as kd.bos.mvc.Operations does for a list with those rows
 * selected, and gives its result.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.Operations;
import kd.bos.mvc.list.ListView;

public final class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entity, Object[] pks, OperateOption option) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(entity);
        ListView records = new ListView(FormHost.current(), parameter);
        records.select(pks);
        return Operations.run(operationKey, records, option);
    }
}
