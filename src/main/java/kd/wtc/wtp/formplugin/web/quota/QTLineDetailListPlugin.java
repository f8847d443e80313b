/*
 * Adds list-page behaviour for quota line details, using the selected rows and each row's
 * carry-down record. Before the discard and enable operations run, the selected rows are checked
 * and a confirmation loop is run; afterDoOperation then refreshes the list or opens the add form.
 * Hyperlink clicks either open the attendance file or open a detail form picked by the clicked
 * column, passing in the detail ids it gathers. The filter hooks swap the plain use-date condition
 * for an overlap test on the use start and end dates, and keep the organisation choice in the page
 * cache. A custom data provider adds carry-down and invalid amounts to each page of rows before
 * display.
 */
package kd.wtc.wtp.formplugin.web.quota;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.guava.ImmutableMapUtil;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.wtc.wtbs.business.util.WTCOrgUtils;
import kd.wtc.wtbs.business.web.file.AttFileBusiness;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.common.model.DateRange;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;
import kd.wtc.wtbs.common.util.WTCCollectionIndexUtil;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtp.business.cumulate.trading.QTCarryRecordDBService;
import kd.wtc.wtp.business.cumulate.trading.QTLineDetailDBService;
import kd.wtc.wtp.common.enums.QtCarryMethodEnum;

/**
 * <p>
 * 定额明细插件
 */
public final class QTLineDetailListPlugin extends HRDataBaseList {

    /**
     * Column key to detail form id; the keys are also the only quota columns whose hyperlinks are
     * handled, and each key plus "id" names the row property that refers to its detail record (for
     * example "usedvalue" gives "usedvalueid").
     */
    private static final Map<String, String> FORMID_MAP = ImmutableMapUtil.of(
            "usablevalue", "wtte_usabledetail",
            "freezevalue", "wtte_freezedetail",
            "usedvalue", "wtte_useddetail",
            "useodvalue", "wtte_useoddetail",
            "invalidvalue", "wtte_pastdetail",
            "carrydownrecord.cdedvalue","wtte_cdeddetail",// 结转
            "ownvalue","wtte_owndetail",//自有
            "invalidodvalue","wtte_odinvliddetail");//透支失效明细

    private static final String DISCARD_OP = "discard";
    private static final String QTENABLE_OP = "qtenable";
    private static final String AFTER_CONFIRM = "afterconfirm";
    private static final String DATE_FORMAT_YYYY = "yyyy";
    private static final String SELECTED_YEAR = "selectYear";
    /**
     * Kept from the last filterContainerInit call so that filterContainerSearchClick can run init
     * again and refresh the organisation default.
     */
    private FilterContainerInitArgs initArgs;
    /**
     * Carry-record fields read for drill-down, mostly as pairs of a detail reference id and the
     * amount that goes with it.
     */
    private static final String[] CARRY_DOEN_RECORD_SELECT_FILEDS = new String[]{
            "pastvalueid.id","pastvalue","invalidodvalueid.id"
            ,"canbeodinvlidvalue","slementvalueid.id","settlementvalue","cdedvalueid.id"
    };
    /**
     * 列表操作前，判断是否有选择数据：
     * 1、点击生效按钮时，判断其状态是否是系统失效，若是，不允许生效。
     * 2、点击失效按钮时，判断“结转方式”是否为空，不为空则不允许该操作。
     * 3、点击失效按钮时，判断已使用值、已透支值以及冻结值是否有不为0的值，是，则提示“【XXX】明
     * 细已被消费，无法变更状态。”
     * 4、点击失效按钮时，状态是系统失效的不允许失效。
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // Every operation on this list is assumed to come from a FormOperate, so the cast runs
        // before the operation key is checked.
        String operateKey = ((FormOperate) source).getOperateKey();
        ListSelectedRowCollection selectedIds = getSelectedRows();
        if (DISCARD_OP.equals(operateKey)) {
            // An empty selection cancels the operation here, so the later steps can assume at
            // least one row.
            if (selectedIds.size() == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择需要失效的数据。", "QTLineDetailListPlugin_1", "wtc-wtp-formplugin"));
                args.setCancel(true);
                return;
            }

            // Loads fresh values from the database rather than the list cache, so the checks see
            // the current status, amounts and carry method.
            DynamicObject[] qdo = getSelectedRows(selectedIds);
            //2、
            StringBuilder carryDownMethodBuilder = new StringBuilder();
            //3、
            StringBuilder usedBuilder = new StringBuilder();

            StringBuilder statusBuilder = new StringBuilder();

            // Messages for every selected row are collected before any decision is made, so the
            // user sees all blocked rows in one notice and not just the first.
            for (DynamicObject dy : qdo) {
                String num = dy.getString("number");
                String bussStatus = dy.getString("busstatus");
                // A row with any carry method on its carry-down record cannot be discarded; the
                // message names that method through getCarryMethodDesc.
                if(isCarryDownRecordExist(dy)){
                    if (StringUtils.isNotEmpty(carryDownMethodBuilder)) {
                        carryDownMethodBuilder.append("\r\n");
                    }
                    String msg = ResManager.loadKDString("【%s】明细%s，无法变更状态。", "QTLineDetailListPlugin_15", "wtc-wtp-formplugin", num, getCarryMethodDesc(dy));
                    carryDownMethodBuilder.append(msg);
                }
                if(isUsed(dy)){
                    if (StringUtils.isNotEmpty(usedBuilder)) {
                        usedBuilder.append("\r\n");
                    }
                    String usedMsg = ResManager.loadKDString("【%s】明细已被消费，无法变更状态。", "QTLineDetailListPlugin_3", "wtc-wtp-formplugin", num);
                    usedBuilder.append(usedMsg);
                }
                // The message for a busstatus of "2" says the row is already in the system-invalid
                // state, so discarding it again is refused.
                if(Objects.equals("2",bussStatus )){
                    String msg = ResManager.loadKDString("【%s】明细的状态是“系统失效”，不允许失效。", "QTLineDetailListPlugin_17", "wtc-wtp-formplugin", num, getCarryMethodDesc(dy));
                    statusBuilder.append(msg);
                }
            }
            // Only one group of messages is shown, in a fixed order: carry-down first, then
            // consumption, then status. A row that fails several checks is therefore only reported
            // under the first of them.
            if (StringUtils.isNotEmpty(carryDownMethodBuilder)) {
                getView().showTipNotification(carryDownMethodBuilder.toString());
                args.setCancel(true);
                return;
            }
            if (StringUtils.isNotEmpty(usedBuilder)) {
                getView().showTipNotification(usedBuilder.toString());
                args.setCancel(true);
                return;
            }
            if (StringUtils.isNotEmpty(statusBuilder)) {
                getView().showTipNotification(statusBuilder.toString());
                args.setCancel(true);
                return;
            }
            // Reached only when every selected row passed all three checks; the confirmation step
            // may still cancel this pass.
            discardConfirm(args);

        } else if (QTENABLE_OP.equals(operateKey)) {
            if (selectedIds.size() == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择需要生效的数据。", "QTLineDetailListPlugin_14", "wtc-wtp-formplugin"));
                args.setCancel(true);
                return;
            }

            //判断其状态是否是系统失效，若是，不允许生效。
            StringBuilder statusBuilder = getStatusErrorMsg(selectedIds);
            if (StringUtils.isNotEmpty(statusBuilder)) {
                getView().showTipNotification(statusBuilder.toString());
                args.setCancel(true);
                return;
            }
        }

    }

    /**
     * Builds one message for each selected row whose busstatus is "2"; an empty builder means
     * every row may be enabled.
     */
    private StringBuilder getStatusErrorMsg(ListSelectedRowCollection selectedIds) {
        StringBuilder statusBuilder = new StringBuilder();
        DynamicObject[] qdo = getSelectedRows(selectedIds);
        for (DynamicObject dy : qdo) {
            String num = dy.getString("number");
            String bussStatus = dy.getString("busstatus");
            if(Objects.equals("2",bussStatus )){
                String msg = ResManager.loadKDString("【%s】明细的状态是“系统失效”，不允许生效。", "QTLineDetailListPlugin_18", "wtc-wtp-formplugin", num, getCarryMethodDesc(dy));
                statusBuilder.append(msg);
            }
        }
        return statusBuilder;
    }

    private DynamicObject[] getSelectedRows(ListSelectedRowCollection selectedIds) {
        // The primary keys are turned into Long through their string form, so keys of any numeric
        // type end up as Long for the "in" filter.
        List<Long> list = Arrays.stream(selectedIds.getPrimaryKeyValues()).map(dy -> {
            return Long.valueOf(dy.toString());
        }).collect(Collectors.toList());

        QFilter idFilter = new QFilter("id", "in", list);
        // Only these fields are loaded, so any new check on the selected rows must add its field
        // to this select list.
        return QTLineDetailDBService.lineDetailDao.query("number,busstatus,usedvalue,freezevalue,useodValue,carrydownrecord.carrymethod", new QFilter[]{idFilter});
    }

    private String getCarryMethodDesc(DynamicObject dynamicObject) {
        return QtCarryMethodEnum.getRetDesc(dynamicObject.getString("carrydownrecord.carrymethod"));
    }

    /**
     * Any non-empty carry method counts as an existing carry-down record, whatever its value.
     */
    private boolean isCarryDownRecordExist(DynamicObject dy) {
        String carryMethod = dy.getString("carrydownrecord.carrymethod");
        if (StringUtils.isNotEmpty(carryMethod)) {
            return true;
        }
        return false;
    }

    /**
     * Counts a row as consumed when any of used, frozen or overdrawn-used values differs from
     * zero; for example used 0, frozen 0 and overdrawn 1.5 gives true. compareTo ignores scale, so
     * 0.00 counts as zero.
     */
    private boolean isUsed(DynamicObject dy) {
        List<BigDecimal> usedValueList = Lists.newArrayListWithExpectedSize(10);
        BigDecimal usedValue = dy.getBigDecimal("usedvalue");
        BigDecimal freezeValue = dy.getBigDecimal("freezevalue");
        BigDecimal useOdValue = dy.getBigDecimal("useodvalue");

        usedValueList.add(usedValue);
        usedValueList.add(freezeValue);
        usedValueList.add(useOdValue);
        return usedValueList.stream().anyMatch(value -> BigDecimal.ZERO.compareTo(value)!= 0);

    }

    /**
     * Runs the operation in two passes: the first is cancelled and a confirm box is shown;
     * confirmCallBack then starts the operation again with the AFTER_CONFIRM option. That second
     * pass finds the variable and returns without cancelling.
     */
    private void discardConfirm(BeforeDoOperationEventArgs args) {
        RefObject<String> afterConfirm = new RefObject<>();
        FormOperate fo = (FormOperate) args.getSource();
        if (fo.getOption().tryGetVariableValue(AFTER_CONFIRM, afterConfirm)) {
            return;
        }
        // Cancelling before the dialog opens is needed because showConfirm does not block; without
        // it the discard would run before the user answers.
        args.setCancel(true);
        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(DISCARD_OP, this);
        getView().showConfirm(ResManager.loadKDString("失效数据后，状态将变更为失效。失效数据将不再使用。是否继续？", "QTLineDetailListPlugin_2", "wtc-wtp-formplugin"), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBackListener);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        if (DISCARD_OP.equals(callBackId)) {
            int result = evt.getResult().getValue();
            // On confirmation the whole discard operation is invoked again, so beforeDoOperation
            // repeats every row check against current data before the flag lets it through.
            if (result == MessageBoxResult.Yes.getValue()) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue(AFTER_CONFIRM, "true");
                getView().invokeOperation(DISCARD_OP, operateOption);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        // 所属组织取列表选中的第一个主组织，没有则为0
        List<Long> selectedMainOrgIds = getSelectedMainOrgIds();
        // An org id of 0 is passed on to the add form when no main organisation is selected.
        Long orgId = 0L;
        if (!selectedMainOrgIds.isEmpty()) {
            orgId = selectedMainOrgIds.get(0);
        }

        if ("qtadd".equals(operateKey)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("wtte_qtadd");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setStatus(OperationStatus.ADDNEW);
            formShowParameter.setCustomParam("org",orgId);
            getView().showForm(formShowParameter);
        }

        // Both status operations share the same follow-up: a success notice, a reload, and
        // clearing the selection so that stale ids are not reused.
        if (DISCARD_OP.equals(operateKey) ||QTENABLE_OP.equals(operateKey) ) {
            ListView listView = (ListView) this.getView();
            BillList billListAp = (BillList)listView.getControl("billlistap");
            String successMsg = DISCARD_OP.equals( operateKey) ? ResManager.loadKDString("所选明细数据已失效。", "QTLineDetailListPlugin_5", "wtc-wtp-formplugin")
                    : ResManager.loadKDString("所选明细数据已生效。", "QTLineDetailListPlugin_7", "wtc-wtp-formplugin");
            if (afterDoOperationEventArgs.getOperationResult() == null || afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                getView().showSuccessNotification(successMsg);
            }
            billListAp.refresh();
            billListAp.clearSelection();
            // The selection is cleared both through the control and on its selected-row
            // collection, and then sendFormAction pushes the changed list state to the client.
            billListAp.getSelectedRows().clear();
            listView.sendFormAction(listView);
        }
    }

    /**
     * 员工姓名，员工工号这列在加载列表之前设置为冻结列
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<IListColumn> list = args.getListColumns();
        Iterator<IListColumn> iterator = list.iterator();
        // Columns are changed in place; only the attendance-file name and employee-number columns
        // are made fixed, and null entries are skipped.
        while (iterator.hasNext()) {
            IListColumn next  =  iterator.next();
            if(next!=null){
                String listFieldKey = next.getListFieldKey();
                if(StringUtils.equals("attfilebo.textname",listFieldKey) || StringUtils.equals("attfilebo.empnumber",listFieldKey)){
                    next.setFixed(true);
                }
            }
        }
        //同步修改列到界面
        args.setListColumns(list);
    }


    /**
     * 列表的员工姓名跳转到考勤档案页面，定额字段跳转到对应的明细页面
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillListHyperLinkClickEvent billListHyperLinkClickEvent = (BillListHyperLinkClickEvent)args.getHyperLinkClickEvent();
        // A missing event, row or primary key means the list is out of step with the data, so the
        // user is asked to refresh and nothing opens.
        if(billListHyperLinkClickEvent==null||billListHyperLinkClickEvent.getCurrentRow()==null || billListHyperLinkClickEvent.getCurrentRow().getPrimaryKeyValue()==null){
           getView().showTipNotification(ResManager.loadKDString("数据已发生变更，请刷新列表。", "QTLineDetailListPlugin_10", "wtc-wtp-formplugin"));
            return;
        }
        Object primaryKeyValue = billListHyperLinkClickEvent.getCurrentRow().getPrimaryKeyValue();
        // The line is read again by primary key, and its carry-down record is fetched with only
        // the drill-down fields; carryRecord may be null when the line has none.
        DynamicObject dynamicObject = QTLineDetailDBService.lineDetailDao.queryOne(primaryKeyValue);
        QFilter qFilter = new QFilter("qtlinedetail","=",primaryKeyValue);
        DynamicObject carryRecord = QTCarryRecordDBService.QTCARRYRECORDSERVICE.queryOriginalOne(StringUtils.join(CARRY_DOEN_RECORD_SELECT_FILEDS,","),qFilter);
        if(dynamicObject ==null){
            getView().showTipNotification(ResManager.loadKDString("数据已发生变更，请刷新列表。", "QTLineDetailListPlugin_10", "wtc-wtp-formplugin"));
            return;
        }

        String fieldName = args.getFieldName();
        // Making the key dotted lets it match both the FORMID_MAP key and the row property path
        // that viewQTDetail reads.
        if("carrydownrecord_cdedvalue".equals(fieldName)){
            //当前动态key会转换成carrydownrecord_cdedvalue，实际需要转换成carrydownrecord.cdedvalue
            fieldName = fieldName.replace("_",".");
        }
        if (StringUtils.equals("attfileid_name", fieldName)) {

            long attfileid = dynamicObject.getLong("attfileid.id");
            args.setCancel(true);
            // The event is cancelled so the default hyperlink handling does not also run, and the
            // page opens for the line's attendance-file id.
            genShowAttFilePage(this, attfileid, this.getView());
        }else if(FORMID_MAP.containsKey(fieldName)){
            args.setCancel(true);
            // Drill-down into a detail form needs the view permission on this list's bill form,
            // checked for the current user and the app id from the show parameter. Clicks on any
            // other column are left to default handling.
            boolean permission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), getView().getFormShowParameter().getCheckRightAppId(), ((ListView)getView()).getBillFormId(), "47150e89000000ac");
            if(!permission){
                getView().showTipNotification(ResManager.loadKDString("无“考勤核算>定额记录>定额明细”的“查看”权限，请检查授权。", "QTLineDetailListPlugin_13", "wtc-wtp-formplugin"));
                return;
            }
            viewQTDetail(dynamicObject,fieldName, carryRecord);
        }

    }

    /**
     * Works out the detail ids and the amount behind the clicked column, then opens that column's
     * detail form in a new tab. The amount is rebuilt from the database row and carry record,
     * because the list shows totals that the custom data provider adds up.
     */
    private void viewQTDetail(DynamicObject rowData, String fieldName, DynamicObject carryRecord) {
        // 1. 构造定额明细的查看逻辑
        List<Long> detailIds = Lists.newArrayListWithExpectedSize(1);
        Map<Long,Long> lineToDetailMap = Maps.newHashMapWithExpectedSize(1);
        //对应定额明细单据的ID
        Long id = 0L;
        String propertyIdName = getCorrespondsDetailItemFile(fieldName);
        // Only columns whose row has a matching "<field>id" reference add a detail id; otherwise
        // id stays 0 and is left out of detailIds.
        if(rowData.containsProperty(propertyIdName)){
            id = rowData.getLong(propertyIdName+".id");
        }
        BigDecimal fieldValue = rowData.getBigDecimal(fieldName);
        // A frozen value above zero puts Long.MIN_VALUE in place of the id. That marker goes into
        // detailIds and lineToDetailMap, so the frozen form still opens when no real detail
        // reference exists.
        if("freezevalue".equals(fieldName) && fieldValue.compareTo(BigDecimal.ZERO)>0){
            //冻结值大于0时，明细ID使用最小值作为标记
            id = Long.MIN_VALUE;
        }
        lineToDetailMap.put(rowData.getLong("id"),id);
        if(0L != id){
            detailIds.add(id);
        }

        boolean noItemTag = false;
        // The invalid total is the row value plus the past value and overdraft-invalid value from
        // the carry record, plus the row's fmcdinvalidvalue. For example 2 + 1 + 0 + 0.5 gives
        // 3.5, and each non-zero detail id found on the way is added.
        if("invalidvalue".equals(fieldName)){
            if(carryRecord!=null){
                fieldValue = processIfNonZero(detailIds, "pastvalueid.id", "pastvalue", carryRecord, fieldValue);
                fieldValue = processIfNonZero(detailIds, "invalidodvalueid.id", "canbeodinvlidvalue", carryRecord, fieldValue);
            }
            fieldValue = processIfNonZero(detailIds, "fmcdinvalidvalueid.id", "fmcdinvalidvalue", rowData, fieldValue);
            boolean isHavePastItem =false;
            for (Long detailId : detailIds) {
                // Only ids other than 0 and the frozen marker count as real invalid-detail items;
                // if there are none, noItemTag is set.
                if(detailId!=Long.MIN_VALUE && detailId !=0){
                    isHavePastItem = true;
                    break;
                }
            }
            // 没有有效的失效明细ID时，标记为无项目
            noItemTag = !isHavePastItem;
        }
        // The carried-down amount combines the carry record's cdedvalue detail with its settlement
        // value, and each non-zero detail id is added.
        if("carrydownrecord.cdedvalue".equals(fieldName) && carryRecord!=null){
            // 已结转：取结转值明细与结算值明细
            long idValue = carryRecord.getLong("cdedvalueid.id");
            if (0!=idValue) {
                detailIds.add(idValue);
            }
            fieldValue = processIfNonZero(detailIds, "slementvalueid.id", "settlementvalue", carryRecord, fieldValue);
        }
        if("invalidodvalue".equals(fieldName) && carryRecord!=null){
            fieldValue = processIfNonZero(detailIds, "invalidodvalueid.id", "canbeodinvlidvalue", carryRecord, fieldValue);
            //透支失效明细ID为空时，不能进入详情页面
            long invalidOdValueId = carryRecord.getLong("invalidodvalueid.id");
            if(invalidOdValueId ==0L){
                noItemTag = true;
            }

        }

        Map<String, Object> params = Maps.newHashMapWithExpectedSize(3);
        int compare = fieldValue.compareTo(new BigDecimal(0));
        // A non-zero amount with no backing detail item gives a specific notice for the
        // overdraft-invalid column. For the invalid column it falls through to the empty-detailIds
        // notice below.
        if(compare!=0 && noItemTag){
            if("invalidodvalue".equals(fieldName)){
                getView().showTipNotification(ResManager.loadKDString("未存储到“透支失效时长”的考勤项目中，无法查看核算详情。", "QTLineDetailListPlugin_12", "wtc-wtp-formplugin"));
                return;
            }else if("carrydownrecord.pastvalue".equals(fieldName)){
                getView().showTipNotification(ResManager.loadKDString("未存储到“透支失效时长”的考勤项目中，无法查看核算详情。", "QTLineDetailListPlugin_12", "wtc-wtp-formplugin"));
                return;
            }
        }

        // No detail ids at all, including the frozen marker, means the quota calculation produced
        // no detail for this column, so nothing opens.
        if(CollectionUtils.isEmpty(detailIds)){
            getView().showTipNotification(ResManager.loadKDString("定额核算未生成此数据，无法跳转。", "QTLineDetailListPlugin_0", "wtc-wtp-formplugin"));
            return;
        }
        params.put("detailIds", detailIds);//多个明细单用于校验数据
        params.put("fieldName", fieldName);//点击字段
        params.put("lineToDetailMap", lineToDetailMap);//当前行与明细的对应关系
        // The line's generation start date is passed under the "year" key for the detail form to
        // use.
        Date date = rowData.getDate("genstartdate");
        params.put("year", date);
        params.put("querytype", "1");//查询类型：1 查询
        params.put("parentpage", ((ListView)getView()).getBillFormId());//返回当前列表的标识
        // 2. 打开定额明细
        FormShowParameter formShowParameter = new FormShowParameter();
        String formId = getFormId(fieldName);
        formShowParameter.setFormId(formId);
        // 页签标题：表单名称-人员姓名
        if(HRStringUtils.isNotEmpty(formId)){
            FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
            if(formConfig != null){
                // The tab caption is the detail form's caption, a hyphen, and the person's name
                // from the row.
                formShowParameter.setCaption(formConfig.getCaption().getLocaleValue()+"-"+ rowData.getString("attfilebo.textname"));
            }
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.setCustomParams(params);
        // The page id joins this page id, the row key and the field name, so each row and column
        // pair gets its own page id.
        formShowParameter.setPageId(getView().getPageId() + rowData.getPkValue() + fieldName);
        formShowParameter.setAppId("wtte");
        getView().showForm(formShowParameter);
    }

    private String getCorrespondsDetailItemFile(String fieldName) {
        return fieldName+"id";
    }

    /**
     * Adds the id found in idField to detailIds when it is non-zero. It returns fieldValue plus
     * the amount in valueField, and a null amount leaves fieldValue unchanged.
     */
    private BigDecimal processIfNonZero(List<Long> detailIds, String idField, String valueField,
                                        DynamicObject rowData, BigDecimal fieldValue) {
        long idValue = rowData.getLong(idField);
        if (0!=idValue) {
            detailIds.add(idValue);
        }
        BigDecimal value = rowData.getBigDecimal(valueField);
        if (value != null) {
            fieldValue = fieldValue.add(value);
        }
        return fieldValue;
    }

    private String getFormId(String fieldName) {
        return FORMID_MAP.get(fieldName);
    }

    /**
     * Looks up the attendance file by the given id and opens its detail page using the id of the
     * record found. An empty result opens nothing, and a null first element shows an error.
     */
    private void genShowAttFilePage(IFormPlugin formplugin, long attFileVid, IFormView view) {
        List<DynamicObject> dynamicObjects = AttFileQueryServiceImpl.getInstance().
                queryAttFileByIds(AttFileQueryParam.usuallyProperties, Collections.singletonList(attFileVid));
        if (WTCCollections.isNotEmpty(dynamicObjects)) {
            DynamicObject dynamicObject = dynamicObjects.get(0);
            if (dynamicObject == null) {
                view.showErrorNotification(ResManager.loadKDString("未找到对应的汇总记录人员的历史档案。","AttRecordService_4", "wtc-wtp-formplugin"));
            } else {
                Object attFileId = dynamicObject.getLong("id");
                AttFileBusiness.showAttFileDetailForm(view, formplugin, null, attFileId);
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        // 当人员对【使用日期】进行筛选时，需要判断其使用日期区间与【开始日期】【结束日期】的重叠情况，对于重叠的数据，进行展示。
        List<QFilter> qFilters = event.getQFilters();

        // processFilter must run first: it reads the original usedate start value and nested end
        // value, which updateUsedateFilter then overwrites.
        for (QFilter filter : qFilters) {
            if(filter!=null){
                processFilter(filter);
            }
        }
        if(WTCCollections.isNotEmpty(qFilters)){
            // Top-level and nested usedate conditions are both rewritten as the comparison 1 = 1.
            // That leaves the overlap condition ANDed by processFilter as the only date
            // restriction.
            qFilters.stream().filter(qf->qf!=null).forEach(this::updateUsedateFilter);
            qFilters.stream().filter(qf->qf!=null).flatMap(qf->qf.getNests(true).stream()).map(QFilter.QFilterNest::getFilter)
                    .filter(nestFilter->"usedate".equals(nestFilter.getProperty()))
                    .forEach(this::updateUsedateFilter);
        }

        // Rows whose source is "DT-006" are always excluded from this list, whatever the user
        // filters.
        qFilters.add(new QFilter("source", "!=", "DT-006"));
    }

    /**
     * 修改usedate
     * @param filter 原来的filter
     */
    private void processFilter(QFilter filter) {
        // A top-level usedate condition gets the overlap filter ANDed onto it. Otherwise each
        // nested usedate condition yields one, and nested conditions without dates give null and
        // are skipped.
        if("usedate".equals(filter.getProperty())){
            QFilter usedateFilter = usedateFilter(filter);
            filter.and(usedateFilter);
        }else if(filter.getNests(false).size()>0){
            // 嵌套的usedate条件
            filter.getNests(true).stream().map(QFilter.QFilterNest::getFilter)
                    .filter(nestFilter->"usedate".equals(nestFilter.getProperty()))
                    .map(this::usedateFilter).filter(Objects::nonNull)
                    .forEach(filter::and);
        }
    }

    /**
     * Returns null unless the filter's own value and the value of its first nested filter are both
     * Date objects; these are used as the start and end of the selected range.
     */
    private QFilter usedateFilter(QFilter filter){
        // 比如：2022年12月，在使用日期筛选框中选择[2022-12-01，2022-12-31]，排除掉使用开始日期和使用结束日期都不在2022-12-01到2022-12-31区间内的情况。
        // 即：使用开始日期<=2022-12-31，且，使用结束日期>=2022-12-01 的才满足，即增加的条件为：使用开始日期<=使用日期范围结束日期，且使用结束日期日期>=使用日期范围开始日期
        Object startValue = filter.getValue();
        if(!(startValue instanceof Date)){
            return null;
        }
        Date startDate = (Date)startValue;

        Object endValue = WTCCollectionIndexUtil.getEleFromList(filter.getNests(true), 0)
                .map(QFilter.QFilterNest::getFilter).map(QFilter::getValue).orElse(null);
        if(!(endValue instanceof Date)){
            return null;
        }
        Date endDate = (Date)endValue;
        // 结束日期返回，需要-1天
        endDate = WTCDateUtils.addDays(endDate, -1);
        return DateRange.range(startDate, endDate).getFilterIntersectionLCRC("usestartdate", "useenddate");
    }

    private void updateUsedateFilter(QFilter qFilter){
        // The property, operator and value are changed in place on the same QFilter object, so
        // every holder of that filter sees the change.
        if("usedate".equals(qFilter.getProperty())){
            qFilter.__setProperty("1");
            qFilter.__setCP("=");
            qFilter.__setValue(1);
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        // Only the custom filter part is read; each org-prefixed field's first value is stored in
        // the page cache under its field name, and a blank or empty value removes it.
        if(filterValues.containsKey("customfilter")){
            //监听所属组织的选择，并set到缓存中
            List<Map<String, List<Object>>> customfilter = args.getSearchClickEvent().getFilterValues().get("customfilter");
            for(Map<String, List<Object>> filterItem : customfilter){
                if(CollectionUtils.isEmpty(filterItem.get("FieldName"))){
                    continue;
                }
                String fieldName = filterItem.get("FieldName").get(0).toString();
                List<Object> item = filterItem.get("Value");
                if(fieldName.startsWith("org")){
                    if(item.isEmpty() || "".equals(item.get(0))){
                        getPageCache().remove(fieldName);
                    }else{
                        String fieldValue = item.get(0).toString();
                        getPageCache().put(fieldName,fieldValue);
                    }
                }
            }
            //刷新组织枚举
            filterContainerInit(initArgs);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        this.initArgs = args;
        // The selectYear custom parameter is parsed as a four-digit year; when it is absent the
        // current date is used, and usedate defaults to that year's first and last day.
        String selectedYear = (String) getView().getFormShowParameter().getCustomParam(SELECTED_YEAR);
        Date defaultDate = StringUtils.isEmpty(selectedYear)  ? new Date() :  WTCDateUtils.str2Date(selectedYear, DATE_FORMAT_YYYY);
        Date startDate = WTCDateUtils.getBeginDayOfYear(defaultDate);
        Date endDate = WTCDateUtils.getEndDayOfYear(defaultDate);
        List<FilterColumn> commonFilterColumns =  args.getFilterContainerInitEvent().getCommonFilterColumns();
        for(FilterColumn filterColumn : commonFilterColumns){
            String fieldName = filterColumn.getFieldName();
            if("usedate".equals(fieldName)){
                filterColumn.setDefaultValues(new Object[]{WTCDateUtils.date2Str(startDate, "yyyy-MM-dd"), WTCDateUtils.date2Str(endDate, "yyyy-MM-dd")});
            }
            if("busstatus".equals(fieldName)){
                // The busstatus filter defaults to the value "0".
                filterColumn.setDefaultValues(new Object[]{"0"});
            }
            if(fieldName.startsWith("org")){
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                // The page cache key read here is "org.id", so only an org filter saved under
                // exactly that field name becomes the default. Otherwise the list's default org is
                // used, unless that is 0.
                if(getPageCache().get("org.id")!=null){
                    commonFilterColumn.setDefaultValue(String.valueOf(getPageCache().get("org.id")));
                }else{
                    ListView view = ((ListView) this.getView());
                    long defaultOrgId = WTCOrgUtils.getDefaultOrgIdOfList(view);
                    if(defaultOrgId!=0L){
                        commonFilterColumn.setDefaultValue(String.valueOf(defaultOrgId));
                    }
                }
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Wraps the standard provider so that each page of rows gets derived totals: two extra
        // queries run per page, one for lines and one for carry-down records, both keyed by the
        // page's line ids.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // 在列表数据上补充失效值、透支失效值与结转值合计
                DynamicObjectCollection rows = super.getData(start, limit);
                Set<Long> lineIds = rows.stream().map(ele -> ele.getLong("id")).collect(Collectors.toSet());
                QFilter qFilter = new QFilter("id", "in", lineIds);
                DynamicObject[] lines = QTLineDetailDBService.lineDetailDao.query("id,fmcdinvalidvalue", qFilter.toArray());
                DynamicObject[] carryDownRecords = QTCarryRecordDBService.QTCARRYRECORDSERVICE
                        .query("qtlinedetail.id,pastvalue,settlementvalue,canbeodinvlidvalue,cdedvalue", new QFilter("qtlinedetail", "in", lineIds).toArray());
                Map<Long,BigDecimal> pastValueByLine = new HashMap<>(lines.length);
                Map<Long,BigDecimal> carryDownTotalByLine = new HashMap<>(lines.length);
                Map<Long,BigDecimal> odInvalidByLine = new HashMap<>(lines.length);
                Map<Long,BigDecimal> fmCdMap = new HashMap<>(lines.length);

                for (DynamicObject line : lines) {
                    fmCdMap.put(line.getLong("id"), line.getBigDecimal("fmcdinvalidvalue"));
                }
                //过往值与透支失效合计
                for (DynamicObject carryDownRecord : carryDownRecords) {
                    pastValueByLine.put(carryDownRecord.getLong("qtlinedetail.id"),carryDownRecord.getBigDecimal("pastvalue"));
                    odInvalidByLine.put(carryDownRecord.getLong("qtlinedetail.id"),carryDownRecord.getBigDecimal("canbeodinvlidvalue"));

                    BigDecimal settlementvalue = carryDownRecord.getBigDecimal("settlementvalue");
                    BigDecimal carryDownValue = carryDownRecord.getBigDecimal("cdedvalue");
                    // The carried-down total is the settlement value plus the carried-down value,
                    // for example 3 + 4 = 7.
                    carryDownTotalByLine.put(carryDownRecord.getLong("qtlinedetail.id"),settlementvalue.add(carryDownValue));
                }
                for(DynamicObject row: rows){
                    long id = row.getLong("id");
                    BigDecimal pastValue = pastValueByLine.getOrDefault(id, BigDecimal.ZERO);
                    BigDecimal fmCdInvalidValue = fmCdMap.getOrDefault(id, BigDecimal.ZERO);
                    BigDecimal odInvalidValue = odInvalidByLine.getOrDefault(id, BigDecimal.ZERO);

                    if(row.containsProperty("invalidvalue")){
                        BigDecimal invalidValue = row.getBigDecimal("invalidvalue");
                        // The shown invalid value becomes raw invalid + past value +
                        // fmcdinvalidvalue + overdraft-invalid value; a missing carry record or
                        // line adds zero.
                        row.set("invalidvalue",invalidValue.add(pastValue).add(fmCdInvalidValue).add(odInvalidValue));
                    }

                    if(row.containsProperty("invalidodvalue")){
                        BigDecimal invalidOdValue = row.getBigDecimal("invalidodvalue");
                        // The overdraft-invalid column also gets the carry record's
                        // overdraft-invalid value added on.
                        row.set("invalidodvalue",odInvalidValue.add(invalidOdValue));
                    }
                    //设置对应的结转值合计
                    BigDecimal carryDownValue = carryDownTotalByLine.getOrDefault(id, BigDecimal.ZERO);
                    // A row with no carry-down record gets a new carry-down record object holding
                    // only the total, so the column always shows a value, which is zero when no
                    // record exists.
                    if(row.get("carrydownrecord.cdedvalue")!=null){
                        row.set("carrydownrecord.cdedvalue",carryDownValue);
                    }else{
                        DynamicObject dataEntity = new DynamicObject(EntityMetadataCache.getDataEntityType("wtte_qtcarrydownrecord"));
                        dataEntity.set("cdedvalue",carryDownValue);
                        row.set("carrydownrecord",dataEntity);
                    }
                }
                return rows;
            }
        });
    }

}
