/*
 * After the resigrollback operation finishes on this list, shows any warning text the operation
 * put in its custom data under rollbackFileOnly, then reloads the list when the operation
 * succeeded.
 */
package kd.wtc.wtp.formplugin.web.attfile;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.wtc.wtbs.common.util.third.util.StringUtils;

/**
 * description: 离职回退插件
 */
public final class AttFileBaseResignRollBackList extends HRDataBaseList {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult opResult = args.getOperationResult();
        if ("resigrollback".equals(args.getOperateKey()) && (opResult != null)) {
            if (opResult.getCustomData() != null){
                String warnMsg = opResult.getCustomData().get("rollbackFileOnly");
                if(StringUtils.isNotEmpty(warnMsg)){
                    this.getView().showTipNotification(warnMsg);
                }
            }
            // The refresh runs only on success and only when the view is a ListView, so a failed
            // rollback leaves the shown rows unchanged.
            if(opResult.isSuccess() && this.getView() instanceof ListView){
                ((ListView)this.getView()).refresh();
            }
        }
    }


}
