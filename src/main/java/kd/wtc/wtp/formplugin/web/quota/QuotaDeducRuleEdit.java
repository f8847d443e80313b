/*
 * Form plugin for a quota deduction rule that keeps the quota type entry rows consistent with the
 * selected unit and validates the rows before save and submit. Adding entries goes from the
 * toolbar click, to the F7 picker (filtered by unit, with current rows preselected), to the close
 * callback, which rebuilds the whole entry from the picker result. Changing the unit while rows
 * exist asks for confirmation. The old unit value is kept in the page cache so that a cancel can
 * restore it. The check_change cache flag stops that restore from prompting again.
 */
package kd.wtc.wtp.formplugin.web.quota;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.wtc.wtbs.business.history.service.WTCHisService;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtp.constants.quota.QuotaConstants;
import kd.wtc.wtp.constants.quota.QuotaKDString;

public final class QuotaDeducRuleEdit extends HRDataBaseEdit implements BeforeF7SelectListener, QuotaConstants {

    /**
     * Used only by the existence check on save, which counts the stored quota type records that
     * match the selected ids.
     */
    HRBaseServiceHelper qttypeHelper = new HRBaseServiceHelper("wtp_qttype");

    /**
     * 保存、提交前校验定额类型及排序字段
     * @param args 操作事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // For save-and-new the original operate key is used instead, so that it runs the same
        // validations as a plain save.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operationKey = formOperate.getOperateKey();
        if (formOperate instanceof SaveAndNew) {
            SaveAndNew opSource = (SaveAndNew) formOperate;
            operationKey = opSource.getOriOperateKey();
        }
        switch (operationKey) {
            case "save":
            case "saveandnew":
            case "submit":
            case "submitandaudit":
            case "confirmchange":
            case "confirmchangenoaudit":
                // Skipped if an earlier handler already cancelled the operation. Checks run in a
                // fixed order: duplicate types, then existence, then sort field uniqueness. Each
                // failure cancels and returns, so the user sees only one error notification at a
                // time.
                if (!args.isCancel()) {
                    if (!isLegalQTTypeEntries()) {
                        args.setCancel(true);
                        return;
                    }
                    // Runs after the duplicate check, so the id set it builds has the same size as
                    // the entry row list.
                    if (!isExistQTTypeEntries()) {
                        args.setCancel(true);
                        return;
                    }
                    if (!isLegalOrderEntries()) {
                        args.setCancel(true);
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 校验所选排序字段必须唯一
     */
    private boolean isLegalOrderEntries() {
        DynamicObjectCollection orderEntries = getModel().getDataEntity(true).getDynamicObjectCollection("orderentity");
        // Null rows and blank sort fields are dropped first, so unfilled order rows are never
        // counted as duplicates.
        List<String> selectedSortField = orderEntries.stream()
                .filter(Objects::nonNull)
                .map(row -> row.getString("sortfield"))
                .filter(WTCStringUtils::isNotEmpty)
                .collect(Collectors.toList());
        // A duplicate collapses in the set, so the sizes differ. For example, [a, b, a] gives a
        // list of 3 and a set of 2, which fails.
        boolean isLegalSelected = selectedSortField.size() == new HashSet<>(selectedSortField).size();
        if (!isLegalSelected) {
            getView().showErrorNotification(ResManager.loadKDString("所选择的排序字段需保持唯一。",
                    "QuotaDeducRuleEdit_01", "wtc-wtp-formplugin", new Object[]{}));
            return false;
        }
        return true;
    }

    /**
     * 基础资料选择校验
     */
    private boolean isLegalQTTypeEntries() {
        DynamicObjectCollection qtTypeEntries = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // Unlike the sort field check, no rows are filtered out, so every entry row's id counts.
        // For example, ids [5, 7, 5] give a list of 3 and a set of 2, which is rejected.
        List<Long> selectedTypeIdList = qtTypeEntries.stream().map(row -> row.getLong(QTTYPE_ID)).collect(Collectors.toList());
        boolean isLegalSelected = selectedTypeIdList.size() == new HashSet<>(selectedTypeIdList).size();
        if (!isLegalSelected) {
            getView().showErrorNotification(ResManager.loadKDString("请选择不同的定额类型。",
                    "QuotaDeducRuleEdit_02", "wtc-wtp-formplugin", new Object[]{}));
            return false;
        }
        return true;
    }

    /**
     * 确定所选择的定额类型已存在
     * @return is exist or not
     */
    private boolean isExistQTTypeEntries() {
        DynamicObjectCollection qtTypeEntries = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        Set<Long> selectedTypeIdList = qtTypeEntries.stream().map(row -> row.getLong(QTTYPE_ID)).collect(Collectors.toSet());
        // Only the id column is loaded, because the number of returned records is all the check
        // needs.
        DynamicObject[] qtTypeRows = qttypeHelper.queryOriginalArray("id", new QFilter[]{new QFilter("id", "in", selectedTypeIdList)});
        // An id with no stored record adds nothing to the result. For example, a set {5, 7} where
        // only 5 exists returns 1 row, and 1 ≠ 2 fails.
        boolean isExistSelected = selectedTypeIdList.size() == qtTypeRows.length;
        if (!isExistSelected) {
            getView().showErrorNotification(ResManager.loadKDString("定额类型不存在或者已失效，请核对后再重新提交。",
                    "QuotaDeducRuleEdit_03", "wtc-wtp-formplugin", new Object[]{}));
            return false;
        }
        return true;
    }

    /**
     * 当新增版本的时候，不需要带入定额类型
     * @param e 事件参数
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        HisPageEnum hisPage = WTCHisService.getHisPage(this.getView().getFormShowParameter());
        // On the new-version page the bound quota type rows are cleared, so the new version starts
        // with an empty entry.
        if (HisPageEnum.NEW_VERSION_PAGE == hisPage) {
            this.getModel().deleteEntryData("entryentity");
        }
    }

    /**
     * 注册监听事件
     * @param e 事件参数
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit qtType = (BasedataEdit) this.getControl("qttype");
        // Both quota type fields share this plugin's beforeF7Select, so both get the same unit
        // filter and close callback.
        qtType.addBeforeF7SelectListener(this);
        // 过滤待设置定额数据。
        BasedataEdit qtTypeF7 = (BasedataEdit) this.getControl("qttypef7");
        qtTypeF7.addBeforeF7SelectListener(this);
        // Routes the entry toolbar buttons to itemClick, where entry_add is handled.
        this.addItemClickListeners("advcontoolbarap");
    }

    /**
     * 定额类型过滤：按定额单位过滤，并回显已选的定额类型
     *
     * @param beforeF7SelectEvent event
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        final String name = beforeF7SelectEvent.getProperty().getName();
        if ("qttype".equals(name) || "qttypef7".equals(name)) {
            // Limits the list to types with the form's current unit, if one is set.
            beforeF7SelectEvent.getCustomQFilters().addAll(getCustomQFilters());
            final ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Every pick returns through closedCallBack with the action id qttype, whichever of
            // the two fields opened it.
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "qttype"));
            listShowParameter.setMultiSelect(true);
            DynamicObjectCollection entries = this.getView().getModel().getEntryEntity("entryentity");
            if (WTCCollections.isNotEmpty(entries)) {
                Set<Long> qtTypeIdSet = entries.stream()
                        .filter(Objects::nonNull)
                        .map(row -> row.getLong(QTTYPE_ID))
                        .filter(id -> id != 0L)
                        .collect(Collectors.toSet());
                // Current rows are preselected, and closedCallBack replaces the whole entry with
                // the returned selection. Deselecting a type in the list therefore removes its
                // row. Ids of 0 are left out of the preselection.
                listShowParameter.setSelectedRows(qtTypeIdSet.toArray(new Object[0]));
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        final String itemKey = evt.getItemKey();
        if ("entry_add".equals(itemKey)) {
            DynamicObject dataEntity = getModel().getDataEntity();
            String qtUnit = dataEntity.getString("unit");
            // 定额单位值为空，给提示
            if (HRStringUtils.isEmpty(qtUnit)) {
                // Adding quota types needs a unit first, because the picker is filtered by it.
                this.getView().showTipNotification(QuotaKDString.mustCategoryUnit());
            } else {
                BasedataEdit qtTypeEdit = (BasedataEdit) this.getControl("qttypef7");
                // Opens the qttypef7 picker from code, which goes through beforeF7Select and then
                // closedCallBack.
                qtTypeEdit.click();
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        final String actionId = closedCallBackEvent.getActionId();
        if ("qttype".equals(actionId)) {
            final ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // An empty or missing selection returns early, so the existing rows stay as they are
            // and are not cleared.
            if (CollectionUtils.isEmpty(selectedRows)) {
                return;
            }
            final IDataModel model = this.getModel();
            final AbstractFormDataModel dataModel = (AbstractFormDataModel) model;
            // The delete and the batch row creation run between beginInit and endInit, so the
            // whole entry is rebuilt in the model's init state.
            dataModel.beginInit();
            final TableValueSetter tableValueSetter = new TableValueSetter(new String[]{"qttype"});
            for (final ListSelectedRow selectedRow : selectedRows) {
                tableValueSetter.addRow(new Object[]{selectedRow.getPrimaryKeyValue()});
            }
            // Existing rows are deleted before the batch insert. The picker result, which includes
            // the preselected rows, becomes the complete new entry, and no duplicates are added.
            dataModel.deleteEntryData("entryentity");
            dataModel.batchCreateNewEntryRow("entryentity", tableValueSetter);
            dataModel.endInit();
            // Refreshes the panel so the rebuilt rows are shown.
            this.getView().updateView("conentpanel");
        }
    }

    /**
     * 获取定额单位的值，并赋值过滤。
     */
    private List<QFilter> getCustomQFilters() {
        DynamicObject dataEntity = getModel().getDataEntity();
        final String qtUnit = dataEntity.getString("unit");
        final List<QFilter> qFilters = new ArrayList<>(2);
        // 定额单位有值就赋值过滤，没值则忽略。
        if (HRStringUtils.isNotEmpty(qtUnit)) {
            QFilter qFilter = new QFilter("unit", "=", qtUnit);
            qFilters.add(qFilter);
        }
        return qFilters;
    }

    /**
     * 单位切换之后，确认是否清空定额类型分录
     *
     * @param args 属性变更参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.beforePropertyChanged(args);
        String name = args.getProperty().getName();
        String checkChange = this.getPageCache().get("check_change");
        // When check_change is set, the change comes from confirmCallBack restoring the old unit,
        // so no prompt is shown. Otherwise a unit change prompts only when quota type rows exist.
        if (HRStringUtils.isEmpty(checkChange) && "unit".equals(name)) {
            DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            if (!CollectionUtils.isEmpty(dynamicObjectCollection)) {
                String displayName = args.getProperty().getDisplayName().getLocaleValue();
                String tipMsg = MessageFormat.format(QuotaKDString.changeClear(), displayName);
                this.getView().showConfirm(tipMsg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(name));
                // Only the first change record is read. Its old value is cached as a string so
                // that a cancel can put it back.
                ChangeData changeData = args.getChangeSet()[0];
                // 缓存变更字段及旧值，取消时用于还原
                this.getPageCache().put("change_key", name);
                this.getPageCache().put("old_value", String.valueOf(changeData.getOldValue()));
                this.getPageCache().remove("check_change");
            }
        }
        // The flag is removed on every call, so it only ever suppresses the single change that
        // follows the restore.
        this.getPageCache().remove("check_change");
    }

    /**
     * 确定回调·清空定额类型信息，取消则还原旧值
     *
     * @param messageBoxClosedEvent 消息框关闭事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("unit".equals(callBackId)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // Confirming keeps the new unit and drops every quota type row, because those rows
                // were chosen under the old unit's filter.
                this.getModel().deleteEntryData("entryentity");
            } else {
                // Any result other than Yes restores the old value. The flag is set before
                // setValue, so the propertyChanged event raised by the restore does not show the
                // confirmation again.
                this.getPageCache().put("check_change", "1");
                String changeKey = this.getPageCache().get("change_key");
                String oldValue = this.getPageCache().get("old_value");
                this.getModel().setValue(changeKey, oldValue);
                this.getView().updateView(changeKey);
            }
        }
    }
}
