/*
 * Matches attendance files to imported rows by employee number and "qtearliestdate" through
 * BillImportMatchAttFileService, then fills in or checks each row's "attfile". beforeValidate runs
 * the match with no log. For rows that still lack a file and have an employee number but no date,
 * it assigns the employee's file when there is exactly one candidate. A custom validator,
 * registered to run after the standard ones, repeats the match with the import log. It reports
 * rows left without a file and rows whose file number is already used by an earlier row.
 */
package kd.wtc.wtp.formplugin.web.attfile;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.common.dto.WriteRowLogParam;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.wtc.wtbs.business.bill.BillImportMatchAttFileService;
import kd.wtc.wtbs.business.bill.BillUnifyKDStringHelper;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtp.formplugin.web.attfile.util.AttFileImportPlusUtil;

/* @Description 考勤档案导入插件
 */
public class AttFileInfoImportPlusPlugin implements HRImportPlugin {
    private static final Log LOG = LogFactory.getLog(AttFileInfoImportPlusPlugin.class);


    public void beforeValidate(BeforeValidateEventArgs args) {

        BillImportMatchAttFileService attFileService = new BillImportMatchAttFileService("empnumber", "qtearliestdate",
                "attfile", "");

        // A null log means match failures are not recorded at this stage; the validator reruns the
        // match with the log.
        attFileService.setSourceDataAttFileNum(args.getBillDatas(), null);

        // The map lists the candidate file values for each employee number in the batch; its size
        // per employee decides whether a file can be filled in automatically.
        Map<String, List<String>> attByNumber = AttFileImportPlusUtil.getAttByNumber(args.getBillDatas());

        for (ImportBillData importBillData : args.getBillDatas()) {
            JSONObject data = importBillData.getData();
            if (data == null || null == data.get(importBillData.getMainEntityId())) {
                continue;
            }
            JSONObject rowData = data.getJSONObject(importBillData.getMainEntityId());
            // A row is skipped if it already has an attfile object with a number, if it has both
            // an employee number and "qtearliestdate" (left to the date-based match), or if it has
            // no employee number at all.
            if ((rowData.containsKey("attfile") && rowData.get("attfile") instanceof JSONObject && rowData.getJSONObject("attfile").getString("number") != null)
                    || (rowData.containsKey("empnumber") && rowData.containsKey("qtearliestdate"))
                    || !rowData.containsKey("empnumber")) {
                continue;
            }

            String empNumber = rowData.getString("empnumber");
            // A file is filled in only when the employee has exactly one candidate. Zero or
            // several candidates are left for the validator to report.
            if (StringUtils.isNotEmpty(empNumber) && attByNumber.containsKey(empNumber) && attByNumber.get(empNumber).size() == 1) {
                rowData.put("attfile", AttFileImportPlusUtil.makeAttObj(attByNumber.get(empNumber).get(0)));
            }
        }
    }

    /**
     * 导入之前初始化校验器
     *
     * @param args 参数
     */
    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        HRImportPlugin.super.beforeInitValidator(args);
        // 添加自定义校验器,校验考勤档案匹配结果
        args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR, new AbstractValidateHandler() {
            public ValidatorOrderEnum setValidatorRole() {
                return ValidatorOrderEnum.AFTER;
            }

            public void validate(List<ImportBillData> list, ImportLog importLog) {
                if (WTCCollections.isEmpty(list)) {
                    return;
                }
                BillImportMatchAttFileService attFileService = new BillImportMatchAttFileService("empnumber",
                        "qtearliestdate", "attfile", "");

                // The match is rerun here with the log, so rows that still cannot be matched are
                // recorded against the import.
                attFileService.setSourceDataAttFileNum(list, importLog);

                Map<String, List<String>> attByNumber = AttFileImportPlusUtil.getAttByNumber(list);

                // Maps each file number to the start index of the first row that used it, so later
                // duplicates can point back to that row.
                Map<String, String> firstRowByAttFileNum = new HashMap<>();


                for (ImportBillData importBillData : list) {
                    JSONObject data = importBillData.getData();
                    if (data == null || null == data.get(importBillData.getMainEntityId())) {
                        continue;
                    }
                    JSONObject rowData = data.getJSONObject(importBillData.getMainEntityId());
                    if (!rowData.containsKey("attfile") || !(rowData.get("attfile") instanceof JSONObject) || rowData.getJSONObject("attfile").getString("number") == null) {
                        if (rowData.containsKey("empnumber")) {
                            String empNumber = rowData.getString("empnumber");
                            // For a row without a file number: an employee with no candidates gets
                            // the empty-number message, and one with several candidates gets the
                            // ambiguity message. Otherwise the person-number error is logged, but
                            // only when "attfile" is absent. Rows without an employee number are
                            // not reported here.
                            if (StringUtils.isNotEmpty(empNumber) && !attByNumber.containsKey(empNumber)) {
                                importLog.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(), importBillData.getEndIndex(), AttFileImportPlusUtil.empNumIsEmpty());
                            } else if (StringUtils.isNotEmpty(empNumber) && attByNumber.containsKey(empNumber) && attByNumber.get(empNumber).size() > 1) {
                                importLog.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(), importBillData.getEndIndex(),
                                        AttFileImportPlusUtil.attErrByEmpNum());
                            } else if (rowData.get("attfile") == null) {
                                importLog.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(), importBillData.getEndIndex(),
                                        BillUnifyKDStringHelper.attErrorByPersonNum(empNumber));
                            }
                        }
                    } else {
                        String attFileNum = rowData.getJSONObject("attfile").getString("number");
                        // Example: rows starting at 5 and 12 both carry file F. Row 12 is logged
                        // with "5" in its message, and row 5 stays recorded as the first use of F.
                        if (firstRowByAttFileNum.containsKey(attFileNum)) {
                            importLog.writeRowLog(new WriteRowLogParam(importBillData.getSheetName(), importBillData.getStartIndex(), importBillData.getEndIndex(), importBillData.getStartIndex(), 0,
                                    AttFileImportPlusUtil.attErrRep(firstRowByAttFileNum.get(attFileNum))));
                        } else {
                            firstRowByAttFileNum.put(rowData.getJSONObject("attfile").getString("number"), importBillData.getStartIndex() + "");
                        }
                    }
                }
            }
        });
    }
}
