/*
 * Edit-form plugin for a rule with two entry grids, day detail and period, whose rows each
 * reference an increase/decrease configuration and show text columns derived from it. Adding rows
 * is a chain of steps. The new-entry operation is refused until the effective date bsed is set,
 * and a successful one opens the matching batch picker. That picker is filtered through
 * IncDecRuleService by the date and the rows already present, and its close callback appends one
 * row per selection. Whenever a row's configuration changes, and once for all rows after binding,
 * fillConfigEntries rewrites that row's condition and result text.
 */
package kd.wtc.wtp.formplugin.web.incrdecrrules;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;
import kd.bos.ext.hr.ruleengine.utils.RuleValidateUtil;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.wtc.wtbs.common.util.WTCCollectionIndexUtil;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCSerializationUtils;
import kd.wtc.wtbs.common.util.WTCSymbolMultiLanguageUtil;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtbs.formplugin.util.WTCFormUtils;
import kd.wtc.wtp.business.incrdecrrules.IncDecRuleService;
import kd.wtc.wtp.business.ruleenging.RulePreviewUtil;

/***
 * <p>
 *     加扣/减扣方案编辑页面
 * </p>
 **/
public final class IncrDecrRuleEdit extends HRDataBaseEdit implements HyperLinkClickListener, BeforeF7SelectListener {
    private static final Set<String> SYN_TO_MAIN_ENTRY = ImmutableSetUtil.of("save", "submit", "confirmchange", "saveandnew"
            , "submitandnew", "confirmchangenoaudit");
    @Override
    public void afterBindData(EventObject evt) {
        // The parent binds the data first, so the entries are loaded before their text columns are
        // derived from each row's configuration.
        super.afterBindData(evt);
        // 设置加扣/减扣方案分录中的文本信息值
        setEntryFile();
        // The text written during load comes from the configurations rather than from the user, so
        // the change flag is reset and merely opening a record does not leave the model marked as
        // changed.
        getModel().setDataChanged(false);
    }
    /**
     * Walks both entries row by row, skips rows whose configuration is empty, and fills each
     * remaining row's text columns; an entry with no rows is neither walked nor refreshed.
     */
    private void setEntryFile(){
        // 设置加扣/减扣方案-按日明细分录文本值
        DynamicObjectCollection dayDetailEntry = this.getModel().getEntryEntity("daydetailentry");
        if (WTCCollections.isNotEmpty(dayDetailEntry)) {
            for(int index = 0; index < dayDetailEntry.size(); index++) {
                DynamicObject dyn = dayDetailEntry.get(index);
                if(null != dyn){
                    DynamicObject configDyn = dyn.getDynamicObject("dayincdecconfig");
                    if(null != configDyn){
                        // 设置文本字段值
                        fillConfigEntries("dayincdecconfig",configDyn,index);
                    }
                }
            }
            // One refresh after the loop pushes all row updates of this entry to the grid at once
            // instead of once per row.
            getView().updateView("daydetailentry");
        }
        // 设置加扣/减扣方案-周期汇总分录文本值
        DynamicObjectCollection periodEntry = this.getModel().getEntryEntity("periodentry");
        if (WTCCollections.isNotEmpty(periodEntry)) {
            for(int index = 0; index < periodEntry.size(); index++) {
                DynamicObject dyn = periodEntry.get(index);
                if(null != dyn){
                    DynamicObject configDyn = dyn.getDynamicObject("periodincdecconfig");
                    if(null != configDyn){
                        // 设置文本字段值
                        fillConfigEntries("periodincdecconfig",configDyn,index);
                    }
                }
            }
            getView().updateView("periodentry");
        }
    }
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // All four configuration pickers, the two per-row fields and the two batch fields, go
        // through beforeF7Select so they share one filter; both grids send hyperlink clicks to
        // hyperLinkClick.
        BasedataEdit periodConfigEdit = getView().getControl("periodincdecconfig");
        periodConfigEdit.addBeforeF7SelectListener(this);
        BasedataEdit dayConfigEdit = getView().getControl("dayincdecconfig");
        dayConfigEdit.addBeforeF7SelectListener(this);
        MulBasedataEdit dayConfigF7 = getControl("dayconfigf7");
        dayConfigF7.addBeforeF7SelectListener(this);
        MulBasedataEdit periodConfigF7 = getControl("periodconfigf7");
        periodConfigF7.addBeforeF7SelectListener(this);
        EntryGrid dayEntryGrid = this.getControl("daydetailentry");
        EntryGrid periodEntryGrid = this.getControl("periodentry");
        dayEntryGrid.addHyperClickListener(this);
        periodEntryGrid.addHyperClickListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        BasedataEdit edit = (BasedataEdit) beforeF7SelectEvent.getSource();
        String key = edit.getKey();
        // 以下4个字段做通用加扣项、减扣项过滤
        if(HRStringUtils.equals(key, "periodincdecconfig") || HRStringUtils.equals(key, "dayincdecconfig")
                || HRStringUtils.equals(key, "dayconfigf7") || HRStringUtils.equals(key, "periodconfigf7")){
            IncDecRuleService ruleService = new IncDecRuleService();
            // Period keys choose the period entry, suit type "2" and the period field name; the
            // day keys choose the day entry, "1" and the day field name, so the batch field and
            // the per-row field of the same side always get identical filters.
            DynamicObjectCollection collection =
                    (HRStringUtils.equals(key, "periodincdecconfig") || HRStringUtils.equals(key, "periodconfigf7"))
                            ?this.getModel().getEntryEntity("periodentry")
                            :this.getModel().getEntryEntity("daydetailentry");
            String suitType = (HRStringUtils.equals(key, "periodincdecconfig") || HRStringUtils.equals(key, "periodconfigf7"))
                    ? "2"
                    :"1";
            String keyForFilter = (HRStringUtils.equals(key, "periodincdecconfig") || HRStringUtils.equals(key, "periodconfigf7"))
                    ? "periodincdecconfig"
                    : "dayincdecconfig";
            // The service builds the filters from the header effective date bsed and the rows
            // already in the chosen entry; beforeDoOperation only requires bsed for the two
            // new-entry operations.
            List<QFilter> incDecConfCommonFilter = ruleService.getIncDecConfCommonFilter(
                    getModel().getDataEntity().getDate("bsed"),collection,keyForFilter,suitType);
            beforeF7SelectEvent.setCustomQFilters(incDecConfCommonFilter);
            // 批量增加的选择框需在关闭后回调，把选中的数据写入分录
            if(HRStringUtils.equals(key,"dayconfigf7") || HRStringUtils.equals(key,"periodconfigf7")) {
                FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
                // The field key doubles as the callback action id, which closedCallBack uses to
                // decide which entry the selection is added to.
                formShowParameter.setCloseCallBack(new CloseCallBack(this ,key));
            }
        }
    }



    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if(HRStringUtils.equals("periodconfigf7", actionId) || HRStringUtils.equals("dayconfigf7", actionId)){
            Object returnData = closedCallBackEvent.getReturnData();
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
            // Nothing is added when the picker closes with no selected rows.
            if (CollectionUtils.isEmpty(selectedRows)) {return;}
            String entryName = HRStringUtils.equals("periodconfigf7", actionId)
                    ?"periodentry":"daydetailentry";
            String configNameInEntry = HRStringUtils.equals("periodconfigf7", actionId)
                    ?"periodincdecconfig":"dayincdecconfig";
            // Each selected row becomes a new entry row holding only the configuration reference;
            // its text columns come from propertyChanged reacting to that field. Example: picking
            // three configurations in the period picker appends three period rows in the order the
            // picker returns them.
            for (ListSelectedRow returnDatum : selectedRows) {
                int newEntryRow = this.getModel().createNewEntryRow(entryName);
                this.getModel().setValue(configNameInEntry ,returnDatum.getPrimaryKeyValue(), newEntryRow);
            }

            // The batch field is cleared after its selection has been copied into the entry, so it
            // holds nothing between uses.
            getModel().setValue(actionId,null);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String propName = args.getProperty().getName();
        if (StringUtils.equals(propName, "dayincdecconfig") || StringUtils.equals(propName, "periodincdecconfig")) {
            // Only the first change in the set is used; with an empty change set the value is
            // taken as null and the row index defaults to 0.
            DynamicObject newValue = WTCCollectionIndexUtil.getEleFromArr(args.getChangeSet(),0).isPresent() ?
                    (DynamicObject)((ChangeData)WTCCollectionIndexUtil.getEleFromArr(args.getChangeSet(),0).get()).getNewValue()
                    :null;
            int rowIndex = WTCCollectionIndexUtil.getEleFromArr(args.getChangeSet(),0).isPresent() ?
                    ((ChangeData)WTCCollectionIndexUtil.getEleFromArr(args.getChangeSet(),0).get()).getRowIndex()
                    :0;
            // A cleared configuration writes null back to the field at that row and returns, so
            // the row's existing text columns are not rewritten.
            if(newValue == null) {
                getModel().setValue(propName, null ,rowIndex);
                return;
            }
            fillConfigEntries(propName ,newValue ,rowIndex);
        }
    }
    /**
     * Builds a row's text from a configuration: a condition preview from its conditionjson, and
     * semicolon-joined condition and result strings from its entryentity rows. Only the day side
     * has a target for the preview, daydetailcondition; for a period row conditionKey stays empty,
     * so the preview is computed but not written.
     */
    private void fillConfigEntries(String propName ,DynamicObject newValue ,int rowIndex){
        // 表达式、公式解析获取
        String json = newValue.getString("conditionjson");
        // Localized placeholder; getConditionText returns it unchanged unless the JSON holds a
        // non-empty condition list.
        String text = ResManager.loadKDString("无", "IncDecRuleService_1", "wtc-wtp-formplugin");
        text = getConditionText(json ,text);
        // 前台字段更新
        String conditionKey = "";
        String confConditionKey = "";
        String confResultKey = "";
        if(StringUtils.equals(propName ,"dayincdecconfig")) {
            conditionKey = "daydetailcondition";
            confConditionKey = "dayconfcondition";
            confResultKey = "dayresult";
        } else {
            confConditionKey = "periodconfcondition";
            confResultKey = "periodresult";
        }
        // 字段合并
        if(HRStringUtils.isNotEmpty(conditionKey)){
            getModel().setValue(conditionKey,text ,rowIndex);
        }
        // 方案类型
        String triggerType = newValue.getString("triggertype");
        // 分录数据获取，前台内容字符串合并
        DynamicObjectCollection configEntry = newValue.getDynamicObjectCollection("entryentity");
        // Example: with trigger type "A" and entry rows (conditionstr "a>1", resultstr "r1") and
        // (conditionstr "b<2", resultstr empty), the condition column becomes "a>1;b<2" and the
        // result column "r1". With trigger type "C" the same rows leave the condition column at
        // the placeholder.
        List<String> confCondition = new ArrayList<>(configEntry.size());
        List<String> result = new ArrayList<>(configEntry.size());
        if (!CollectionUtils.isEmpty(configEntry)) {
            for (DynamicObject configDy : configEntry) {
                // 触发类型为C时不收集条件描述
                if(!HRStringUtils.equals("C", triggerType)){
                    String configDyCondition = configDy.getString("conditionstr");
                    // Blank strings are skipped, so the join never produces empty segments such as
                    // "a;;b".
                    if (HRStringUtils.isNotEmpty(configDyCondition)) {
                        confCondition.add(configDyCondition);
                    }
                }
                String configDyResult = configDy.getString("resultstr");
                if (HRStringUtils.isNotEmpty(configDyResult)) {
                    result.add(configDyResult);
                }
            }
        }
        // 字段合并
        if (!CollectionUtils.isEmpty(confCondition)) {
            getModel().setValue(confConditionKey,String.join(";", confCondition),rowIndex);
        } else {
            getModel().setValue(confConditionKey, ResManager.loadKDString("无", "IncDecRuleService_1"
                    , "wtc-wtp-formplugin"), rowIndex);
        }
        if (!CollectionUtils.isEmpty(result)) {
            getModel().setValue(confResultKey, String.join(";", result) ,rowIndex);
        } else {
            getModel().setValue(confResultKey, ResManager.loadKDString("无", "IncDecRuleService_1"
                    , "wtc-wtp-formplugin") ,rowIndex);
        }
    }
    /**
     * Returns the fallback text unchanged when the JSON is blank, deserializes to null or has no
     * conditions. Otherwise it validates the JSON and returns the preview string on success; on
     * failure it returns an empty string and shows a tip listing the validation messages, joined
     * with the common symbol.
     */
    private String getConditionText(String json ,String text){
        if (StringUtils.isNotBlank(json)) {
            RuleConditionInfo accessDto = WTCSerializationUtils.fromJsonString(json,
                    RuleConditionInfo.class);
            if (accessDto != null) {
                List<ConditionInfo> conditionList = accessDto.getConditionList();
                // 说明是有意义的配置
                if (conditionList != null && !conditionList.isEmpty()) {
                    RuleValidateInfo info = RuleValidateUtil.validCondition(json, false);
                    if (info.isSuccess()) {
                        text = RulePreviewUtil.getConditionPreviewStr(json);
                    } else {
                        text = "";
                        getView().showTipNotification(String.join(WTCSymbolMultiLanguageUtil.getCommonSymbol(), info.getMsgList()));
                    }
                }
            }
        }
        return text;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        // 新增分录前要求已填写生效日期，用于过滤可选的加扣/减扣配置
        if (event.isCancel()) {
            return;
        }
        AbstractOperate op = (AbstractOperate)event.getSource();
        String operateKey = op.getOperateKey();
        if(HRStringUtils.equals(operateKey,"daydetailnewentry")
                || HRStringUtils.equals(operateKey,"periodnewentry")){
            // The picker filter in beforeF7Select is built from bsed. Without a date the new-entry
            // operation is cancelled with a tip, and the picker chain in afterDoOperation never
            // starts.
            Date startDate = getModel().getDataEntity().getDate("bsed");
            if (startDate == null){
                getView().showTipNotification(ResManager.loadKDString("请按要求填写“生效日期”。", "IncDecRuleService_0", "wtc-wtp-formplugin"));
                event.setCancel(true);
                return;
            }
        }

    }
    /**
     * Maps the clicked number column to its entry and configuration field; any other field leaves
     * both names empty and nothing happens. Otherwise the primary key of the clicked row's
     * configuration opens the wtp_incdecconf detail view.
     */
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String hyName = hyperLinkClickEvent.getFieldName();
        String entryName = "";
        String configField = "";
        if(HRStringUtils.equals("daynumber", hyName)){
            entryName = "daydetailentry";
            configField = "dayincdecconfig";
        }else if (HRStringUtils.equals("periodnumber", hyName)){
            entryName = "periodentry";
            configField = "periodincdecconfig";
        }
        if(HRStringUtils.isNotEmpty(entryName) && HRStringUtils.isNotEmpty(configField)){
            Object id =
                    getModel().getEntryEntity(entryName).get(hyperLinkClickEvent.getRowIndex())
                            .getDynamicObject(configField).getPkValue();
            WTCFormUtils.showDetailView(getView(), "wtp_incdecconf", id);
        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Only a successful new-entry operation opens the matching batch picker by clicking it
        // from code. The picker then goes through beforeF7Select for its filter and close
        // callback, and rows are added when it closes rather than by the operation itself.
        if (operationResult != null && operationResult.isSuccess()) {
            if(HRStringUtils.equals(operateKey,"daydetailnewentry")){
                BasedataEdit dayConfigF7 = this.getView().getControl("dayconfigf7");
                dayConfigF7.click();
                return;
            }
            if(HRStringUtils.equals(operateKey,"periodnewentry")){
                BasedataEdit periodConfigF7 = this.getView().getControl("periodconfigf7");
                periodConfigF7.click();
                return;
            }
        }
    }
}
