/*
 * Drives the entry grid of overtime types on this configuration form, under the control of the
 * ischangetype flag. When the flag is off the grid is emptied. When the flag turns on and the grid
 * is empty, one blank row is added. Save-and-new resets the flag to off. The addentry operation
 * opens a modal multi-select list of enabled records in status C, taken from the ottype field's
 * base entity, with the rows already chosen preselected; on close, the event and the ottype key go
 * to WTCFormUtils.addEntryClosedCallBack. The per-row ottype F7 is narrowed so that master ids
 * already used in other rows can't be picked again.
 */
package kd.wtc.wtp.formplugin.web.overtime;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.wtc.wtbs.formplugin.util.WTCFormUtils;

/**
 * @Description 加班调休配置页面插件
 */
public final class OtChangeSetEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

    /**
     * Key of the base-data field in each entryentity row, used both for the row F7 and to find the
     * base entity that addentry lists.
     */
    private static final String OTTYPE = "ottype";
    /**
     * 是调休加班类型
     */
    private static final String IS_CHANGETYPE = "ischangetype";
    /**
     * Operation key of the add-entry action, and also the action id of the close callback set in
     * addEntryRow.
     */
    private static final String ADDENTRY = "addentry";

    /**
     * Registering here makes beforeF7Select below run whenever the ottype field's F7 opens.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        BasedataEdit fieldEdit = this.getView().getControl(OTTYPE);
        fieldEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String evtKey = args.getProperty().getName();
        // Only the flag field reacts here; toSetBillValue then clears or seeds the grid to match
        // the flag's new value.
        if (IS_CHANGETYPE.equals(evtKey)) {
            toSetBillValue(IS_CHANGETYPE);
        }
    }

    /**
     * 是否为调休加班
     *
     * @return true:是
     */
    private boolean isChangeTypeTrue(String fieldKey) {
        // Boolean.TRUE.equals treats a null or non-Boolean value as false, so an unset flag counts
        // as off and leads to the grid being cleared.
        return Boolean.TRUE.equals(this.getModel().getValue(fieldKey));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        //明细行为空 直接返回
        if (entryEntity == null || entryEntity.isEmpty()) {
            // With no rows there is nothing to exclude, so the F7 keeps its default filter.
            return;
        }
        // Collects the master id of each filled row and skips rows whose ottype is still empty;
        // for example, rows holding master ids 11 and 12 plus one blank row give the filter
        // masterid not in (11, 12).
        List<Long> usedMasterIds = new ArrayList<>();
        for (DynamicObject dynamicObject : entryEntity) {
            if (dynamicObject.getDynamicObject(OTTYPE) != null) {
                long masterId = dynamicObject.getLong(OTTYPE + ".masterid");
                usedMasterIds.add(masterId);
            }
        }
        QFilter filter = new QFilter("masterid", "not in", usedMasterIds);
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(filter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        if (ADDENTRY.equals(key)) {
            // Deleting the rows before the list opens means an off flag leaves the grid empty
            // whatever it held, while the picker still opens below.
            if (!this.isChangeTypeTrue(IS_CHANGETYPE)) {
                // 非调休加班时清空分录
                this.getModel().deleteEntryData("entryentity");
            }
        }
        // Called for every operation; addEntryRow checks the key itself and acts only on addentry.
        this.addEntryRow(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        //操作失败
        if (afterDoOperationEventArgs.getOperationResult() != null && !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        Object source = afterDoOperationEventArgs.getSource();
        //保存并新增的时候，设置默认IS_CHANGETYPE的值，并根据实际情况是否清理明细行
        if (source instanceof SaveAndNew) {
            this.getModel().setValue(IS_CHANGETYPE, Boolean.FALSE);
            toSetBillValue(IS_CHANGETYPE);
            // Marks the model clean after this programmatic reset, so the new blank form is not
            // reported as changed.
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * Keeps the rule that an off flag means no rows and an on flag means at least one row; rows
     * are never removed while the flag is on.
     */
    private void toSetBillValue(String isChangeType) {
        if (!this.isChangeTypeTrue(isChangeType)) {
            // 非调休加班时清空分录
            this.getModel().deleteEntryData("entryentity");
        } else {
            // 分录为空时增行
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            if (entryEntity.isEmpty()) {
                this.getModel().createNewEntryRow("entryentity");
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // Passes the ottype key along with the event, and that helper handles the rows the picker
        // returns.
        WTCFormUtils.addEntryClosedCallBack(this.getView(), OTTYPE, event);
    }

    private void addEntryRow(BeforeDoOperationEventArgs args) {
        AbstractOperate abstractOperate = (AbstractOperate) args.getSource();
        String operateKey = abstractOperate.getOperateKey();
        if (ADDENTRY.equals(operateKey)) {
            IFormView view = this.getView();
            BasedataEdit edit = this.getView().getControl(OTTYPE);
            // The ottype property's base entity id decides which list the picker shows, so the
            // picker always offers the same type as the row field.
            BasedataProp prop = (BasedataProp) edit.getProperty();
            String formId = prop.getBaseEntityId();
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId(formId);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // Opens the bos_listf7 form in lookup, multi-select mode, scoped by the bill's
            // createorg id.
            parameter.setFormId("bos_listf7");
            StyleCss styleCss = new StyleCss();
            styleCss.setHeight("580");
            styleCss.setWidth("960");
            parameter.getOpenStyle().setInlineStyleCss(styleCss);
            parameter.setLookUp(true);
            parameter.setUseOrgId(this.getModel().getDataEntity().getLong("createorg.id"));
            // Only records with enable true and status C are offered.
            QFilter qFilters = new QFilter("enable", "=", Boolean.TRUE).and("status", "=", "C");
            parameter.getListFilterParameter().setFilter(qFilters);
            parameter.setShowTitle(false);
            parameter.setMultiSelect(true);
            IDataModel model = view.getModel();
            String entryKey = "entryentity";
            // Preselects the ottype id of each filled row so existing choices appear ticked; rows
            // with an empty ottype are filtered out before getLong reads the id.
            parameter.setSelectedRows(model.getEntryEntity(entryKey).stream().filter(dy -> dy.get(OTTYPE) != null).
                    map(dy -> dy.getLong(String.join(".", OTTYPE, "id"))).toArray(Long[]::new));
            // The action id addentry ties the returned selection to closedCallBack.
            parameter.setCloseCallBack(new CloseCallBack(this, ADDENTRY));
            parameter.setHasRight(true);
            this.getView().showForm(parameter);
        }
    }

}
