/*
 * Stand-in for the attendance base app's import helper that ties imported bill rows to attendance
 * files. It is made with the row keys of the employee number, the date and the file reference, and
 * the entity the keys belong to ("" for each row's main entity). A row that gives an employee
 * number and a date but no file number gets, as its file, the usable file of that employee whose
 * attendance period (startdate to enddate) holds the date, in its current version; when no file or
 * several files qualify, the row is left as it is and, if an import log is given, an error is
 * written for it.
 */
package kd.wtc.wtbs.business.bill;

import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.orm.query.QFilter;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;

public class BillImportMatchAttFileService {

    private final String empNumberKey;
    private final String dateKey;
    private final String attFileKey;
    private final String entityId;

    public BillImportMatchAttFileService(String empNumberKey, String dateKey, String attFileKey, String entityId) {
        this.empNumberKey = empNumberKey;
        this.dateKey = dateKey;
        this.attFileKey = attFileKey;
        this.entityId = entityId;
    }

    /** Fills each row's file from its employee number and date. */
    public void setSourceDataAttFileNum(List<ImportBillData> billDatas, ImportLog importLog) {
        for (ImportBillData billData : billDatas) {
            match(billData, importLog);
        }
    }

    /** The same match for schedule rows, whose date is the schedule's start date. */
    public void setSourceDataAttFileNumForScheduleImport(List<ImportBillData> billDatas, ImportLog importLog) {
        setSourceDataAttFileNum(billDatas, importLog);
    }

    private void match(ImportBillData billData, ImportLog importLog) {
        JSONObject data = billData.getData();
        JSONObject row = data == null ? null
                : data.getJSONObject(entityId == null || entityId.isEmpty() ? billData.getMainEntityId() : entityId);
        if (row == null) {
            return;
        }
        Object file = row.get(attFileKey);
        if (file instanceof JSONObject && ((JSONObject) file).getString("number") != null) {
            return;
        }
        String empNumber = row.getString(empNumberKey);
        Date date = row.getDate(dateKey);
        if (empNumber == null || empNumber.isEmpty() || date == null) {
            return;
        }
        List<DynamicObject> files = Store.select("wtp_attfilebase", new QFilter[] {
            new QFilter("employee.empnumber", "=", empNumber), new QFilter("usablestatus", "in", new String[] {"0", "-1"}),
            new QFilter("startdate", "<=", date), new QFilter("enddate", ">=", date),
            new QFilter("iscurrentversion", "=", Boolean.TRUE)}, null);
        if (files.size() == 1) {
            JSONObject attFile = new JSONObject();
            attFile.put("number", files.get(0).getString("number"));
            attFile.put("$imptattr", "number");
            row.put(attFileKey, attFile);
        } else if (importLog != null) {
            importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(),
                    BillUnifyKDStringHelper.attErrorByPersonNum(empNumber));
        }
    }
}
