/*
 * Maintains an overtime plan form whose setruleway value decides which of the overworkrule and
 * timecut fields are shown, required and kept. Both fields' F7 pickers need the effective date
 * bsed first, and are then narrowed to records whose own effective dates are not later than it.
 * getOtTimeCutId runs the time-cut date check in two ways: it filters all candidates for the
 * picker, and at save it checks the chosen record and shows an error when that record fails. Save
 * is cancelled when the rule date check or the time-cut check fails. A close callback can open the
 * wtp_timecut list in a new tab.
 */
package kd.wtc.wtp.formplugin.web.overtime;

import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtp.formplugin.web.ex.common.ExConfigViewService;
import kd.wtc.wtp.formplugin.web.filter.WTPValidate;
import kd.wtc.wtp.utils.AttPlanUtils;

public final class OtPlanEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

    private static final Log LOG = LogFactory.getLog(OtPlanEdit.class);

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Both base-data fields share this plugin's beforeF7Select, which tells them apart by
        // property name.
        BasedataEdit fieldEdit = this.getView().getControl("overworkrule");
        fieldEdit.addBeforeF7SelectListener(this);

        BasedataEdit otTimeCut = this.getView().getControl("timecut");
        otTimeCut.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        // A change without a change set is ignored, because the new value is read from the set's
        // first element.
        if ((args.getChangeSet() == null) || args.getChangeSet().length <= 0) {
            return;
        }
        //加班规则设置方式
        if ("setruleway".equals(name)) {
            // For example, "1" shows overworkrule as required and shows timecut; "2" hides both,
            // makes overworkrule optional and clears both; any other value shows overworkrule as
            // required and hides timecut but keeps its value.
            String newValue = (String) args.getChangeSet()[0].getNewValue();
            boolean isEngineSetWay = StringUtils.equals("2", newValue);
            this.getView().setVisible(!isEngineSetWay, "overworkrule");
            this.getView().setVisible("1".equals(newValue), "timecut");

            ((FieldEdit) this.getView().getControl("overworkrule")).setMustInput(!isEngineSetWay);
            if (isEngineSetWay) {
                // Clearing on mode "2" keeps the hidden fields from carrying a stale rule or time
                // cut into the save.
                this.getModel().setValue("overworkrule", null);
                this.getModel().setValue("timecut", null);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        //如果是保存，先校验生效日期
        if (WTPValidate.validateSave(operateKey)) {
            // validateBesd gets the data entity and the overworkrule key, and when it returns
            // false the save stops with the tip below.
            if (!AttPlanUtils.validateBesd(this.getModel().getDataEntity(), null, "overworkrule")) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "规则最早生效日期应早于或等于生效日期。",
                        "OtPlanEdit_2", "wtc-wtp-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            DynamicObject timeCutDy = this.getModel().getDataEntity(true)
                    .getDynamicObject("timecut");
            // A chosen time cut is checked again at save through getOtTimeCutId with its id. An
            // empty result means either an entry date was too late, in which case that call has
            // already shown the reason, or the bsed date or query result was empty; in every case
            // the save is cancelled.
            if (timeCutDy != null) {
                Set<Long> otTimeCutId = getOtTimeCutId(timeCutDy.getLong("id"));
                if (otTimeCutId.isEmpty()) {
                    args.setCancel(true);
                }
            }

        }
    }

    @Override
    public void afterBindData(EventObject object) {
        // Applies on load the same timecut visibility rule as propertyChanged, so a saved plan in
        // mode "1" shows the field; overworkrule is not adjusted here.
        this.getView().setVisible("1".equals(this.getView().getModel().getValue("setruleway")), "timecut");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        // The tab opens only when the action id is open_timecut_list and the returned map holds
        // Boolean.TRUE under that same key; a null return does nothing.
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        if ("open_timecut_list".equals(actionId) && returnData != null && Boolean.TRUE.equals(returnData.get("open_timecut_list"))) {
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId("wtp_timecut");
            listShowParameter.setFormId("bos_list");
            // Opens the wtp_timecut records in the standard bos_list form as a new main tab.
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(listShowParameter);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Without bsed neither picker can be narrowed, so the F7 is cancelled with a tip.
        Date besd = (Date) this.getModel().getValue("bsed");
        if (besd == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请按要求填写“生效日期”。",
                            "OtPlanEdit_3", "wtc-wtp-formplugin", new Object[0]));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if (HRStringUtils.equals("overworkrule", fieldKey)) {
            // 过滤生效时间大于本单生效时间的加班规则
            Date beSd = (Date) this.getModel().getValue("bsed");
            // For example, with bsed on day 10, a rule whose firstbsed is day 12 is hidden, while
            // one whose firstbsed is day 10 is shown.
            QFilter qFilter = new QFilter("firstbsed", "<=", beSd);
            beforeF7SelectEvent.addCustomQFilter(qFilter);
        } else if (HRStringUtils.equals("timecut", fieldKey)) {
            // The null argument makes getOtTimeCutId check every candidate without showing errors;
            // if none pass, the in filter gets an empty set.
            Set<Long> otTimeCutIdSet = getOtTimeCutId(null);
            QFilter qFilter = new QFilter("id", "in", otTimeCutIdSet);
            beforeF7SelectEvent.addCustomQFilter(qFilter);
        }
    }

    /**
     * Returns the ids of time-cut configurations whose entries all take effect no later than bsed.
     * With a null argument it checks all candidates silently; with an id it checks only that
     * record and shows an error for its first late date.
     */
    private Set<Long> getOtTimeCutId(Long timeCutId) {
        Date beSd = this.getModel().getDataEntity(true)
                .getDate("bsed");
        if (beSd == null) {
            // Without a date nothing can be compared, so the result is empty, and both callers
            // treat that as no valid configuration.
            return Sets.newHashSetWithExpectedSize(0);
        }
        // 查询工时切分配置，再逐行校验其生效日期不晚于本单生效日期
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("wtp_timecut");
        QFilter[] qFilters;
        if (timeCutId != null) {
            qFilters = new QFilter[]{new QFilter("id", "=", timeCutId)};
        } else {
            // A configuration can match this filter through just one of its entries, so the loop
            // below checks every entry again, including the cut attendance item.
            QFilter dateTypeTime = new QFilter("timecutentry.datetypetime.firstbsed", "<=", beSd);
            qFilters = new QFilter[]{dateTypeTime};
        }
        DynamicObject[] result = serviceHelper.query("id,timecutentry.datetypetime,timecutentry.cutattitem,timecutentry.iscutattitem", qFilters);
        if (result == null || result.length == 0) {
            return Sets.newHashSetWithExpectedSize(0);
        }
        HashSet<Long> idSet = Sets.newHashSetWithExpectedSize(result.length);
        for (DynamicObject timeCutDy : result) {
            // One late date is enough to reject a configuration, so each check sets this flag and
            // breaks out of the entry loop.
            boolean haveErrorDate = false;
            DynamicObjectCollection entry = timeCutDy.getDynamicObjectCollection("timecutentry");
            for (DynamicObject dy : entry) {
                DynamicObject dateTypeTimeDy = dy.getDynamicObject("datetypetime");
                if (dateTypeTimeDy != null) {
                    Date dateTypeTimeBsEd = dateTypeTimeDy.getDate("firstbsed");
                    // For example, with bsed on day 10, an entry whose date-type period starts on
                    // day 12 rejects its configuration, while one starting on day 10 passes,
                    // because equal dates are allowed.
                    if (dateTypeTimeBsEd != null && dateTypeTimeBsEd.compareTo(beSd) > 0) {
                        haveErrorDate = true;
                        if (timeCutId != null) {
                            String dateTypeTimeError = ResManager.loadKDString(
                                    "加班方案生效日期应晚于或等于所选工时切分配置的“日期类型时段”生效日期。",
                                    "OtPlanEdit_4", "wtc-wtp-formplugin", new Object[0]);
                            this.getView().showErrorNotification(dateTypeTimeError);
                        }
                        break;
                    }
                }
                DynamicObject cutAttItemDy = dy.getDynamicObject("cutattitem");
                // The attendance item's date counts only when iscutattitem is set on the entry.
                if (cutAttItemDy != null && dy.getBoolean("iscutattitem")) {
                    Date cutAttItemBsEd = cutAttItemDy.getDate("firstbsed");
                    if (cutAttItemBsEd != null && cutAttItemBsEd.compareTo(beSd) > 0) {
                        haveErrorDate = true;
                        // The error is shown only when the single chosen configuration is checked
                        // at save, never while the picker is being filled.
                        if (timeCutId != null) {
                            String cutAttItemError = ResManager.loadKDString(
                                    "加班方案生效日期应晚于或等于所选工时切分配置的“班次内时长”考勤项目的生效日期。",
                                    "OtPlanEdit_5", "wtc-wtp-formplugin", new Object[0]);
                            this.getView().showErrorNotification(cutAttItemError);
                        }
                        break;
                    }
                }
            }
            // A configuration with no late entry is kept, and so is one with no entries at all.
            if (!haveErrorDate) {
                idSet.add(timeCutDy.getLong("id"));
            }
        }
        return idSet;
    }

    @Override
    public void beforeBindData(EventObject ee) {
        super.beforeBindData(ee);
        // Before binding, stores the tipslabelap prompt of wtp_otplan in the page cache under the
        // key tips.
        Map<String, String> promptMap = ExConfigViewService.getPromptMap(this.getView(), "wtp_otplan");
        this.getView().getPageCache().put("tips", promptMap.get("tipslabelap"));
    }
}
