/*
 * Edits an overtime rule bill whose calculation-rule grid "overworkcalentry" is never typed into
 * directly. Add, copy, edit and hyperlink clicks each open the modal form "wtp_otcalculrule",
 * passing the row's values in a "singleInfo" map and its sub-entry rows as a JSON list under
 * "CHILD_PARAM". When that form closes with action "btnok", closedCallBack reads the returned map
 * and either builds a new row or merges the changes into the row named by "rowIndex", including
 * the nested "overworkcaldetail" rows. Before-operation checks require an effective date "bsed"
 * and a selection for row actions, and at least one row for saving. The same "bsed" gates the F7
 * pickers, and beforeClosed clears change flags on two condition fields so they alone do not
 * trigger an unsaved-changes prompt.
 */
package kd.wtc.wtp.formplugin.web.overtime;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.wtc.wtbs.business.history.service.WTCHisService;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtp.business.overtime.OverworkRuleUtil;
import kd.wtc.wtp.business.ruleenging.RulePreviewUtil;
import kd.wtc.wtp.common.ot.ChildInfo;

/**
 * @program: wtc
 * @description: 加班规则页面插件
 */
public final class OverworkRuleEdit extends HRCoreBaseBillEdit implements HyperLinkClickListener, BeforeF7SelectListener {

    private static final Log LOG = LogFactory.getLog(OverworkRuleEdit.class);

    /**
     * Entry fields whose edits are dropped from change tracking in beforeClosed; any top-level
     * entry holding a property with one of these keys is affected.
     */
    private static final Set<String> SET_UN_CHANGE_FIELD = ImmutableSetUtil.of("daterangecondition", "limitscope");

    /**
     * 默认字段（加班基准）
     */
    private static final Set<String> propertySet = ImmutableSetUtil.of("otbaseset");

    /**
     * Wires toolbar clicks, the hyperlink column of the rule grid (handled in hyperLinkClick) and
     * F7 selection for the fields in propertySet, whose events then reach beforeF7Select.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbar");

        EntryGrid formulaEntryGrid = this.getView().getControl("overworkcalentry");
        formulaEntryGrid.addHyperClickListener(this);
        OverworkRuleUtil.listenF7(propertySet, this.getView(), this);
    }

    /**
     * 新版本页面清空分录
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        LOG.info("OverworkRuleEdit_afterBindData");
        super.afterBindData(e);
        // A page opened as a new version of an existing record starts with an empty rule grid, so
        // the rows carried over from the source version are deleted.
        HisPageEnum hisPage = WTCHisService.getHisPage(this.getView().getFormShowParameter());
        boolean isNewVersion = (HisPageEnum.NEW_VERSION_PAGE == hisPage);
        if (isNewVersion) {
            IDataModel model = this.getModel();
            // Deletion runs inside beginInit/endInit, and the grid is then refreshed explicitly so
            // the emptied entry is shown.
            model.beginInit();
            model.deleteEntryData("overworkcalentry");
            model.endInit();
            this.getView().updateView("overworkcalentry");
        }

        // 显示条件预览
        RulePreviewUtil.displayConditionPreview(this.getModel(), "overworkcalentry", "limitscope", "calculdes");
        // The preview helper is given each condition field with a text field of the same entry:
        // limitscope with calculdes and daterangecondition with calculname. Both previews run on
        // every bind, including after the new-version clear.
        RulePreviewUtil.displayConditionPreview(this.getModel(), "overworkcalentry", "daterangecondition", "calculname");
    }

    /**
     * 操作后事件
     *
     * @param evt AfterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String name =evt.getOperateKey();

        // Row actions are handled after the operation has passed beforeDoOperation, and each one
        // opens the calculation-rule form instead of editing the grid in place.
        if ("copyrow".equals(name) || "addrow".equals(name) || "editrow".equals(name)) {
            EntryGrid entryGrid =this.getControl("overworkcalentry");
            int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
            // This is a second guard for copy or edit with nothing selected; checkEffDate already
            // cancels that case with a tip, and here the method just returns silently.
            if (("copyrow".equals(name) ||"editrow".equals(name)) && ObjectUtils.isEmpty(selectedRows)) {
                return;
            }

            //复制新增
            if ("copyrow".equals(name)) {
                //获得选中的行记录
                final DynamicObject dynamicObject =this.getModel().getEntryEntity("overworkcalentry").get(selectedRows[0]);
                // Only the first selected row is copied. getFormShowCustom with a null row index
                // marks the form as a copy, so the row's values prefill a new rule.
                // getRespectFormShowCustom returns a non-null parameter unchanged.
                FormShowParameter formShowParameter =getFormShowCustom(dynamicObject,null);
                getRespectFormShowCustom(formShowParameter,null);
                openCalculRule(formShowParameter, null);
            }

            // new
            if ("addrow".equals(name)) {
                // Adding starts from a fresh parameter that carries bsed at top level, plus a
                // singleInfo map holding only the createorg primary key (when set) and bsed, so
                // the form opens without rule values.
                FormShowParameter respectFormShowCustom =getRespectFormShowCustom(null,null);
                Map<String, Object> map =new HashMap<>(16);
                DynamicObject org =(DynamicObject) this.getModel().getValue("createorg");
                if (org !=null) {
                    map.put("createorg", org.getPkValue());
                }
                map.put("bsed",this.getModel().getValue("bsed"));
                respectFormShowCustom.setCustomParam("singleInfo", map);
                openCalculRule(respectFormShowCustom,null);
            }

            if ("editrow".equals(name)) {
                // Edit uses the focused row, not the selection, and passes its index so the closed
                // callback updates that row. Example: with 3 rows and focus index 3, the test 3 <
                // 4 holds and the error is shown instead of reading past the end.
                int rowIndex =entryGrid.getEntryState().getFocusRow();
                DynamicObjectCollection entryEntity =this.getModel().getEntryEntity("overworkcalentry");
                if (entryEntity.size() < rowIndex + 1) {
                    this.getView().showErrorNotification(ResManager.loadKDString("分录信息发生变化，重新打开页面后再编辑。",
                            "OverWorkRuleEdit_15", "wtc-wtp-formplugin"));
                    return;
                }
                //获得选中的行记录
                final DynamicObject dynamicObject = entryEntity.get(rowIndex);

                FormShowParameter formShowParameter =getFormShowCustom(dynamicObject,rowIndex);
                getRespectFormShowCustom(formShowParameter,dynamicObject);
                // EDIT status lets the form change the values; add and copy pass null, which
                // openCalculRule turns into ADDNEW.
                openCalculRule(formShowParameter, OperationStatus.EDIT);
            }
            
        } 
    }

    /**
     * Cancels the operation with a tip when bsed is empty, or when copyrow or editrow has no
     * selected row. It returns false in those cases and true otherwise. The date check runs first,
     * so an empty date is reported even when nothing is selected.
     */
    private boolean checkEffDate(BeforeDoOperationEventArgs args) {
        if (this.getModel().getValue("bsed") == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请按要求填写“生效日期”。", "OverWorkRuleEdit_0", "wtc-wtp-formplugin"));
            args.setCancel(true);
            return false;
        }
        final FormOperate formOperate =(FormOperate) args.getSource();
        final String operateKey =formOperate.getOperateKey();
        EntryGrid entryGrid =this.getControl("overworkcalentry");
        int[] selectedRows =entryGrid.getEntryState().getSelectedRows();
        if (("copyrow".equals(operateKey) ||"editrow".equals(operateKey)) && ObjectUtils.isEmpty(selectedRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "OverWorkRuleEdit_1", "wtc-wtp-formplugin"));
            args.setCancel(true);
            return false;
        }
        return true;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate =(FormOperate) args.getSource();
        String operateKey =formOperate.getOperateKey();
        // copyrow has no break, so it runs checkSelectOne and then falls through to checkEffDate.
        // Both may cancel, and both tips appear when a multi-row selection meets an empty date.
        switch (operateKey) {
            case "copyrow":
                checkSelectOne(args);
            case "addrow":
            case "editrow":
                // The boolean result is not used here; cancellation is carried on args.
                this.checkEffDate(args);
                break;
            case "save":
            case "submit":
            case "confirmchange":
            case "submitandaudit":
                // Every save-like operation is blocked while the rule grid has no rows.
                DynamicObjectCollection entity = this.getView().getModel().getEntryEntity("overworkcalentry");
                if (CollectionUtils.isEmpty(entity)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请添加至少一行数据到计算规则中。",
                            "OverWorkRuleEdit_2", "wtc-wtp-formplugin"));
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Cancels only when more than one row is selected; a selection of zero rows passes here and is
     * caught by checkEffDate.
     */
    private void checkSelectOne(BeforeDoOperationEventArgs args) {
        EntryGrid entryGrid =this.getControl("overworkcalentry");
        int[] selectedRows =entryGrid.getEntryState().getSelectedRows();
        if (selectedRows.length > 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择一条数据。", "OverWorkRuleEdit_3", "wtc-wtp-formplugin"));
            args.setCancel(true);
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Shown for every delete-row event this form receives, without checking which entry or how
        // many rows were removed.
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "OverWorkRuleEdit_5", "wtc-wtp-formplugin"));
    }

    /**
     * Creates a parameter holding bsed only when called with null. A non-null parameter is
     * returned as is and dynamicObject is never read, so the copy, edit and view calls leave their
     * parameter unchanged.
     */
    private FormShowParameter getRespectFormShowCustom(FormShowParameter formShowParameter, DynamicObject dynamicObject) {
        if (formShowParameter == null) {
            formShowParameter = new FormShowParameter();
            formShowParameter.setCustomParam("bsed",this.getModel().getValue("bsed"));
        }
        return formShowParameter;
    }

    /**
     * 关闭回调事件
     *
     * @param event 关闭回调事件
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent event) {
        this.getView().getFormShowParameter().getCustomParams();
        // createorg is locked whenever any child form closes, including one closed without data,
        // because this runs before the return-data check.
        this.getView().setEnable(Boolean.FALSE, "createorg");
        super.closedCallBack(event);
        String actionId =event.getActionId();
        Map<String, Object> returnData=(Map<String, Object>) event.getReturnData();
        // Nothing is changed when the form closes without returning a map.
        if (returnData == null) {
            return;
        }
        if ("btnok".equals(actionId)) {
            // A returned rowIndex means an update of that row. Without one, the result becomes a
            // new row, which is how add and copy results arrive.
            Integer rowIndex = (Integer) returnData.get("rowIndex");
            if (rowIndex !=null) {
                updateEntryRow(returnData,rowIndex);
            }else {
                // 新增事件
                addEntryRow(returnData);
            } 
        }
    }


    /**
     * For base-data fields the returned map holds DynamicObjects, and the row stores their primary
     * key; a missing object yields null. Other fields are passed through exactly as returned, null
     * included.
     */
    private Object getEntityPropertyValue(Map<String, Object> returnData, String propertyKey, boolean isPkValue) {
        if (isPkValue) {
            DynamicObject property = (DynamicObject) returnData.get(propertyKey);
            return Objects.nonNull(property) ? property.getPkValue() : null;
        } else {
            return returnData.get(propertyKey) == null ? null : returnData.get(propertyKey);
        }
    }

    /**
     * Appends one rule row built from the returned map and rebuilds its sub-entry rows from
     * CHILD_PARAM, all inside a single beginInit/endInit bracket.
     */
    private void addEntryRow(Map<String, Object> returnData) {
        this.getModel().beginInit();
        IEntryOperate entryOperate =this.getModel();
        //获取新增行的索引
        int newEntryRow =entryOperate.createNewEntryRow("overworkcalentry");
        //设置属性值
        this.getModel().setValue("ottype",getEntityPropertyValue(returnData,"ottype",false),newEntryRow);
        this.getModel().setValue("calculname",getEntityPropertyValue(returnData,"calculname",false),newEntryRow);
        this.getModel().setValue("calculdes",getEntityPropertyValue(returnData,"calculdes",false),newEntryRow);
        this.getModel().setValue("otbaseset",getEntityPropertyValue(returnData,"otbaseset",true),newEntryRow);
        this.getModel().setValue("otchangeset",getEntityPropertyValue(returnData,"otchangeset",true),newEntryRow);
        this.getModel().setValue("otsystem",getEntityPropertyValue(returnData,"otsystem",true),newEntryRow);
        this.getModel().setValue("datasource",getEntityPropertyValue(returnData,"datasource",true),newEntryRow);
        this.getModel().setValue("limitscope",getEntityPropertyValue(returnData,"limitscope",false),newEntryRow);
        this.getModel().setValue("daterangecondition",getEntityPropertyValue(returnData,"daterangecondition",false),newEntryRow);
        this.getModel().setValue("isempchoice",getEntityPropertyValue(returnData,"isempchoice",false),newEntryRow);
        //重新加载动态表单数据包，刷新界面
        this.getView().updateView("overworkcalentry");
        // CHILD_PARAM comes back as a list of ChildInfo here, unlike the JSON string that
        // getFormShowCustom sends out.
        List<ChildInfo> childInfoList = (List<ChildInfo>) returnData.get("CHILD_PARAM");
        // getDataEntity(true) is read after createNewEntryRow, so the new row exists at index
        // newEntryRow.
        DynamicObject entryDyn =this.getModel().getDataEntity(true).getDynamicObjectCollection("overworkcalentry").get(newEntryRow);
        if (!CollectionUtils.isEmpty(childInfoList)) {
            DynamicObjectCollection limitSubColl =entryDyn.getDynamicObjectCollection("overworkcaldetail");
            // Existing sub-rows of the new row are cleared so the list mirrors the order of
            // childInfoList. With an empty or missing list, the sub-entry is left as it was
            // created.
            limitSubColl.clear();
            for (ChildInfo childInfo : childInfoList) {
                DynamicObject limitSubDy = limitSubColl.addNew();
                setProject(childInfo,limitSubDy);
            }
        }
        this.getModel().endInit();
        // Both grids are refreshed after endInit so that sub-entry rows written directly on the
        // data entity are displayed.
        this.getView().updateView("overworkcalentry");
        this.getView().updateView("overworkcaldetail");
    }

    //编辑事件
    private void updateEntryRow(Map<String, Object> returnData,Integer rowIndex) {
        // Writes the returned values into the row at rowIndex outside init mode, unlike
        // addEntryRow. Base-data fields receive the raw returned value rather than a primary key.
        AbstractFormDataModel model =(AbstractFormDataModel) this.getModel();
        DynamicObjectCollection entries =this.getModel().getEntryEntity("overworkcalentry");
        model.setValue("ottype",returnData.get("ottype"),rowIndex);
        model.setValue("otbaseset",returnData.get("otbaseset"),rowIndex);
        model.setValue("otchangeset",returnData.get("otchangeset"),rowIndex);
        model.setValue("otsystem",returnData.get("otsystem"),rowIndex);
        model.setValue("datasource",returnData.get("datasource"),rowIndex);
        model.setValue("limitscope",returnData.get("limitscope"),rowIndex);
        model.setValue("daterangecondition",returnData.get("daterangecondition"),rowIndex);
        model.setValue("isempchoice",returnData.get("isempchoice"),rowIndex);
        String calculdes =(String) returnData.get("calculdes");
        String calculname =(String) returnData.get("calculname");
        // The two text fields are written only when they differ from the stored text, so an
        // unchanged multilingual value is not replaced. When rowIndex is out of range, both are
        // written unconditionally.
        if(entries != null && entries.size()> rowIndex) {
            DynamicObject entryDy =entries.get(rowIndex);
            String oriCalculdes =entryDy.getString("calculdes");
            String oriCalculname =entryDy.getString("calculname");
            if (!HRStringUtils.equals(calculdes,oriCalculdes)) {
                // Before the field is cleared, every language of its current value is set to a
                // space so no language keeps the old text; setValue then writes the empty value.
                if (HRStringUtils.isEmpty(calculdes)) {
                    // 多语言文本字段各语言值置为空格
                    setConditionLocalEmptyStr("calculdes",model);
                } 
                model.setValue("calculdes",calculdes,rowIndex);
            }
            if (!HRStringUtils.equals(calculname,oriCalculname)) {
                if (HRStringUtils.isEmpty(calculname)) {
                    setConditionLocalEmptyStr("calculname",model);
                }
                model.setValue("calculname",calculname,rowIndex);
            }
        }else {
            model.setValue("calculdes",calculdes,rowIndex);
            model.setValue("calculname",calculname,rowIndex);
        } 
        //重新加载界面内数据包，刷新界面
        this.getView().updateView("overworkcalentry");

        List<ChildInfo> childInfoList = (List<ChildInfo>) returnData.get("CHILD_PARAM");
        DynamicObject entryDyn = this.getModel().getDataEntity(true).getDynamicObjectCollection("overworkcalentry").get(rowIndex);
        if (!CollectionUtils.isEmpty(childInfoList)) {
            DynamicObjectCollection limitSubColl =entryDyn.getDynamicObjectCollection("overworkcaldetail");
            // Sub-rows are merged by id. New rows from the form carry id 0, so 0 is dropped from
            // the set, and any stored sub-row whose id was not returned is deleted.
            Set<Long> subEntryIdSet = childInfoList.stream().map(ChildInfo::getSubEntryId).collect(Collectors.toSet());
            subEntryIdSet.remove(0L);
            limitSubColl.removeIf(dynamicObject -> !subEntryIdSet.contains(dynamicObject.getLong("id")));

            // Example: stored ids 11, 12 and 13 with returned [id 12 index 0, id 0 index 1] leave
            // only row 12. Row 12 gets seq 1, a new row gets seq 2, and the sort below orders
            // them.
            for (ChildInfo childInfo : childInfoList) {
                DynamicObject limitSubDy = null;
                long subEntryId = childInfo.getSubEntryId();
                if (subEntryId != 0L) {
                    for(DynamicObject subEntryDy : limitSubColl) {
                        if (subEntryDy.getLong("id") == subEntryId) {
                            limitSubDy = subEntryDy;
                            break;
                        }
                    }
                }else {
                    limitSubDy = limitSubColl.addNew();
                }
                // A non-zero id with no matching stored sub-row aborts the update with a business
                // exception, and earlier sub-rows in the loop may already have been changed.
                if (limitSubDy == null) {
                    LOG.warn("OverworkRuleEdit_updateEntryRow 无法匹配子分录id={}", subEntryId);
                    throw new KDBizException(ResManager.loadKDString("无法匹配子分录ID。", "OverWorkRuleEdit_13", "wtc-wtp-formplugin"));
                }
                setProject(childInfo,limitSubDy);
            }
            // New rows were appended at the end, so the collection is sorted ascending by seq to
            // follow the order sent by the form.
            limitSubColl.sort(new Comparator<DynamicObject>() {
                @Override
                public int compare(DynamicObject o1, DynamicObject o2) {
                    return o1.getInt("seq") - o2.getInt("seq");
                }
            });
        }
        this.getView().updateView("overworkcalentry");
        this.getView().updateView("overworkcaldetail");
    }

    /**
     * 多语言字段值改为空格（记录描述、记录名称）
     *
     * @param key
     * @param model
     */
    private void setConditionLocalEmptyStr(String key, AbstractFormDataModel model) {
        // Acts only when the current value is an OrmLocaleValue; any other value, null included,
        // leaves the field as it is.
        Object localeValueObj =model.getValue(key);
        if (localeValueObj instanceof OrmLocaleValue) {
            // 文本多语言对象 OrmLocaleValue
            OrmLocaleValue ormLocaleValue =(OrmLocaleValue) localeValueObj;
            ormLocaleValue.getDefaultItem();
            // 所有语言key
            Set<String> removeKey =new HashSet<>(16);
            Set<Map.Entry<String, String>> entries =ormLocaleValue.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                removeKey.add(entry.getKey());
            }

            // 所有语言改为空格
            for (String rk : removeKey) {
                ormLocaleValue.setItem(rk, " ");
            }
        }
    }

    /**
     * Copies the ChildInfo ids into the sub-row's _id columns, storing references by key rather
     * than by loaded object. It sets seq to the index plus one, so index 0 becomes seq 1.
     */
    private void setProject(ChildInfo childInfo,DynamicObject limitSubDy) {
        limitSubDy.set("otcompenmode_id",childInfo.getoTCompenMode());
        limitSubDy.set("originalprj_id",childInfo.getOriginalPrj());
        limitSubDy.set("originalconf",childInfo.getOriginalConf());
        limitSubDy.set("originalcalprj_id",childInfo.getOriginalCalPrj());
        limitSubDy.set("overtimesub_id",childInfo.getOverTimeSub());
        limitSubDy.set("subprj_id",childInfo.getSubPrj());
        limitSubDy.set("bfroundingrule_id",childInfo.getBfRoundingRule());
        limitSubDy.set("resultprj_id",childInfo.getResultPrj());
        limitSubDy.set("seq", childInfo.getIndex() + 1);
    }

    /**
     * 弹出计算规则弹框
     */
    private void openCalculRule(FormShowParameter formShowParameter,OperationStatus operationStatus) {
        // Accepts null and then opens with only the settings below. Every path uses the callback
        // id btnok, which closedCallBack checks before applying the returned data, and a null
        // status means ADDNEW.
        if (formShowParameter==null) {
            formShowParameter=new FormShowParameter();
        }
        formShowParameter.setFormId("wtp_otcalculrule");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(operationStatus==null? OperationStatus.ADDNEW : operationStatus);
        formShowParameter.setCloseCallBack(
                new CloseCallBack(this,"btnok"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Packs one rule row for the form: base-data fields as ids, text and condition fields as
     * stored, and sub-rows as a JSON string under CHILD_PARAM, plus the header createorg key and
     * bsed.
     */
    private FormShowParameter getFormShowCustom(DynamicObject dynamicObject,Integer rowIndex) {
        FormShowParameter formShowParameter =new FormShowParameter();
        Map<String, Object> map =new HashMap<>(16);
        List<ChildInfo> childInfos = convertSubEntry(dynamicObject);
        map.put("CHILD_PARAM",JSON.toJSONString(childInfos));

        map.put("ottype",dynamicObject.get("ottype.id"));
        map.put("calculname",dynamicObject.get("calculname"));
        map.put("calculdes",dynamicObject.get("calculdes"));
        map.put("otbaseset",dynamicObject.get("otbaseset.id"));
        map.put("otchangeset",dynamicObject.get("otchangeset.id"));
        map.put("otsystem",dynamicObject.get("otsystem.id"));
        map.put("datasource",dynamicObject.get("datasource.id"));
        map.put("limitscope",dynamicObject.get("limitscope"));
        map.put("daterangecondition",dynamicObject.get("daterangecondition"));
        map.put("isempchoice",dynamicObject.get("isempchoice"));
        DynamicObject org =(DynamicObject) this.getModel().getValue("createorg");
        if (org !=null) {
            map.put("createorg", org.getPkValue());
        }
        map.put("bsed",this.getModel().getValue("bsed"));
        formShowParameter.setCustomParam("singleInfo",map);
        // rowIndex travels beside singleInfo; a null index, used by copy, also sets copy to true.
        formShowParameter.setCustomParam("rowIndex", rowIndex);
        if (rowIndex == null) {
            formShowParameter.setCustomParam("copy", Boolean.TRUE);
        }
        return formShowParameter;
    }

    /**
     * 子分录转换为ChildInfo列表
     *
     * @param entryDy  分录DY
     * @return 子分录信息列表
     */
    private List<ChildInfo> convertSubEntry(DynamicObject entryDy) {
        // Returns an empty list when the row has no sub-entry rows, so CHILD_PARAM is then the
        // JSON of an empty list.
        DynamicObjectCollection subColl =entryDy.getDynamicObjectCollection("overworkcaldetail");
        if (subColl ==null|| subColl.isEmpty()){
            return Collections.emptyList();
        }else {
            List<ChildInfo> childInfos = Lists.newArrayListWithExpectedSize(subColl.size());
            // The header createorg and bsed are read once and stamped on every ChildInfo.
            DynamicObject org =(DynamicObject) this.getModel().getValue("createorg");
            Date bsed =(Date) this.getModel().getValue("bsed");
            for (DynamicObject subDy : subColl) {

                ChildInfo childInfo =new ChildInfo();

                childInfo.setoTCompenMode(subDy.getLong("otcompenmode.id"));
                childInfo.setOriginalPrj(subDy.getLong("originalprj.id"));
                childInfo.setOriginalConf(subDy.getBigDecimal("originalconf"));
                childInfo.setOriginalCalPrj(subDy.getLong("originalcalprj.id"));
                childInfo.setOverTimeSub(subDy.getLong("overtimesub.id"));
                childInfo.setSubPrj(subDy.getLong("subprj.id"));
                childInfo.setBfRoundingRule(subDy.getLong("bfroundingrule.id"));
                childInfo.setResultPrj(subDy.getLong("resultprj.id"));
                if (org != null) {
                    childInfo.setCreateOrg(org.getLong("id"));
                }
                childInfo.setBsed(bsed);
                // The sub-row id is kept so updateEntryRow can match returned items to stored
                // rows; index holds the row's position, seq minus one, as setProject expects.
                childInfo.setSubEntryId(subDy.getLong("id"));
                childInfo.setIndex(subDy.getInt("seq") - 1);
                childInfos.add(childInfo);
            }
            return childInfos;
        }
    }
    

    /**
     * 点击超链接弹出编辑转查看
     *
     * @param args HyperLinkClickEvent
     */
    @Override
    public void hyperLinkClick(final HyperLinkClickEvent args) {
        // Only the ottype column acts. It opens the clicked row like editrow, but in VIEW status,
        // and still passes rowIndex.
        String name = args.getFieldName();
        if ("ottype".equals(name)) {
            int rowIndex = args.getRowIndex();
            //获得选中的行记录
            DynamicObject dynamicObject = this.getModel().getEntryEntity("overworkcalentry").get(rowIndex);
            FormShowParameter formShowParameter =getFormShowCustom(dynamicObject,rowIndex);
            getRespectFormShowCustom(formShowParameter,dynamicObject);
            openCalculRule(formShowParameter, OperationStatus.VIEW);
        }
    }

    /**
     * F7选择前校验生效日期并设置过滤
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Every F7 registered in registerListener is refused until bsed is filled.
        Date startDate = this.getModel().getDataEntity().getDate("bsed");
        //生效日期为空时取消选择
        if (Objects.isNull(startDate)) {
            beforeF7SelectEvent.setCancel(true);
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请按要求填写“生效日期”。", "OverWorkRuleEdit_11", "wtc-wtp-formplugin"));
            return;
        }
        // With a date present, OverworkRuleUtil.setFilter builds the lookup filter for the
        // propertySet fields.
        OverworkRuleUtil.setFilter(propertySet, this.getView(),beforeF7SelectEvent);
    }

    /**
     * 关闭前移除指定字段的脏标记
     *
     * @param beforeClosedEvent
     */
    @Override
    public void beforeClosed(final BeforeClosedEvent beforeClosedEvent) {
        super.beforeClosed(beforeClosedEvent);
        beforeClosedEvent.setSkipNoField(true);
        // Clears the business-changed flag of limitscope and daterangecondition on every row of
        // each entry collection of the header, so differences only in those fields do not mark the
        // bill as modified on close.
        DynamicObject dataEntity =this.getModel().getDataEntity(true);
        DataEntityPropertyCollection properties =dataEntity.getDataEntityType().getProperties();
        List<ICollectionProperty> collectionProperties = properties.getCollectionProperties(false);
        for (ICollectionProperty collectionProperty : collectionProperties) {
            DynamicObjectCollection entryColl =dataEntity.getDynamicObjectCollection(collectionProperty.getName());
            DataEntityPropertyCollection treeEntryProperties =entryColl.getDynamicObjectType().getProperties();
            for (String propKey : SET_UN_CHANGE_FIELD) {
                // Entries without the property are skipped; for the others the flag is reset by
                // the property's ordinal on each row.
                IDataEntityProperty property =treeEntryProperties.get(propKey);
                if (property != null) {
                    entryColl.forEach(entry -> {
                        // 移除脏标,取消提醒
                        entry.getDataEntityState().setBizChanged(property.getOrdinal(), false);
                    });
                }
            }
        }
    }
}
