/*
 * Holds back the file_modify operation on an attendance file being stopped until the user
 * confirms. The first attempt is cancelled. It then shows either a dialog listing the blocking
 * business data or a plain OK/Cancel confirm. Both callbacks set a page-cache flag and invoke
 * file_modify again. On that second pass the flag is found and cleared, and the operation
 * proceeds.
 */
package kd.wtc.wtp.formplugin.web.attfile.stopattendance;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCInteDateUtil;
import kd.wtc.wtp.business.attfile.AttFileCheckService;
import kd.wtc.wtp.business.attfile.AttFileFormUtils;
import kd.wtc.wtp.common.kdstring.AttFileKDString;

/**
 * 档案停止考勤编辑页插件
 *
 */
public final class AttFileStopAttendanceEdit extends HRDataBaseEdit {
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		
		String operateKey = ((FormOperate) args.getSource()).getOperateKey();
		// Other operations, and modifications that do not stop attendance, pass through unchanged.
		if ("file_modify".equals(operateKey)
				&& AttFileFormUtils.isStopAttendance(this.getModel().getDataEntity())) {
			// 已确认停考勤时放行本次操作
			if ("true".equals(this.getPageCache().get("stopAttendanceConfirm"))) {
				// Removing the flag makes it one-shot, so a later file_modify asks again.
				this.getPageCache().remove("stopAttendanceConfirm");
			} else {
				args.setCancel(true);
				DynamicObject pageDy = this.getModel().getDataEntity();
				long boId = this.getModel().getDataEntity().getLong("boid");
				Date startDate = pageDy.getDate("bsed");
				Date endDate = pageDy.getDate("bsled");
				// 查询业务数据防停考勤数据，并组装结果
				Map<String, Integer>
						allDataMap = new HashMap<>(16);
				// Counts blocking records per business data type for this file's bsed to bsled
				// range. A non-empty map opens the detailed dialog, and an empty one opens the
				// simple confirm.
				allDataMap = AttFileFormUtils.getCheckMap(AttFileCheckService.getInstance()
						.getStopAttCheckDataMap(Collections.singletonList(boId),false,startDate,endDate),true);
				if (WTCCollections.isNotEmpty(allDataMap)) {
					//生成业务弹窗
					this.genShowStopAttendanceConfirmDlg(allDataMap);
				} else {
					//显示提醒弹窗
					this.getView().showConfirm(getStopAttendanceTips(), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("stopAttendance", this));
				}
			}
		}
	}

	private String getStopAttendanceTips() {
		DynamicObject dataEntity = this.getModel().getDataEntity();
		String name = dataEntity.getString("name");
		String number = dataEntity.getString("number");
		String startDateStr = WTCInteDateUtil.formatDateBySysTzAndUserFmt(dataEntity.getDate("bsed"));
		String endDateStr = WTCInteDateUtil.formatDateBySysTzAndUserFmt(dataEntity.getDate("bsled"));

		return AttFileKDString.getStopAttendanceTips(name, number, startDateStr, endDateStr);
	}

	/**
	 * 生成停考勤确认弹窗
	 * @param checkDataMap 业务数据类型及待处理条数
	 */
	private void genShowStopAttendanceConfirmDlg(Map<String, Integer> checkDataMap) {
		FormShowParameter parameter = new FormShowParameter();
		// 前端使用模态框打开
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("wtp_stopattconfirmdlg");
		//1->业务数据类型
		//2->业务数据条数
		parameter.setCustomParam("businessData", JSON.toJSONString(checkDataMap));
		//传递顶部提示数据
		parameter.setCustomParam("stopatttips", getStopAttendanceTips());
		//boid
		DynamicObject dataEntity = this.getModel().getDataEntity();
		// The dialog reads these values back to refresh its counts and to filter its jumps. The
		// dates travel as JSON text.
		parameter.setCustomParam("boid", dataEntity.getLong("boid"));
		parameter.setCustomParam("startdate", JSON.toJSONString(dataEntity.getDate("bsed")));
		parameter.setCustomParam("enddate", JSON.toJSONString(dataEntity.getDate("bsled")));
		// The close callback and the confirm callback both use the id stopAttendance, and each is
		// handled in its own method.
		parameter.setCloseCallBack(new CloseCallBack(this,"stopAttendance"));
		int entrySize = checkDataMap.size();
		resetBusiFormSize(entrySize,parameter);
		this.getView().showForm(parameter);
	}

	/**
	 * 重置弹窗大小
	 *
	 * 高度以 350px 为基数，每条分录增加 35px
	 */
	private static void resetBusiFormSize(int entrySize, FormShowParameter parameter) {
		OpenStyle style = new OpenStyle();
		StyleCss cssValue = new StyleCss();
		int highBase = 350;
		// Example: three business data types give a height of 350 + 35 × 3 = 455px, at a fixed
		// width of 643px.
		highBase = highBase + 35 * entrySize;
		cssValue.setWidth("643px");
		cssValue.setHeight(highBase+"px");
		style.setInlineStyleCss(cssValue);
		style.setShowType(ShowType.Modal);
		// This open style replaces the one set in genShowStopAttendanceConfirmDlg, which is why
		// the modal show type is set again here.
		parameter.setOpenStyle(style);
	}


	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		String callBackId = event.getCallBackId();
		// 停考勤确认提醒
		if ("stopAttendance".equals(callBackId)) {
			// Only a Yes result runs the operation again. Any other answer leaves file_modify
			// cancelled.
			if (MessageBoxResult.Yes == event.getResult()) {
				// 存入缓存
				this.getPageCache().put("stopAttendanceConfirm", "true");
				// 再次调用档案操作
				this.getView().invokeOperation("file_modify");
			}
		}
	}

	/**
	 * 封装当关闭回调的时候处理相应事件
	 *
	 * @param closedCallBackEvent 回传的参数
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String callBackId = closedCallBackEvent.getActionId();
		// 停考勤确认提醒弹窗
		if ("stopAttendance".equals(callBackId)) {
			// The dialog sends OK from its btnok button. Any other return data leaves the
			// modification cancelled.
			if (MessageBoxResult.OK == closedCallBackEvent.getReturnData()) {
				// 存入缓存
				this.getPageCache().put("stopAttendanceConfirm", "true");
				// 再次调用档案操作
				this.getView().invokeOperation("file_modify");
			}
		}
	}

}
