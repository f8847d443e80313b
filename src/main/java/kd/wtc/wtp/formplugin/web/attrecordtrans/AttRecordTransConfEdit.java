/*
 * Backs the edit form of an attendance-record transfer configuration, which holds a header and two
 * entries: "mainentry" for physical model fields and "itementry" for attendance items. New and
 * copied bills start with a number that carries a required prefix, and the release toolbar item is
 * only allowed once the bill's status is "C". Row-adding operations open a picker instead of
 * adding a row: a modal field picker for "mainentry" and an attendance-item list for "itementry".
 * closedCallBack routes each picker's result by action id into new rows, then assigns split-table
 * suffixes on the whole bill. Rows whose release status is "B" count as published: they cannot be
 * deleted, and they lock the header fields.
 */
package kd.wtc.wtp.formplugin.web.attrecordtrans;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtp.business.attrecordtrans.AttRecordTransConfKDString;
import kd.wtc.wtp.business.attrecordtrans.AttRecordTransGenMetadataHelper;
import kd.wtc.wtp.business.attrecordtrans.AttRecordTransService;

/**
 * <p>出勤数据转存配置单据 插件</p>
 */
public final class AttRecordTransConfEdit extends HRDataBaseEdit {

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // Seeds the number with the same prefix that propertyChanged later requires every edit of
        // "number" to keep.
        this.getModel().setValue("number", AttRecordTransGenMetadataHelper.getNumberPrefix());
        // 复制时清空分录数据
        this.clearAllEntries();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getModel().setValue("number", AttRecordTransGenMetadataHelper.getNumberPrefix());
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Registers the "tbmain" toolbar so that beforeItemClick receives its clicks.
        this.addItemClickListeners("tbmain");
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        super.itemClick(evt);
        String opKey = evt.getItemKey();
        // Only the release item is gated; every other toolbar click passes through unchanged.
        if (!"release".equals(opKey)) {
            return;
        }
        String auditStatus = (String) this.getModel().getValue("status");
        // Release is allowed only when status is "C". Cancelling the event stops the release
        // operation from running at all.
        if (!"C".equals(auditStatus)) {
            // "请将配置提交并审核，再进行发布。"
            this.getView().showTipNotification(ResManager.loadKDString("请将配置提交并审核，再进行发布。",
                    "AttRecordTransConfEdit_0", "wtc-wtte-formplugin", new Object[0]));
            evt.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        // The two new-entry operations never add a row here; they open a picker, and the rows are
        // added later in closedCallBack under the matching action id.
        switch (opKey) {
            case "mainnewentry":
                this.showMetadataPopup();
                break;
            case "itemnewentry":
                this.addItemEntry();
                break;
            case "release":
                // 发布成功后刷新界面；发布失败（OperationResult 返回 false）不刷新
                if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
                    // Reloads the form so the release statuses written by the operation are shown.
                    this.getView().updateView();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs evt) {
        super.beforeDeleteRow(evt);
        String entryName = evt.getEntryProp().getName();
        // Only these two entries are guarded; deletions in any other entry are not checked.
        if ("mainentry".equals(entryName)) {
            // 主实体流程分录：已发布状态不允许删除
            this.checkPublishedRowBeforeDelete("mainentry", "mainreleasestatus", evt);
        } else if ("itementry".equals(entryName)) {
            // 关联项目分录：已发布状态不允许删除
            this.checkPublishedRowBeforeDelete("itementry", "itemreleasestatus", evt);
        }
    }

    /**
     * 校验指定分录中已发布的行删除，若有已发布行则提示并取消删除操作
     * @param entryKey 分录标识
     * @param statusField 发布状态字段标识
     * @param evt 删除行事件
     */
    private void checkPublishedRowBeforeDelete(String entryKey, String statusField, BeforeDeleteRowEventArgs evt) {
        DynamicObjectCollection entry = this.getModel().getEntryEntity(entryKey);
        if (entry == null) {
            return;
        }
        // The indexes point into the model's entry collection. A single published row among the
        // selected ones cancels the whole deletion, not just that row.
        for (int idx : evt.getRowIndexs()) {
            if ("B".equals(entry.get(idx).getString(statusField))) {
                this.getView().showTipNotification(AttRecordTransConfKDString.releasedEntryCannotDelete());
                evt.setCancel(true);
                break;
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 若单据任意分录已存在"已发布"状态，则锁定单据头，不允许修改
        if (this.hasAnyPublishedEntry()) {
            // Once any row is published, the number, name and transfer type are read-only.
            // Changing the transfer type would otherwise clear both entries, published rows
            // included.
            this.getView().setEnable(Boolean.FALSE, "number", "name", "transtype");
        }
    }

    /**
     * 判断单据任意分录行是否存在已发布状态，若存在则需要锁定单据头
     * @return true-存在已发布行，false-全部未发布
     */
    private boolean hasAnyPublishedEntry() {
        // Uses short-circuit evaluation, so "itementry" is scanned only when "mainentry" has no
        // published row.
        return hasAnyPublished(this.getModel().getEntryEntity("mainentry"), "mainreleasestatus")
                || hasAnyPublished(this.getModel().getEntryEntity("itementry"), "itemreleasestatus");
    }

    /**
     * 判断指定分录中是否存在已发布状态的行
     * @param entry 分录实体集合
     * @param statusField 发布状态字段标识
     * @return true-存在已发布行，false-无已发布行
     */
    private boolean hasAnyPublished(DynamicObjectCollection entry, String statusField) {
        // A missing entry counts as having no published rows.
        if (entry == null) {
            return false;
        }
        for (DynamicObject row : entry) {
            if ("B".equals(row.getString(statusField))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 添加行 - 关联项目分录
     */
    private void addItemEntry() {
        String transType = (String) this.getModel().getValue("transtype");
        // The transfer type is required because it decides which item types the picker offers.
        if (WTCStringUtils.isEmpty(transType)) {
            // 未选择转存类型
            this.getView().showTipNotification(AttRecordTransConfKDString.transTypeNotSelected());
            return;
        }
        // Opens a multi-select list of "wtbd_attitem". The callback id matches the "wtbd_attitem"
        // case in closedCallBack.
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("wtbd_attitem", true);
        showParameter.setHasRight(true);
        showParameter.setCloseCallBack(new CloseCallBack(this, "wtbd_attitem"));
        showParameter.setCustomParam("isorginattitem", Boolean.TRUE);
        // 根据转存类型过滤考勤项目
        if ("A".equals(transType)) {
            showParameter.getListFilterParameter().getQFilters()
                    .add(new QFilter("itemtype", "in", new String[]{"1", "2"}));
        } else if ("B".equals(transType)) {
            showParameter.getListFilterParameter().getQFilters()
                    .add(new QFilter("itemtype", "in", new String[]{"3", "2"}));
        }
        // 排除已选的考勤项目
        final Set<Long> existingItemIds = new HashSet<>();
        Optional.ofNullable(this.getModel().getEntryEntity("itementry")).ifPresent(coll ->
                coll.forEach(row -> {
                    long id = WTCDynamicObjectUtils.getBaseDataId(row, "attitem");
                    if (id > 0L) {
                        existingItemIds.add(id);
                    }
                })
        );
        // The not-in filter is added only when there is at least one ID, so no filter is ever
        // built over an empty set.
        if (!existingItemIds.isEmpty()) {
            showParameter.getListFilterParameter().getQFilters()
                    .add(new QFilter("id", "not in", existingItemIds));
        }
        this.getView().showForm(showParameter);
    }

    /**
     * 流程分录 新建行 事件 弹出物理模型字段选单
     */
    private void showMetadataPopup() {
        String transType = (String) this.getModel().getValue("transtype");
        if (WTCStringUtils.isEmpty(transType)) {
            // 未选择转存类型
            this.getView().showTipNotification(AttRecordTransConfKDString.transTypeNotSelected());
            return;
        }
        String entityNumber;
        // Type "A" reads fields from "wtte_attrecordbase" and type "B" from "wtte_atttotalbase".
        // Any other value shows the same not-selected tip and opens nothing.
        if ("A".equals(transType)) {
            entityNumber = "wtte_attrecordbase";
        } else if ("B".equals(transType)) {
            entityNumber = "wtte_atttotalbase";
        } else {
            this.getView().showTipNotification(AttRecordTransConfKDString.transTypeNotSelected());
            return;
        }
        List<AttRecordTransService.FieldMeta> fieldMetaList =
                AttRecordTransService.getInstance().parseMetadataFields(entityNumber);
        // 排除父版原始字段
        List<AttRecordTransService.FieldMeta> parentTpl =
                AttRecordTransService.getInstance().parseMetadataFields("wtbs_bd_originalmintpl");
        // The exclusion set merges the template's field keys with the "mainproperty" values
        // already chosen. For example, if the entity parses to keys a, b and c, the template has
        // a, and "mainentry" holds b, then only c is offered.
        final Set<String> existingKeys = new HashSet<>();
        Optional.ofNullable(parentTpl).ifPresent(list -> list.forEach(meta -> existingKeys.add(meta.getKey())));
        // 排除已选的字段字段
        Optional.ofNullable(this.getModel().getEntryEntity("mainentry")).ifPresent(coll ->
            coll.forEach(row -> {
                String mp = row.getString("mainproperty");
                if (WTCStringUtils.isNotEmpty(mp)) {
                    existingKeys.add(mp);
                }
            })
        );
        // 移除排除字段
        fieldMetaList.removeIf(meta -> existingKeys.contains(meta.getKey()));
        // If nothing is left after exclusion, a tip is shown instead of an empty popup.
        if (fieldMetaList.isEmpty()) {
            // "元数据解析为空"
            this.getView().showTipNotification(AttRecordTransConfKDString.metadataParseEmpty());
            return;
        }
        // 转换为 List<Map<String, String>>
        List<Map<String, String>> fieldDataList = fieldMetaList.stream()
                .map(meta -> {
                    Map<String, String> item = new LinkedHashMap<>();
                    item.put("key", meta.getKey());
                    item.put("name", meta.getName());
                    item.put("alias", meta.getAlias());
                    item.put("type", meta.getType());
                    if (meta.getLength() != null) {
                        item.put("length", String.valueOf(meta.getLength()));
                    }
                    return item;
                })
                .collect(Collectors.toList());
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId("wtp_attrectransshowcol");
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        // The list travels as custom parameter "dynamicData", which AttRecordTransShowColPlugin
        // reads in its afterCreateNewData.
        showParam.setCustomParam("dynamicData", fieldDataList);
        showParam.setCloseCallBack(new CloseCallBack(this, "wtp_attrectransshowcol"));
        this.getView().showForm(showParam);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // Action ids match the CloseCallBack ids set when each picker was opened. When a picker
        // closes without returning data, both handlers receive null and return early.
        switch (actionId) {
            case "wtbd_attitem":
                ListSelectedRowCollection dataColl = (ListSelectedRowCollection) returnData;
                this.addItemsToEntity(dataColl);
                break;
            case "wtp_attrectransshowcol":
                // 接收子窗口的选中数据（List<Map<String, String>>），写入主实体明细
                List<Map<String, String>> selectedList = (List<Map<String, String>>) returnData;
                this.loadMetadataToMainEntry(selectedList);
                break;
            default:
                break;
        }
    }

    /**
     * 批量赋值
     * @param dataColl 字段数据的集合
     */
    private void addItemsToEntity(ListSelectedRowCollection dataColl) {
        if (dataColl == null || dataColl.isEmpty()) {
            return;
        }
        // Primary keys are converted to Long through their string form; a key whose string is not
        // numeric would throw NumberFormatException.
        List<Long> itemIds = new ArrayList<>(dataColl.size());
        for (ListSelectedRow listSelectedRow : dataColl) {
            itemIds.add(Long.valueOf(listSelectedRow.getPrimaryKeyValue().toString()));
        }
        QFilter filter = new QFilter("id", "in", itemIds);
        // Items are re-queried and sorted by number, so new rows are added in number order. Only
        // the id is used afterwards.
        DynamicObject[] coll = new HRBaseServiceHelper("wtbd_attitem").query(
                "id,name,number,datatype.name,enable", new QFilter[]{ filter }, "number asc");
        if (coll == null || coll.length == 0) {
            return;
        }
        loadItemToEntity(coll);
        // Suffixes are assigned over the full bill, only after the new rows exist.
        AttRecordTransGenMetadataHelper.assignSplitTableSuffix(this.getModel().getDataEntity(true));
        this.getView().updateView("itementry");
    }

    /**
     * 赋值 - 关联项目分录
     *
     * @param coll 考勤项目数据
     */
    private void loadItemToEntity(DynamicObject[] coll) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        //将模型变成初始化数据状态
        model.beginInit();
        // nextIndex ends one past the highest numeric suffix among "item<N>" property values. For
        // example, existing item0 and item3 give 4; non-numeric suffixes are ignored, and an empty
        // entry gives 0. Gaps are never reused.
        int nextIndex = 0;
        DynamicObjectCollection entryColl = model.getEntryEntity("itementry");
        if (entryColl != null && !entryColl.isEmpty()) {
            for (DynamicObject entry : entryColl) {
                String prop = entry.getString("property");
                if (prop != null && prop.startsWith("item") && prop.length() > 4) {
                    try {
                        int idx = Integer.parseInt(prop.substring(4));
                        if (idx >= nextIndex) {
                            nextIndex = idx + 1;
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        // Each selected item gets a new row holding its ID and the next property name. Continuing
        // the example, two new items become item4 and item5.
        for (DynamicObject dynamicObject : coll) {
            long itemId = dynamicObject.getLong("id");
            int rowIndex = model.createNewEntryRow("itementry");
            model.setValue("attitem", itemId, rowIndex);
            model.setValue("property", "item" + nextIndex++, rowIndex);
        }
        model.endInit();
        this.getView().updateView("itementry");
    }

    /**
     * 赋值 - 流程分录
     * @param selectedList 格式：[{key:"xxx", name:"xxx", alias:"xxx", type:"xxx", length:"127"}]
     */
    @SuppressWarnings("unchecked")
    private void loadMetadataToMainEntry(List<Map<String, String>> selectedList) {
        if (selectedList == null || selectedList.isEmpty()) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        for (Map<String, String> data : selectedList) {
            // One "mainentry" row is created per returned map. "length" may be null when the field
            // had none.
            int rowIndex = model.createNewEntryRow("mainentry");
            model.setValue("mainproperty", data.get("key"), rowIndex);
            model.setValue("mainname", data.get("name"), rowIndex);
            model.setValue("mainfieldtype", data.get("type"), rowIndex);
            model.setValue("mainfieldlength", data.get("length"), rowIndex);
        }
        model.endInit();
        // Split-table suffixes are reassigned after the field rows are added, as is done for the
        // item rows.
        AttRecordTransGenMetadataHelper.assignSplitTableSuffix(this.getModel().getDataEntity(true));
        this.getView().updateView("mainentry");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if ("number".equals(propName)) {
            // 转存实体编码须以固定前缀开头，否则恢复原值
            Object newVal = e.getChangeSet()[0].getNewValue();
            String numberPrefix = AttRecordTransGenMetadataHelper.getNumberPrefix();
            // A null value, or one that does not start with the prefix, is replaced by the
            // previous value. For example, with prefix P, typing X1 restores the earlier number
            // and shows the tip.
            if (newVal == null || !newVal.toString().startsWith(numberPrefix)) {
                Object oldVal = e.getChangeSet()[0].getOldValue();
                this.getModel().setValue("number", oldVal);
                //转存实体编码应以【{0}】开头，请检查。
                this.getView().showTipNotification(ResManager.loadKDString("转存实体编码应以【{0}】开头，请检查。",
                        "AttRecordTransConfEdit_1", "wtc-wtte-formplugin", new Object[]{numberPrefix}));
            }
        } else if ("transtype".equals(propName)) {
            // 变更转存类型时，清空流程分录和关联项目分录数据
            this.clearAllEntries();
        }
    }

    /**
     * 清空流程分录和关联项目分录数据
     */
    private void clearAllEntries() {
        // Clears the model rows of both entries, then refreshes both grids. afterCopyData uses
        // this so a copy starts with no rows.
        this.getModel().deleteEntryData("itementry");
        this.getModel().deleteEntryData("mainentry");
        this.getView().updateView("itementry");
        this.getView().updateView("mainentry");
    }
}
