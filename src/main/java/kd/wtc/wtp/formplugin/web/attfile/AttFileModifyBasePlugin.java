/*
 * Edit form for an attendance file that hides the change button for files whose usablestatus is
 * -1. It returns the view to read-only mode after a refresh or after a successful file_modify.
 */
package kd.wtc.wtp.formplugin.web.attfile;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * <p><strong>档案信息修改界面</strong></p>
 */
public final class AttFileModifyBasePlugin extends HRDataBaseEdit {

	@Override
	public void beforeBindData(EventObject eventObject) {
		super.beforeBindData(eventObject);
		//未生效的档案不能修改
		String usableStatus = getModel().getDataEntity().getString("usablestatus");
		if("-1".equals(usableStatus)){
			getView().setVisible(Boolean.FALSE, "bar_changemodify");
		}
	}

	/**
	 * 监听修改成功后刷新页面
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		if ("refresh".equals(operateKey)){
			getView().setStatus(OperationStatus.VIEW);
		}
		// The result is null-checked first. A successful file_modify sets the view status and then
		// invokes refresh, which also goes through the refresh branch above.
		if (afterDoOperationEventArgs.getOperationResult() != null && afterDoOperationEventArgs.getOperationResult().isSuccess() && "file_modify".equals(operateKey)) {
			getView().setStatus(OperationStatus.VIEW);
			getView().invokeOperation("refresh");
		}
	}
}
