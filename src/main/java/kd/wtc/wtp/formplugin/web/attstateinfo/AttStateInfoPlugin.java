/*
 * Edit plugin for attendance state info that checks stored data each time the form is bound. After
 * binding, it clears account, lock and storage dates that fall before the attendance file's
 * firstbsed date. It shows an exception message when the saved record is flagged isinfoexc, and
 * hides the edit button when the file is discarded. The operation donothing_edit switches the form
 * into edit mode, and a successful save switches it back to view. The operation donothing opens
 * the history list for the same file.
 */
package kd.wtc.wtp.formplugin.web.attstateinfo;

import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.business.web.file.IAttFileQueryService;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;
import kd.wtc.wtbs.common.util.WTCInteDateUtil;
import kd.wtc.wtp.business.attfile.AttFileFormUtils;
import kd.wtc.wtp.common.kdstring.AttStateInfoKDString;

/**
 * @Description 考勤状态信息编辑插件
 */
public final class AttStateInfoPlugin extends HRDataBaseEdit {

	@Override
	public void afterBindData(EventObject eventObject) {
		super.afterBindData(eventObject);
		// The history button is made visible on every bind, whatever the file's state.
		getView().setVisible(Boolean.TRUE, "bar_viewhis");
		//清除早于考勤档案首次生效日期的核算、锁定、存储日期
		//获取考勤档案
		long attFileBoid = WTCDynamicObjectUtils.getBaseDataId(getModel().getDataEntity(), "fileboid");
		//查询考勤档案
		AttFileQueryParam queryParam = new AttFileQueryParam();
		queryParam.setProperties(AttFileQueryParam.baseProperties);
		queryParam.setBoId(attFileBoid);
		IAttFileQueryService service = AttFileQueryServiceImpl.getInstance();
		// Only the first returned file's firstbsed is used; if no file comes back, the date is
		// null and none of the three dates is cleared.
		List<DynamicObject> dynamicObjects = service.queryAttFiles(queryParam);
		Date date = CollectionUtils.isEmpty(dynamicObjects) ? null : dynamicObjects.get(0).getDate("firstbsed");
		if (date != null) {
			DynamicObject dataEntity = getModel().getDataEntity();
			Date accountDate = dataEntity.getDate("accountto");
			// The check is strict, so a date equal to firstbsed is kept; for example, an accountto
			// one day earlier is cleared, while one on the same day stays.
			if (accountDate != null && accountDate.before(date)) {
				getModel().setValue("accountto", null);
			}
			Date lockDate = dataEntity.getDate("lockto");
			if (lockDate != null && lockDate.before(date)) {
				getModel().setValue("lockto", null);
			}
			Date storageDate = dataEntity.getDate("storageto");
			if (storageDate != null && storageDate.before(date)) {
				getModel().setValue("storageto", null);
			}
		}
		
		HRBaseServiceHelper wtpServiceHelper = new HRBaseServiceHelper("wtp_attstateinfo");
		// The flag and exception dates are read from the stored wtp_attstateinfo record found by
		// fileboid, not from the form's in-memory data, so unsaved edits do not affect them.
		DynamicObject attStateInfoObject = wtpServiceHelper.loadDynamicObject(new QFilter("fileboid", "=", attFileBoid));
		boolean isInfoExc = attStateInfoObject.getBoolean("isinfoexc");
		if(isInfoExc){
			Date excStartDate = attStateInfoObject.getDate("excstartdate");
			Date excEndDate = attStateInfoObject.getDate("excenddate");
			// Both exception dates are formatted with the system time zone and the user's date
			// format before going into the message.
			String excStartDateStr = WTCInteDateUtil.formatDateBySysTzAndUserFmt(excStartDate);
			String excEndDateStr = WTCInteDateUtil.formatDateBySysTzAndUserFmt(excEndDate);
			String errMsg = AttStateInfoKDString.getErrMsg(excStartDateStr,excEndDateStr);
			((Label) getControl("errmsg")).setText(errMsg);
		}
		// The excinfo area is shown only when the flag is set, which is also the only case where
		// the errmsg label text is filled in.
		getView().setVisible(isInfoExc, new String[]{"excinfo"});
		//考勤档案已废弃时不允许修改
		String discardResultStr = AttFileFormUtils.checkAttFileIsDiscard(attFileBoid);
        // A non-empty result means the file is discarded; hiding bar_edit removes the button that
        // would start donothing_edit.
        if (HRStringUtils.isNotEmpty(discardResultStr)) {
            getView().setVisible(Boolean.FALSE, new String[]{"bar_edit"});
        }
    }

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String key = ((FormOperate) args.getSource()).getOperateKey();
		// donothing_edit only changes the view: it enables allowreaccounttime, shows the close and
		// save buttons, and sets the status to EDIT.
		if("donothing_edit".equals(key)){
			this.getView().setEnable(Boolean.TRUE, new String[]{"allowreaccounttime"});
			this.getView().setVisible(true, "bar_close1","bar_save1");
			this.getView().setStatus(OperationStatus.EDIT);
		}else if ( "donothing".equals(key) ){
			// The history list opens in a new main tab, shows only records for this form's
			// fileboid, and allows multiple selection.
			long fileBoId = WTCDynamicObjectUtils.getBaseDataId(getModel().getDataEntity(), "fileboid");
			ListShowParameter listShowParameter = new ListShowParameter();
			listShowParameter.setFormId("bos_list");
			listShowParameter.setBillFormId("wtp_attinfoconfhis");
			listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			listShowParameter.setShowTitle(false);
			ListFilterParameter listFilterParameter = new ListFilterParameter();
			listFilterParameter.setFilter(new QFilter("fileboid", "=",fileBoId));
			listShowParameter.setListFilterParameter(listFilterParameter);
			listShowParameter.setMultiSelect(true);
			this.getView().showForm(listShowParameter);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String key = afterDoOperationEventArgs.getOperateKey();
		// A null result or a failed operation leaves the status unchanged, so a failed save keeps
		// the form in edit mode.
		if ((afterDoOperationEventArgs.getOperationResult()!=null) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			if(HRStringUtils.equalsIgnoreCase("save", key)){
				// Returning to VIEW after a successful save undoes the status change made by
				// donothing_edit.
				this.getView().setStatus(OperationStatus.VIEW);
			}
		}
	}
}
