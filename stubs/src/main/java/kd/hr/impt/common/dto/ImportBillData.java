/*
 * Stand-in for the HR import framework's row: the parsed data of one bill, held as
 * {mainEntityId: {field: value, ...}} (base data given as {"number": ...}), the sheet rows it spans,
 * and its op type ("new" or "update"). ImportRunner (kd.hr.impt.core) builds and drives it.
 */
package kd.hr.impt.common.dto;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

public class ImportBillData {

    private final String sheetName;
    private final int startIndex;
    private final int endIndex;
    private final String mainEntityId;
    private final JSONObject data;
    private String opType;
    private final Map<String, DynamicObject> matchedBaseData = new LinkedHashMap<>();

    public ImportBillData(String sheetName, int startIndex, int endIndex, String mainEntityId, JSONObject data) {
        this.sheetName = sheetName;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.mainEntityId = mainEntityId;
        this.data = data;
    }

    public JSONObject getData() {
        return data;
    }

    public String getSheetName() {
        return sheetName;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public String getMainEntityId() {
        return mainEntityId;
    }

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    /** The base data each field of the row matched, by field key. */
    public Map<String, DynamicObject> getMatchedBaseData() {
        return matchedBaseData;
    }
}
