/*
 * Blocks the copy operation on the accounting step list when the single selected step is system
 * preset, showing an error notification and cancelling the operation. Other operations, and copy
 * with no rows or several rows selected, pass through unchanged.
 */
package kd.wtc.wtp.formplugin.web.accountsteps;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 核算步骤管理列表
 *
 */
public final class AccountStepsList extends HRDataBaseList {

    /**
     * This query helper is bound to wtp_accountsteps and reads the preset flag of the selected
     * row.
     */
    private HRBaseServiceHelper helper = new HRBaseServiceHelper("wtp_accountsteps");

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        if (HRStringUtils.equals(operateKey, "copy")) {
            ListSelectedRowCollection selectedRows = getSelectedRows();
            // The preset check runs only when exactly one row is selected; other selections are
            // not checked here.
            if (CollectionUtils.isEmpty(selectedRows) || selectedRows.size() != 1) {
                return;
            }

            // Only the issyspreset field is loaded, by primary key; a missing record leaves the
            // copy allowed.
            DynamicObject dynamicObject = helper.queryOne("issyspreset", selectedRows.get(0).getPrimaryKeyValue());
            if (dynamicObject == null) {
                return;
            }

            Boolean isSysPreset = (Boolean)dynamicObject.getBoolean("issyspreset");
            if (isSysPreset != null && isSysPreset.booleanValue()) {
                // 系统预置核算步骤不支持复制
                getView().showErrorNotification(ResManager.loadKDString("系统预置核算步骤不支持复制。", "AccountStepsList_0", "wtc-wtp-formplugin", new Object[0]));
                // Cancelling stops the copy from running after the notification is shown.
                args.setCancel(true);
            }
        }
    }
}
