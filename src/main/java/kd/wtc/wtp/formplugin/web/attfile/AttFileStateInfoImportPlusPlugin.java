/*
 * Imports employee state rows and matches each one to an attendance file through the empnumber,
 * allowreaccounttime and fileboid fields. Before validation, rows are matched, and a row that
 * gives only an employee number with exactly one file gets that file as its fileboid object. A
 * custom validator runs after the built-in checks, repeats the matching with the import log, and
 * writes one row message when the employee has no files, has several, or still has no fileboid.
 */
package kd.wtc.wtp.formplugin.web.attfile;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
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

/**
 * 员工状态导入（新版）--导入插件
 */
public class AttFileStateInfoImportPlusPlugin implements HRImportPlugin {
    private static final Log LOG = LogFactory.getLog(AttFileStateInfoImportPlusPlugin.class);

    /**
     * 方法描述：校验之前
     * <p>
     * 备注：用于业务对导入模板中的数据进行批量的预处理
     */
    @Override
    public void beforeValidate(BeforeValidateEventArgs args) {
        // The matcher is built with the employee number, allowreaccounttime and fileboid field
        // keys; the null log here means matching problems are only logged by the validator's later
        // call.
        BillImportMatchAttFileService matchAttFileService = new BillImportMatchAttFileService("empnumber", "allowreaccounttime", "fileboid", "");
        matchAttFileService.setSourceDataAttFileNum(args.getBillDatas(), null);
//      工号-档案编号
        Map<String, List<String>> attByNumber = AttFileImportPlusUtil.getAttByNumber(args.getBillDatas());

        for (ImportBillData importBillData : args.getBillDatas()) {
            JSONObject data = importBillData.getData();
//            数据是否为空
            if (data == null || null == data.get(importBillData.getMainEntityId())) {
                continue;
            } else {
                JSONObject rowData = data.getJSONObject(importBillData.getMainEntityId());
//                    若档案编号字段为对象类型，并且填了加带number的对象，则不做处理
//              若员工编号和允许保准起算时间都有值说明已经精准找到了，不做下面的处理
                if((rowData.containsKey("fileboid") && rowData.get("fileboid") instanceof JSONObject&&rowData.getJSONObject("fileboid").getString("number")!=null)||
                        rowData.containsKey("empnumber")&&rowData.containsKey("allowreaccounttime")){
                }else {
                    //员工编号存在且员工仅有一份档案时，将工号转为档案对象
                    if (!rowData.containsKey("empnumber")) {
                        continue;
                    }
                    String empNumber = rowData.getString("empnumber");
                    // Example: employee "E001" with the single file ["F1"] gets fileboid set to
                    // makeAttObj("F1"); with two files, or an empty number, nothing is filled.
                    if (StringUtils.isNotEmpty(empNumber) && attByNumber.containsKey(empNumber) && attByNumber.get(empNumber).size() == 1) {
                        rowData.put("fileboid", AttFileImportPlusUtil.makeAttObj(attByNumber.get(empNumber).get(0)));
                    }
                }
            }
        }
    }
    /**
     * 方法描述：初始化校验器
     *
     * 备注：自定义校验器在基础校验之后执行
     */
    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        HRImportPlugin.super.beforeInitValidator(args);
        // The AFTER role makes this validator run once the built-in validation is done.
        args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR, new AbstractValidateHandler() {
            @Override
            public ValidatorOrderEnum setValidatorRole() {
                return ValidatorOrderEnum.AFTER;
            }

            @Override
            public void validate(List<ImportBillData> list, ImportLog importLog) {
                if (WTCCollections.isEmpty(list)) {
                    return;
                }
                // Matching is repeated with the import log, on the batch the validator receives.
                BillImportMatchAttFileService matchAttFileService = new BillImportMatchAttFileService("empnumber", "allowreaccounttime", "fileboid", "");
                matchAttFileService.setSourceDataAttFileNum(list, importLog);
//              工号-档案编号
                Map<String, List<String>> attByNumber = AttFileImportPlusUtil.getAttByNumber(list);
                for (ImportBillData importBillData : list) {
                    JSONObject data = importBillData.getData();
//                数据是否为空
                    if (data == null || null == data.get(importBillData.getMainEntityId())) {
                        continue;
                    } else {
                        JSONObject rowData = data.getJSONObject(importBillData.getMainEntityId());
                        // Rows that already hold a fileboid object with a number need no employee
                        // check.
                        if((rowData.containsKey("fileboid") && rowData.get("fileboid") instanceof JSONObject&&rowData.getJSONObject("fileboid").getString("number")!= null)){
                        }else {
//                            员工编号为空
                                if (!rowData.containsKey("empnumber") || !StringUtils.isNotEmpty(rowData.getString("empnumber"))) {
                                    continue;
                                }else {
                                    //只填员工情况：查找员工是否不存在
                                    String empNumber = rowData.getString("empnumber");
                                    // An employee number absent from the lookup gets the
                                    // empNumIsEmpty message, and the row is skipped.
                                    if (!attByNumber.containsKey(empNumber)) {
                                        importLog.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(), importBillData.getEndIndex(), AttFileImportPlusUtil.empNumIsEmpty());
                                        continue;
                                    }
                                    //只填员工情况：查找员工是否存在多条档案
                                    if (attByNumber.containsKey(empNumber) && attByNumber.get(empNumber).size() > 1) {
                                        importLog.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(), importBillData.getEndIndex(), AttFileImportPlusUtil.attErrByEmpNum());
                                        continue;
                                    }else {
                                        //如果空，则没有可匹配到的员工档案，在导入日志中输出报错信息
                                        if(rowData.get("fileboid") == null) {
                                        importLog.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(), importBillData.getEndIndex(),
                                            BillUnifyKDStringHelper.attErrorByPersonNum(empNumber));
                                        }
                                    }
                                }
                            }
                    }
                }
            }
        });
    }
}
