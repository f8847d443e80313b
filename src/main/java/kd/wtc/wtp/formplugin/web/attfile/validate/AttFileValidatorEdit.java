/*
 * Edits the list of validation steps that belong to a chosen validation type. registerListener
 * attaches beforeF7Select to the "validatestep" and "validatorclassf7" pickers. Those pickers then
 * list only enabled steps of the selected type or of the general type, and leave out steps the
 * entry grid already uses. The "addentry" operation opens the validatorclassf7 picker, and its
 * close callback, whose action id is the field key, adds one grid row per selected step and then
 * clears the picker. Changing validatetype empties the grid, so rows chosen under the old type do
 * not remain.
 */
package kd.wtc.wtp.formplugin.web.attfile.validate;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.wtc.wtbs.common.util.WTCCollectionIndexUtil;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtp.constants.attfile.ValidateConst;

/**
 * 考勤要素校验项配置编辑插件
 */
public final class AttFileValidatorEdit extends HRDataBaseEdit implements BeforeF7SelectListener, ValidateConst {

    @Override
    public void beforeF7Select(BeforeF7SelectEvent args) {
        IDataEntityProperty property = args.getProperty();
        String key = property.getName();
        // Both pickers share the same type filter and the same exclusion of steps already
        // referenced.
        if ("validatestep".equalsIgnoreCase(key) || "validatorclassf7".equalsIgnoreCase(key)) {
            DynamicObject validateTypeDy = this.getModel().getDataEntity().getDynamicObject("validatetype");
            // With no type selected there is nothing to filter by, so the picker is cancelled and
            // a tip is shown.
            if (validateTypeDy == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择校验类型。", "AttFileValidatorEdit_1", "wtc-wtp-formplugin",
                        new Object[0]));
                args.setCancel(true);
                return ;
            }
            List<QFilter> filterList = args.getCustomQFilters();
            // A step qualifies if its type is the selected type's primary key or
            // GENERAL_VALIDATETYPE_ID.
            QFilter validateTypeFilter = new QFilter("validatetype", "in", Arrays.asList(validateTypeDy.getPkValue(), GENERAL_VALIDATETYPE_ID));
            validateTypeFilter.and(new QFilter("enable", "=", Boolean.TRUE));
            filterList.add(validateTypeFilter);

            // 不能重复引用校验项
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            if (WTCCollections.isNotEmpty(entryEntity)) {
                // Rows with an empty step are skipped before getLong is called. The set holds the
                // ids already in the grid; for example, rows holding steps 5 and 7 hide those two
                // from the picker.
                Set<Long> validateStepIdSet = entryEntity.stream().filter(dy -> dy.getDynamicObject("validatestep") != null)
                        .map(dy -> dy.getLong("validatestep.id"))
                        .collect(Collectors.toSet());
                filterList.add(new QFilter("id", "not in", validateStepIdSet));
            }

            if ("validatorclassf7".equalsIgnoreCase(key)) {
                // Only the validatorclassf7 picker gets a callback. Its action id is the field
                // key, and closedCallBack checks that id before handling the returned rows.
                args.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, key));
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without these registrations beforeF7Select would never run for either field.
        BasedataEdit validateStepEdit = this.getControl("validatestep");
        validateStepEdit.addBeforeF7SelectListener(this);
        BasedataEdit validatorClassF7Edit = this.getControl("validatorclassf7");
        validatorClassF7Edit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        switch (operateKey) {
            case "addentry":
                // click() opens the validatorclassf7 picker, so it passes through beforeF7Select
                // and gets the filters and the close callback.
                BasedataEdit validatorClassF7Edit = this.getView().getControl("validatorclassf7");
                validatorClassF7Edit.click();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Callbacks from other actions are handed to the superclass only.
        if (HRStringUtils.equals("validatorclassf7", e.getActionId())) {
            addSelectedValidateSteps(e);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String key = args.getProperty().getName();
        if ("validatetype".equalsIgnoreCase(key)) {
            ChangeData[] changeSet = args.getChangeSet();
            // Only the first change is examined. An empty change set yields null, and the grid is
            // kept.
            ChangeData changeData = WTCCollectionIndexUtil.getEleFromArr(changeSet, 0).orElse(null);
            if (changeData == null) {
                return ;
            }
            if (changeData.getOldValue() == null && changeData.getNewValue() != null &&
            Objects.equals(changeData.getNewValue(), changeData.getOldValue())) {
                return ;
            }
            // Deleting the entry data alone does not redraw the grid, so updateView is required to
            // show the emptied entry.
            this.getModel().deleteEntryData("entryentity");
            this.getView().updateView("entryentity");
        }
    }

    private void addSelectedValidateSteps(ClosedCallBackEvent e) {
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
        // A closed picker with no selection returns nothing to add.
        if (CollectionUtils.isEmpty(returnData)) {
            return ;
        }
        for (ListSelectedRow returnDatum : returnData) {
            // Each selected record gets a new row, and its primary key is set as the step on that
            // row. For example, three selected steps create three rows.
            int entryRow = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("validatestep", returnDatum.getPrimaryKeyValue(), entryRow);
        }
        this.getView().updateView("entryentity");
        // 清空f7输入框
        this.getModel().setValue("validatorclassf7", null);
    }
}
