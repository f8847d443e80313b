/*
 * Serves as the modal picker for physical model fields. On creation it fills "entryentity" from
 * the "dynamicData" list passed by the parent. On the "confirm" operation it returns the selected
 * rows to the parent, using the same map keys it received (key, name, alias, type, length).
 */
package kd.wtc.wtp.formplugin.web.attrecordtrans;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/***
 * 转存物理模型字段展示插件
 */
public class AttRecordTransShowColPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        @SuppressWarnings("unchecked")
        List<Map<String, String>> fieldDataList = (List<Map<String, String>>) this.getView()
                .getFormShowParameter()
                .getCustomParam("dynamicData");
        if (fieldDataList == null || fieldDataList.isEmpty()) {
            return;
        }
        IDataModel model = this.getModel();
        // The "alias" value is stored in the "field" column and mapped back to "alias" on confirm.
        // "length" may be null.
        for (Map<String, String> data : fieldDataList) {
            int rowIndex = model.createNewEntryRow("entryentity");
            model.setValue("key", data.get("key"), rowIndex);
            model.setValue("name", data.get("name"), rowIndex);
            model.setValue("field", data.get("alias"), rowIndex);
            model.setValue("fieldtype", data.get("type"), rowIndex);
            model.setValue("fieldlength", data.get("length"), rowIndex);
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        if (!"confirm".equals(opKey)) {
            return;
        }
        // 获取选中的行（转为Map结构，使用select的实际字段标识key/name/alias/type/length）
        AbstractGrid grid = this.getView().getControl("entryentity");
        int[] selectedRows = grid.getEntryState().getSelectedRows();
        // With no rows selected, the form closes without returning data, so the parent's handler
        // gets null and adds nothing.
        if (selectedRows == null || selectedRows.length == 0) {
            this.getView().close();
            return;
        }
        IDataModel model = this.getModel();
        List<Map<String, String>> selectedList = new ArrayList<>();
        for (int row : selectedRows) {
            String fieldKey = (String) model.getValue("key", row);
            String fieldName = (String) model.getValue("name", row);
            String fieldField = (String) model.getValue("field", row);
            String fieldType = (String) model.getValue("fieldtype", row);
            String fieldLength = (String) model.getValue("fieldlength", row);
            // Rows without a key are left out of the result.
            if (fieldKey != null) {
                Map<String, String> item = new LinkedHashMap<>();
                item.put("key", fieldKey);
                item.put("name", fieldName);
                item.put("alias", fieldField);
                item.put("type", fieldType);
                item.put("length", fieldLength);
                selectedList.add(item);
            }
        }
        // The data is returned before the form closes, so the parent's close callback can read it.
        this.getView().returnDataToParent(selectedList);
        this.getView().close();
    }


}
