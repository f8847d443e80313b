/*
 * Checks imported attendance-file rows and looks only at rows whose op type is "new". Each of
 * those rows needs an employee under the "wtp_attfilebase" entity, and no two of them may share an
 * employee number. A failing row gets a row error log and is removed from the list.
 */
package kd.wtc.wtp.formplugin.web.attfile;

import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.wtc.wtbs.common.util.third.collect.Sets;

public class AttFileImportValidator extends AbstractValidateHandler {

    public ValidatorOrderEnum setValidatorRole() {
        // The AFTER role sets this handler's place in the validator order.
        return ValidatorOrderEnum.AFTER;
    }

    public void validate(List<ImportBillData> list, ImportLog importLog) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        Set<String> numberSets = Sets.newHashSetWithExpectedSize(list.size());
        Iterator<ImportBillData> iterator = list.iterator();

        // The nested loops read the iterator exactly once. The inner do-while skips rows whose op
        // type is not "new", and the method returns as soon as the iterator runs out.
        while (true) {
            while (true) {
                ImportBillData billData;
                do {
                    if (!iterator.hasNext()) {
                        return;
                    }

                    billData = iterator.next();
                }
                // 暂时只针对,新增数据做唯一性校验
                while (!"new"
                        .equals(billData.getOpType()));
                // 获取考勤档案主实体数据
                JSONObject fileJsonObject = billData.getData()
                        .getJSONObject("wtp_attfilebase");
                // A row with no main-entity data passes without any check.
                if (fileJsonObject == null) {
                    continue;
                }
                JSONObject person = fileJsonObject.getJSONObject("employee");
                if (person == null) {
                    String tips = ResManager.loadKDString("人员不能为空。", "AttFileImportPlugin_0", "wtc-wtp-formplugin");
                    importLog.writeRowLog(
                            new ImportRowErrorLog(
                                    billData.getSheetName(),
                                    billData.getStartIndex(),
                                    billData.getEndIndex(),
                                    tips,
                                    importLog));
                    // Removing through the iterator takes the row out of the list that later steps
                    // receive, without breaking the loop.
                    iterator.remove();
                    continue;
                }

                String number = person.getString("empnumber");
                if (HRStringUtils.isNotEmpty(number)) {
                    // The first row with a given number is kept, and every later row with that
                    // number is rejected. For example, if rows 3, 7 and 9 share one number, rows 7
                    // and 9 are removed. Blank numbers are never checked.
                    if (numberSets.contains(number)) {
                        String tips = ResManager.loadKDString("新增导入人员不能重复。", "AttFileImportPlugin_1", "wtc-wtp-formplugin");
                        importLog.writeRowLog(
                                new ImportRowErrorLog(
                                        billData.getSheetName(),
                                        billData.getStartIndex(),
                                        billData.getEndIndex(),
                                        tips,
                                        importLog));
                        iterator.remove();
                    } else {
                        numberSets.add(number);
                    }
                }
            }
        }
    }
}
