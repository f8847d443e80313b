/*
 * Stand-in for the platform's batch import row: the parsed data of one bill (a JSON object, base
 * data given as {"number": ...} or {"importprop": key, key: value}) and the sheet row it starts at.
 */
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {

    private final int startRowIndex;
    private final JSONObject data;

    public ImportBillData(int startRowIndex, JSONObject data) {
        this.startRowIndex = startRowIndex;
        this.data = data;
    }

    public JSONObject getData() {
        return data;
    }

    public int getStartRowIndex() {
        return startRowIndex;
    }
}
