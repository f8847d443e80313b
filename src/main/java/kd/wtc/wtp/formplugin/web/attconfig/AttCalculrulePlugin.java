/*
 * Drives a child form that edits one calculation rule for a row of the parent form's
 * attendruleentity entry, then returns the edited data entity to the parent. Initial values arrive
 * as the JSON custom parameter "model" and are copied into the model and into the two condition
 * controls before binding. Each entry row's attitem is always derived from its attcustime. On
 * save, beforeDoOperation checks the name and date range against the parent's other rows, checks
 * attendance items for duplicates within the own entry, then validates and stores the condition
 * JSON; any failure cancels the save. The toolbar's new button opens a multi-select picker whose
 * close callback appends one entry row per picked record.
 */
package kd.wtc.wtp.formplugin.web.attconfig;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.hr.ruleengine.controls.TargetCondition;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;
import kd.bos.ext.hr.ruleengine.utils.RuleValidateUtil;
import kd.bos.form.CloseCallBack;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.wtc.wtbs.business.daterange.DateRangeServiceImpl;
import kd.wtc.wtbs.business.daterange.access.AccessDto;
import kd.wtc.wtbs.business.daterange.access.ConditionDto;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtp.business.ruleenging.RulePreviewUtil;

/**
 * 计算规则编辑页面
 */
public final class AttCalculrulePlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener,
    HyperLinkClickListener {

    /**
     * Key of the collapsible container that holds the limit-scope condition.
     */
    private static final String KEY_LIMITFLEX = "limitflex";
    private static final Log LOG = LogFactory.getLog(AttCalculrulePlugin.class);

    @Override
    public void beforeBindData(EventObject event) {
        // When no "model" parameter is passed, only refreshEntry runs and the form keeps whatever
        // its model already holds.
        JSONObject model =
            (JSONObject)this.getView().getFormShowParameter().getCustomParam("model");
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (Objects.nonNull(model)) {
            // The name is copied only when not adding new, so a new rule starts with an empty
            // name.
            if (!OperationStatus.ADDNEW.equals(status)) {
                getModel().setValue("calculatename", model.get("calculatename"));
            }
            this.getModel().setValue("org", this.getBaseDataId(model, "createorg"));
            this.getModel().setValue("daterangedesc", model.get("daterangedesc"));
            this.getModel().setValue("limitscopedesc", model.get("limitscopedesc"));
            this.getModel().setValue("daterangecondition", model.get("daterangecondition"));
            this.getModel().setValue("limitscopecondition", model.get("limitscopecondition"));
            // The condition controls keep their own value, separate from the model, so they
            // receive the same JSON just written to the model. saveConditonJson later reads the
            // controls, not the model.
            TargetCondition dateRangeCondition = this.getView().getControl("daterangeconditionap");
            dateRangeCondition.setValue((String)getModel().getValue("daterangecondition"));
            TargetCondition limitScopeCondition = this.getView().getControl("limitscopeconditionap");
            limitScopeCondition.setValue((String)getModel().getValue("limitscopecondition"));
            JSONArray jsonArray = model.getJSONArray("attcustimes");
            initEntryEntity(jsonArray);
        }

        // 刷新分录
        refreshEntry();
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The container starts collapsed and is expanded only when the limit-scope JSON parses to
        // a condition list with at least one entry. For example, a JSON with an empty
        // conditionList keeps it collapsed.
        boolean collapse = true;
        Container infoContainer = (Container)getView().getControl(KEY_LIMITFLEX);
        String limitConditionJson = (String)this.getModel().getValue("limitscopecondition");
        if (HRStringUtils.isNotEmpty(limitConditionJson)){
            AccessDto accessDto = SerializationUtils.fromJsonString(limitConditionJson, AccessDto.class);
            List<ConditionDto> conditionList = accessDto.getConditionList();
            if (!CollectionUtils.isEmpty(conditionList)){
                collapse = false;
            }
        }
        infoContainer.setCollapse(collapse);
    }

    /**
     * 初始化分录字段
     * @param jsonArray
     */
    private void initEntryEntity(JSONArray jsonArray) {
        // Existing rows are removed first so that loop index i is also the index of the row just
        // created, which setValue relies on. Each element must carry fbasedataid.id.
        getModel().deleteEntryData("entryentity");
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            Long attcustimeid = jsonObject
                .getJSONObject("fbasedataid").getLong("id");
            this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("attcustime", attcustimeid, i);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        // ruledate works as a one-time input. Its value goes to the limit-scope condition control
        // as a yyyy-MM-dd string, and then the field is cleared. If clearing fires this handler
        // again, the null check stops it.
        if ("ruledate".equals(name)) {
            Date ruleDate = (Date)this.getModel().getValue("ruledate");
            if (ruleDate != null) {
                final TargetCondition conditionap = this.getView().getControl("limitscopeconditionap");
                conditionap.setDate(HRDateTimeUtils.format(ruleDate, "yyyy-MM-dd"));
                getModel().setValue("ruledate", null);
            }
        }
        // Any change to an attendance item re-derives attitem for every row.
        if ("attcustime".equals(name)) {
            refreshEntry();
        }
    }

    private void refreshEntry() {

        // A manual counter supplies the row index that setValue needs. Rows with an empty
        // attcustime keep whatever attitem they had.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        int i = 0;
        for (DynamicObject entry : entryEntity) {
            DynamicObject dynamicObject = entry.getDynamicObject("attcustime");
            if (Objects.nonNull(dynamicObject)) {
                DynamicObject attitem = dynamicObject.getDynamicObject("attitem");
                this.getModel().setValue("attitem", attitem, i);
            }
            i++;
        }
    }

    /**
     * @Description 获取基础资料的id
     * @param model
     * @param key
     * @return java.lang.Long
     */
    private Long getBaseDataId(JSONObject model, String key) {
        // Returns null when the key is absent. Otherwise returns the nested object's id.
        JSONObject object = model.getJSONObject(key);
        return object == null ? null : object.getLong("id");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The four steps always run in this order, even after an earlier one cancels. Several
        // notifications can appear at once, and saveConditonJson still writes the description
        // fields on a cancelled save.
        if ("save".equals(((AbstractOperate)args.getSource()).getOperateKey())) {
            // 校验名称的唯一性
            this.validateNameDistinct(args);
            // 校验出勤项目的唯一性
            this.validateAttItemDistinct(args);
            // 校验日期范围唯一性
            this.validateDateRangeDistinct(args);
            // 日期范围、限定条件存储时转成json
            this.saveConditonJson(args);
        }
    }

    private void validateDateRangeDistinct(BeforeDoOperationEventArgs args) {
        // The value comes from the control because it holds the user's latest edit. The model copy
        // is only updated later in saveConditonJson.
        String daterangecondition =
            ((TargetCondition)this.getView().getControl("daterangeconditionap")).getValue();

        DynamicObjectCollection entryEntity =
            this.getView().getParentView().getModel().getEntryEntity("attendruleentity");

        // rowindex is the parent row being edited. It is skipped so a rule is not compared with
        // its own earlier version. When rowindex is null, every parent row is compared.
        Integer rowindex = (Integer)this.getView().getFormShowParameter().getCustomParam("rowindex");

        DateRangeServiceImpl impl = new DateRangeServiceImpl();
        if (!CollectionUtils.isEmpty(entryEntity)) {
            for (int i = 0; i < entryEntity.size(); i++) {
                if (Objects.nonNull(rowindex) && rowindex.intValue() == i) {
                    continue;
                }

                String existCondition = entryEntity.get(i).getString("daterangecondition");
                // Each parent row's condition is tested on its own. The first row for which
                // isContentDateRange reports true cancels the save and stops the loop.
                List<String> existConditions = new ArrayList<>(4);
                existConditions.add(existCondition);
                boolean contentDateRange = impl.isContentDateRange(existConditions, daterangecondition);
                if (contentDateRange) {
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager
                        .loadKDString("已存在相同日期范围，请勿重复添加。", "AttCalculrulePlugin_0",
                            "wtc-wtp-formplugin", new Object[0]));
                    return;
                }
            }
        }
    }

    private void saveConditonJson(BeforeDoOperationEventArgs args) {
        String daterangecondition =
            ((TargetCondition)this.getView().getControl("daterangeconditionap")).getValue();
        String limitscopecondition =
            ((TargetCondition)this.getView().getControl("limitscopeconditionap")).getValue();
        LOG.info("AttCalculrulePlugin_saveConditonJson daterangecondition = {}", daterangecondition);
        LOG.info("AttCalculrulePlugin_saveConditonJson limitscopecondition = {}", limitscopecondition);

        String dateRangeFix =
            ResManager.loadKDString("日期范围：", "AttCalculrulePlugin_1", "wtc-wtp-formplugin", new Object[0]);
        String limitFix =
            ResManager.loadKDString("限定条件：", "AttCalculrulePlugin_2", "wtc-wtp-formplugin", new Object[0]);

        // A condition containing the is_or_isSub operator token is rejected before any other
        // validation, and then no description field is updated.
        if ((HRStringUtils.isNotEmpty(daterangecondition) && daterangecondition.contains("is_or_isSub"))
            || (HRStringUtils.isNotEmpty(limitscopecondition) && limitscopecondition.contains("is_or_isSub"))) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("暂不支持“等于/...的下级”，请重新选择其他选项。",
                    "ExPushRulePlugin_6", "wtc-wtp-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

        // The date range is required. When it is empty, its description is cleared and the save is
        // cancelled. The date range is validated with flag false, the limit scope with true.
        if (!HRStringUtils.isEmpty(daterangecondition)) {
            RuleValidateInfo info = RuleValidateUtil.validCondition(daterangecondition, false);
            if (info.isSuccess()) {
                // Both the readable preview text and the raw JSON are stored, so the parent row
                // has a description to display alongside the condition.
                String conditionPreviewStr = RulePreviewUtil.getConditionPreviewStr(daterangecondition);
                this.getModel().setValue("daterangedesc", conditionPreviewStr);
                this.getModel().setValue("daterangecondition", daterangecondition);
            } else {
                args.setCancel(true);
                this.getView().showTipNotification(dateRangeFix + String.join(",", info.getMsgList()));
            }
        } else {
            this.getModel().setValue("daterangedesc", "");
            args.setCancel(true);
            this.getView().showTipNotification(
                ResManager.loadKDString("请填写日期范围。", "AttCalculrulePlugin_3", "wtc-wtp-formplugin", new Object[0]));
        }
        // The limit scope is optional. When it is empty, only its description is cleared and the
        // save is not cancelled on its account.
        if (!HRStringUtils.isEmpty(limitscopecondition)) {
            RuleValidateInfo info = RuleValidateUtil.validCondition(limitscopecondition, true);
            if (info.isSuccess()) {
                String conditionPreviewStr = RulePreviewUtil.getConditionPreviewStr(limitscopecondition);
                this.getModel().setValue("limitscopedesc", conditionPreviewStr);
                this.getModel().setValue("limitscopecondition", limitscopecondition);
            } else {
                args.setCancel(true);
                this.getView().showTipNotification(limitFix + String.join(",", info.getMsgList()));
            }
        } else {
            this.getModel().setValue("limitscopedesc", "");
        }
    }

    /**
     * 校验出勤项目
     * 
     * @param args
     */
    private void validateAttItemDistinct(BeforeDoOperationEventArgs args) {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        if (!CollectionUtils.isEmpty(entryEntity)) {
            // Rows are grouped by attendance-item name, and rows without attcustime are ignored.
            // Two different items sharing one name therefore count as duplicates. For example,
            // rows named Late, Late, Early report only Late.
            Map<String, List<DynamicObject>> rowsByItemName = entryEntity.stream()
                .filter(e -> Objects.nonNull(e.getDynamicObject("attcustime")))
                .collect(Collectors.groupingBy((e) -> e.getString("attcustime.attitem.name")));
            Iterator<Map.Entry<String, List<DynamicObject>>> iterator = rowsByItemName.entrySet().iterator();
            String duplicateNames = "";
            while (iterator.hasNext()) {
                Map.Entry<String, List<DynamicObject>> next = iterator.next();
                if (next.getValue().size() > 1) {
                    // A comma is passed as separator only when the text already holds a name, so
                    // the message lists duplicate names separated by commas.
                    if (HRStringUtils.isNotEmpty(duplicateNames)) {
                        duplicateNames = WTCStringUtils.joinStr(duplicateNames, ",", next.getKey());
                    } else {
                        duplicateNames = WTCStringUtils.joinStr(duplicateNames, next.getKey());
                    }
                }
            }
            if (HRStringUtils.isNotEmpty(duplicateNames)) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("存在多个相同的出勤项目（%s），请重新选择。",
                        "AttCalculrulePlugin_4", "wtc-wtp-formplugin", new Object[]{duplicateNames}));
                args.setCancel(true);
            }
        }

    }

    /**
     * 校验名称唯一性
     *
     * @param args
     */
    private void validateNameDistinct(BeforeDoOperationEventArgs args) {
        DynamicObjectCollection entryEntity =
            this.getView().getParentView().getModel().getEntryEntity("attendruleentity");

        // Names are compared in the current locale's value only. rowindex is skipped here for the
        // same reason as in the date-range check.
        String calculatename = this.getModel().getDataEntity().getLocaleString("calculatename").getLocaleValue();

        Integer rowindex = (Integer)this.getView().getFormShowParameter().getCustomParam("rowindex");

        if (!CollectionUtils.isEmpty(entryEntity)) {
            for (int i = 0; i < entryEntity.size(); i++) {
                if (Objects.nonNull(rowindex) && rowindex.intValue() == i) {
                    continue;
                }
                String existName =
                    entryEntity.get(i).getLocaleString("calculatename").getLocaleValue();
                if (HRStringUtils.equals(existName, calculatename)) {
                    args.setCancel(true);
                    this.getView().showTipNotification(
                        ResManager.loadKDString("已存在相同名称。", "AttCalculrulePlugin_5", "wtc-wtp-formplugin", new Object[0]));
                    return;
                }
            }
        }
    }

    /**
     * 操作完成后逻辑
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();

        // Data goes back to the parent only after a save that reports success. The parent receives
        // the whole data entity.
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess() && "save".equals(operateKey)) {
            this.getView().returnDataToParent(this.getModel().getDataEntity());
        }
    }

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // The entry cell field attcustime and the toolbar picker field attcustimef7 share one
        // beforeF7Select handler.
        BasedataEdit control = (BasedataEdit)this.getControl("attcustime");
        control.addBeforeF7SelectListener(this);

        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);

        BasedataEdit basedataEdit = (BasedataEdit)this.getControl("attcustimef7");
        basedataEdit.addBeforeF7SelectListener(this);

        // Registering the advcontoolbarap toolbar lets itemClick receive the newentryap button.
        addItemClickListeners("advcontoolbarap");
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // The bsed parameter supplies the reference date for the validity filter. When it yields
        // null, neither the validity filter nor the org is applied.
        String customParam = (String)this.getView().getFormShowParameter().getCustomParam("bsed");
        Date date = WTCDateUtils.str2Date(customParam, null);
        switch (name) {
            //自定义出勤项目下拉框
            case "attcustimef7":
                // This case has no break and falls through into "attcustime" on purpose, so the
                // multi-select picker also gets the validity and exclusion filters. The callback
                // id "attcustimef7" routes the selection to closedCallBack.
                ListShowParameter formShowParameter =
                    (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                formShowParameter.setMultiSelect(true);
                formShowParameter.setCloseCallBack(new CloseCallBack(this,"attcustimef7"));
                //添加基础资料的业务有效期过滤
            case "attcustime":
                addBsedQfilter(date, beforeF7SelectEvent);
                addDistinctQfilter(beforeF7SelectEvent);
                break;
            default:
                break;
        }
    }

    private void addDistinctQfilter(final BeforeF7SelectEvent beforeF7SelectEvent) {
        final DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (!CollectionUtils.isEmpty(entryEntity)){
            // Items already in the entry are excluded from the picker. With an empty entry no
            // exclusion filter is added. This covers ids only, and duplicate names are still
            // caught on save.
            final Set<Long> idSet = entryEntity.stream()
                    .filter((entry) -> Objects.nonNull(entry.getDynamicObject("attcustime")))
                    .map((dy) -> dy.getLong("attcustime.id")).collect(Collectors.toSet());
            beforeF7SelectEvent.addCustomQFilter(new QFilter("id","not in",idSet));
        }
    }

    /**
     * 添加业务业务有效期的过滤
     * 
     * @param date
     * @param beforeF7SelectEvent
     */
    private void addBsedQfilter(Date date, BeforeF7SelectEvent beforeF7SelectEvent) {
        if (date != null) {
            // firstbsed <= ?
            QFilter qFilter = new QFilter("firstbsed", "<=", date);

            // The org comes from the parent form's createorg and scopes the picker's list through
            // setUseOrgId.
            Long org = (Long)getView().getParentView().getModel().getDataEntity().getDynamicObject("createorg").getPkValue();

            beforeF7SelectEvent.addCustomQFilter(qFilter);

            ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();

            formShowParameter.setUseOrgId(org);
        }

    }

    /**
     * 工具条点击操作（新增按钮）
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        //自定义新增按钮
        if (StringUtils.equals(itemKey, "newentryap")) {
            // Clicking the hidden-from-entry picker field opens its lookup, which passes through
            // beforeF7Select like a normal F7.
            final BasedataEdit control = (BasedataEdit)this.getControl("attcustimef7");
            control.click();
        }
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        final String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equals(actionId,"attcustimef7")){
            final ListSelectedRowCollection selectedRows =
                    (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            // A cancelled picker or an empty selection adds no rows.
            if (CollectionUtils.isEmpty(selectedRows)){
                return;
            }
            // One value per selected primary key is placed in the attcustime column, and
            // batchCreateNewEntryRow appends one row per key. The rows are created inside
            // beginInit/endInit, so refreshEntry is called explicitly to fill attitem for the new
            // rows, and updateView repaints the grid.
            final TableValueSetter tableValueSetter = new TableValueSetter();
            final Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            tableValueSetter.addField("attcustime",primaryKeyValues);
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", tableValueSetter);
            model.endInit();
            this.refreshEntry();
            this.getView().updateView("entryentity");
        }
    }
    
    @Override
    public void hyperLinkClick(HyperLinkClickEvent args) {
        String name = args.getFieldName();
        if ("attcustime".equals(name)) {
            // The clicked row's index is passed as rowKey, so viewDetail opens the attendance item
            // of that exact row.
            Integer rowIndex = args.getRowIndex();
            BasedataEdit control = (BasedataEdit)this.getControl("attcustime");
            Map<String, Object> requestMap = new HashMap<>();
            requestMap.put("rowKey", rowIndex);
            control.viewDetail(requestMap);
        }
    }
}
