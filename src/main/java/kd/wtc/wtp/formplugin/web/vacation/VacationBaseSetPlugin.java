/*
 * Drives the edit form for a vacation base setting. It keeps the editable display fields and their
 * stored "_real" counterparts in step: it copies stored values into display fields on bind and
 * copies edits back on change. It turns must-input on and off as checkboxes are ticked, and blocks
 * save-type operations until those rules hold. It also manages the nursing "wtp_vabasesetbreast"
 * rows. For the two vacation-type entries, it pairs a multi-select picker, whose result returns
 * through closedCallBack, with a per-row picker that hides types already used. Bind writes are
 * marked unchanged so that opening the form alone leaves it unmodified.
 */
package kd.wtc.wtp.formplugin.web.vacation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.wtc.wtbs.business.history.service.WTCHisService;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.enums.bill.va.SpecialVaTypeEnum;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtbs.common.util.third.util.ArrayUtils;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtbs.formplugin.util.WTCFormUtils;
import kd.wtc.wtp.business.vacation.VaBaseSetService;
import kd.wtc.wtp.formplugin.web.vacation.common.VaBaseSetConstants;

public final class VacationBaseSetPlugin extends HRDataBaseEdit implements BeforeF7SelectListener {

    // 提前调休相关字段
    private static final String IS_HEAD = "isahead";
    /**
     * The "_real" fields below are the ones saved; the fields without the suffix are the ones the
     * user edits, and the plugin copies between each pair.
     */
    private static final String IS_REPAIR = "isrepair";
    private static final String AHEAD_PERIOD = "aheadperiod";
    private static final String EXCESSVAL_REAL = "excessval_real";
    private static final String EXCESSVAL = "excessval";

    private static final String MAX_AHEAD_TIME = "maxaheadtime";
    private static final String MAX_AHEAD_TIME_REAL = "maxaheadtime_real";
    private static final String AHEADMAXVALFIELD = "aheadmaxvalfield";

    // 补休相关字段
    private static final String REPAIR_PERIOD = "repairperiod";
    private static final String MAX_REPAIR_TIME = "maxrepairtime";
    private static final String MAX_REPAIR_TIME_REAL = "maxrepairtime_real";

    private static final String FIELD_OVERLAPVATYPE = "overlapvatype";

    private static final String NEWTYPEENTRY = "newtypeentry";

    private final static String PREVACATIONTYPEF7 = "prevacationtypef7";
    private final static String NEWPRETYPEENTRY = "newpretypeentry";

    /**
     * Returns true for every save, submit, audit and confirm-change key; beforeDoOperation and
     * afterDoOperation both use it, so a new save-like key must be added here to get the checks
     * and refreshes.
     */
    private static boolean validateSave(String type) {

        //保存系列的按钮都调用校验
        return "bar_saveandnew".equals(type) || "bar_save".equals(type) || "bar_submit".equals(type)
                || "bar_submitandaudit".equals(type) || "confirmchange".equals(type) || "bar_audit".equals(type)
                || "save".equals(type) || "submit".equals(type) || "submitandaudit".equals(type);
    }

    /**
     * One listener serves all four pickers; beforeF7Select tells them apart by control key.
     */
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        //给F7注册select事件
        ((BasedataEdit)this.getView().getControl(FIELD_OVERLAPVATYPE)).addBeforeF7SelectListener(this);
        ((BasedataEdit)this.getView().getControl("vacationtype")).addBeforeF7SelectListener(this);
        ((BasedataEdit)this.getView().getControl(PREVACATIONTYPEF7)).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getView().getControl("prevatype")).addBeforeF7SelectListener(this);
    }

    /**
     * Fills the display fields from stored values, rebuilds combo items and must-input flags,
     * applies history-page rules, and finally clears the changed flag.
     */
    @Override
    public void afterBindData(EventObject e) {
        MulComboEdit control = this.getView().getControl("personinfo");
        List<ComboItem> items = Lists.newArrayListWithCapacity(10);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        //替换人员信息条件中的字段标识
        String personInfoCondition = replaceText();
        this.getModel().setValue("personinfo", personInfoCondition);
        VaBaseSetService vaBaseSetService = new VaBaseSetService();
        // Each map entry becomes one personinfo option: the key is the stored value and the
        // LocaleString is the caption.
        Map<String, LocaleString> tuples = vaBaseSetService.parseVaSceneRule();
        for (Map.Entry<String, LocaleString> tuple : tuples.entrySet()) {
            ComboItem item = new ComboItem(tuple.getValue(), tuple.getKey());
            items.add(item);
        }
        control.setComboItems(items);
        // A stored zero is not copied, so excessval keeps whatever value it already had in that
        // case.
        int excessVal = dataEntity.getInt(EXCESSVAL_REAL);
        if (excessVal != 0) {
            this.getModel().setValue(EXCESSVAL,this.getModel().getValue(EXCESSVAL_REAL));
        }
        // Unlike excessval, the ahead time is copied unconditionally, including a zero or empty
        // stored value.
        this.getModel().setValue(MAX_AHEAD_TIME,this.getModel().getValue(MAX_AHEAD_TIME_REAL));

        // The write is wrapped in init mode so the change handler does not run updateval for it;
        // because init writes are not pushed to the client, updateView follows.
        this.getModel().beginInit();
        int maxRepair = dataEntity.getInt(MAX_REPAIR_TIME_REAL);
        this.getModel().setValue(MAX_REPAIR_TIME, maxRepair);
        this.getModel().endInit();
        this.getView().updateView(MAX_REPAIR_TIME);

        // aheadmaxval is copied into the edit field only when its checkbox is ticked;
        // beforeDoOperation copies it back on save.
        if(dataEntity.getBoolean("isaheadmax")){
            this.getModel().setValue(AHEADMAXVALFIELD,this.getModel().getValue("aheadmaxval"));
        }

        // Must-input flags are recomputed from the loaded checkbox values so that a reopened
        // record shows the same required fields as when it was edited.
        toControlField(isTrue(IS_HEAD), AHEAD_PERIOD, MAX_AHEAD_TIME);
        toControlField(isTrue("isaheadmax"), "aheadmaxunit", AHEADMAXVALFIELD);
        toControlField(isTrue(IS_REPAIR), REPAIR_PERIOD, MAX_REPAIR_TIME);
        toControlField(isEnumTrue("enclosurelimit"), EXCESSVAL);
        toControlField(isTrue("isspecialholiday"),"specialdaytype", "breastdaytype", "breasttime", "offtimeperday");

        // 刷新休假性质备注
        Object oldValue = this.getModel().getValue("timecalctype");
        // 先设置null，在给一次值，让备注显示
        this.getModel().setValue("timecalctype", null);
        this.getModel().setValue("timecalctype", oldValue);

        // 假期规则变更，反生控制是否特殊假期
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // On any history page, the stored record is loaded by boid. If it is a special holiday,
        // the checkbox is locked, and a new-version page also restores unit and the checkbox from
        // that record.
        HisPageEnum hisPage = WTCHisService.getHisPage(formShowParameter);
        if (hisPage != HisPageEnum.NOT_HIS_PAGE) {
            Object pkId = this.getModel().getDataEntity(true).getLong("boid");
            HRBaseServiceHelper vabasesetServiceHelper = new HRBaseServiceHelper("wtp_vabaseset");
            DynamicObject dy = vabasesetServiceHelper.loadSingle(pkId);
            boolean specialHoliday = dy.getBoolean("isspecialholiday");
            if (specialHoliday) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"isspecialholiday"});
                if (hisPage == HisPageEnum.NEW_VERSION_PAGE) {
                    this.getModel().setValue("unit", dy.get("unit"));
                    this.getModel().setValue("isspecialholiday", dy.get("isspecialholiday"));
                }
            }
        }

        // A blank special day type defaults to "A".
        if (StringUtils.isBlank((CharSequence) getModel().getValue("specialdaytype"))) {
            getModel().setValue("specialdaytype", "A");
        }
        // Marks the model unchanged so the programmatic writes above do not count as user edits.
        this.getModel().setDataChanged(false);
    }

    /**
     * 判断下拉字段值是否为condition
     *
     * @param booleanKey 字段Key
     * @return 是否
     */
    private boolean isEnumTrue(String booleanKey) {
        // Compares the stored string with "condition"; any other value makes the dependent field
        // optional.
        return HRStringUtils.equals(this.getModel().getDataEntity().getString(booleanKey), "condition");
    }

    /**
     * Sets must-input on each listed control to the same flag; keys with no control on the form
     * are skipped.
     */
    private void toControlField(boolean bool, String... values) {
        for (String str : values) {
            FieldEdit field = this.getControl(str);
            if (field != null) {
                field.setMustInput(bool);
            }
        }
    }

    /**
     * Only a Boolean TRUE counts; null or a non-Boolean value yields false.
     */
    private boolean isTrue(String booleanKey) {
        return Boolean.TRUE.equals(this.getModel().getValue(booleanKey));
    }

    /**
     * Runs before afterBindData, so the applyspan options already match unit when values are
     * bound.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 初始化申请时间跨度下拉框
        initApplySpanComboEdit();
        //设置勾选提前调休必填
        setFieldMustInput(IS_HEAD, MAX_AHEAD_TIME);
        setFieldMustInput("isaheadmax", AHEADMAXVALFIELD);
        //设置勾选补休必填
        setFieldMustInput(IS_REPAIR, MAX_REPAIR_TIME);
    }

    /**
     * Reacts to user edits: it toggles required fields, keeps the "_real" fields in sync, and
     * maintains the nursing rows and the dependent combo options.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        super.propertyChanged(propertyChangedArgs);
        String evtKey = propertyChangedArgs.getProperty().getName();
        // A change event with no change rows does nothing.
        if (propertyChangedArgs.getChangeSet() == null || propertyChangedArgs.getChangeSet().length <= 0) {
            return;
        }
        switch (evtKey) {
            // Toggling isahead clears the time and period and resets the stored time to 0, so a
            // value entered while enabled does not survive after the switch is turned off.
            case IS_HEAD:
                toControlField(isTrue(IS_HEAD), AHEAD_PERIOD, MAX_AHEAD_TIME);
                this.getModel().setValue(MAX_AHEAD_TIME, null);
                this.getModel().setValue(MAX_AHEAD_TIME_REAL, 0);
                this.getModel().setValue(AHEAD_PERIOD, null);
                setFieldMustInput(IS_HEAD, MAX_AHEAD_TIME);
                break;
            case "isaheadmax":
                toControlField(isTrue("isaheadmax"), AHEADMAXVALFIELD, "aheadmaxunit");
                this.getModel().setValue("aheadmaxunit", null);
                this.getModel().setValue(AHEADMAXVALFIELD, null);
                setFieldMustInput("isaheadmax", AHEADMAXVALFIELD);
                break;
            case IS_REPAIR:
                toControlField(isTrue(IS_REPAIR), REPAIR_PERIOD, MAX_REPAIR_TIME);
                this.getModel().setValue(MAX_REPAIR_TIME, null);
                this.getModel().setValue(MAX_REPAIR_TIME_REAL, 0);
                this.getModel().setValue(REPAIR_PERIOD, null);
                setFieldMustInput(IS_REPAIR, MAX_REPAIR_TIME);
                break;
            case "enclosurelimit":
                toControlField(isEnumTrue("enclosurelimit"), EXCESSVAL);
                break;
            // Only the first change row's new value is copied into the stored field.
            case EXCESSVAL:
                this.getModel().setValue(EXCESSVAL_REAL, propertyChangedArgs.getChangeSet()[0].getNewValue());
                break;
            // A change to either the time or the period recomputes the stored ahead time, since
            // updateval needs both.
            case MAX_AHEAD_TIME:
            case AHEAD_PERIOD:
                // 赋值给提前调休换算时长控制字段
                updateval(MAX_AHEAD_TIME, AHEAD_PERIOD, IS_HEAD);
                break;
            // updateval writes only the two "_real" time fields; aheadmaxval itself is filled in
            // beforeDoOperation.
            case AHEADMAXVALFIELD:
            case "aheadmaxunit":
                updateval(AHEADMAXVALFIELD, "aheadmaxunit", "isaheadmax");
                break;
            case MAX_REPAIR_TIME:
            case REPAIR_PERIOD:
                // 赋值给补休时长控制字段
                updateval(MAX_REPAIR_TIME, REPAIR_PERIOD, IS_REPAIR);
                break;
            // A special holiday requires unit "B". Otherwise the checkbox is reset, a tip is
            // shown, and the method returns before the nursing rows are changed.
            case "isspecialholiday":
                boolean specialHoliday = isTrue("isspecialholiday");
                //勾选特殊假期时校验时长单位
                if (specialHoliday && !"B".equals(getModel().getValue("unit"))) {
                    getModel().setValue("isspecialholiday", Boolean.FALSE);
                    this.getView().showTipNotification(VaBaseSetConstants.RES6.loadKDString());
                    return;
                }
                toControlField(specialHoliday, "specialdaytype", "breastdaytype",  "breasttime", "offtimeperday");
                DynamicObjectCollection entity = this.getModel().getEntryEntity("wtp_vabasesetbreast");
                // Ticking the box turns applyspan off and seeds three rows when the entry is
                // empty. Seeded rows get offtimeperday 1, 2, 3; babynum is then renumbered by
                // position for every row, so two existing rows become 1 and 2.
                if (specialHoliday) {
                    //勾选特殊假期时，需要将申请时间跨度置为false
                    this.getModel().setValue("isapplyspan", false);
                    //初始化三条宝宝信息
                    if (entity.isEmpty()) {
                        this.getModel().batchCreateNewEntryRow("wtp_vabasesetbreast",3);
                        entity = this.getModel().getEntryEntity("wtp_vabasesetbreast");
                        IntStream.range(0, entity.size()).forEach(i -> this.getModel().setValue("offtimeperday", i + 1, i));
                    }
                    IntStream.range(0, entity.size()).forEach(i -> this.getModel().setValue("babynum", i + 1, i));
                } else {
                    // 不勾选，就要将明细清空
                    this.getModel().deleteEntryData("wtp_vabasesetbreast");
                }
                break;
            // A timecalctype of "A" keeps the halfdaytype options "A" and "B"; any other value
            // keeps only "C". An out-of-range current value is reset to "A" for type "A" or to "C"
            // for type "B". For example, type "B" with halfdaytype "A" becomes "C", while other
            // types keep their value.
            case  "timecalctype":
                String timeCalcType = this.getModel().getDataEntity().getString("timecalctype");
                if (timeCalcType == null) {
                    return;
                }
                // Init mode keeps the halfdaytype reset from triggering its own change handling,
                // and updateView then pushes the new options and value.
                this.getModel().beginInit();
                Set<String> searchStrings = "A".equals(timeCalcType)? Sets.newHashSet("A", "B") : Sets.newHashSet("C");
                ComboEdit halfDayType = (ComboEdit) this.getControl("halfdaytype");
                List<ComboItem> comboItems = ((ComboProp)halfDayType.getProperty()).getComboItems().stream().filter(item -> searchStrings.contains(item.getValue()))
                        .map(item -> new ComboItem(item.getName(), item.getValue()))
                        .collect(Collectors.toList());
                halfDayType.setComboItems(comboItems);
                String halfDayTypeVal = (String) this.getModel().getValue("halfdaytype");
                if ("A".equals(timeCalcType) && !searchStrings.contains(halfDayTypeVal)) {
                    this.getModel().setValue("halfdaytype", "A");
                } else if ("B".equals(timeCalcType) && !searchStrings.contains(halfDayTypeVal)) {
                    this.getModel().setValue("halfdaytype", "C");
                }
                this.getModel().endInit();
                this.getView().updateView("halfdaytype");
                break;
            // A unit change clears applyspan, because its options come from a different source
            // list for each unit.
            case "unit":
                this.getModel().setValue("applyspan", null);
                initApplySpanComboEdit();
                break;
            default:
        }
    }

    /**
     * Copies the applyspan options from the hidden field "applyspanday" for unit "A" or
     * "applyspanhour" for unit "B"; any other unit leaves the current options in place.
     */
    private void initApplySpanComboEdit() {
        String unit = getModel().getDataEntity().getString("unit");
        ComboEdit applySpan = this.getControl("applyspan");
        if ("A".equals(unit)) {
            ComboEdit applySpanItems = this.getControl("applyspanday");
            ComboProp comboProp = (ComboProp) applySpanItems.getProperty();
            applySpan.setComboItems(parseMapToComboItem(comboProp.getComboItems()));
        } else if ("B".equals(unit)) {
            ComboEdit applySpanItems = this.getControl("applyspanhour");
            ComboProp comboProp = (ComboProp) applySpanItems.getProperty();
            applySpan.setComboItems(parseMapToComboItem(comboProp.getComboItems()));
        }
    }

    /**
     * Converts value-map items into combo items in the same order, taking the value and the
     * caption from each item; null or empty input gives an empty immutable list.
     */
    private List<ComboItem> parseMapToComboItem(List<ValueMapItem> valueMapItems) {
        if (CollectionUtils.isEmpty(valueMapItems)) {
            return Collections.emptyList();
        }
        List<ComboItem> propertyItems = new ArrayList<>(valueMapItems.size());
        for (ValueMapItem valueMapItem : valueMapItems) {
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(valueMapItem.getValue());
            comboItem.setCaption(valueMapItem.getName());
            propertyItems.add(comboItem);
        }
        return propertyItems;
    }


    /**
     * Writes the integer part of the time field into its "_real" field, but only when the switch
     * is on and the period is set. For example, 2.7 is stored as 2. A null time leaves the stored
     * value as it was, and keys other than the two time fields write nothing.
     */
    private void updateval(String timeValKey, String periodKey, String switchKey) {
        DynamicObject dynamicObject = this.getModel().getDataEntity();
        boolean switchOn = dynamicObject.getBoolean(switchKey);
        String repairPeriod = this.getModel().getDataEntity().getString(periodKey);
        if (switchOn && WTCStringUtils.isNotEmpty(repairPeriod)) {
            BigDecimal maxRepairTime = this.getModel().getDataEntity().getBigDecimal(timeValKey);
            if (maxRepairTime != null) {
                if (StringUtils.equals(MAX_REPAIR_TIME, timeValKey)) {
                    this.getModel().setValue(MAX_REPAIR_TIME_REAL, maxRepairTime.intValue());
                }
                if (StringUtils.equals(MAX_AHEAD_TIME, timeValKey)) {
                    this.getModel().setValue(MAX_AHEAD_TIME_REAL, maxRepairTime.intValue());
                }
            }
        }
    }

    /**
     * For save-type keys, this checks the rules in order and cancels on the first failure with one
     * tip. It then handles the entry-row buttons.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if(validateSave(operateKey)) {
            // The fully loaded entity is read, so every property checked below is present.
            DynamicObject dynamicObject = this.getModel().getDataEntity(true);
            boolean isAhead = dynamicObject.getBoolean(IS_HEAD);
            boolean isRepair = dynamicObject.getBoolean(IS_REPAIR);
            String aheadPeriod = dynamicObject.getString(AHEAD_PERIOD);
            String repairPeriod = dynamicObject.getString(REPAIR_PERIOD);

            boolean isAheadMax = dynamicObject.getBoolean("isaheadmax");
            Object aheadMaxValueFieldObj = dynamicObject.get(AHEADMAXVALFIELD);
            // 最晚可提前调休时长需要处理
            if (isAheadMax && aheadMaxValueFieldObj != null) {
                int aheadMaxValField = dynamicObject.getInt(AHEADMAXVALFIELD);
                dynamicObject.set("aheadmaxval",aheadMaxValField);
            }

            if (isAhead && HRStringUtils.isEmpty(aheadPeriod)) {
                this.getView().showTipNotification(VaBaseSetConstants.RES0.loadKDString());
                args.setCancel(true);
                return;
            }
            if (isRepair && HRStringUtils.isEmpty(repairPeriod)) {
                this.getView().showTipNotification(VaBaseSetConstants.RES2.loadKDString());
                args.setCancel(true);
                return;
            }
            // Repeats the unit "B" rule at save time, since unit can change after the checkbox was
            // ticked.
            if (isTrue("isspecialholiday") && !"B".equals(getModel().getValue("unit"))) {
                this.getView().showTipNotification(VaBaseSetConstants.RES6.loadKDString());
                args.setCancel(true);
                return;
            }
            boolean specialHoliday = dynamicObject.getBoolean("isspecialholiday");
            String specialVaType = dynamicObject.getString("specialdaytype");
            // A nursing-type special holiday that allows overlap needs at least one vatypeentry
            // row.
            if (specialHoliday && SpecialVaTypeEnum.LACTATION_TYPE.vaType.equals(specialVaType)) {
                boolean isAllowOverlap = dynamicObject.getBoolean("isallowoverlap");
                DynamicObjectCollection vaTypeEntries = dynamicObject.getDynamicObjectCollection("vatypeentry");
                if (isAllowOverlap && WTCCollections.isEmpty(vaTypeEntries)) {
                    this.getView().showTipNotification(VaBaseSetConstants.RES8.loadKDString());
                    args.setCancel(true);
                    return;
                }
            }
        }

        // This switch runs for every operation; save keys that passed the checks above fall
        // through to default.
        switch (operateKey) {
            // Allows at most ten nursing rows; with ten rows present, an eleventh is refused.
            case "newentry":
                // 特殊假期哺乳期，最多添加10条宝宝信息
                int size = this.getModel().getEntryEntity("wtp_vabasesetbreast").size();
                if (size >= 10) {
                    this.getView().showTipNotification(VaBaseSetConstants.RES5.loadKDString());
                    args.setCancel(true);
                    return;
                }
                break;
            // Only a single selection of the last row may be deleted, so the position-based
            // babynum values stay contiguous. With three rows, selecting index 2 passes, while
            // index 1 or indexes 1 and 2 cancel. An empty selection returns without cancelling.
            case "deleteentry":
                int[] selectRows = ((EntryGrid)this.getView().getControl("wtp_vabasesetbreast")).getSelectRows();
                if (ArrayUtils.isEmpty(selectRows)) {
                    return;
                }
                int size2 = this.getModel().getEntryEntity("wtp_vabasesetbreast").size();
                if (selectRows.length <= 1 && selectRows[0] == size2 - 1) {
                } else {
                    this.getView().showTipNotification(VaBaseSetConstants.RES4.loadKDString());
                    args.setCancel(true);
                    return;
                }
                break;
            // The button opens the overlap-type picker; the chosen rows are added in
            // closedCallBack.
            case NEWTYPEENTRY:
                BasedataEdit control = (BasedataEdit)this.getView().getControl(FIELD_OVERLAPVATYPE);
                control.click();
                break;

            case NEWPRETYPEENTRY:
                BasedataEdit preVaType = this.getView().getControl(PREVACATIONTYPEF7);
                preVaType.click();
                break;
            default:break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // A new row is appended last, so its babynum and offtimeperday equal the row count; the
        // fourth row gets 4.
        if ("newentry".equals(afterDoOperationEventArgs.getOperateKey())) {
            // 宝宝序号赋值
            int size = this.getModel().getEntryEntity("wtp_vabasesetbreast").size();
            this.getModel().setValue("babynum", size, size - 1);
            this.getModel().setValue("offtimeperday", size, size - 1);
        }
        // Submit and unsubmit refresh the whole view.
        if(StringUtils.equalsAny(afterDoOperationEventArgs.getOperateKey(), "submit", "unsubmit")){
            this.getView().updateView();
        }
        if (validateSave(afterDoOperationEventArgs.getOperateKey())) {
            // 保存成功后，非哺乳期允许重叠时刷新明细表相关字段
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            if (operationResult != null && operationResult.isSuccess()) {
                boolean isSpecialHoliday = (boolean) this.getModel().getValue("isspecialholiday");
                String specialVaType = (String) this.getModel().getValue("specialdaytype");
                boolean isAllowOverlap = (boolean) this.getModel().getValue("isallowoverlap");
                // After a successful save, vatypeentry and isallowoverlap are refreshed unless the
                // record is a nursing-type special holiday that allows overlap.
                if (!(isSpecialHoliday && SpecialVaTypeEnum.LACTATION_TYPE.vaType.equals(specialVaType) && isAllowOverlap)) {
                    this.getView().updateView("vatypeentry");
                    this.getView().updateView("isallowoverlap");
                }
            }
            // personinfo is refreshed after every save-type operation, whether or not it
            // succeeded.
            this.getView().updateView("personinfo");
        }
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // After any successful operation on a change page, a special holiday keeps its checkbox
        // locked, matching the rule applied in afterBindData.
        if (operationResult != null && operationResult.isSuccess()) {
            // 假期规则变更，反生控制是否特殊假期
            HisPageEnum hisPage = WTCHisService.getHisPage(this.getView().getFormShowParameter());
            if (hisPage == HisPageEnum.CHANGE_PAGE) {
                DynamicObject dy = this.getModel().getDataEntity(true);
                boolean specialHoliday = dy.getBoolean("isspecialholiday");
                if (specialHoliday) {
                    this.getView().setEnable(Boolean.FALSE, new String[]{"isspecialholiday"});
                }
            }
        }
    }

    /**
     * Clears the business-changed flag on the three "_real" properties, so values written by the
     * plugin alone do not count as unsaved changes when the form closes.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
        super.beforeClosed(beforeClosedEvent);
        DataEntityPropertyCollection properties = this.getModel().getDataEntity().getDataEntityType().getProperties();
        DataEntityState dataEntityState = this.getModel().getDataEntity().getDataEntityState();
        for (int i = 0; i < properties.size(); i++) {
            IDataEntityProperty property = properties.get(i);
            // The loop index is the property index that setBizChanged expects, so it must walk the
            // same properties collection.
            if (EXCESSVAL_REAL.equals(property.getName()) || MAX_AHEAD_TIME_REAL.equals(property.getName()) || MAX_REPAIR_TIME_REAL.equals(property.getName())) {
                dataEntityState.setBizChanged(i, false);
            }
        }
    }

    /**
     * The multi-select pickers "overlapvatype" and "prevacationtypef7" pre-select the types
     * already in their entry and register a callback keyed by the control. The per-row fields
     * "vacationtype" and "prevatype" are single-select and exclude every type already in the
     * entry, including the row's own current value.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String sourceKey = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        if (FIELD_OVERLAPVATYPE.equals(sourceKey) || "vacationtype".equals(sourceKey)) {
            DynamicObjectCollection typeEntryEntity = this.getModel().getEntryEntity("vatypeentry");
            // The ids are read from every vatypeentry row; the same list feeds the pre-selection
            // and the "not in" filter.
            List<Long> entryVaTypeIds = typeEntryEntity.stream().map(entryDy -> entryDy.getLong("vacationtype.id")).collect(Collectors.toList());
            if (WTCStringUtils.equals(sourceKey, FIELD_OVERLAPVATYPE)) {
                formShowParameter.setCloseCallBack(new CloseCallBack(this, sourceKey));
                formShowParameter.setMultiSelect(true);
                formShowParameter.setSelectedRows(entryVaTypeIds.toArray(new Long[0]));
            } else {
                formShowParameter.setMultiSelect(false);
                beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "not in", entryVaTypeIds));
            }
        } else if (PREVACATIONTYPEF7.equals(sourceKey) || "prevatype".equals(sourceKey)) {
            DynamicObjectCollection preTypeEntryEntity = this.getModel().getEntryEntity("prevatypeentry");
            List<Long> entryVaTypeIds =
                    preTypeEntryEntity.stream()
                            .map(entryDy -> WTCDynamicObjectUtils.getBaseDataId(entryDy, "prevatype")).collect(Collectors.toList());
            if (PREVACATIONTYPEF7.equals(sourceKey)) {
                formShowParameter.setCloseCallBack(new CloseCallBack(this, sourceKey));
                formShowParameter.setMultiSelect(true);
                formShowParameter.setSelectedRows(entryVaTypeIds.toArray(new Long[0]));
            } else {
                formShowParameter.setMultiSelect(false);
                beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "not in", entryVaTypeIds));
            }
        }
    }

    /**
     * Adds the rows picked in a multi-select picker to the matching entry; the action id is the
     * control key set in beforeF7Select.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        // A cancelled or empty selection returns nothing, so no rows are added.
        if (WTCCollections.isEmpty(returnData)) {
            return;
        }
        if (WTCStringUtils.equals(actionId, FIELD_OVERLAPVATYPE)) {
            // 分录添加数据
            WTCFormUtils.setSelectedRows(this.getView(),
                    "vacationtype", returnData);
        } else if (PREVACATIONTYPEF7.equals(actionId)) {
            WTCFormUtils.setSelectedRows(this.getView(),
                    "prevatype", returnData);
        }
    }

    /**
     * Replaces each listed field key in the personinfo condition with its fixed number, at every
     * occurrence. No key contains another, so the order of replacement does not matter. Null or
     * empty text is returned unchanged.
     */
    private String replaceText() {
        String personInfoCondition = this.getModel().getDataEntity().getString("personinfo");
        if(WTCStringUtils.isNotEmpty(personInfoCondition)){
            Map<String, Long> defaultKeys = WTCCollections.modifiableEmptyMap();
            defaultKeys.put("hrpi_pernontspro.marriageregistdate", 1800047119101350912L);
            defaultKeys.put("hrpi_pernontspro.beginservicedate", 1827472773874839552L);
            defaultKeys.put("hrpi_fertilityinfo.procreatmode", 1800059372273946624L);
            defaultKeys.put("hrpi_fertilityinfo.childrennumber", 1800059470915589120L);
            defaultKeys.put("hrpi_fertilityinfo.birthday", 1800059615736517632L);
            for(Map.Entry<String, Long> entry : defaultKeys.entrySet()){
                personInfoCondition =  personInfoCondition.replace(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return personInfoCondition;
    }

    /**
     * 设置字段是否必录
     * @param conditionField 控制必录的复选框字段
     * @param opField 需要设置必录的字段
     */
    private void setFieldMustInput(String conditionField, String opField) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        FieldEdit control = this.getControl(opField);
        if(control != null){
            control.setMustInput(dataEntity.getBoolean(conditionField));
        }
    }


}
