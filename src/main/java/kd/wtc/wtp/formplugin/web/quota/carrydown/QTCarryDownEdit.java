/*
 * Runs the edit form for an attendance-item carry-down record. On load, beforeBindData copies the
 * stored numeric fields into "s"-prefixed display fields, showing zero as empty. afterBindData and
 * propertyChanged then call the changeView* helpers. These switch fields between
 * visible-and-required and hidden-and-optional from the mode codes, and often clear the values
 * they hide. beforeF7Select limits every attendance-item picker by the "bsed" effective date.
 * Before any save-like operation, beforeDoOperation works out which attendance items the current
 * modes need, validates them, and writes the display fields back to the stored fields with empty
 * turned into zero.
 */
package kd.wtc.wtp.formplugin.web.quota.carrydown;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.ImmutableList;
import kd.wtc.wtp.business.cumulate.calculate.util.CheckUtils;
import kd.wtc.wtp.formplugin.web.quota.QTAttItemFilterUtils;
import kd.wtc.wtp.formplugin.web.quota.QTAttItemTypeEnum;
import kd.wtc.wtp.formplugin.web.quota.QTAttitemService;

/**
 * ClassName: QTCarryDownEdit <br/>
 * Description: 考勤项目结转码编辑页。<br/>
 */
public final class QTCarryDownEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

    /*
      保存时需要校验的考勤项目控件信息。
     */
    private static final QTAttItemFilterUtils.QTControlInfo[] ctrlArr1 = new QTAttItemFilterUtils.QTControlInfo[1],
            ctrlArr2 = new QTAttItemFilterUtils.QTControlInfo[2];

    static {
        // ctrlArr1 holds only the "slmentattitem" check; beforeDoOperation uses it when cdmode is
        // "A".
        ctrlArr1[0] = new QTAttItemFilterUtils.QTControlInfo("slmentattitem", QTAttItemTypeEnum.KEY_SLMENTATTITEM);
        // ctrlArr2 pairs "cdduration" with "slmentattitem"; beforeDoOperation uses it for every
        // cdmode other than "A". These static arrays are shared by all form instances and are only
        // read, never rebuilt, after this block.
        ctrlArr2[0] = new QTAttItemFilterUtils.QTControlInfo("cdduration", QTAttItemTypeEnum.CDDURATION);
        ctrlArr2[1] = new QTAttItemFilterUtils.QTControlInfo("slmentattitem", QTAttItemTypeEnum.KEY_SLMENTATTITEM);
    }

    /**
     * These are the attendance-item fields whose picker beforeF7Select filters by effective date.
     * The set matches the fields beforeDoOperation can place in its validated list.
     */
    private static List<String> ALLATTITEMPROS = ImmutableList.of("dpexpireduration", "departduration"
            , "pastduration", "cdduration", "cdpastduration", "slmentattitem", "cdsalaryduration");

    /**
     * 注册表单的各种监听器。
     */
    public void registerListener(EventObject evt) {
        ((BasedataEdit) this.getControl("pastduration")).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl("cdduration")).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl("cdpastduration")).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl("departduration")).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl("dpexpireduration")).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl("cdsalaryduration")).addBeforeF7SelectListener(this);
        // "slmentattitem" is fetched through the view and null-checked, while the six fields above
        // are cast and used directly. The form therefore works whether or not that control is
        // present, but the other six must exist.
        BasedataEdit slmentAttItem = this.getView().getControl("slmentattitem");
        if (slmentAttItem != null) {
            slmentAttItem.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 界面绑定数据之前，将存储字段的值同步到界面显示字段，值为零时显示为空。
     */
    public void beforeBindData(EventObject evt) {
        // Each pair below copies a stored value into its display twin, turning zero into null so
        // the field shows blank. For example, cdsdelayvalue 0 shows as an empty scdsdelayvalue,
        // and 5 shows as 5. beforeDoOperation reverses this on save.
        int cdsDelayValue = this.getModel().getDataEntity().getInt("cdsdelayvalue");
        getModel().setValue("scdsdelayvalue", cdsDelayValue == 0 ? null : cdsDelayValue);

        int cdeDelayValue = this.getModel().getDataEntity().getInt("cdedelayvalue");
        getModel().setValue("scdedelayvalue", cdeDelayValue == 0 ? null : cdeDelayValue);

        BigDecimal cdValue = getModel().getDataEntity().getBigDecimal("cdvalue");
        // CheckUtils.isZero decides blankness for decimal values, so a stored 0.00 also shows as
        // empty.
        getModel().setValue("scdvalue", CheckUtils.isZero(cdValue) ? null : cdValue);

        BigDecimal scdVdelayValue = getModel().getDataEntity().getBigDecimal("cdvdelayvalue");
        getModel().setValue("scdvdelayvalue", CheckUtils.isZero(scdVdelayValue) ? null : scdVdelayValue);

        BigDecimal dpvDelayValue = getModel().getDataEntity().getBigDecimal("dpvdelayvalue");
        getModel().setValue("sdpvdelayvalue", CheckUtils.isZero(dpvDelayValue) ? null : dpvDelayValue);

        BigDecimal ccdValue = getModel().getDataEntity().getBigDecimal("ccdvalue");
        getModel().setValue("sccdvalue", CheckUtils.isZero(ccdValue) ? null : ccdValue);


        // ccdpercent is mirrored like the others. cleanCrossInfo may later clear sccdpercent, and
        // the save then stores zero here.
        BigDecimal sccdPercent = getModel().getDataEntity().getBigDecimal("ccdpercent");
        getModel().setValue("sccdpercent", CheckUtils.isZero(sccdPercent) ? null : sccdPercent);

    }

    /**
     * 界面绑定数据之后，重新设置界面上面的相关控件是否显示及是否必填。
     */
    public void afterBindData(EventObject evt) {
        //根据单据上的抵用模式设置界面元素。
        changeView4DpMode();
        //根据单据上的结转模式设置界面元素。
        changeView4CDMode();

        // Each flag below is read from the record, not from the controls, so the show/hide state
        // always matches the loaded data rather than any default.
        final boolean cdsDelay = getModel().getDataEntity().getBoolean("cdsdelay");
        changeCDSDelayCTRLView(cdsDelay);

        final boolean cdeDelay = getModel().getDataEntity().getBoolean("cdedelay");
        changeCDEDelayCTRLView(cdeDelay);

        final boolean cdvDelay = getModel().getDataEntity().getBoolean("cdvdelay");
        changViewCDVMode(cdvDelay);

        // The cross block shows ccdmode only when iscross is set. crqmode and ccdtype appear only
        // when ccdmode is not "A". Exactly one of sccdvalue or sccdpercent appears, chosen by
        // ccdtype. Example: iscross true, ccdmode "B", ccdtype "B" shows crqmode, ccdtype and
        // sccdpercent and hides sccdvalue.
        final boolean isCross = getModel().getDataEntity().getBoolean("iscross");
        changeView4CCDMode(isCross);
        final String ccdMode = getModel().getDataEntity().getString("ccdmode");
        final boolean isAllCd = WTCStringUtils.equals("A", ccdMode);
        changeView4CrqMode(isCross && !isAllCd);
        changeView4CCDtype(isCross && !isAllCd);
        final String ccdType = getModel().getDataEntity().getString("ccdtype");
        final boolean isPercent = WTCStringUtils.equals("B", ccdType);
        changeView4CCDValue(isCross && !isAllCd && !isPercent);
        changeView4CCDpercent(isCross && !isAllCd && isPercent);
        // The setValue calls in beforeBindData and the clearing done by the view helpers change
        // the model. Resetting the flag makes the freshly opened record count as unmodified.
        getModel().setDataChanged(false);
    }

    /**
     * 控制界面上面的考勤项目过滤条件。生效日期为空时，不能打开考勤项目控件。
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only the listed attendance-item fields are affected; pickers for any other field open
        // unchanged.
        String propertyName = evt.getProperty().getName();
        if (ALLATTITEMPROS.stream().anyMatch(pro -> pro.equals(propertyName))) {
            Date startDate = this.getModel().getDataEntity().getDate("bsed");
            // With no effective date there is nothing to filter by, so the picker is cancelled and
            // the user is told to fill in "bsed" first.
            if (startDate == null) {
                getView().showErrorNotification(ResManager.loadKDString("请按要求填写“生效日期”。", "QTCarryDownEdit_1", "wtc-wtp-formplugin", new Object[0]));
                evt.setCancel(true);
            } else {
                // The filter built from the effective date replaces the picker's custom filters
                // with this single condition.
                QFilter qFilter = QTAttItemFilterUtils.getQTConfigItemFilter(startDate);
                evt.setCustomQFilters(Collections.singletonList(qFilter));
            }
        }
    }

    /**
     *  属性改变。
     */
    public void propertyChanged(PropertyChangedArgs args) {
        // The checks below are not exclusive. A change to "iscross" or "ccdmode" runs both
        // changeView4CDMode here and the cross branch further down.
        String propertyName = args.getProperty().getName();
        if ("cdmode".equals(propertyName) ||
                "iscross".equals(propertyName) ||
                "rqmode".equals(propertyName) ||
                "ccdmode".equals(propertyName) ||
                "crqmode".equals(propertyName)) {
            // Cross settings feed the past-duration rule inside changeView4CDMode (cPastVie),
            // which is why cross fields also trigger it.
            changeView4CDMode();
        }

        if ("dpvdelay".equals(propertyName) ||
                "dpmode".equals(propertyName) ||
                "dpexpiremode".equals(propertyName)) {
            // Changing the dp mode or its expiry mode re-runs the whole dp layout, including the
            // attitemconfflex2 container visibility.
            changeView4DpMode();
        }

        if ("cdvdelay".equals(propertyName)) {
            final boolean cdvDelay = getModel().getDataEntity().getBoolean("cdvdelay");
            changViewCDVMode(cdvDelay);
        } else if ("cdsdelay".equals(propertyName)) {

            final boolean cdsDelay = getModel().getDataEntity().getBoolean("cdsdelay");
            changeCDSDelayCTRLView(cdsDelay);

        } else if ("cdedelay".equals(propertyName)) {

            final boolean cdeDelay = getModel().getDataEntity().getBoolean("cdedelay");
            changeCDEDelayCTRLView(cdeDelay);

        } else if ("cdpercent".equals(propertyName)) {
            // Editing one percentage recomputes its partner as 100 minus the value, but only when
            // cdmode is "B"; see changeCDPastPercentIfNeed.
            changeCDPastPercentIfNeed();
        } else if ("cdpastpercent".equals(propertyName)) {
            changeCDPercentIfNeed();
        } else if ("iscross".equals(propertyName)||
                "ccdmode".equals(propertyName)||
                "ccdtype".equals(propertyName)) {
            // Unlike afterBindData, which tests ccdmode is not "A", this branch requires ccdmode
            // to equal "B". A null ccdmode therefore hides crqmode, ccdtype and both ccd value
            // fields here.
            final boolean iscross = getModel().getDataEntity().getBoolean("iscross");
            changeView4CCDMode(iscross);
            final String ccdMode = getModel().getDataEntity().getString("ccdmode");
            final boolean isPartCd = WTCStringUtils.equals("B", ccdMode);
            final String ccdType = getModel().getDataEntity().getString("ccdtype");
            final boolean isPercent = WTCStringUtils.equals("B", ccdType);
            changeView4CCDValue(iscross&&isPartCd&&!isPercent);
            changeView4CCDpercent(iscross&&isPartCd&&isPercent);
            changeView4CrqMode(iscross&&isPartCd);
            changeView4CCDtype(iscross&&isPartCd);
        }
    }

    /**
     * Validates and normalises the record before any save-like operation. Any failing check
     * cancels the operation through args. Validation runs first, and stored fields are written
     * only after all checks that return early have passed.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        // A SaveAndNew operation reports its own key, so the key it was built from is used
        // instead. This lets save-and-new run the same checks as a plain save.
        Object source = args.getSource();
        String operateKey = ((FormOperate) source).getOperateKey();
        if (source instanceof SaveAndNew) {
            SaveAndNew opSource = (SaveAndNew) source;
            operateKey = opSource.getOriOperateKey();
        }
        switch (operateKey) {
            case "save":
            case "saveandnew":
            case "submit":
            case "submitandaudit":
            case "confirmchange":
            case "confirmchangenoaudit":
                DynamicObject dataEntity = this.getModel().getDataEntity();
                final String cdMode = dataEntity.getString("cdmode");
                // In cdmode "B", cdpercent is required and cdpastpercent is forced to its
                // complement. Example: cdpercent 30 gives cdpastpercent 70, whatever the user
                // typed there.
                if (WTCStringUtils.equals("B", cdMode)) {
                    final BigDecimal cdPercent = dataEntity.getBigDecimal("cdpercent");
                    if (cdPercent == null) {
                        final String msg = ResManager.loadKDString("“比例”不能为空。", "QTCarryDownEdit_11", "wtc-wtp-formplugin", new Object[0]);
                        getView().showErrorNotification(msg);
                        args.setCancel(true);
                        return;
                    } else {
                        final BigDecimal dis = BigDecimal.valueOf(100).subtract(cdPercent);
                        getModel().setValue("cdpastpercent", dis);
                    }
                }
                // pros collects the field names that must be non-empty and mutually distinct, and
                // list collects the controls passed to checkFirstBSED. "slmentattitem" is always
                // required.
                List<String> pros = new ArrayList<>();
                pros.add("slmentattitem");
                String rqMode = dataEntity.getString("rqmode");
                final boolean isCross = dataEntity.getBoolean("iscross");
                final String ccDmode = dataEntity.getString("ccdmode");
                final String cRqMode = dataEntity.getString("crqmode");
                // pastVie means rqmode "A". cPastVie means a cross record with ccdmode "B" and
                // crqmode "A". Either one calls for a past-duration item.
                final boolean pastVie = ("A".equals(rqMode));
                final boolean cPastVie = (isCross && "B".equals(ccDmode) && "A".equals(cRqMode));

                List<QTAttItemFilterUtils.QTControlInfo> list = new ArrayList<>(16);
                // Worked case: cdmode "A", rqmode "A", no cross, dpmode "A" gives pros
                // [slmentattitem, pastduration, departduration] with matching controls in list.
                if (dataEntity.getString("cdmode").equals("A")) {
                    list.add(ctrlArr1[0]);
                    if (pastVie || cPastVie) {
                        list.add(new QTAttItemFilterUtils.QTControlInfo("pastduration", QTAttItemTypeEnum.PASTDURATION));
                        pros.add("pastduration");
                    }
                } else if (dataEntity.getString("cdmode").equals("B")) {
                    list.addAll(Arrays.asList(ctrlArr2));
                    pros.add("cdduration");
                    list.add(new QTAttItemFilterUtils.QTControlInfo("cdpastduration", QTAttItemTypeEnum.PASTDURATION));
                    pros.add("cdpastduration");
                    getModel().setValue("rqmode", "A");
                } else {
                    pros.add("cdduration");
                    list.addAll(Arrays.asList(ctrlArr2));
                    getModel().setValue("rqmode", "A");
                }
                if (dataEntity.getBoolean("iscross")) {
                    if (cPastVie) {
                        // This guard keeps a past-duration item from being added twice: once by
                        // cdmode "A" with pastVie, or alongside cdpastduration in cdmode "B".
                        if ((!pros.contains("pastduration")) && (!pros.contains("cdpastduration"))) {
                            list.add(new QTAttItemFilterUtils.QTControlInfo("pastduration", QTAttItemTypeEnum.PASTDURATION));
                            pros.add("pastduration");
                        }
                    }
                    // cdsalaryduration is required only for a cross record with ccdmode "B" and
                    // crqmode "B"; otherwise it is cleared further down.
                    if ("B".equals(ccDmode) && "B".equals(dataEntity.getString("crqmode"))) {
                        list.add(new QTAttItemFilterUtils.QTControlInfo("cdsalaryduration", QTAttItemTypeEnum.KEY_CDSALARYDURATION));
                        pros.add("cdsalaryduration");
                    }
                }

                // dpmode "A" requires departduration. dpmode "B" requires dpexpireduration only
                // when dpexpiremode is "B". Any other dpmode adds nothing.
                if (dataEntity.getString("dpmode").equals("A")) {
                    list.add(new QTAttItemFilterUtils.QTControlInfo("departduration", QTAttItemTypeEnum.DEPARTDURATION));
                    pros.add("departduration");
                } else if (dataEntity.getString("dpmode").equals("B")) {
                    if ("B".equals(dataEntity.getString("dpexpiremode"))) {
                        list.add(new QTAttItemFilterUtils.QTControlInfo("dpexpireduration", QTAttItemTypeEnum.KEY_DPEXPIREDURATION));
                        pros.add("dpexpireduration");
                    }
                }
                // The empty check runs on pros alone. If it reports a problem, the operation stops
                // before date or equality checks.
                if (QTAttitemService.checkAttitemEmpty(dataEntity, this.getView(), pros)) {
                    args.setCancel(true);
                    return;
                }
                // checkFirstBSED checks the collected controls against the record's effective
                // date. A non-null message cancels the operation and is shown to the user.
                String errMsg = QTAttItemFilterUtils.checkFirstBSED(dataEntity, list.toArray(new QTAttItemFilterUtils.QTControlInfo[0]));
                if (errMsg != null) {
                    args.setCancel(true);
                    this.getView().showErrorNotification(errMsg);
                    return;
                }
                // checkAttitemEqual runs over the same pros names and cancels when it reports a
                // problem.
                if(QTAttitemService.checkAttitemEqual(dataEntity, this.getView(), pros)){
                    args.setCancel(true);
                    return;
                }
                //将界面显示字段的值写回存储字段，为空时存为零。
                Object scdsDelayValue = dataEntity.get("scdsdelayvalue");
                // Display-to-stored write-back mirrors beforeBindData: null is stored as 0 for the
                // integer delays and as BigDecimal.ZERO for the decimal fields.
                getModel().setValue("cdsdelayvalue", scdsDelayValue == null ? 0 : scdsDelayValue);

                Object scdeDelayValue = dataEntity.get("scdedelayvalue");
                getModel().setValue("cdedelayvalue", scdeDelayValue == null ? 0 : scdeDelayValue);

                Object scdValue = dataEntity.get("scdvalue");
                getModel().setValue("cdvalue", scdValue == null ? BigDecimal.ZERO : scdValue);

                Object scdvdValue = dataEntity.get("scdvdelayvalue");
                getModel().setValue("cdvdelayvalue", scdvdValue == null ? BigDecimal.ZERO : scdvdValue);

                Object sdpValue = dataEntity.get("sdpvdelayvalue");
                getModel().setValue("dpvdelayvalue", sdpValue == null ? BigDecimal.ZERO : sdpValue);

                // Cross and dp cleanup run after validation, so they only blank fields that the
                // current modes do not use.
                cleanCrossInfo(dataEntity);

                cleanDpInfo(dataEntity);

                // Any cdsalaryduration left over from an earlier cross setup is cleared unless
                // this save required it.
                if(!pros.contains("cdsalaryduration")){
                    getModel().setValue("cdsalaryduration", null);
                }
                // This runs after cleanCrossInfo on purpose: cleanCrossInfo nulls sccdvalue and
                // sccdpercent directly on dataEntity, so these reads see null and store zero for
                // hidden cross values.
                Object sccdvdValue = dataEntity.get("sccdvalue");
                getModel().setValue("ccdvalue", sccdvdValue == null ? BigDecimal.ZERO : sccdvdValue);

                Object sccdPercent = dataEntity.get("sccdpercent");
                getModel().setValue("ccdpercent", sccdPercent == null ? BigDecimal.ZERO : sccdPercent);

                // Refreshes the panel holding these fields so the values written during the save
                // show on screen.
                this.getView().updateView("fieldsetpanelap9");
                break;
            default:
                break;
        }

    }

    /**
     * Clears dp fields that the chosen modes leave unused. dpmode "B" drops the vest-day and delay
     * settings and departduration, and keeps dpexpireduration only under expiry mode "B". dpmode
     * "A" drops both expiry fields.
     */
    private void cleanDpInfo(DynamicObject dataEntity) {
        //按抵用模式及失效模式清空不适用的字段。
        String dpMode = dataEntity.getString("dpmode");
        String dpExpireMode = dataEntity.getString("dpexpiremode");
        if ("B".equals(dpMode)) {
            getModel().setValue("dpvdelay", null);
            getModel().setValue("dpvestday", null);
            getModel().setValue("dpvdelayunit", null);
            getModel().setValue("sdpvdelayvalue", null);
            getModel().setValue("departduration", null);
            if (!"B".equals(dpExpireMode)) {
                getModel().setValue("dpexpireduration", null);
            }
        } else if ("A".equals(dpMode)) {
            getModel().setValue("dpexpiremode", null);
            getModel().setValue("dpexpireduration", null);
        }
    }

    /**
     * Clears cross fields that the current flags make unused. Example: iscross true, ccdmode "B",
     * ccdtype "B" keeps sccdpercent and clears sccdvalue. With iscross false, ccdmode and both
     * display values are cleared.
     */
    private void cleanCrossInfo(DynamicObject dataEntity) {
        final boolean iscross = dataEntity.getBoolean("iscross");
        final String ccdMode = dataEntity.getString("ccdmode");
        final boolean isAllCd = WTCStringUtils.equals("A", ccdMode);
        final String ccdType = dataEntity.getString("ccdtype");
        final boolean isPercent = WTCStringUtils.equals("B", ccdType);
        if (!iscross){
            getModel().setValue("ccdmode", null);
        }
        if (iscross && isAllCd) {
            getModel().setValue("ccdtype", null);
            getModel().setValue("crqmode", null);
        }
        // Each value is nulled on the raw entity as well as through the model. The direct set
        // guarantees the later reads in beforeDoOperation see null.
        if (!iscross || isAllCd || !isPercent) {
            dataEntity.set("sccdpercent",null);
            getModel().setValue("sccdpercent", null);
        }
        if (!iscross || isAllCd || isPercent) {
            dataEntity.set("sccdvalue",null);
            getModel().setValue("sccdvalue", null);
        }
    }

    /**
     * Keeps cdpastpercent equal to 100 − cdpercent, for example 45 becomes 55. It acts only when
     * cdpercent is set and the record's "cdmode" is "B"; otherwise the partner is left untouched.
     */
    private void changeCDPastPercentIfNeed() {
        final BigDecimal cdPercent = getModel().getDataEntity().getBigDecimal("cdpercent");
        final String cdMode = getModel().getDataEntity().getString("cdmode");
        if (cdPercent != null && WTCStringUtils.equals("B", cdMode)) {
            final BigDecimal dis = BigDecimal.valueOf(100).subtract(cdPercent);
            getModel().setValue("cdpastpercent", dis);
        }
    }

    /**
     * The mirror of changeCDPastPercentIfNeed: cdpercent becomes 100 − cdpastpercent under the
     * same "cdmode" "B" condition.
     */
    private void changeCDPercentIfNeed() {
        final BigDecimal cdPastPercent = getModel().getDataEntity().getBigDecimal("cdpastpercent");
        final String cdMode = getModel().getDataEntity().getString("cdmode");
        if (cdPastPercent != null && WTCStringUtils.equals("B", cdMode)) {
            final BigDecimal dis = BigDecimal.valueOf(100).subtract(cdPastPercent);
            getModel().setValue("cdpercent", dis);
        }
    }

    /**
     * When isToBusiness is true, dpvestday and dpvdelay are shown and required. The delay value
     * and unit appear only if dpvdelay is "1"; otherwise they are hidden and nulled.
     */
    private void changViewPDMode(boolean isToBusiness) {
        FieldEdit dpVestDayField = (FieldEdit) this.getControl("dpvestday");
        FieldEdit dpVestDayDelayField = (FieldEdit) this.getControl("dpvdelay");
        dpVestDayField.setMustInput(isToBusiness);
        dpVestDayDelayField.setMustInput(isToBusiness);
        this.getView().setVisible(isToBusiness, new String[]{"dpvestday"});
        this.getView().setVisible(isToBusiness, new String[]{"dpvdelay"});
        // dpvdelay is compared as the string "1", so any other value, including null, takes the
        // hide-and-clear branch.
        String dpvDelay = getModel().getDataEntity().getString("dpvdelay");
        if ("1".equals(dpvDelay) && isToBusiness) {
            ((FieldEdit) this.getControl("sdpvdelayvalue")).setMustInput(true);
            this.getView().setVisible(Boolean.valueOf(true), new String[]{"sdpvdelayvalue"});
            ((FieldEdit) this.getControl("dpvdelayunit")).setMustInput(true);
            this.getView().setVisible(Boolean.valueOf(true), new String[]{"dpvdelayunit"});
        } else {
            ((FieldEdit) this.getControl("sdpvdelayvalue")).setMustInput(false);
            this.getView().setVisible(Boolean.valueOf(false), new String[]{"sdpvdelayvalue"});
            this.getModel().setValue("sdpvdelayvalue", null);
            ((FieldEdit) this.getControl("dpvdelayunit")).setMustInput(false);
            this.getView().setVisible(Boolean.valueOf(false), new String[]{"dpvdelayunit"});
            this.getModel().setValue("dpvdelayunit", null);
        }
    }

    /**
     * The expiry-mode field is shown and required only when isToBusiness is false. The expiry
     * duration additionally needs dpexpiremode "B".
     */
    private void changeViewDpExpireMode(boolean isToBusiness) {
        FieldEdit dpExpireModeField = (FieldEdit) this.getControl("dpexpiremode");
        // 抵用失效模式
        dpExpireModeField.setMustInput(!isToBusiness);
        this.getView().setVisible(!isToBusiness, new String[]{"dpexpiremode"});
        Boolean isExpire = "B".equals(this.getModel().getDataEntity().getString("dpexpiremode"));
        changeViewDPInvalidDuration(!isToBusiness && isExpire);
    }

    private void changeViewDPInvalidDuration(boolean isExpire) {
        FieldEdit dpExpireDurationField = (FieldEdit) this.getControl("dpexpireduration");
        dpExpireDurationField.setMustInput(isExpire);
        this.getView().setVisible(isExpire, new String[]{"dpexpireduration"});
    }

    /**
     * attitemconfflex2 is hidden only when neither departduration (dpmode "A") nor
     * dpexpireduration (expiry mode "B") can be shown, so the container never shows empty.
     */
    private void changeViewDpItemFlex() {
        String dpMode = getModel().getDataEntity().getString("dpmode");
        String dpExpireMode = getModel().getDataEntity().getString("dpexpiremode");
        if (!"A".equals(dpMode) && !"B".equals(dpExpireMode)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"attitemconfflex2"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"attitemconfflex2"});
        }
    }

    /**
     * With dpmode "A" the departduration path and business-day fields are used. With "B" the
     * expiry path is used. A null dpmode changes no field and only updates the container
     * visibility.
     */
    private void changeView4DpMode() {
        String pdMode = getModel().getDataEntity().getString("dpmode");
        if ("A".equals(pdMode)) {
            ((FieldEdit) this.getControl("dpexpiremode")).setMustInput(false);
            this.getView().setVisible(Boolean.FALSE, new String[]{"dpexpiremode"});
            ((FieldEdit) this.getControl("dpexpiremode")).setMustInput(false);
            this.getView().setVisible(Boolean.FALSE, new String[]{"dpexpiremode"});
            ((FieldEdit) this.getControl("departduration")).setMustInput(true);
            this.getView().setVisible(Boolean.TRUE, new String[]{"departduration"});
            // Order matters: changViewPDMode reads dpvdelay to decide on its sub-fields, and
            // changeViewDpExpireMode reads dpexpiremode for the duration field.
            changViewPDMode(Boolean.TRUE);
            changeViewDpExpireMode(Boolean.TRUE);
        } else if ("B".equals(pdMode)) {
            ((FieldEdit) this.getControl("dpexpiremode")).setMustInput(true);
            this.getView().setVisible(Boolean.TRUE, new String[]{"dpexpiremode"});
            ((FieldEdit) this.getControl("departduration")).setMustInput(false);
            this.getView().setVisible(Boolean.FALSE, new String[]{"departduration"});
            changViewPDMode(Boolean.FALSE);
            changeViewDpExpireMode(Boolean.FALSE);
        }
        changeViewDpItemFlex();
    }

    /**
     * When hidden, scdvdelayvalue and cdvdelayunit are also nulled, so a value typed in during an
     * earlier mode does not survive to the save.
     */
    private void changViewCDVMode(boolean show) {
        if (show) {
            ((FieldEdit) this.getControl("scdvdelayvalue")).setMustInput(true);
            this.getView().setVisible(Boolean.TRUE, new String[]{"scdvdelayvalue"});
            ((FieldEdit) this.getControl("cdvdelayunit")).setMustInput(true);
            this.getView().setVisible(Boolean.TRUE, new String[]{"cdvdelayunit"});
        } else {
            ((FieldEdit) this.getControl("scdvdelayvalue")).setMustInput(false);
            this.getView().setVisible(Boolean.FALSE, new String[]{"scdvdelayvalue"});
            this.getModel().setValue("scdvdelayvalue", null);
            ((FieldEdit) this.getControl("cdvdelayunit")).setMustInput(false);
            this.getView().setVisible(Boolean.FALSE, new String[]{"cdvdelayunit"});
            this.getModel().setValue("cdvdelayunit", null);
        }
    }

    /**
     * Lays out the carry-down fields for cdmode. null hides everything. "A" shows only past
     * duration when needed. "B" and "D" show dates, delays, cdduration and cdpastduration, plus a
     * percent ("B") or a value ("D"). "C" uses vest-day delay fields with cdduration.
     */
    private void changeView4CDMode() {
        final String cdMode = getModel().getDataEntity().getString("cdmode");
        final String rqMode = getModel().getDataEntity().getString("rqmode");
        final boolean isCross = getModel().getDataEntity().getBoolean("iscross");
        final String ccDmode = getModel().getDataEntity().getString("ccdmode");
        final String cRqMode = getModel().getDataEntity().getString("crqmode");
        final boolean pastVie = ("A".equals(rqMode));
        final boolean cPastVie = (isCross && "B".equals(ccDmode) && "A".equals(cRqMode));
        // A null cdmode hides every mode-driven group and leaves attitemconfflex untouched.
        if (cdMode == null) {
            changePastDurationView(false);
            changeCDDateView(false);
            changeCDSDelayView(false);
            changeCDEDelayView(false);
            changeCDView(false, false);
            changeCDVDelayView(false);
            changeOffsetMustInput(false);
        } else if ("A".equals(cdMode)) {
            // In mode "A", pastduration is required when rqmode is "A" or the cross rule cPastVie
            // holds, matching the pros built in beforeDoOperation.
            changePastDurationView(pastVie||cPastVie);
            changeCDDateView(false);
            changeCDSDelayView(false);
            changeCDEDelayView(false);
            changeCDView(false, false);
            changeCDVDelayView(false);
            changeOffsetMustInput(false);
            this.getView().setVisible(Boolean.TRUE, new String[]{"attitemconfflex"});
        } else if ("B".equals(cdMode) || "D".equals(cdMode)) {
            changePastDurationView(false);
            changeCDDateView(true);
            changeCDSDelayView(true);
            changeCDEDelayView(true);
            changeCDVDelayView(false);
            // Passing true twice makes cdpastduration visible and required along with cdduration
            // in modes "B" and "D".
            changeCDView(true, true);
            changeOffsetMustInput(true);

            if ("D".equals(cdMode)) {
                changeCDValueView(true);
                changeCDPercentView(false);
            } else if ("B".equals(cdMode)) {
                changeCDValueView(false);
                changeCDPercentView(true);
            }
            this.getView().setVisible(Boolean.TRUE, new String[]{"attitemconfflex"});
        } else if ("C".equals(cdMode)) {
            changeCDSDelayView(false);
            changeCDEDelayView(false);
            changeCDVDelayView(true);
            if (cPastVie) {
                changePastDurationView(true);
            } else {
                changePastDurationView(false);
            }
            changeOffsetMustInput(false);
            ((FieldEdit) this.getControl("cdpastduration")).setMustInput(false);
            // cdpastduration is cleared and hidden here directly, while cdduration is shown as
            // required, matching the ctrlArr2 checks on save.
            this.cleanStringValueIfExist("cdpastduration");
            this.getView().setVisible(Boolean.FALSE, new String[]{"cdpastduration"});
            ((FieldEdit) this.getControl("cdduration")).setMustInput(true);
            this.getView().setVisible(Boolean.TRUE, new String[]{"cdduration"});
            final boolean cdvDelay = getModel().getDataEntity().getBoolean("cdvdelay");
            // The cdvdelay sub-fields are re-evaluated from the current flag, because
            // changeCDVDelayView only toggles the flag field itself.
            changViewCDVMode(cdvDelay);
            this.getView().setVisible(Boolean.TRUE, new String[]{"attitemconfflex"});
        }
    }

    /**
     * The five helpers below each tie one control's required state to its visibility, so a hidden
     * field is never required. None of them clears a value; cleanCrossInfo handles that on save.
     */
    private void changeView4CCDValue(boolean show) {
        ((FieldEdit) this.getControl("sccdvalue")).setMustInput(show);
        this.getView().setVisible(show, new String[]{"sccdvalue"});
    }

    private void changeView4CCDpercent(boolean show) {
        ((FieldEdit) this.getControl("sccdpercent")).setMustInput(show);
        this.getView().setVisible(show, new String[]{"sccdpercent"});
    }
    private void changeView4CrqMode(boolean show) {
        ((FieldEdit) this.getControl("crqmode")).setMustInput(show);
        this.getView().setVisible(show, new String[]{"crqmode"});
    }

    private void changeView4CCDtype(boolean show) {
        ((FieldEdit) this.getControl("ccdtype")).setMustInput(show);
        this.getView().setVisible(show, new String[]{"ccdtype"});
    }

    private void changeView4CCDMode(boolean show) {
        ((FieldEdit) this.getControl("ccdmode")).setMustInput(show);
        this.getView().setVisible(show, new String[]{"ccdmode"});
    }

    /**
     * 改变结转数值的可见性（界面显示）和可编辑性（是否必填）。
     *
     * @param show 是否显示。
     */
    private void changeCDValueView(boolean show) {
        // Hiding nulls scdvalue, which makes the save store zero in cdvalue.
        if (show) {
            ((FieldEdit) this.getControl("scdvalue")).setMustInput(true);
            this.getView().setVisible(Boolean.TRUE, new String[]{"scdvalue"});
        } else {
            ((FieldEdit) this.getControl("scdvalue")).setMustInput(false);
            this.getModel().setValue("scdvalue", null);
            this.getView().setVisible(Boolean.FALSE, new String[]{"scdvalue"});
        }
    }

    /**
     * 改变结转比例的可见性（界面显示）和可编辑性（是否必填）。
     *
     * @param show 是否显示。
     */
    private void changeCDPercentView(boolean show) {
        // Only cdpercent's visibility is changed here. cdpastpercent's required state follows, and
        // on hide both are reset to zero when non-empty.
        if (show) {
            ((FieldEdit) this.getControl("cdpercent")).setMustInput(true);
            this.getView().setVisible(Boolean.TRUE, new String[]{"cdpercent"});
            ((FieldEdit) this.getControl("cdpastpercent")).setMustInput(true);
        } else {
            ((FieldEdit) this.getControl("cdpercent")).setMustInput(false);
            this.cleanBigDecimalValueIfExist("cdpercent");
            this.getView().setVisible(Boolean.FALSE, new String[]{"cdpercent"});
            ((FieldEdit) this.getControl("cdpastpercent")).setMustInput(false);
            this.cleanBigDecimalValueIfExist("cdpastpercent");
        }
    }

    /**
     * Hiding nulls scdsdelayvalue and empties cdsdelayunit, so the save stores zero in
     * cdsdelayvalue.
     */
    private void changeCDSDelayCTRLView(boolean show) {
        if (show) {
            ((FieldEdit) this.getControl("scdsdelayvalue")).setMustInput(true);
            this.getView().setVisible(Boolean.TRUE, new String[]{"scdsdelayvalue"});
            ((FieldEdit) this.getControl("cdsdelayunit")).setMustInput(true);
            this.getView().setVisible(Boolean.TRUE, new String[]{"cdsdelayunit"});
        } else {
            ((FieldEdit) this.getControl("scdsdelayvalue")).setMustInput(false);
            this.getModel().setValue("scdsdelayvalue", null);
            this.getView().setVisible(Boolean.FALSE, new String[]{"scdsdelayvalue"});
            ((FieldEdit) this.getControl("cdsdelayunit")).setMustInput(false);
            this.cleanStringValueIfExist("cdsdelayunit");
            this.getView().setVisible(Boolean.FALSE, new String[]{"cdsdelayunit"});
        }
    }

    /**
     * Same pattern as the start delay: hiding nulls scdedelayvalue, which becomes zero in
     * cdedelayvalue on save, and clears cdedelayunit.
     */
    private void changeCDEDelayCTRLView(boolean show) {
        if (show) {
            ((FieldEdit) this.getControl("scdedelayvalue")).setMustInput(true);
            this.getView().setVisible(Boolean.TRUE, new String[]{"scdedelayvalue"});
            ((FieldEdit) this.getControl("cdedelayunit")).setMustInput(true);
            this.getView().setVisible(Boolean.TRUE, new String[]{"cdedelayunit"});
        } else {
            ((FieldEdit) this.getControl("scdedelayvalue")).setMustInput(false);
            this.getModel().setValue("scdedelayvalue", null);
            this.getView().setVisible(Boolean.FALSE, new String[]{"scdedelayvalue"});
            ((FieldEdit) this.getControl("cdedelayunit")).setMustInput(false);
            this.cleanStringValueIfExist("cdedelayunit");
            this.getView().setVisible(Boolean.FALSE, new String[]{"cdedelayunit"});
        }
    }


    /**
     * 改变结转时长相关控件的可见性和必填性。
     *
     * @param show 是否显示。
     * @param pastView 是否显示历史时长控件。
     */
    private void changeCDView(boolean show, boolean pastView) {
        //结转时长控件。
        if (show) {
            ((FieldEdit) this.getControl("cdduration")).setMustInput(true);
            // Shown cdduration is required. Hidden cdduration is cleared before hiding, so nothing
            // stale is checked on save.
            this.getView().setVisible(Boolean.TRUE, new String[]{"cdduration"});
        } else {
            ((FieldEdit) this.getControl("cdduration")).setMustInput(false);
            this.cleanStringValueIfExist("cdduration");
            this.getView().setVisible(Boolean.FALSE, new String[]{"cdduration"});
        }

        //结转历史时长控件。
        ((FieldEdit) this.getControl("cdpastduration")).setMustInput(show && pastView);
        // cdpastduration is shown and required only when both flags are true, and cleared
        // otherwise.
        this.getView().setVisible(show && pastView, new String[]{"cdpastduration"});
        //清空控件值。
        if (!show || !pastView) {
            this.cleanStringValueIfExist("cdpastduration");
        }
    }

    /**
     * 改变结转生效延迟控件的可见性（界面显示）和可编辑性（是否必填）。
     *
     * @param show 是否显示。
     */
    private void changeCDSDelayView(boolean show) {
        // Hiding resets the cdsdelay flag to "0" rather than null, so the record keeps a defined
        // off value.
        if (show) {
            ((FieldEdit) this.getControl("cdsdelay")).setMustInput(true);
            this.getView().setVisible(Boolean.TRUE, new String[]{"cdsdelay"});
        } else {
            ((FieldEdit) this.getControl("cdsdelay")).setMustInput(false);
            this.getModel().setValue("cdsdelay", "0");
            this.getView().setVisible(Boolean.FALSE, new String[]{"cdsdelay"});
        }
    }

    /**
     * cdvdelay and cdvestday are toggled together. On hide only the cdvdelay flag is reset to "0";
     * cdvestday keeps its value.
     */
    private void changeCDVDelayView(boolean show) {
        if (show) {
            ((FieldEdit) this.getControl("cdvdelay")).setMustInput(true);
            this.getView().setVisible(Boolean.TRUE, new String[]{"cdvdelay"});
            ((FieldEdit) this.getControl("cdvestday")).setMustInput(true);
            this.getView().setVisible(Boolean.TRUE, new String[]{"cdvestday"});
        } else {
            ((FieldEdit) this.getControl("cdvdelay")).setMustInput(false);
            this.getModel().setValue("cdvdelay", "0");
            this.getView().setVisible(Boolean.FALSE, new String[]{"cdvdelay"});
            ((FieldEdit) this.getControl("cdvestday")).setMustInput(false);
            this.getView().setVisible(Boolean.FALSE, new String[]{"cdvestday"});
        }
    }

    /**
     * 改变结转失效延迟控件的可见性（界面显示）和可编辑性（是否必填）。
     *
     * @param show 是否显示。
     */
    private void changeCDEDelayView(boolean show) {
        // Hiding resets cdedelay to "0", the same as the start-delay flag.
        if (show) {
            ((FieldEdit) this.getControl("cdedelay")).setMustInput(true);
            this.getView().setVisible(Boolean.TRUE, new String[]{"cdedelay"});
        } else {
            ((FieldEdit) this.getControl("cdedelay")).setMustInput(false);
            this.getModel().setValue("cdedelay", "0");
            this.getView().setVisible(Boolean.FALSE, new String[]{"cdedelay"});
        }
    }

    /**
     * 改变结转起止日期的可见性（界面显示）和可编辑性（是否必填）。
     *
     * @param show 是否显示。
     */
    private void changeCDDateView(boolean show) {
        // On show, cdstartdate and cdenddate each default to "B" only when empty.
        if (show) {
            ((FieldEdit) this.getControl("cdstartdate")).setMustInput(true);
            this.getView().setVisible(Boolean.TRUE, new String[]{"cdstartdate"});
            final Object cdStartDate = getModel().getValue("cdstartdate");
            if (cdStartDate == null) {
                getModel().setValue("cdstartdate", "B");
            }
            ((FieldEdit) this.getControl("cdenddate")).setMustInput(true);
            this.getView().setVisible(Boolean.TRUE, new String[]{"cdenddate"});
            if (getModel().getValue("cdenddate") == null) {
                getModel().setValue("cdenddate", "B");
            }
        } else {
            ((FieldEdit) this.getControl("cdstartdate")).setMustInput(false);
            this.cleanStringValueIfExist("cdstartdate");
            this.getView().setVisible(Boolean.FALSE, new String[]{"cdstartdate"});
            ((FieldEdit) this.getControl("cdenddate")).setMustInput(false);
            this.cleanStringValueIfExist("cdenddate");
            this.getView().setVisible(Boolean.FALSE, new String[]{"cdenddate"});
        }
    }

    /**
     * 改变历史时长项的可见性（界面显示）和可编辑性（是否必填）。
     *
     * @param show 是否显示。
     */
    private void changePastDurationView(boolean show) {
        // A hidden pastduration is also cleared, so it cannot fail the empty or equality checks on
        // save.
        if (show) {
            ((FieldEdit) this.getControl("pastduration")).setMustInput(true);
            this.getView().setVisible(Boolean.TRUE, new String[]{"pastduration"});
        } else {
            ((FieldEdit) this.getControl("pastduration")).setMustInput(false);
            this.cleanStringValueIfExist("pastduration");
            this.getView().setVisible(Boolean.FALSE, new String[]{"pastduration"});
        }
    }

    /**
     * 若传进参数为true则将抵消方式和抵消顺序设置为必填，反之则都是非必填
     *
     * @param mustInput 是否必填。
     */
    private void changeOffsetMustInput(boolean mustInput) {
        // offsetmode and offsetseq only change required state, never visibility; changeView4CDMode
        // passes true for modes "B" and "D" only.
        if (mustInput) {
            ((FieldEdit) this.getControl("offsetmode")).setMustInput(true);
            ((FieldEdit) this.getControl("offsetseq")).setMustInput(true);
        } else {
            ((FieldEdit) this.getControl("offsetmode")).setMustInput(false);
            ((FieldEdit) this.getControl("offsetseq")).setMustInput(false);
        }

    }

    /**
     * 如果字段值不为空将其置空。
     *
     * @param fieldNames 多个字段参数。
     */
    private void cleanStringValueIfExist(String... fieldNames) {
        // Writes null only when the field's string form is non-empty, so fields that are already
        // empty receive no setValue call.
        final DynamicObject dataEntity = getModel().getDataEntity();
        for (final String fieldName : fieldNames) {
            if (!HRStringUtils.isEmpty(dataEntity.getString(fieldName))) {
                getModel().setValue(fieldName, null);
            }
        }
    }

    /**
     * 如果字段值不为空将其置为零。
     *
     * @param fieldNames 多个字段参数。
     */
    private void cleanBigDecimalValueIfExist(String... fieldNames) {
        // Uses the same non-empty test, but resets the field to BigDecimal.ZERO instead of null.
        final DynamicObject dataEntity = getModel().getDataEntity();
        for (final String fieldName : fieldNames) {
            if (!HRStringUtils.isEmpty(dataEntity.getString(fieldName))) {
                getModel().setValue(fieldName, BigDecimal.ZERO);
            }
        }
    }

}
