/*
 * Edit form plugin for a mobile rule that adds one checkbox for each enabled wtp_selectedbillcnf
 * record. The checkbox must exist under the same key, "dynamicap" plus the lowercase number, in
 * four places. getEntityType adds the model property, loadCustomControlMetas the design metadata,
 * beforeBindData the runtime panel items, and onGetControl the control object. beforeBindData also
 * caches the bill list in the page cache, which workSpaceVisible and cleaSelectedBill later read.
 * The workspace value drives visibility and required fields, and a workspace change is rejected
 * and reverted while a mobile scheme using this rule has another workspace. F7 hooks set captions,
 * filter quotaconfig by workspace and cap common problems at four.
 */
package kd.wtc.wtp.formplugin.web.mobile.scheme;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BooleanProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.container.Container;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.util.CollectionUtils;
import kd.wtc.wtp.business.mobile.MobileSchemaHelper;

/**
 * 移动端规则编辑插件
 */
public final class MobileRuleEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

    /**
     * Callback id given to the common-problem F7 so its selection comes back through
     * closedCallBack.
     */
    private static final String F7_CLOSE_CALLBACK = "mobile_rule_callback";
    /**
     * Page-cache flag set just before a rejected workspace is reverted, so the propertyChanged
     * fired by that revert is skipped once.
     */
    private static final String PAGE_CACHE_F_WORKSPACE = "page_cache_f_workspace";

    /**
     * All four F7 fields route to this plugin's beforeF7Select, which tells them apart by property
     * name.
     */
    @Override
    public void registerListener(EventObject evt){
        super.registerListener(evt);
        MulBasedataEdit attCommProblemEdit = (MulBasedataEdit)this.getControl("attcommproblem");
        attCommProblemEdit.addBeforeF7SelectListener(this);
        BasedataEdit perSumConfigEdit = (BasedataEdit)this.getControl("persumconfig");
        perSumConfigEdit.addBeforeF7SelectListener(this);
        BasedataEdit dailyDetConfigEdit = (BasedataEdit)this.getControl("dailydetconfig");
        dailyDetConfigEdit.addBeforeF7SelectListener(this);
        BasedataEdit quotaconfig = (BasedataEdit)this.getControl("quotaconfig");
        quotaconfig.addBeforeF7SelectListener(this);
    }

    /**
     * Sends the checkbox metadata for panel flexpanelap2 to the client. It passes false so this
     * call does not write the page cache; beforeBindData does that.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs evt){
        super.loadCustomControlMetas(evt);
        FlexPanelAp dynamicAp = this.createDynamicSelectedBillAp(false);
        Map<String, Object> dynamicMap = new HashMap<>();
        dynamicMap.put("id", "flexpanelap2");
        dynamicMap.put("items", dynamicAp.createControl().get("items"));
        evt.getItems().add(dynamicMap);
    }

    /**
     * The original entity type is cloned so the shared type stays unchanged. Each enabled bill
     * gets a boolean property with setDbIgnore(true), so its value lives only in the form model
     * and is never saved. A bill numbered K becomes property dynamicapk, the same key the checkbox
     * uses. A clone failure is rethrown as KDException.
     */
    public void getEntityType(GetEntityTypeEventArgs evt) {
        MainEntityType oldMainType = evt.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            newMainType = (MainEntityType)oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()), new Object[0]);
        }
        List<Map<String, Object>> billMapList = this.loadSelectedBillMapList();
        for (Map<String, Object> billMap : billMapList) {
            String number = ((String) billMap.get("number")).toLowerCase();
            String key = "dynamicap" + number;
            BooleanProp booleanProp = new BooleanProp();
            booleanProp.setName(key);
            booleanProp.setDisplayName(new LocaleString((String) billMap.get("name")));
            booleanProp.setDbIgnore(true);
            booleanProp.setAlias("");
            newMainType.registerSimpleProperty(booleanProp);
        }
        evt.setNewEntityType(newMainType);
    }

    /**
     * 加载 wtp_selectedbillcnf 中已启用的单据配置
     */
    private List<Map<String,Object>> loadSelectedBillMapList(){
        HRBaseServiceHelper selectedBillHelper = new HRBaseServiceHelper("wtp_selectedbillcnf");
        DynamicObject[] selectedBillDys = selectedBillHelper.queryOriginalArray("number,name,workspace,enable",
                new QFilter[0],"index asc");
        // All rows are read with no filter and kept only when enable equals "1", in index
        // ascending order. Each map holds number, name and workspace, and serves both control
        // building and the page-cache JSON.
        return Arrays.stream(selectedBillDys).filter(dy -> "1".equals(dy.getString("enable"))).map(dy ->{
            Map<String,Object> map = new HashMap<>();
            map.put("number", dy.getString("number"));
            map.put("name", dy.getString("name"));
            map.put("workspace", dy.getString("workspace"));
            return map;
        }).collect(Collectors.toList());
    }


    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // Runtime controls are appended to flexpanelap2 and then indexed, so later getControl and
        // setVisible calls can find them by key. Passing true stores the bill list in the page
        // cache.
        FlexPanelAp dynamicAp = this.createDynamicSelectedBillAp(true);
        Container myFldPanel = (Container)this.getView().getControl("flexpanelap2");
        myFldPanel.getItems().addAll(((Container)dynamicAp.buildRuntimeControl()).getItems());
        this.getView().createControlIndex(myFldPanel.getItems());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String workSpace = (String)this.getModel().getValue("workspace");
        // A new record with workspace "A" pre-ticks bill K and writes ",K," to selectedbill, but
        // only when K is an enabled bill and so has a dynamicapk property.
        if ("A".equals(workSpace)) {
            boolean containDynamicK = this.getModel().getDataEntity().containsProperty("dynamicapk");
            if (containDynamicK) {
                this.getModel().setValue("dynamicapk",true);
                this.getModel().setValue("selectedbill", ",K,");
            }
        }
    }

    /**
     * The cache write comes before the empty check, so an empty config still stores an empty list
     * and the readers loop over nothing.
     */
    private FlexPanelAp createDynamicSelectedBillAp(boolean canCache){
        FlexPanelAp headPanelAp = new FlexPanelAp();
        headPanelAp.setKey("dynamicAp");
        List<Map<String, Object>> billMapList = this.loadSelectedBillMapList();
        if(canCache) {
            String selectedBillCache = SerializationUtils.toJsonString(billMapList);
            this.getPageCache().put("page_cache_selectedbill", selectedBillCache);
        }
        if (WTCCollections.isEmpty(billMapList)) {
            return headPanelAp;
        }
        for (Map<String, Object> billMap : billMapList) {
            String number = ((String) billMap.get("number")).toLowerCase();
            String key = "dynamicap" + number;
            FieldAp fieldAp = new FieldAp();
            fieldAp.setId(key);
            fieldAp.setKey(key);
            fieldAp.setName(new LocaleString((String) billMap.get("name")));
            fieldAp.setBackColor("#FFFFFF");
            // setFireUpdEvt makes each tick raise propertyChanged, where the checkbox state is
            // synced through MobileSchemaHelper.
            fieldAp.setFireUpdEvt(true);
            CheckBoxField field = new CheckBoxField();
            field.setId(key);
            field.setKey(key);
            field.setShowStyle(1);
            fieldAp.setField(field);
            headPanelAp.getItems().add(fieldAp);
        }
        return headPanelAp;
    }

    // onGetControl事件，为动态生成的单据字段构造控件
    public void onGetControl(OnGetControlArgs evt) {
        // Empty keys and keys without the dynamicap prefix return untouched, so the default
        // control lookup handles them.
        String key = evt.getKey();
        if (!WTCStringUtils.isNotEmpty(key) || !key.startsWith("dynamicap")) {
            return;
        }
        TextEdit textEdit = new TextEdit();
        textEdit.setKey(key);
        textEdit.setView(this.getView());
        evt.setControl(textEdit);
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        // Problem visibility is applied first, then MobileSchemaHelper receives the view, then the
        // layout is set from workspace.
        this.isShowProblem();
        MobileSchemaHelper.getInstance().setSelectBillToData(this.getView());
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String workSpace = dataEntity.getString("workspace");
        // With no workspace chosen, the field-set, type and problem panels stay hidden. Any value
        // other than "A" keeps the designed layout.
        if (workSpace == null) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"fieldsetpanelap"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"typepanelap"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"problempanelap"});
        } else if ("A".equals(workSpace)) {
            this.workSpaceVisible(false);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt){
        String proName = evt.getProperty().getName();
        // Ticking a dynamic checkbox calls setDataToSelectBill, then clears the model's
        // data-changed flag for the whole form.
        if (WTCStringUtils.isNotEmpty(proName) && proName.startsWith("dynamicap")) {
            MobileSchemaHelper.getInstance().setDataToSelectBill(this.getView());
            this.getModel().setDataChanged(false);
        } else if (HRStringUtils.equals(proName, "showproblem")) {
            this.isShowProblem();
        }
        if (HRStringUtils.equals(proName, "workspace")) {
            // checkWorkspace returns true when the change is rejected. The flag is set before
            // setValue because setValue raises propertyChanged on workspace again. On that second
            // pass the old value passes the check, finds the flag, removes it and returns, so
            // clearData is not run for the revert.
            boolean check = this.checkWorkspace();
            if (check) {
                //校验不通过，恢复原作业空间。
                ChangeData[] changeSet = evt.getChangeSet();
                if (changeSet == null || changeSet.length == 0) {
                    return;
                }
                this.getView().getPageCache().put(PAGE_CACHE_F_WORKSPACE,"1");
                this.getModel().setValue("workspace", changeSet[0].getOldValue());
                return;
            }
            String workSpaceCache = this.getView().getPageCache().get(PAGE_CACHE_F_WORKSPACE);
            boolean f_workspace = "1".equals(workSpaceCache);
            //由于上面有一次提交造成的重复触发。下面是防止重复代码再次执行
            if (f_workspace) {
                this.getView().getPageCache().remove(PAGE_CACHE_F_WORKSPACE);
                return;
            }
            DynamicObject dataEntity = this.getModel().getDataEntity();
            String workSpace = dataEntity.getString("workspace");
            // Only a change to "A" adjusts the layout and resets config values. Moving to another
            // workspace leaves both unchanged.
            if ("A".equals(workSpace)) {
                this.workSpaceVisible(false);
                this.clearData();
            }
        }
    }

    /**
     * 被方案关联的规则不允许修改作业空间
     * @return true 报错
     */
    private boolean checkWorkspace(){
        // A missing data entity counts as rejected. An unsaved rule, whose id is 0, is always
        // accepted without a query. For example, if saved rule 100 is referenced by a scheme with
        // workspace "A" and the user picks "B", an error is shown and true is returned.
        DynamicObject dy = this.getModel().getDataEntity();
        if(null == dy){
            return true;
        }
        String workspace = dy.getString("workspace");
        Long mobileRuleId = dy.getLong("id");
        if(mobileRuleId == 0){
            return false;
        }
        HRBaseServiceHelper schemeServiceHelper = new HRBaseServiceHelper("wtp_mobilescheme");
        String selectFields = "id,workspace,staffmobilerule";
        QFilter qFilter = new QFilter("staffmobilerule","=",mobileRuleId);
        DynamicObject[] myDyList = schemeServiceHelper.queryOriginalArray(selectFields, qFilter.toArray());
        String errMsg = "";
        if(myDyList!=null && myDyList.length!=0){
            for(DynamicObject object : myDyList){
                if(object != null){
                    String schemeWorkSpace = object.getString("workspace");
                    if(!StringUtils.equals(schemeWorkSpace,workspace)){
                        errMsg = ResManager.loadKDString("已经被方案关联的规则不允许修改作业空间。","MobileRuleEdit_4","wtc-wtp-formplugin");
                        break;
                    }
                }
            }
        }
        if(!StringUtils.isBlank(errMsg)){
            this.getView().showErrorNotification(errMsg);
            return true;
        }
        return false;
    }

    private void clearData(){
        DynamicObject dynamicObject = this.getModel().getDataEntity();
        String workSpace = dynamicObject.getString("workspace");
        // quotaconfig is always cleared because its F7 is filtered by workspace, so an old choice
        // may not fit the new one.
        this.getModel().setValue("quotaconfig", null);
        if ("A".equals(workSpace)) {
            this.configEmpty(Boolean.FALSE);
        }
    }

    /**
     * isTeam false shows persumconfig and dailydetconfig and makes them required, hides showboard,
     * makes selectedbill required, and shows the label and problem panel. The field-set panel is
     * always shown.
     */
    private void workSpaceVisible(Boolean isTeam) {
        this.getView().setVisible(!isTeam, new String[] {"persumconfig"});
        this.getView().setVisible(!isTeam, new String[] {"dailydetconfig"});
        this.getView().setVisible(isTeam, new String[] {"showboard"});
        FieldEdit selectedBill = (FieldEdit)this.getControl("selectedbill");
        selectedBill.setMustInput(!isTeam);
        this.getView().setVisible(!isTeam, new String[] {"labelap1"});
        this.getView().setVisible(Boolean.valueOf(true), new String[] {"fieldsetpanelap"});
        this.getView().setVisible(!isTeam, new String[] {"problempanelap"});
        FieldEdit perSumConfig = (FieldEdit)this.getControl("persumconfig");
        FieldEdit dailyDetConfig = (FieldEdit)this.getControl("dailydetconfig");
        perSumConfig.setMustInput(!isTeam);
        dailyDetConfig.setMustInput(!isTeam);
        String selectedBillCacheStr = this.getPageCache().get("page_cache_selectedbill");
        if (WTCStringUtils.isNotEmpty(selectedBillCacheStr)) {
            List<Map<String, Object>> billMapList = SerializationUtils.fromJsonString(selectedBillCacheStr, List.class);
            for (Map<String, Object> billMap : billMapList) {
                String number = (String) billMap.get("number");
                String key = "dynamicap" + number.toLowerCase();
                String workspace = (String) billMap.get("workspace");
                // A checkbox is visible when the bill's workspace-is-"B" test equals isTeam. With
                // isTeam false, bills configured for "B" are hidden and all others shown. An empty
                // cache skips this loop.
                boolean fromTeam = "B".equals(workspace);
                this.getView().setVisible(isTeam == fromTeam, new String[] {key});
            }
        }
    }

    private void configEmpty(Boolean isTeam) {
        // The true branch clears every config, turns showboard on and turns showproblem off. The
        // false branch turns showboard off, unticks all bills, re-ticks K when it exists, and then
        // calls setDataToSelectBill on the view.
        if (isTeam) {
            this.getModel().setValue("persumconfig", null);
            this.getModel().setValue("dailydetconfig", null);
            this.getModel().setValue("selectedbill", null);
            this.getModel().setValue("showboard", Boolean.valueOf(true));
            this.getModel().setValue("showproblem", Boolean.valueOf(false));
            this.getModel().setValue("attcommproblem", null);
            this.cleaSelectedBill();
            this.getModel().setValue("selectedbill", null);
        } else {
            this.getModel().setValue("showboard", Boolean.valueOf(false));
            this.cleaSelectedBill();
            boolean containDynamicK = this.getModel().getDataEntity().containsProperty("dynamicapk");
            if (containDynamicK) {
                this.getModel().setValue("dynamicapk",true);
            }
            MobileSchemaHelper.getInstance().setDataToSelectBill(this.getView());
        }
    }

    private void cleaSelectedBill() {
        // Sets every cached bill checkbox to false and refreshes it. If nothing was cached, it
        // does nothing.
        String selectedBillCacheStr = this.getPageCache().get("page_cache_selectedbill");
        if (WTCStringUtils.isEmpty(selectedBillCacheStr)) {
            return;
        }
        List<Map<String, Object>> billMapList = SerializationUtils.fromJsonString(selectedBillCacheStr, List.class);
        for (Map<String, Object> billMap : billMapList) {
            String number = (String) billMap.get("number");
            String key = "dynamicap" + number.toLowerCase();
            this.getModel().setValue(key, Boolean.valueOf(false));
            this.getView().updateView(key);
        }
    }

    private void isShowProblem() {
        // showproblem controls whether attcommproblem is shown and required. Turning it off also
        // clears any chosen problems so no hidden value is kept.
        boolean showProblem = (Boolean)this.getModel().getValue("showproblem");
        this.getView().setVisible(showProblem, new String[] {"attcommproblem"});
        BasedataEdit control = (BasedataEdit)this.getControl("attcommproblem");
        control.setMustInput(showProblem);
        if (!showProblem) {
            this.getModel().setValue("attcommproblem", null);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
        String name = evt.getProperty().getName();
        List<QFilter> customQFilters = evt.getCustomQFilters();
        // persumconfig and dailydetconfig only get captions. attcommproblem also gets the close
        // callback that enforces the selection limit.
        if (HRStringUtils.equals(name, "persumconfig")) {
            formShowParameter.setCaption(ResManager.loadKDString("期间汇总组合","MobileRuleEdit_0","wtc-wtp-formplugin"));
        } else if (HRStringUtils.equals(name, "dailydetconfig")) {
            formShowParameter.setCaption(ResManager.loadKDString("日明细组合","MobileRuleEdit_1","wtc-wtp-formplugin"));
        } else if (HRStringUtils.equals(name, "attcommproblem")) {
            CloseCallBack closeCallBack = new CloseCallBack(this, F7_CLOSE_CALLBACK);
            formShowParameter.setCloseCallBack(closeCallBack);
            formShowParameter.setCaption(ResManager.loadKDString("常见问题","MobileRuleEdit_2","wtc-wtp-formplugin"));
        } else if (HRStringUtils.equals(name, "quotaconfig")) {
            String workspace = this.getModel().getDataEntity().getString("workspace");
            // Without a workspace the quotaconfig picker is cancelled. Otherwise it lists only
            // records whose workspace equals the rule's workspace.
            if (HRStringUtils.isEmpty(workspace)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先输入作业空间", "MobileRuleEdit_01", "wtc-wtp-formplugin"));
                evt.setCancel(true);
                return;
            }
            customQFilters.add(new QFilter("workspace", "=", this.getModel().getDataEntity().getString("workspace")));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
        // A cancelled or empty selection changes nothing.
        if (CollectionUtils.isEmpty(listSelectedRows)) {
            return;
        }
        // A choice of five or more rows is rejected with a tip and the field keeps its previous
        // value. With three rows, their primary keys are written to the multi-select field.
        if (listSelectedRows.size() > 4) {
            this.getView().showTipNotification(ResManager.loadKDString("最多可选4个常用问题。","MobileRuleEdit_3","wtc-wtp-formplugin"));
            return;
        }
        Object[] primaryKeyValues = listSelectedRows.getPrimaryKeyValues();
        this.getModel().setValue("attcommproblem", (Object)primaryKeyValues);
    }



}
