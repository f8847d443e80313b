/*
 * Runs before import validation and fills in missing dates on each import row's main entity JSON
 * in place, so validation sees complete date pairs.
 */
package kd.wtc.wtp.business.attfile.schedule;


import com.alibaba.fastjson.JSONObject;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;
import kd.wtc.wtbs.common.util.WTCDateUtils;

/**
 * 档案计划导入前置处理
 */
public class AttFileScheduleImportPreService {

    /**
     * 补全导入行的计划日期：未填开始日期而填了生效日期的，开始日期取生效日期；
     * 有开始日期而未填结束日期的，结束日期取最大结束日期。
     *
     * @param args 校验前事件参数
     */
    public void fillDateIfAbsent(BeforeValidateEventArgs args) {
        for (ImportBillData billData : args.getBillDatas()) {
            JSONObject data = billData.getData();
            // Rows without data or without a main entity object are skipped and left unchanged.
            JSONObject row = data == null ? null : data.getJSONObject(billData.getMainEntityId());
            if (row == null) {
                continue;
            }
            // The start date is filled first, so a row with only an effective date bsed also gets
            // an end date in the next step.
            if (row.get("startdate") == null && row.get("bsed") != null) {
                row.put("startdate", row.get("bsed"));
            }
            if (row.get("startdate") != null && row.get("enddate") == null) {
                // The end date is written as a yyyy-MM-dd string, matching imported text values
                // rather than a Date object.
                row.put("enddate", WTCDateUtils.date2Str(WTCHisServiceHelper.getMaxEndDate(), "yyyy-MM-dd"));
            }
        }
    }
}
