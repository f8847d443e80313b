/*
 * Edit-form plugin for overtime deduction rules that keeps the form's required fields, value
 * ranges and time-slot rows consistent with the chosen deduction type. propertyChanged sends each
 * edited field to its handler: a type change clears the dependent numbers and rows and resets
 * which fields are required, and start/end edits are checked for order and overlap through
 * OtSubService. beforeDoOperation runs before each operation: it fills empty numeric fields with
 * zero, requires both times on a single slot row, and limits slot rows to between one and ten. Two
 * instance flags, changeBySys and changeNum, are shared between handlers so that values the code
 * writes back itself are not checked again.
 */
package kd.wtc.wtp.formplugin.web.overtime;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.wtc.wtbs.formplugin.util.WTCFormUtils;
import kd.wtc.wtp.business.overtime.OtSubService;
import kd.wtc.wtp.business.overtime.WTPTipsEnum;

/**
 * Description 抵扣规则编辑页插件
 *
 */
public final class OtSubEdit extends HRDataBaseEdit {
    /**
     * Operations after which the time-slot rows are checked; saveandnew and confirmchange get the
     * zero defaults in beforeDoOperation but not this check.
     */
    private static final Set<String> SAVE_MODIFY_OP = ImmutableSetUtil.of("save", "submit", "submitandaudit");

    /**
     * Set before start/end times are handled, so the -1 values that handleSubTimeChange writes
     * back do not run the overlap check again.
     */
    private Boolean changeBySys = Boolean.FALSE;
    /**
     * Set before a numeric check or a programmatic reset, so the change event caused by clearing a
     * field is not checked again.
     */
    private boolean changeNum = false;

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Every branch below depends on the operation key, so the source is cast once and reused.
        AbstractOperate operate = (AbstractOperate)args.getSource();
        // Only submit or audit started from an editable form gets the flag set to "false"; in view
        // status the option is left unchanged.
        if (Arrays.asList(new String[]{"submit", "audit"}).contains(operate.getOperateKey()) && !OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
            operate.getOption().setVariableValue("param_is_submit_directly", "false");
        }
        if (Arrays.asList(new String[]{"submit", "save", "saveandnew", "confirmchange"}).contains(operate.getOperateKey())) {
            // The four deduction numbers are read here so empty ones can be stored as zero before
            // the operation saves them.
            BigDecimal fixtimes=this.getModel().getDataEntity(true).getBigDecimal("fixtimes");
            BigDecimal destimes=this.getModel().getDataEntity(true).getBigDecimal("destimes");
            BigDecimal satisfyhours=this.getModel().getDataEntity(true).getBigDecimal("satisfyhours");
            BigDecimal deducthours=this.getModel().getDataEntity(true).getBigDecimal("deducthours");

            if (fixtimes==null){
                this.getModel().getDataEntity(true).set("fixtimes",0L);
            }
            if(destimes==null){
                this.getModel().getDataEntity(true).set("destimes",0L);
            }
            if(satisfyhours==null){
                this.getModel().getDataEntity(true).set("satisfyhours",0L);
            }
            if(deducthours==null){
                this.getModel().getDataEntity(true).set("deducthours",0L);
            }
        }

        // 检查参照期间保存时调休分录录入是否合法
        checkSaveAndModifyEntry(args, operate);

        // 调休时段的新增、删除行的校验
        checkDeleteAndNewEntryRow(args, operate);
    }


    /**
     * 抵扣方式设置更改监听处理
     * @param args
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        // The property name selects the handler; only the first entry of the change set is used as
        // the new value.
        String propertyName = args.getProperty().getName();
        // A missing or empty change set means there is nothing to validate, and reading index 0
        // below would fail.
        if(args.getChangeSet()==null || args.getChangeSet().length<=0){
            return;
        }
        //改变后的值
        Object val = args.getChangeSet()[0].getNewValue();
        switch (propertyName) {
            case "subtype":
                handleDataByChangeSubType(args);
                break;
            case "selectsub":
                // Set before destimes is cleared, so clearing it does not start the destimes range
                // check.
                changeNum = true;
                this.getModel().setValue("destimes",null);
                changeNum = false;
                ((FieldEdit)getView().getControl("destimes")).setMustInput("1".equals(this.getModel().getValue("selectsub")));
                break;
            case "endtime":
            case "starttime":
                // While the flag is true, the -1 values handleSubTimeChange writes back fire this
                // same case again and are skipped.
                if (!changeBySys){
                    changeBySys = true;
                    handleSubTimeChange(args);
                    changeBySys = false;
                }
                break;
            case "satisfyhours":
            case "deducthours":
                // Hour fields must lie between 0 and 24; the new value goes through its string
                // form to become a BigDecimal, so integer and decimal inputs are handled alike.
                if(val!=null && !changeNum){
                    changeNum = true;//执行验证要重置字段数值，保证触发的唯一性
                    WTCFormUtils.showIllegalNumTipAndClean(getView(), propertyName,new BigDecimal("0"), new BigDecimal("24"),false,true,new BigDecimal(val+""));
                    changeNum = false;
                }
                break;
            case "fixtimes":
                // Fixed deduction times must lie between 0 and 9999.
                if(val!=null && !changeNum){
                    changeNum = true;//执行验证要重置字段数值，保证触发的唯一性
                    WTCFormUtils.showIllegalNumTipAndClean(getView(), propertyName,new BigDecimal("0"), new BigDecimal("9999"),false,true,new BigDecimal(val+""));
                    changeNum = false;
                }
                break;
            case "destimes":
                // Deduction times per rest period must lie between 0 and 999.
                if(val!=null && !changeNum){
                    changeNum = true;//执行验证要重置字段数值，保证触发的唯一性
                    WTCFormUtils.showIllegalNumTipAndClean(getView(), propertyName,new BigDecimal("0"), new BigDecimal("999"),false,true,new BigDecimal(val+""));
                    changeNum = false;
                }
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Required flags are not stored with the data, so they are rebuilt from the loaded subtype
        // every time the form is bound.
        super.afterBindData(e);
        //抵扣方式为“折算”，抵扣小时数必录
        String subType = this.getModel().getDataEntity().getString("subtype");
        // Here the two hour fields are only switched on; dealFixTimesChange switches them both on
        // and off when the type is edited.
        if("D".equals(subType)) {
            ((FieldEdit)getView().getControl("satisfyhours")).setMustInput(true);
            ((FieldEdit)getView().getControl("deducthours")).setMustInput(true);
        }
        ((FieldEdit)getView().getControl("selectsub")).setMustInput(WTPTipsEnum.DEDUCTION_RESTRERIOD.getType().equals(subType));
        ((FieldEdit)getView().getControl("fixtimes")).setMustInput(WTPTipsEnum.DEDUCTION_FIXED_DURATION.getType().equals(subType));
        ((FieldEdit)getView().getControl("destimes")).setMustInput(WTPTipsEnum.DEDUCTION_RESTRERIOD.getType().equals(subType) && "1".equals(this.getModel().getValue("selectsub")));
        Container attPolicyFlex = (Container) this.getView().getControl("flexpanelap");
        // The panel is always opened after binding, whatever the loaded type.
        attPolicyFlex.setCollapse(false);
    }

    /**
     * 处理抵扣方式更改后处理
     */
    private void dealFixTimesChange() {
        // Reads the subtype that has just been set, so "D" makes both hour fields required and any
        // other type makes them optional.
        String subType = this.getModel().getDataEntity().getString("subtype");
        //抵扣方式为“折算”，抵扣小时数必录
        ((FieldEdit)getView().getControl("satisfyhours")).setMustInput("D".equals(subType));
        ((FieldEdit)getView().getControl("deducthours")).setMustInput("D".equals(subType));
    }
    /**
     * 抵扣方式更改抵扣周期后调休时段处理
     * @param changedArgs 更改前后变量值
     */
    private void handleDataByChangeSubType(PropertyChangedArgs changedArgs) {
        // Set first so that clearing the four numeric fields below does not trigger their range
        // checks.
        changeNum = true;
        // Rows are cleared before the new type decides whether a fresh blank row is needed.
        cleanEntry();
        this.getModel().setValue("fixtimes",null);
        this.getModel().setValue("destimes",null);
        this.getModel().setValue("satisfyhours",null);
        this.getModel().setValue("deducthours",null);
        changeNum = false;
        // The new type comes from the change event rather than the model, though after the change
        // both hold the same value.
        String type = (String)changedArgs.getChangeSet()[0].getNewValue();
        WTPTipsEnum enumByType = WTPTipsEnum.getEnumByType(type);
        // The fixed-period type gets one blank slot row, which keeps the "at least one row" rule
        // in checkDeleteRow true from the start.
        if (enumByType == WTPTipsEnum.DEDUCTION_FIXED_PERIOD_TIME){
            this.getModel().createNewEntryRow("entryentity");
        }
        ((FieldEdit)getView().getControl("selectsub")).setMustInput(WTPTipsEnum.DEDUCTION_RESTRERIOD.getType().equals(type));
        ((FieldEdit)getView().getControl("destimes")).setMustInput(WTPTipsEnum.DEDUCTION_RESTRERIOD.getType().equals(type) && "1".equals(this.getModel().getValue("selectsub")));
        ((FieldEdit)getView().getControl("fixtimes")).setMustInput(WTPTipsEnum.DEDUCTION_FIXED_DURATION.getType().equals(type));
        // Runs last so the hour-field required flags follow the new type as well.
        dealFixTimesChange();
    }

    /**
     * 更改调休类型后，清空原来明细数据
     */
    private void cleanEntry(){
        // Runs after the change, so this is the new subtype; for "E" the existing rows are kept,
        // for any other type every row is removed.
        String type = this.getModel().getDataEntity().getString("subtype");
        if(!"E".equals(type) && !this.getModel().getEntryEntity("entryentity").isEmpty()){
            this.getModel().deleteEntryData("entryentity");
        }
    }

    /**
     * 处理调休时段开始时间、结束时间更改，不能出现重合
     * @param propertyChangedArgs
     */
    private void handleSubTimeChange(PropertyChangedArgs propertyChangedArgs) {
        DynamicObjectCollection collection = this.getModel().getEntryEntity("entryentity");
        // The row index tells the checks below which slot was edited.
        int index = propertyChangedArgs.getChangeSet()[0].getRowIndex();

        // End before start on the edited row is rejected first, and both of its times are reset.
        if (!OtSubService.checkEachEntryRowStartAndEndTime(collection, index)){
            this.getView().showTipNotification(ResManager.loadKDString("结束时间不能早于开始时间。", "OtSubEdit_0", "wtc-wtp-formplugin",
                new Object[0]));
            setOriValByIndex(index, "starttime","endtime");
            return;
        }
        //填写后再校验，时间不重叠。不能出现此处时间填写已知时间段内的时间。
        if (!OtSubService.checkNotRepeat(collection, index)){
            setOriValByIndex(index, "starttime","endtime");
            this.getView().showTipNotification(ResManager.loadKDString("与现有时间段重叠，请重新选择。", "OtSubEdit_1", "wtc-wtp-formplugin", new Object[0]));
        }
    }


    /**
     * Clears the given fields on one entry row.
     */
    private void cleanEntryByIndex(int index, String... keys){
        for (String key : keys){
            this.getModel().setValue(key, null,index);
        }
    }

    /**
     * Writes -1 into each given field of one row; checkSaveAndModifyEntry treats -1 as an empty
     * time.
     */
    private void setOriValByIndex(int index, String... keys){
        for (String key : keys){
            this.getModel().setValue(key, -1,index);
        }
    }

    /**
     * 检查保存状态下调休时段是否符合规则
     * @param args
     * @param operate
     */
    private void checkSaveAndModifyEntry(BeforeDoOperationEventArgs args, AbstractOperate operate) {
        String opKey = operate.getOperateKey();
        // Example: submitting a fixed-period rule whose only row still has starttime -1 shows the
        // tip and cancels; with two or more rows this check does not run.
        if (SAVE_MODIFY_OP.contains(opKey)) {
            //校验参照周期
            String type = (String)this.getModel().getValue("subtype");
            WTPTipsEnum enumByType = WTPTipsEnum.getEnumByType(type);
            boolean passCheck = true;
            String tip = "";
            // Other deduction types do not use slot rows here, so they always pass.
            if (enumByType == WTPTipsEnum.DEDUCTION_FIXED_PERIOD_TIME){
                DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
                if (entry.size() == 1 && (entry.get(0).getInt("starttime") == -1 || entry.get(0).getInt("endtime") == -1)){
                    passCheck = false;
                    tip = ResManager.loadKDString("开始时间与结束时间不能为空。", "OtSubEdit_3", "wtc-wtp-formplugin",
                        new Object[0]);
                }
            }

            // Cancelling stops the save or submit, so the rule is never stored with an empty
            // single slot.
            if (!passCheck){
                this.getView().showTipNotification(tip);
                args.setCancel(true);
            }
        }
    }



    /**
     * 调休时段的新增、删除行的校验
     * @param args
     * @param operate
     */
    private void checkDeleteAndNewEntryRow(BeforeDoOperationEventArgs args, AbstractOperate operate) {

        // Only adding or deleting slot rows is checked; every other operation passes unchanged.
        switch (operate.getOperateKey()) {
            case "newentry":
                checkEntryRow(args, "entryentity", ResManager.loadKDString("最多只允许新增10条分录数据。", "OtSubEdit_5", "wtc-wtp-formplugin", new Object[0]));
                break;
            case "deleteentry":
                checkDeleteRow(args, "entryentity", ResManager.loadKDString("最少需要保留一条时段。", "OtSubEdit_7", "wtc-wtp-formplugin", new Object[0]));
                break;
            default:
                break;
        }
    }


    /**
     * 新增时检查分录数量是否超标
     * @param args
     */
    private void checkEntryRow(BeforeDoOperationEventArgs args, String entryentity, String tip) {
        DynamicObjectCollection fixTime = this.getModel().getEntryEntity(entryentity);
        // The limit is reached when ten rows already exist, so adding an eleventh is cancelled;
        // nine rows still allow one more.
        if (fixTime.size() == 10) {
            this.getView().showTipNotification(tip);
            args.setCancel(true);
        }
    }


    /**
     * 删除时检查是否会删除全部分录
     * @param args
     */
    public void checkDeleteRow(BeforeDoOperationEventArgs args, String entryEntity, String tip) {
        DynamicObjectCollection fixTime = this.getModel().getEntryEntity(entryEntity);
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl(entryEntity);
        // Compares selected rows with all rows: with three rows and all three selected, the delete
        // is cancelled, while two selected pass.
        int[] selectRows = entryGrid.getSelectRows();
        if (fixTime.size() == selectRows.length) {
            this.getView().showTipNotification(tip);
            args.setCancel(true);
        }
    }

}
