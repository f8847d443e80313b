/*
 * Drives the attendance-period form: a header that holds the loop, naming and deadline rules, plus
 * the attperiodentry grid of periods. Grid editability switches between a read-only view and a
 * maintenance mode. That mode is tracked through the isShowMaintenance custom parameter and the
 * attperiodentry page-cache marker, and afterBindData re-applies it after each updateView. Batch
 * generation runs itemClick, then the wtp_attperiodbatchadd modal, then closedCallBack, then
 * generateEntry, which builds rows by loop type and skips ranges already covered by existing
 * periods. Row deletion passes beforeDeleteRow's checks and a Yes/No dialog whose answer arrives
 * in confirmCallBack, with the selected indexes carried in the selRows page-cache entry.
 */
package kd.wtc.wtp.formplugin.web.attperiod;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataEvent;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.wtc.wtbs.business.auth.WTCDataPermissionServiceImpl;
import kd.wtc.wtbs.common.enums.DataEnable;
import kd.wtc.wtbs.common.enums.DataStatus;
import kd.wtc.wtbs.common.util.WTCCollectionIndexUtil;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCGrayscaleUtils;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.util.ArrayUtils;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtbs.formplugin.web.WTCSnapPlugin;
import kd.wtc.wtp.business.attperiod.AttPeriodService;
import kd.wtc.wtp.common.constants.attperiod.AttPeriodConstants;

/**
 * Listens to the grid for hyperlink, row-data and bind-data events, and to the mhsa field for F7
 * selection, all wired in registerListener. Implementing AttPeriodConstants puts that interface's
 * constants in scope.
 */
public final class AttPeriodPlugin extends WTCSnapPlugin implements HyperLinkClickListener, EntryGridSetRowDataListener,
        AttPeriodConstants, EntryGridBindDataListener, BeforeF7SelectListener {

    private static final Log LOG = LogFactory.getLog(AttPeriodPlugin.class);
    /**
     * Single-letter codes reused by several header fields: the loop type (monthly, half-monthly,
     * fixed day count), the time rule (begin or end date) and the name-main part of generated
     * codes.
     */
    private static final String STATUS_A = "A";
    private static final String STATUS_B = "B";
    private static final String STATUS_C = "C";
    /**
     * Dotted path to the id of a row's mhsa base-data reference, read by hyperLinkClick.
     */
    private static final String MHSA_ID = "mhsa.id";
    private static final String ADD_NEWENTRY = "newentry";
    private static final String CONFIRM = "confirm";
    private static final String OPERAT = "operat";
    /**
     * entryGridSetRowData stores this marker under the attperiodentry page-cache key, and
     * entryGridBindData compares against it. beforeDoOperation overwrites the same key with
     * "operat".
     */
    private static final String SETROWDATA = "setRowData";

    /**
     * Header properties whose change makes propertyChanged call
     * AttPeriodService.generatePeriodNameOrCode.
     */
    private static final Set<String> NAMES = ImmutableSetUtil.of("number", "nameprefix","namemain", "namepostfix", "serialnumber");

    /**
     * Deadline rule fields that setDeadLineFieldVisible shows or hides as one group.
     */
    private static final String[] DEADLINEGROUP = {"floatmethod", "floatvalue", "floatunit", "floatduration"};
    /**
     * Properties whose change re-runs checkDeadLine, but only while the header's isdeadline flag
     * is on.
     */
    private static final Set<String> DEADLINE_EFFECT = ImmutableSetUtil.of("begindate", "enddate", "periodname", "periodcode", "deadline");

    @Override
    public void registerListener(EventObject evt) {
        // The casts assume attperiodentry is an EntryGrid and mhsa is a BasedataEdit. Any other
        // control type throws ClassCastException while the form loads.
        super.registerListener(evt);
        addItemClickListeners("advcontoolbarap2");

        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("attperiodentry");
        entryGrid.addHyperClickListener(this);
        entryGrid.addDataBindListener(this);
        entryGrid.addSetRowDataListener(this);

        BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl("mhsa");
        basedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // A record whose enable is "0" always has every row locked. Otherwise rows are locked only
        // when the bill has left saved status and the last recorded grid event was setRowData.
        // Once beforeDoOperation has replaced the marker with "operat", this handler leaves
        // enablement alone.
        String enable = (String) this.getModel().getValue("enable");
        if (StringUtils.equals("0", enable)) {
            // 如果这个是无效的，默认不可以编辑
            setEntryFieldEnableByStatus(false);
        } else {
            IPageCache pageCache = this.getPageCache();
            String enterWay = pageCache.get("attperiodentry");
            String status = this.getModel().getDataEntity().getString("status");
            // 不为保存状态的过滤
            if (!DataStatus.SAVE.getCode().equals(status)) {
                if (SETROWDATA.equals(enterWay)) {
                    // 设置成不能编辑
                    setEntryFieldEnableByStatus(false);
                }
            }
        }
    }

    @Override
    public void entryGridSetRowData(EntryGridSetRowDataEvent e) {
        IPageCache pageCache = this.getPageCache();
        pageCache.put("attperiodentry", "setRowData");
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs afterDeleteRowEventArgs) {
        // When the last row is deleted on a bill still in saved status, the loop rule fields are
        // unlocked again.
        int entryRowCount = getModel().getEntryRowCount("attperiodentry");
        String status = this.getModel().getDataEntity().getString("status");
        if (entryRowCount == 0 && DataStatus.SAVE.getCode().equals(status)) {
            this.setLoopEnable(true);
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs eventArgs) {
        // beforeBindData sorts rows newest first by begin date, so a locked row above the insert
        // position means the new row would fall before a locked period. Example: locked row at
        // index 0 and insert at index 1, so i=0 matches, the error is shown and row 1 is deleted
        // again.
        int insertRow = eventArgs.getInsertRow();
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("attperiodentry");
        for (int i = 0; i < dynamicObjectCollection.size(); i++) {
            if (insertRow > i) {
                DynamicObject dataEntity = dynamicObjectCollection.get(i);
                if (dataEntity != null && "1".equals(dataEntity.get("quotestatus"))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("不能在已经“锁定”的考勤期间前面新增考勤期间。",
                            "AttPeriodPlugin_4", "wtc-wtp-formplugin"));
                    this.getModel().deleteEntryRow("attperiodentry", insertRow);
                    return;
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // Several branches below can fire for one change, and validateEntryInfo always runs last
        // unless the ascription-year branch returns early.
        String key = args.getProperty().getName();
        if (NAMES.contains(key)) {
            AttPeriodService.generatePeriodNameOrCode(key, this.getModel());
        }

        if ("nameprefix".equals(key)|| "namepostfix".equals(key)) {
            // The message text depends only on which of the two fields changed; it is shown only
            // if validation fails.
            String msgPerfix  = "namepostfix".equals(key)?ResManager.loadKDString("“编码后缀”仅支持英文大小写、数字及包括“@#$%^&*[]-_.”在内的特殊字符。",
                    "AttPeriodPlugin_0","wtc-wtp-formplugin"):ResManager.loadKDString("“编码前缀”仅支持英文大小写、数字及包括“@#$%^&*[]-_.”在内的特殊字符。",
                    "AttPeriodPlugin_1","wtc-wtp-formplugin");
            //编码
            String string =this.getModel().getDataEntity().getString(key);
            // An invalid prefix or postfix is reported and replaced by an empty string. A valid
            // one is written back unchanged.
            boolean b = AttPeriodService.validateCodeOrName(string);
            if (!b){
                this.getView().showErrorNotification(msgPerfix);
                string ="";
            }
            this.getModel().setValue(key,string);
        }

        //低频
        if ("periodcode".equals(key)||"periodname".equals(key)) {
           validateDuplicateNameOrCode(args);
        }

        if ("looptype".equals(key)) {
            AttPeriodService.setLoopTypeMustInput(this.getView(), this.getModel());
        }
        // 归属年视图字段同步到归属年
        if ("ascriptionyearview".equals(key)) {
            // The grid's year picker holds a full Date, but only its four-digit year is stored in
            // ascriptionyear as text, on the current row. Clearing the picker clears the year and
            // returns, which skips the deadline and entry checks for this change.
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("attperiodentry");
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("attperiodentry");
            DynamicObject dynamicObject = entryEntity.get(entryCurrentRowIndex);
            Date date = dynamicObject.getDate("ascriptionyearview");
            if (date ==null){
                this.getModel().setValue("ascriptionyear",null,entryCurrentRowIndex);
                return;
            }
            String yearStr = HRDateTimeUtils.format(date, "yyyy");
            this.getModel().setValue("ascriptionyear",yearStr,entryCurrentRowIndex);
        }
        // 校验期间天数
        if ("perioddays".equals(key)){
            checkPerioddays();
        }
        // 截止时间相关的改变要重新校验截止时间的逻辑
        boolean isNeedEndDateCheck = false; // 表示结束日期是否要进行校验
        // isNeedEndDateCheck is passed as false from here, so checkDeadLine's third message is not
        // raised on this path.
        boolean isDeadLine = getModel().getDataEntity().getBoolean("isdeadline");
        if (DEADLINE_EFFECT.contains(key) && isDeadLine) {
            checkDeadLine(args, isNeedEndDateCheck);
        }
        // 是否设置截止时间改变
        if ("isdeadline".equals(key)) {
            // The new flag is read from the changed entity in the change set, not from the model.
            setDeadLineFieldVisible(args.getChangeSet()[0].getDataEntity().getBoolean("isdeadline"));
        }
        validateEntryInfo(args);
    }

    // 设置截止时间相关字段可见性
    private void setDeadLineFieldVisible(Boolean visible) {
        // An empty float method or unit gets its default code written straight onto the data
        // entity, not through setValue. When hiding, floatvalue is zeroed through setValue.
        // beforeBindData calls this too, so missing defaults are filled each time the form binds.
        this.getView().setVisible(visible,DEADLINEGROUP);
        this.getView().setVisible(visible,"deadline");
        if (StringUtils.isEmpty(this.getModel().getDataEntity().getString("floatmethod"))) {
            this.getModel().getDataEntity().set("floatmethod" , "A");
        }
        if (StringUtils.isEmpty(this.getModel().getDataEntity().getString("floatunit"))) {
            this.getModel().getDataEntity().set("floatunit" , "5");
        }
        if(!visible){
            this.getModel().setValue("floatvalue" , 0);
        }
    }
    /**
     * 校验当前分录的截止时间
     * @param args
     * @param isNeedEndDateCheck 是否校验截止时间早于下个期间的结束时间
     */
    private void checkDeadLine(PropertyChangedArgs args, boolean isNeedEndDateCheck) {
        // validateSingleEntryDeadLine returns three lists of period labels: deadline not after the
        // period's own end, deadline not before the next period's deadline, and deadline not
        // before the next period's end. Only the first label of the first non-empty list is
        // reported, so a change shows at most one message.
        ChangeData changeSet = args.getChangeSet()[0];
        // 校验
        List<List<String>> result = AttPeriodService.validateSingleEntryDeadLine(this.getModel().getEntryEntity("attperiodentry"), changeSet.getDataEntity());
        if (!result.get(0).isEmpty()) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s的截止时间需晚于当前期间的结束时间，请调整。",
                    "AttPeriodDeadLineChangeTips_1", "wtc-wtp-formplugin"), result.get(0).get(0)));
        }else if (!result.get(1).isEmpty()) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s的截止时间需早于下个期间的截止时间，请调整。",
                    "AttPeriodDeadLineChangeTips_2", "wtc-wtp-formplugin"),result.get(1).get(0)));
        }else if (!result.get(2).isEmpty() && isNeedEndDateCheck) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s的截止时间需早于下个期间的结束时间，请调整。",
                    "AttPeriodDeadLineChangeTips_3", "wtc-wtp-formplugin"),result.get(2).get(0)));
        }
    }

    /**
     * The periodcode format is checked on every code change. The date recalculation below runs
     * only for mhsa, begindate, enddate, ascriptionyear and ascriptionmonth.
     */
    private void validateEntryInfo(PropertyChangedArgs args){
        String key = args.getProperty().getName();
        if ("periodcode".equals(key)) {
            checkCode(args);
        }
        if(!"mhsa".equals(key)&&!"begindate".equals(key)&&!"enddate".equals(key)&& !"ascriptionyear".equals(key)&&!"ascriptionmonth".equals(key)){
            return;
        }

        // totaldays is recomputed for every row, not just the changed one, and then the grid is
        // refreshed. A row missing either date clears the flag, which skips the cross-row overlap
        // check. A non-positive count means the begin date comes after the end date; it shows an
        // error and leaves totaldays untouched.
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("attperiodentry");
        AtomicBoolean allDatesFilled = new AtomicBoolean(true);
        dynamicObjectCollection.forEach(dynamicObject -> {
            Date beginDate = dynamicObject.getDate("begindate");
            Date endDate = dynamicObject.getDate("enddate");
            if(beginDate==null || endDate==null){
                allDatesFilled.set(false);
            }else{
                // Adds one to AttPeriodService.calculateTotalDays so both end dates count; the
                // same formula is used in generateEntry.
                int totalDays= AttPeriodService.calculateTotalDays(beginDate, endDate) +1;
                if (totalDays <= 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请重新填写,期间开始日期应早于或等于结束日期。"
                            , "AttPeriodPlugin_3", "wtc-wtp-formplugin"));
                } else {
                    dynamicObject.set("totaldays", totalDays);
                }
            }
        });
        this.getView().updateView("attperiodentry");
        if(allDatesFilled.get()) {
            // 考勤期间校验
            if (dynamicObjectCollection.size() > 1) {
                validateDate(dynamicObjectCollection);
            }
        }
        //考勤属期-归属年、归属月判断重复
        if("begindate".equals(key)||"enddate".equals(key)||"ascriptionyear".equals(key)||"ascriptionmonth".equals(key)){
            String errorStatus=AttPeriodService.checkYearMouthExist(dynamicObjectCollection);
            if(StringUtils.isNotEmpty(errorStatus)) {
                this.getView().showErrorNotification(errorStatus);
            }
        }
        //判断考勤期间是否在考勤体系的首次维护日期之后
        if("mhsa".contentEquals(key) || "begindate".equals(key)){
            String errorStatus=AttPeriodService.checkDateAttributionRules(dynamicObjectCollection);
            if(StringUtils.isNotEmpty(errorStatus)){
                this.getView().showErrorNotification(errorStatus);
            }
        }
    }
    /**
     * 考勤周期分录变化：
     * 低频：期间编码、期间名称
     * 1. 校验低频字段重复
     * @param args
     */
    private void validateDuplicateNameOrCode(PropertyChangedArgs args) {
        // Collects the seq of every row whose name or code equals the new value. A single match is
        // the edited row itself, so a tip appears only from two matches up. Example: value "P01"
        // on the rows with seq 2 and 5 puts "2,5" in the message. Empty values never match, and
        // the tip neither reverts nor blocks the edit.
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("attperiodentry");
        String attPeriodCode= this.getModel().getDataEntity().getString("number");
        String key = args.getProperty().getName();
        // A missing change set gives an empty string, which then matches no row.
        String value = (String) WTCCollectionIndexUtil.getEleFromArr(args.getChangeSet(), 0).map(ChangeData::getNewValue).orElse("");
        List<String> seqList = dynamicObjectCollection.stream().filter(dynamic -> {
            String preValue = !"periodcode".equals(key) ? dynamic.getString("periodname") :
                    dynamic.getString("periodcode");
            return StringUtils.isNotEmpty(preValue) && preValue.equals(value);
        })
                .map(dy -> dy.getString("seq")).collect(Collectors.toList());
        if (seqList.size() > 1) {
            String seqStr = String.join(",", seqList);
            if ("periodcode".equals(key)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s：考勤期间第%2$s行期间编码重复\"%3$s\"。", "AttPeriodPlugin_14",
                        "wtc-wtp-formplugin"), attPeriodCode, seqStr, value));
            } else {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s：考勤期间第%2$s行期间名字重复\"%3$s\"。", "AttPeriodPlugin_15",
                        "wtc-wtp-formplugin"), attPeriodCode, seqStr, value));
            }
        }
    }
    /**
     * 校验低频字段-期间编码
     *
     * @param args
     */
    private void checkCode(PropertyChangedArgs args) {
        String key = args.getProperty().getName();
        // Only warns: the invalid code stays in the field, unlike the prefix/postfix handling in
        // propertyChanged, which clears the field.
        String value = (String) WTCCollectionIndexUtil.getEleFromArr(args.getChangeSet(), 0)
                .map(ChangeData::getNewValue)
                .orElse("");
        boolean tag = AttPeriodService.validateCodeOrName(value);
        if (!tag && "periodcode".equals(key)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("“期间编码”仅支持英文大小写、数字及包括“@#$%^&*[]-_.”在内的特殊字符。",
                                "AttPeriodPlugin_7", "wtc-wtp-formplugin"));
        }
    }
    /**
     * 校验低频字段-期间天数
     */
    private void checkPerioddays(){
        // Accepts whole days from 1 to 999. Values such as 0 or 1000 are reported and cleared by
        // setting an empty string.
        long periodDays = this.getModel().getDataEntity().getLong("perioddays");
        boolean flag = periodDays < 1 || periodDays > MAX_PERIOD_DAYS;
        if (flag) {
            this.getView().showErrorNotification(ResManager.loadKDString("期间天数请输入1-999的正整数。",
                    "AttPeriodPlugin_8", "wtc-wtp-formplugin"));
            this.getModel().setValue("perioddays", "");
        }
    }
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // For a stored record the user must pass the data-rule permission check, and a failure
        // returns silently with no message. A record without a pk skips the check.
        if (key.equals("maintain")) {
            String formId = this.getView().getEntityId();
            Object pkValue = this.getModel().getDataEntity().getPkValue();
            if (pkValue != null) {
                QFilter[] qFilters = {new QFilter("id", "=",pkValue)};
                boolean hasPerm = WTCDataPermissionServiceImpl.getInstance().checkPermissionAndMatchDataRule("wtp", formId, "4715a0df000000ac", qFilters, null);
                if (!hasPerm) {
                    return;
                }
            }
            // 维护的时候 设置不可用 数量行 设置可用
            setMaintainButtonEnable(false);
            // 设置维护之后,更新期间
            EntryAp ap = new EntryAp();
            ap.setKey("attperiodentry");
            ap.setHasOperateIcon(true);
            ap.setShowSeq(true);
            this.getView().updateControlMetadata(ap.getKey(), ap.createControl());
            this.getView().getFormShowParameter().getCustomParams().put("isShowMaintenance", "true");
            this.getView().updateView();
        } else if (key.equals("batchgenerate")) {
            // Header rules are validated first, then the existing rows. An empty grid is replaced
            // by a new collection so validateDate has something to iterate.
            boolean validate = AttPeriodService.validateBeforeBatchAdd(this.getView(), this.getModel());
            if (!validate) {
                return;
            }
            DynamicObjectCollection dynamicObjectCollection =this.getModel().getEntryEntity("attperiodentry");

            if(CollectionUtils.isEmpty(dynamicObjectCollection)){
               dynamicObjectCollection = new DynamicObjectCollection();
            }
            validate = validateDate(dynamicObjectCollection);
            if(!validate){
                return;
            }
            // The service receives a clone rather than the live entry collection. The modal's
            // close callback id "data" is what closedCallBack matches.
            Map<String, Object> data = AttPeriodService.setDataBeforeBatchAdd(
                    this.getModel().getDataEntity(),(DynamicObjectCollection) dynamicObjectCollection.clone());
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setFormId("wtp_attperiodbatchadd");
            showParameter.setCustomParam("data", data);
            OpenStyle style = new OpenStyle();
            StyleCss cssValue = new StyleCss();
            cssValue.setWidth("859px");
            cssValue.setHeight("367px");
            style.setInlineStyleCss(cssValue);
            style.setShowType(ShowType.Modal);
            showParameter.setOpenStyle(style);
            showParameter.setCloseCallBack(new CloseCallBack(this, "data"));
            this.getView().showForm(showParameter);
        }
    }

    // 考勤体系控件过滤
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        // Limits the mhsa picker to records whose firstbsed is on or before the current row's
        // begin date. With no begin date the picker is left unfiltered.
        if ("mhsa".equals(name)) {
            // 获取期间开始日期
            int rowIndex = this.getModel().getEntryCurrentRowIndex("attperiodentry");
            DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("attperiodentry");
            DynamicObject object = dynamicObjectCollection.get(rowIndex);
            Date begindate = object.getDate("begindate");
            if (null == begindate) {
                return;
            }
            QFilter filter = new QFilter("firstbsed", "<=", begindate);
            evt.addCustomQFilter(filter);
        }
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        //判断界面状态是否是新增状态
        OperationStatus opStatus = this.getView().getFormShowParameter().getStatus();
        String status = this.getModel().getDataEntity().getString("status");
        // The info, rule and deadline panels collapse only for an audited record that was not
        // opened as new.
        boolean tag = DataStatus.AUDIT.getCode().equals(status) && !OperationStatus.ADDNEW.equals(opStatus);
        setCollapse(tag);

        AttPeriodService.setLoopTypeMustInput(this.getView(), this.getModel());
        setMustInput("ascriptionyearview",true);
        DynamicObject dynamicObject = this.getModel().getDataEntity();
        String loopType = dynamicObject.getString("looptype");
        String useorgId = (String)this.getView().getFormShowParameter().getCustomParam("useorgId");
        // When the caller did not pass useorgId, it is filled from the useorg field for later use
        // through the show parameter.
        if (StringUtils.isEmpty(useorgId) && null!=this.getModel().getValue("useorg")) {
            String useOrgID = ((DynamicObject) this.getModel().getValue("useorg")).getPkValue().toString();
            this.getView().getFormShowParameter().setCustomParam("useorgId", useOrgID);
        }
        // For monthly looping, perioddate is copied from firstperioddate.
        if(STATUS_A.equals(loopType)){
            String periodDate = dynamicObject.getString("firstperioddate");
            dynamicObject.set("perioddate",periodDate);
        }
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("attperiodentry");
        // Existing periods lock the loop and deadline settings unless the form was opened as new.
        // Rows are re-sorted newest first, the order that afterAddRow depends on.
        if (!CollectionUtils.isEmpty(dynamicObjectCollection)) {
            // 已有期间时，仅新增状态下可修改循环规则和截止时间设置
            boolean flag = OperationStatus.ADDNEW.equals(opStatus);
            setLoopEnable(flag);
            setDeadLinePanelEnable(flag);
            dynamicObjectCollection.sort(Comparator.comparing(ao -> ao.getDate("begindate"), Comparator.reverseOrder()));
            int index = 0;
            for (DynamicObject entry : dynamicObjectCollection) {
                try {
                    if (!OperationStatus.ADDNEW.equals(opStatus)) {
                        setEntryEntityCodeEnable(entry,index);
                    }
                    index++;
                    this.getView().getControl("attperiodentry");
                    // Each stored year string is parsed back into the ascriptionyearview picker. A
                    // parse failure is logged and rethrown as KDBizException, which aborts the
                    // bind.
                    String dateStr = entry.getString("ascriptionyear");
                    if (!StringUtils.isEmpty(dateStr)) {
                        Date date = HRDateTimeUtils.parseDate(dateStr, "yyyy");
                        entry.set("ascriptionyearview", date);
                    }
                } catch (ParseException parseException) {
                    LOG.info(parseException.getMessage());
                    throw new KDBizException(parseException,new ErrorCode("",parseException.getMessage()));
                }
            }
        }
        // Visibility follows the stored isdeadline flag and also fills any missing float defaults
        // through setDeadLineFieldVisible.
        setDeadLineFieldVisible(this.getModel().getDataEntity().getBoolean("isdeadline"));
    }


    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        // 判断界面状态是否是新增状态
        OperationStatus opStatus = this.getView().getFormShowParameter().getStatus();
        String status = this.getModel().getDataEntity().getString("status");
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        boolean isSysPreset= this.getModel().getDataEntity().getBoolean("issyspreset");
        // Maintenance mode applies to saved-status bills, forms opened as new, or when
        // isShowMaintenance is "true": editable unlocked rows, batch tools shown and operate icons
        // on. Otherwise the grid is read-only without operate icons. The grid metadata is rebuilt
        // in both branches because the icon setting differs.
        if (DataStatus.SAVE.getCode().equals(status) || OperationStatus.ADDNEW.equals(opStatus) || "true".equals(map.get("isShowMaintenance"))) {
            this.setMaintainButtonEnable(false);
            this.setEntryFieldEnableByStatus(true);
            EntryAp ap = new EntryAp();
            ap.setKey("attperiodentry");
            ap.setHasOperateIcon(true);
            ap.setShowSeq(true);
            this.getView().updateControlMetadata(ap.getKey(), ap.createControl());
            this.getView().getFormShowParameter().getCustomParams().put("isShowMaintenance", "true");
        } else {
            this.setMaintainButtonEnable(true);
            this.setEntryFieldEnableByStatus(false);
            EntryAp ap = new EntryAp();
            ap.setKey("attperiodentry");
            ap.setShowSeq(true);
            ap.setHasOperateIcon(false);
            this.getView().updateControlMetadata(ap.getKey(), ap.createControl());
        }
        // Saved and submitted bills hide the maintain button and the entry save and cancel
        // buttons.
        if (DataStatus.SAVE.getCode().equals(status) || DataStatus.SUBMIT.getCode().equals(status)) {
            this.getView().setVisible(false, "entrysave");
            this.getView().setVisible(false, "entrycancel");
            this.getView().setVisible(false, "maintain");
        }
        // System-preset records can never start maintenance.
        this.getView().setEnable(!isSysPreset,"maintain");

        // 生成周期的名字
        AttPeriodService.generatePeriodNameOrCode(null, this.getModel());
        this.getModel().setDataChanged(false);
        // Deadline panel visibility depends on WTCGrayscaleUtils.isArchCtrlOpen and overrides
        // anything set earlier in binding.
        this.getView().setVisible(WTCGrayscaleUtils.isArchCtrlOpen(), "deadlinepanelap");
    }

    /**
     * 设置折叠字段面板
     *
     * @param flag
     */
    private void setCollapse(boolean flag) {
        // Applies one collapse state to the info, rule and deadline fieldset panels.
        Container infoContainer = (Container) getView().getControl("fieldsetpanelap1");
        infoContainer.setCollapse(flag);
        Container ruleContainer = (Container) getView().getControl("fieldsetpanelap");
        ruleContainer.setCollapse(flag);
        Container deadLineContainer = (Container) getView().getControl("deadlinepanelap");
        deadLineContainer.setCollapse(flag);
    }

    /**
     * 单据状态 设置按钮编辑状态
     */
    public void setMaintainButtonEnable(boolean flag) {
        // flag true is the browsing state: maintain shown; batch, add, delete, entry save and
        // cancel hidden. false is the reverse. A disabled record always hides maintain and is
        // forced into the browsing state, so its toolbar offers no editing.
        String enable = this.getModel().getDataEntity().getString("enable");
        if (DataEnable.DISABLED.getCode().equals(enable)) {
            this.getView().setVisible(false, "maintain");
            flag = true;
        } else {
            this.getView().setVisible(flag, "maintain");
        }
        this.getView().setVisible(!flag, "batchgenerate");
        this.getView().setVisible(!flag, "addline");
        this.getView().setVisible(!flag, "deleteline");
        this.getView().setVisible(!flag, "entrysave");
        this.getView().setVisible(!flag, "entrycancel");
    }

    private void setMustInput(String controlStr, Boolean mustInput) {
        // Assumes the named control is a FieldEdit.
        FieldEdit fieldEdit = (FieldEdit) this.getView().getControl(controlStr);
        fieldEdit.setMustInput(mustInput);
    }

    /**
     * 弹框回调
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        // Rows are created only for the "data" action with non-null return data. They are built
        // against a clone of the current rows and inserted between beginInit and endInit. The
        // whole entry is then re-sorted newest first, code enablement is re-applied per row and
        // the cache is refreshed.
        AbstractFormDataModel dataModel = (AbstractFormDataModel) this.getModel();
        if (key.equals("data")) {
            Map<String, Object> data = (Map) closedCallBackEvent.getReturnData();
            if (data != null) {
                AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
                model.beginInit();
                // Empty field list: generateEntry sets every value with an explicit row index.
                TableValueSetter table = new TableValueSetter(new String[0]);
                DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) this.getModel().getEntryEntity("attperiodentry").clone();
                // 新增
                this.generateEntry(data, table, dynamicObjectCollection);
                dataModel.batchCreateNewEntryRow("attperiodentry",table);
                dataModel.updateCache();
                DynamicObjectCollection entryRows = this.getModel().getEntryEntity("attperiodentry");
                entryRows.sort(Comparator.comparing(ao -> ao.getDate("begindate"), Comparator.reverseOrder()));
                if (dynamicObjectCollection != null) {
                    int index = 0;
                    for(DynamicObject dy:entryRows){
                            this.setEntryEntityCodeEnable(dy,index);
                        index++;
                    }
                }
                this.getModel().updateEntryCache(entryRows);
                this.getView().updateView("attperiodentry");
                this.getView().setVisible(getModel().getDataEntity().getBoolean("isdeadline"), "deadline");
                model.endInit();
            }
        }
        // Runs for every closed callback, whatever its action id. Any rows left in the grid lock
        // the loop and deadline settings.
        int entryRowCount = this.getModel().getEntryRowCount("attperiodentry");
        if (entryRowCount != 0) {
            // 数量大于0的话 锁住
            this.setLoopEnable(false);
            this.setDeadLinePanelEnable(false);
        }
    }

    /**
     * 批量生成考勤期间分录
     *
     * @param data
     * @param table
     * @param dynamicObjectCollection
     */
    private void generateEntry(Map<String, Object> data, TableValueSetter table, DynamicObjectCollection dynamicObjectCollection) {
        // Walks the requested number of periods from periodbegindate, with the calendars carrying
        // state between iterations. A candidate rejected by validateBeginEndDateSection against
        // the existing span is skipped, and pos counts the skips so row indexes i-pos stay
        // contiguous. Example: number 4 with the second candidate rejected writes rows 0, 1 and 2
        // from candidates 0, 2 and 3.
        String yearMonth = "";
        int seq=0;
        // 生成的数量
        int number = (int) data.get("number");
        // 考勤体系
        long mhsaId = (long) data.get("defaultmhsa");
        // 循环方式
        String loopType = (String) data.get("looptype");
        boolean isDeadLine = getModel().getDataEntity().getBoolean("isdeadline");
        // 截止时间浮动
        int floatingValue = getModel().getDataEntity().get("floatvalue") == null ? 0 : getModel().getDataEntity().getInt("floatvalue");
        int floatUnit = getModel().getDataEntity().getInt("floatunit");
        int floatDuration = getModel().getDataEntity().getInt("floatduration") == -1 ? 0 : getModel().getDataEntity().getInt("floatduration");

        // These start values are only used when the loop type is outside A, B and C; every row
        // then gets the same current time.
        Date beginDate =new Date();
        Date endDate = new Date();
        // 期间日期，为31时按月末计算
        String periodDate = this.getModel().getDataEntity().getString("perioddate");
        Calendar endCalendar = Calendar.getInstance();
        // 期间开始时间
        Date periodBeginDate = (Date) data.get("periodbegindate");

        Calendar beginCalendar = Calendar.getInstance();
        beginCalendar.setTime(periodBeginDate);
        // 已有期间的最早开始日期和最晚结束日期
        Date beginTemp=null;
        Date endTemp =null;
        // Sorts the clone ascending, so beginTemp is the earliest begin and endTemp is the end
        // date of the row with the latest begin.
        if(!CollectionUtils.isEmpty(dynamicObjectCollection)){
            dynamicObjectCollection.sort(Comparator.comparing(ao -> ao.getDate("begindate")));
            beginTemp=dynamicObjectCollection.get(0).getDate("begindate");
            endTemp= dynamicObjectCollection.get(dynamicObjectCollection.size()-1).getDate("enddate");
        }

        int pos=0;
        for (int i = 0; i < number; i++) {
            switch (loopType) {
                // 按月
                case STATUS_A:
                    // cycleMonth advances beginCalendar and fills endCalendar. Its third argument
                    // requests month-end periods when perioddate is "31".
                    beginDate = AttPeriodService.cycleMonth(beginCalendar,endCalendar,MONTH_END_DAY.equals(periodDate));
                    endDate = endCalendar.getTime();
                    break;
                // 按半月
                case STATUS_B:
                    beginDate = AttPeriodService.cycleHalfMonth(data,beginCalendar);
                    // 结束日期为下一期间开始日期的前一天
                    endDate = AttPeriodService.getYesterday(beginCalendar.getTime());
                    break;
                // 按期间天数
                case STATUS_C:
                    //开始日期
                    beginDate =beginCalendar.getTime();
                    // Example: perioddays 10 moves the calendar ten days ahead. The end date is
                    // the day before that new start, so consecutive periods join without gaps.
                    int perioddays = (int) data.get("perioddays");
                    beginCalendar.add(Calendar.DATE, perioddays);
                    endDate =AttPeriodService.getYesterday(beginCalendar.getTime());
                    break;
                default:
                    break;
            }
            if(!AttPeriodService.validateBeginEndDateSection(beginTemp,endTemp,beginDate,endDate)){
                pos++;
                continue;
            }

            // Returning here stops generation at the first period that does not end after the last
            // locked one. Rows already added to the table remain.
            if (!this.validateQuoteStatus(dynamicObjectCollection, endDate)) {
                return;
            }
            // 新建行
            TableValueSetter tableValueSetter = table.addRow(new Object[0]);
            // 设置字段
            tableValueSetter.set("mhsa", mhsaId,i-pos);
            tableValueSetter.set("begindate", beginDate,i-pos);
            tableValueSetter.set("enddate", endDate,i-pos);
            int totalDays=  AttPeriodService.calculateTotalDays(beginDate,endDate) +1;
            tableValueSetter.set("totaldays", totalDays,i-pos);
            // 归属日期 归属月
            setAscriptionYearMonth(beginDate,endDate, data, tableValueSetter, i-pos);
            StringBuilder sb = new StringBuilder();
            sb.append(tableValueSetter.get("ascriptionyear",i-pos));
            sb.append(tableValueSetter.get("ascriptionmonth",i-pos));
            String tempYearMonth = sb.toString();
            // With deadlines on, the deadline is the end date plus floatvalue in the stored unit,
            // then floatduration seconds. Example: value 2 and duration 3600 give end + 2 units +
            // 3600 s.
            if (isDeadLine) {
                // 考勤周期设置过截止时间
                Date deadLine = WTCDateUtils.add(endDate, floatUnit, floatingValue);
                deadLine = WTCDateUtils.add(deadLine, Calendar.SECOND, floatDuration);
                tableValueSetter.set("deadline", deadLine,i-pos);
            } else {
                // 考勤周期未设置过截止时间，默认为考勤周期结束时间当天23:59:59
                Date deadLine = getEndOfDay(endDate);
                tableValueSetter.set("deadline", deadLine,i-pos);
            }
            // 考勤期间编码和期间名称
            // 同一年月仅递增关键字
            if(yearMonth.equals(tempYearMonth)){
               seq= seq+1;
            }else{
                yearMonth =tempYearMonth;
                seq=0;
            }
            setPeriodCodeAndName(beginDate,endDate, tableValueSetter, i-pos,seq);
        }
    }

    /**
     * 获取当天最后一刻的时间
     * @param date 时间
     * @return Date
     */
    private Date getEndOfDay(Date date) {
        // Only hour, minute and second are set, so the milliseconds of the given date are kept.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        return calendar.getTime();
    }
    /**
     * 校验期间状态
     *
     * @param dynamicObjectCollection
     * @param endDate
     * @return
     */
    private boolean validateQuoteStatus(DynamicObjectCollection dynamicObjectCollection, Date endDate) {
        // Example: if the latest locked row ends on day D, a period ending on D or earlier fails
        // and one ending the day after passes. An empty collection always passes.
        if (!CollectionUtils.isEmpty(dynamicObjectCollection)) {
            Optional<DynamicObject> quoteStatusOptional = dynamicObjectCollection.stream().filter(dy -> "1".equals(dy.get("quotestatus")))
                    .max(Comparator.comparing(ee -> ee.getDate("enddate")));
            // 存在锁定状态的期间时，新期间的结束日期须晚于最后一个锁定期间的结束日期
            if (quoteStatusOptional.isPresent()) {
                DynamicObject lastQuoteData = quoteStatusOptional.get();
                Date existEndDate = lastQuoteData.getDate("enddate");
                if (!endDate.after(existEndDate)){
                    this.getView().showErrorNotification(ResManager.loadKDString("不能在已经“锁定”的考勤期间前面新增考勤期间。",
                            "AttPeriodPlugin_4", "wtc-wtp-formplugin"));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 在维护考勤期间时
     *
     * @param flag
     */
    public void setLoopEnable(boolean flag) {

        // Covers the naming fields (prefix, main, postfix, serial) as well as the loop rules, so
        // one call freezes or frees both groups.
        this.getView().setEnable(flag, "looptype");
        this.getView().setEnable(flag, "defaultmhsa");
        this.getView().setEnable(flag, "perioddate");
        this.getView().setEnable(flag, "firstperioddate");
        this.getView().setEnable(flag, "secondperioddate");
        this.getView().setEnable(flag, "loopbegindate");
        this.getView().setEnable(flag, "perioddays");
        this.getView().setEnable(flag, "nameprefix");
        this.getView().setEnable(flag, "namepostfix");
        this.getView().setEnable(flag, "namemain");
        this.getView().setEnable(flag, "serialnumber");
    }

    /**
     * 在维护截止时间时
     *
     * @param flag
     */
    public void setDeadLinePanelEnable(boolean flag) {
        this.getView().setEnable(flag, "isdeadline");
        this.getView().setEnable(flag, "floatmethod");
        this.getView().setEnable(flag, "floatunit");
        this.getView().setEnable(flag, "floatduration");
        this.getView().setEnable(flag, "floatvalue");
    }

    /**
     * 校验日期
     *
     * @param dynamicObjectCollection
     * @return
     */
    public boolean validateDate(DynamicObjectCollection dynamicObjectCollection) {
        // Rows that isEmptyEntry reports as empty are skipped and then deleted from the model in
        // one call. A non-empty row missing either date stops with a message before anything is
        // deleted. calculateDateConflict returns null when periods do not clash, otherwise the
        // message to show.
        List<Integer> emptyEntry = new ArrayList<>(dynamicObjectCollection.size());
        for (DynamicObject entity : dynamicObjectCollection) {
            if(AttPeriodService.isEmptyEntry(entity)){
                emptyEntry.add(dynamicObjectCollection.indexOf(entity));
                continue;
            }
            // 空值校验
            if (entity.get("begindate") == null || entity.get("enddate") == null) {
                this.getView().showMessage(ResManager.loadKDString("请先维护已添加期间的开始结束时间",
                        "AttPeriodPlugin_9", "wtc-wtp-formplugin"));
                return false;
            }
        }
        if (!CollectionUtils.isEmpty(emptyEntry)) {
            Integer[] row = new Integer[emptyEntry.size()];
            emptyEntry.toArray(row);
            getModel().deleteEntryRows("attperiodentry", ArrayUtils.toPrimitive(row));
        }

        String errorStatus= AttPeriodService.calculateDateConflict(dynamicObjectCollection);
        if (null!= errorStatus) {
            this.getView().showErrorNotification(errorStatus);
            return false;
        }
        return true;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // The switch and the super call run only for successful operations. The deleteentry check
        // below runs whatever the result.
        String operateKey = ((FormOperate) afterDoOperationEventArgs.getSource()).getOperateKey();
        if(afterDoOperationEventArgs.getOperationResult()!=null && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
        switch (operateKey) {
            case "donothing-maintain":
                //直接在单据头点击"维护考勤期间"按钮，此时界面状态为浏览态，需要切换到编辑态
                BillOperationStatus billStatus = ((BillShowParameter)this.getView().getFormShowParameter()).getBillStatus();
                // Browsing state is switched to edit so the unlocked rows can actually be changed.
                if (!BillOperationStatus.EDIT.equals(billStatus)) {
                    this.getView().setStatus(OperationStatus.EDIT);
                }
                // 设置维护之后,更新期间
                this.setEntryFieldEnableByStatus(true);
                break;
            case  "entrysave":
            case "save":
                // 表格维护之后 保存、取消 按钮 不显示
                this.getView().getFormShowParameter().getCustomParams().put("isShowMaintenance", "false");
                this.setMaintainButtonEnable(true);
                this.getView().invokeOperation("refresh");
                break;
            case "submit":
                // submit clears the maintenance flag and falls through to the shared updateView.
                this.getView().getFormShowParameter().getCustomParams().put("isShowMaintenance", "false");
            case "audit":
            case "submiteffect":
            case "unsubmit":
            case "unaudit":
            case "disable":
            case "enable":
                this.getView().updateView();
                break;
            default:
                break;
        }
        super.afterDoOperation(afterDoOperationEventArgs);
    }

        if("deleteentry".equals(operateKey)) {
            // With no rows left the loop rule fields are unlocked.
            int entryRowCount = this.getModel().getEntryRowCount("attperiodentry");
            if (entryRowCount == 0) {
                // 没有分录时 解锁循环规则
                this.setLoopEnable(true);
            }
        }
    }

    /**
     * 设置归属日期 归属月
     * @param beginDate
     * @param endDate
     * @param data
     * @param tableValueSetter
     * @param index
     */
    public void setAscriptionYearMonth(Date beginDate , Date endDate, Map<String, Object> data, TableValueSetter tableValueSetter, int index) {
        // Rule A takes the year and month from the begin date, B from the end date; any other
        // value leaves the calendar at the current time. Example: a period spanning two months
        // gets the earlier month under A and the later one under B. The year is stored as "yyyy"
        // text, the month as two-digit "MM", and the date itself goes to the view field.
        String timeRule = (String) data.get("timerule");
        Calendar calendar = Calendar.getInstance();
        switch (timeRule) {
            case STATUS_A:
                calendar.setTime(beginDate);
                break;
            case STATUS_B:
                calendar.setTime(endDate);
                break;
            default:
                break;
        }
        SimpleDateFormat year = new SimpleDateFormat("yyyy");
        SimpleDateFormat month = new SimpleDateFormat("MM");
        tableValueSetter.set("ascriptionyear", year.format(calendar.getTime()), index);
        tableValueSetter.set("ascriptionyearview", calendar.getTime(), index);
        tableValueSetter.set("ascriptionmonth", month.format(calendar.getTime()), index);
    }

    /**
     * 设置期间编码和名称
     *
     * @param beginDate
     * @param endDate
     * @param tableValueSetter
     * @param index
     */
    public void setPeriodCodeAndName(Date beginDate,Date endDate, TableValueSetter tableValueSetter, int index, int seq) {
        // The lambda turns the namemain code into the middle part: A gives the ascription year
        // followed by the month, B the begin date as yyyyMMdd, C the end date as yyyyMMdd; other
        // values pass through unchanged. It reads ascription fields from the same row, so
        // setAscriptionYearMonth must run first. Name and code receive the same string.
        DynamicObject dynamicObject = getModel().getDataEntity();
        String namePrefix = dynamicObject.getString("nameprefix");
        String nameMain = dynamicObject.getString("namemain");
        String namePostfix = dynamicObject.getString("namepostfix");
        int serialNumber = dynamicObject.getInt("serialnumber");
        String name=AttPeriodService.generatePeriodCode(namePrefix,nameMain,namePostfix,serialNumber,seq,(String nameMainStr)->{
           SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            switch (nameMainStr) {
                case STATUS_A:
                    String year = (String) tableValueSetter.get("ascriptionyear", index);
                    String month = (String) tableValueSetter.get("ascriptionmonth", index);
                    nameMainStr = year + month;
                    break;
                // 开始日期
                case STATUS_B:
                    nameMainStr = sdf.format(beginDate);
                    break;
                // 结束日期
                case STATUS_C:
                    nameMainStr = sdf.format(endDate);
                    break;
                default:
                    break;
            }
            return nameMainStr;
        });
        tableValueSetter.set("periodname", name, index);
        tableValueSetter.set("periodcode", name, index);
    }

    /**
     * 设置考勤期间的可用性
     *
     * @param flag
     */
    private void setEntryFieldEnableByStatus(boolean flag) {
       // Enabling never unlocks rows whose quotestatus is true. Disabling applies to every row.
       int entryRowCount = this.getModel().getEntryRowCount("attperiodentry");
       for (int index = 0; index < entryRowCount; index++) {
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity("attperiodentry", index);
            if (flag && dynamicObject.getBoolean("quotestatus")) {
                // 已锁定的期间不可用
                this.setEntryEntityFieldEnable(false, index);
            } else {
                this.setEntryEntityFieldEnable(flag, index);
            }
       }
    }

    /**
     * 设置考勤期间的启用
     *
     * @param flag
     * @param index
     */
    private void setEntryEntityFieldEnable(Boolean flag, int index) {
        // periodcode is left out here; setEntryEntityCodeEnable controls it separately.
        this.getView().setEnable(flag, index, "periodname", "begindate", "enddate", "mhsa", "ascriptionyear", "ascriptionyearview", "ascriptionmonth", "deadline");
    }

    //考勤期间的编码的启用
    private void setEntryEntityCodeEnable(DynamicObject entry,int index){
        // A non-zero id marks a stored row, whose code is frozen. Rows with id 0 keep the code
        // editable.
        if (entry.getLong("id") != 0) {
            // 已保存的数据 期间编码不可编辑
            this.getView().setEnable(Boolean.FALSE, index, "periodcode");
        } else {
            // 新增的数据 期间编码可编辑
            this.getView().setEnable(Boolean.TRUE, index, "periodcode");
        }
    }

    /**
     * 操作前事件
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Every operation overwrites the page-cache marker with "operat", so entryGridBindData
        // does not treat a rebind caused by an operation as a setRowData refresh.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        String formId = this.getView().getEntityId();
        getPageCache().put("attperiodentry", "operat");
        // Deleting the whole record ignores references held by these two entities.
        if ("delete".equals(operateKey)) {
            // 删除时忽略考勤期间分录和人员考勤期间的引用
            formOperate.getOption().setVariableValue("ignorerefentityids", "wtp_attperiodentry,wtss_attperiodentryperson");
        }
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        // entrysave on a stored record requires the data-rule permission. Failure cancels the
        // operation with a message.
        if ("entrysave".equals(operateKey)) {
            if (pkValue != null) {
                QFilter[] qFilters = {new QFilter("id", "=", pkValue)};
                boolean hasPerm = WTCDataPermissionServiceImpl.getInstance().checkPermissionAndMatchDataRule("wtp", formId,
                        "4715a0df000000ac", qFilters, null);
                if (!hasPerm) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无“考勤周期”的“修改”权限，请联系管理员。",
                            "AttPeriodPlugin_10", "wtc-wtp-formplugin"));
                    args.setCancel(true);
                    return;
                }
            }
        }
        //校验权限
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            // save and submit both run header validation. Only save then checks the add or modify
            // permission, chosen by whether the form was opened as new. A record without a pk
            // falls back to a plain user permission check against the form's right-check app.
            boolean validate = AttPeriodService.validateBeforeBatchAdd(this.getView(), this.getModel());
            if (!validate) {
                args.setCancel(true);
                return;
            }
            if ("save".equals(operateKey)) {
                // 将数据修改的状态设置成true
                this.getModel().setDataChanged(true);
                OperationStatus opStatus = this.getView().getFormShowParameter().getStatus();
                String permItemId = OperationStatus.ADDNEW.equals(opStatus) ? "47156aff000000ac" : "4715a0df000000ac";
                boolean hasPerm;
                if (pkValue != null) {
                    QFilter[] qFilters = {new QFilter("id", "=", pkValue)};
                    hasPerm = WTCDataPermissionServiceImpl.getInstance().checkPermissionAndMatchDataRule("wtp", formId
                            , permItemId, qFilters, null);
                } else {
                    hasPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                            this.getView().getFormShowParameter().getCheckRightAppId(),
                            formId, permItemId);
                }
                if (!hasPerm) {
                    String msg = OperationStatus.ADDNEW.equals(opStatus) ? ResManager.loadKDString("无“考勤周期”的“新增”权限，请联系管理员。",
                            "AttPeriodPlugin_11", "wtc-wtp-formplugin") : ResManager.loadKDString("无“考勤周期”的“修改”权限，请联系管理员。",
                            "AttPeriodPlugin_10", "wtc-wtp-formplugin");
                    this.getView().showErrorNotification(msg);
                    args.setCancel(true);
                    return;
                }
            }
        }
        // Runs for every operation that got this far and receives the operate key with the args.
        AttPeriodService.checkPeriodDays(args,operateKey,this.getView());
        super.beforeDoOperation(args);
        // refresh rebuilds the grid metadata and resets isShowMaintenance to "false" before
        // rebinding, leaving afterBindData to decide the mode.
        if ("refresh".equals(operateKey)) {
            //重载数据
            // 设置维护之后,更新期间
            EntryAp ap = new EntryAp();
            ap.setKey("attperiodentry");
            ap.setHasOperateIcon(true);
            ap.setShowSeq(true);
            this.getView().updateControlMetadata(ap.getKey(), ap.createControl());
            this.getView().getFormShowParameter().getCustomParams().put("isShowMaintenance", "false");
            this.getView().updateView();
        }
        int rowCont =this.getModel().getEntryRowCount("attperiodentry");
        // newentry with existing rows inserts an empty row at index 0 on page 1, so it sits beside
        // the newest periods. Code enablement is re-applied per row because every index shifted by
        // one, and the standard append is cancelled. With no rows the standard operation runs.
        if( rowCont >0 && ADD_NEWENTRY.equals(operateKey)) {
            //添加首行
            EntryGrid entryGrid =(EntryGrid)this.getView().getControl("attperiodentry");
            entryGrid.setPageIndex(1);
            this.getModel().createNewEntryRow("attperiodentry",0, null);
            this.getModel().updateCache();
            DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("attperiodentry");
            for(int index =0; index<dynamicObjectCollection.size();index++){
                    this.setEntryEntityCodeEnable(dynamicObjectCollection.get(index), index);
            }

            args.setCancel(true);
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs args) {
        // Only grid deletes not yet confirmed are handled here. The delete is cancelled when any
        // selected row has content; a selection of only empty rows is deleted at once. Content
        // rows are checked for person-period references and locked status before the Yes/No dialog
        // opens. The selected indexes reach confirmCallBack through the selRows page-cache entry.
        EntryProp entryProp = args.getEntryProp();
        String name = "";
        if (null != entryProp) {
            name = entryProp.getName();
        }
        String confirm = (String) this.getView().getFormShowParameter().getCustomParam("confirm");
        // 第一次提示后，执行删除操作
        if (!"true".equals(confirm) && "attperiodentry".equals(name)) {
            int[] rowIndexs = args.getRowIndexs();
            boolean checkTag = this.checkEmptyEntry(rowIndexs);
            args.setCancel(checkTag);
            //验证是否存在人员考勤期间, 如果存在人员考勤期间, 则不允许删除
            if (!checkPerAttPeriod(rowIndexs)) {
                return;
            }
            //验证考勤期间是否已锁定
            if (!checkQuoteStatus(rowIndexs)) {
                return;
            }

            // A confirm parameter of "false" suppresses the dialog, so the cancelled delete then
            // simply does nothing.
            if(checkTag && !"false".equals(confirm)){
                String msg = ResManager.loadKDString("你已选择%s条记录，删除后不可恢复，确定继续?",
                        "AttPeriodPlugin_12", "wtc-wtp-formplugin", args.getRowIndexs().length);
                String selRowStr = SerializationUtils.toJsonString(args.getRowIndexs());
                this.getPageCache().put("selRows",selRowStr);
                this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener("deleteentry", this));
            }
            }
    }

    /**
     * 验证指定行号的考勤期间是否已被人员考勤期间引用
     */
    private boolean checkPerAttPeriod(int[] rowIndexs) {
        // Maps each selected row's pk to its period name, keeping the later name when keys repeat.
        // It then queries wtp_perattperiod for records whose periodentry is among those pks.
        DynamicObjectCollection entryDys = this.getModel().getDataEntity().getDynamicObjectCollection("attperiodentry");
        List<DynamicObject> selectDys = Arrays.stream(rowIndexs).mapToObj(entryDys::get).collect(Collectors.toList());
        Map<Object, String> map = selectDys.stream().collect(Collectors.toMap(DataEntityBase::getPkValue,
                dy -> dy.getString("periodname"), (a, b) -> b)) ;
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtp_perattperiod");
        DynamicObject[] perPeriodDys = helper.queryOriginalArray("periodentry",
                new QFilter[]{new QFilter("periodentry", "in", map.keySet())});
        if (perPeriodDys != null && perPeriodDys.length > 0) {
            // distinct keeps one entry per referenced period even when several person records
            // point at it. At most three names are quoted; five referenced periods list the first
            // three and use the "等" (and others) wording.
            List<Long> existsPeriodEntryIdList = Arrays.stream(perPeriodDys).map(perPeriodDy -> perPeriodDy.getLong("periodentry"))
                    .distinct().collect(Collectors.toList());
            StringJoiner joiner = new StringJoiner("、");
            for (int i = 0, size = existsPeriodEntryIdList.size(); i < size; i++) {
                if (i == 3) {
                    break;
                }
                Long existsPeriodEntryId = existsPeriodEntryIdList.get(i);
                joiner.add(WTCStringUtils.joinStr("“", map.get(existsPeriodEntryId), "”"));
            }
            String joinTips = joiner.toString();
            if (existsPeriodEntryIdList.size() <= 3){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("考勤期间%s已被人员考勤期间引用，不允许删除。",
                        "AttPeriodPlugin_16", "wtc-wtp-formplugin"), joinTips));
            }else {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("考勤期间%s等已被人员考勤期间引用，不允许删除。",
                        "AttPeriodPlugin_17", "wtc-wtp-formplugin"), joinTips));
            }
            return false;
        }
        return true;
    }

    /**
     * 验证选中的考勤期间是否已锁定
     *
     * @param rowIndexs
     * @return
     */
    private boolean checkQuoteStatus(int[] rowIndexs) {
        // Returns false for an empty grid as well as for any locked selected row. Either way
        // beforeDeleteRow returns before the dialog.
        DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) this.getModel().
                getEntryEntity("attperiodentry").clone();
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            return false;
        }
        for (int rowIndex : rowIndexs) {
            DynamicObject entity = dynamicObjectCollection.get(rowIndex);
            if (entity.getBoolean("quotestatus")) {
                this.getView().showMessage(ResManager.loadKDString("不能删除已经被锁定的考勤期间。",
                        "AttPeriodPlugin_13", "wtc-wtp-formplugin"));
                return false;
            }
        }
        return true;
    }

    /**
     * 验证选中的行中是否存在非空分录
     *
     * @param rowIndexs
     * @return
     */
    private boolean checkEmptyEntry(int[] rowIndexs) {
        // Returns true as soon as one selected row is not empty according to
        // AttPeriodService.isEmptyEntry.
        DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) this.getModel().getEntryEntity("attperiodentry").clone();
        for (int rowIndex : rowIndexs) {
            DynamicObject entity = dynamicObjectCollection.get(rowIndex);
            if (!AttPeriodService.isEmptyEntry(entity)) {
                return true;
            }
        }
        return false;
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        MessageBoxResult result = event.getResult();
        String callBackId = event.getCallBackId();
        if(HRStringUtils.equals("deleteentry",callBackId)){
            if (MessageBoxResult.Yes.equals(result)) {
                String selRowStr = this.getPageCache().get("selRows");
                List<Integer> selRows = SerializationUtils.fromJsonStringToList(selRowStr, Integer.class);
                // Setting confirm to "true" lets the beforeDeleteRow triggered by deleteEntryRows
                // pass straight through. Emptying a saved-status bill unlocks both the loop and
                // the deadline settings.
                this.getView().getFormShowParameter().setCustomParam(CONFIRM,"true");
                this.getModel().deleteEntryRows("attperiodentry",selRows.stream().mapToInt(Integer::intValue).toArray());
                this.getView().getFormShowParameter().getCustomParams().remove(CONFIRM);
                int entryRowCount = getModel().getEntryRowCount("attperiodentry");
                String status = this.getModel().getDataEntity().getString("status");
                if (entryRowCount == 0 && DataStatus.SAVE.getCode().equals(status)) {
                    this.setLoopEnable(true);
                    this.setDeadLinePanelEnable(true);
                }
            } else if (MessageBoxResult.Cancel.equals(result)) {
                // Cancel only records isCancel in an HRPageCache; no rows are touched.
                HRPageCache pageCache = new HRPageCache(this.getView());
                pageCache.put("isCancel",Boolean.TRUE);
            }
        }

        // For the deadline callback, No restores the previous deadline on the row stored under
        // deadlinerowindex, parsing deadlineoldvalue with the pattern yyyy-MM-dd HH:mm:ss. Yes
        // keeps the new value.
        if (HRStringUtils.equals("deadline",callBackId) && !MessageBoxResult.Yes.equals(result)) {
            if (MessageBoxResult.No.equals(result)) {
                int rowIndex = Integer.parseInt(this.getView().getPageCache().get("deadlinerowindex"));
                Date deadLineOldValue = WTCDateUtils.str2Date(this.getView().getPageCache().get("deadlineoldvalue"), "yyyy-MM-dd HH:mm:ss");
                this.getModel().getEntryEntity("attperiodentry").get(rowIndex).set("deadline", deadLineOldValue);
                this.getView().updateView("attperiodentry");
            }
        }
    }
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Opens the row's mhsa record as wtp_mhsascription in a new main tab in view status, keyed
        // by mhsa.id.
        if ("mhsa".equals(hyperLinkClickEvent.getFieldName())) {
            DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) this.getModel().getEntryEntity("attperiodentry").clone();
            DynamicObject entity = dynamicObjectCollection.get(hyperLinkClickEvent.getRowIndex());
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setPkId(entity.getLong(MHSA_ID));
            showParameter.setFormId("wtp_mhsascription");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setShowTitle(true);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }
    }
}
