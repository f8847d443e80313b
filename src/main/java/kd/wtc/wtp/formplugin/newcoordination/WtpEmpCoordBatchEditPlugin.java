/*
 * Restricts the base-data pickers in the entryentity grid by the focused row's administrative
 * organisation, and shows qf_qf only when the QT formula grayscale switch is on. initialize stores
 * a field-to-full-key map as JSON in the page cache. registerListener and beforeF7Select both read
 * that map back, so they depend on the cache entry having been stored. Only grid fields whose
 * mapped full key ends in ".id" get the F7 listener. When a picker opens, the row's adminorg is
 * turned into an org id, and that org's field filters are appended to the picker list.
 */
package kd.wtc.wtp.formplugin.newcoordination;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCGrayscaleUtils;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtp.business.newcoordination.WtpEmployeeCoordHelper;

/**
 * @Description 汇总核算单据新增行编辑插件
 */
public final class WtpEmpCoordBatchEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void initialize() {
        Map<String, String> fieldToFullKeyMap = WtpEmployeeCoordHelper.getFieldToFullKeyMap();
        // The map is stored as a JSON string so that later events of the same page can rebuild it
        // from the cache.
        this.getView().getPageCache().put("empcoordverifbillFullKey", SerializationUtils.toJsonString(fieldToFullKeyMap));
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // 注册分录控件 F7选择之前
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        List<FieldEdit> entryFields = entryGrid.getFieldEdits();
        List<String> propertyNames = new ArrayList<>(entryFields.size());
        for (FieldEdit entryField : entryFields) {
            propertyNames.add(entryField.getKey());
        }
        String fullKeyMapStr = this.getView().getPageCache().get("empcoordverifbillFullKey");
        // An empty cache entry means no map was stored, so no field gets a listener and every
        // picker opens unfiltered.
        if (WTCStringUtils.isEmpty(fullKeyMapStr)){
            return;
        }
        Map<String, String> fieldToFullKeyMap = SerializationUtils.fromJsonString(fullKeyMapStr, Map.class);
        // 按需注册
        for (String propertyName : propertyNames) {
            // 判断在新增行字段映射里面是否有该字段，且以 .id 结尾
            if (fieldToFullKeyMap.containsKey(propertyName) && fieldToFullKeyMap.get(propertyName).endsWith(".id")) {
                BasedataEdit basedataEdit = getControl(propertyName);
                // A grid field name may have no matching control, so a null result is skipped
                // rather than registered.
                if (null != basedataEdit) {
                    basedataEdit.addBeforeF7SelectListener(this);
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        BasedataEdit basedataEdit = (BasedataEdit) beforeF7SelectEvent.getSource();
        String key = basedataEdit.getKey();
        // Only keys containing exactly one underscore continue; for example "x_y" passes, while
        // "xy" or "x_y_z" returns without adding filters.
        String[] splitKeys = WTCStringUtils.split(key, '_');
        if (null == splitKeys || splitKeys.length != 2) {
            return;
        }
        // 获取当前焦点单元格行索引
        int currentFocusRow = getCurrentFocusRowsIndex();
        // With no focused row there is no row to filter by, so the picker opens with its default
        // list.
        if (currentFocusRow == -1) {
            return;
        }
        String fullKeyMapStr = this.getView().getPageCache().get("empcoordverifbillFullKey");
        if (WTCStringUtils.isEmpty(fullKeyMapStr)){
            return;
        }
        Map<String, String> fieldToFullKeyMap = SerializationUtils.fromJsonString(fullKeyMapStr, Map.class);
        // The map is read again here, and a key missing from it leaves the picker unfiltered.
        if(!fieldToFullKeyMap.containsKey(key)){
            return;
        }
        String fullkey = fieldToFullKeyMap.get(key);
        // 行信息过滤
        long adminorgId = this.getModel().getEntryRowEntity("entryentity", currentFocusRow).getLong("adminorg.id");
        long org = WtpEmployeeCoordHelper.getOrgIdByEmpPosOrgRel(adminorgId);
        // 按需添加过滤
        Map<String, List<QFilter>> fieldFilterMap = WtpEmployeeCoordHelper.matchFilesForField(Lists.newArrayList(fullkey), org, "");
        // Falls back to an empty list when the helper returns nothing for this full key, so an
        // unmatched field adds no filters.
        List<QFilter> qFilters = fieldFilterMap.getOrDefault(fullkey, Collections.emptyList());
        if (WTCCollections.isNotEmpty(qFilters)) {
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // The filters are appended to the list parameter's existing QFilter list rather than
            // replacing it.
            listShowParameter.getListFilterParameter().getQFilters().addAll(qFilters);
        }
    }

    /**
     * 获取当前分录焦点行 行索引
     */
    public int getCurrentFocusRowsIndex() {
        // Reads the grid state through the client view proxy; when several rows have focus only
        // the first index is used, and -1 signals that none has focus.
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        int[] focusRows = proxy.getEntryState("entryentity").getFocusRows();
        if (focusRows.length == 0) {
            return -1;
        }
        return focusRows[0];
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 灰度 公式 判断
        boolean isFormulaOpen = WTCGrayscaleUtils.isQTFormulaOpen();
        // qf_qf is hidden on every data bind whenever the QT formula grayscale switch is off.
        this.getView().setVisible(isFormulaOpen, "qf_qf");
    }
}
