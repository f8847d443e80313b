/*
 * Drives the list page of attendance archive schedules, which either shows the schedules of one
 * archive or of all usable archives. The archive id comes from the custom parameter
 * embedform_joinfieldvalue, and 0 means no single archive. That id and the archive's discard
 * status are re-read in many handlers to hide buttons, strip operation column items, cancel edits
 * and scope the query. setFilter sets the sort order, the archive and common schedule filters,
 * then the permission filters. After an operation succeeds, the list is refreshed or the related
 * schedule form is reopened, and the page cache lets hyperlink and log views reuse their tabs.
 */
package kd.wtc.wtp.formplugin.web.attfile.schedule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.InitOperateOptionEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListGridView;
import kd.bos.list.ListOperationColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.business.relate.WTCLeftRelateService;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.business.util.WtbsBusinessUtils;
import kd.wtc.wtbs.business.web.file.schedule.AttFileScheduleServiceImpl;
import kd.wtc.wtbs.common.enums.AttFileScheduleConfig;
import kd.wtc.wtbs.common.model.attfile.AttFileScheduleQueryParam;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtp.business.attfile.AttFileFormUtils;
import kd.wtc.wtp.business.attfile.AttFileServiceHelper;
import kd.wtc.wtp.business.attfile.schedule.AttFileScheduleCheckService;
import kd.wtc.wtp.business.attfile.schedule.AttFileScheduleFormUtils;
import kd.wtc.wtp.common.kdstring.AttFileKDString;
import kd.wtc.wtp.formplugin.web.attfile.TimeLineTemplateList;

/**
 * 档案日程列表页Plugin
 *
 */
public final class AttFileScheduleList extends TimeLineTemplateList {

    private static final Log LOG = LogFactory.getLog(AttFileScheduleList.class);

    /**
     * 保留失效数据
     */
    private static final String INVALID = "baritemap1";


    /**
     * Fills in the entity number and permission item together, only when the opener gave no entity
     * number or an empty one, so a caller's own pair is never overwritten.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        Object fromNumber = formShowParameter.getCustomParam("customHREntityNumber");
        // String.valueOf is applied first, so any non-null value whose text is empty still counts
        // as missing.
        if (fromNumber == null || WTCStringUtils.isEmpty(String.valueOf(fromNumber))) {
            formShowParameter.setCustomParam("customHREntityNumber", "wtp_attfilebase");
            formShowParameter.setCustomParam("customHRPermItemId", "47150e89000000ac");
        }
    }

    /**
     * The discard flag is worked out once, when the provider is built, and handed to
     * AttFileScheduleListProvider; a discard that happens later only shows after the provider is
     * created again.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        boolean isDiscard = HRStringUtils.isNotEmpty(checkAttFileIsDiscard(getAttFileBoId()));
        args.setListDataProvider(new AttFileScheduleListProvider(isDiscard));
    }

    /**
     * Only the employee group name column is narrowed: its options must have a bussinessfield in
     * the set returned by getAuthEmpGroupType, added to the filters the superclass already set.
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        if ("attfilevid.empgroup.name".equals(fieldName)) {
            List<QFilter> qFilters = args.getQFilters();
            qFilters.add(new QFilter("bussinessfield", "in", AttFileServiceHelper.getInstance().getAuthEmpGroupType()));
        }
    }

    /**
     * Runs only when the model has a showinfo1 property and the page id maps to a schedule config;
     * otherwise the summary text and the INVALID button are left as they are.
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent event) {
        super.beforePackageData(event);
        if (getModel().getDataEntity().getDataEntityType().getProperties().get("showinfo1") != null) {
            String listPage = ((ListView) getView()).getEntityTypeId();
            AttFileScheduleConfig scheduleEnum = AttFileScheduleConfig.getAttFileScheduleEnumByPageId(listPage);
            if (scheduleEnum != null) {
                String timeLinePageZhCn = ResManager.loadKDString("%1$s总的变动次数：%2$s。其中，有效记录数：%3$s。"
                        , "AttFileScheduleList_8", "wtc-wtp-formplugin", new Object[0]);
                Long attFileId = getAttFileBoId();
                // Element 0 is the count of all records and element 1 the count of valid ones; see
                // getAttachListSize.
                int[] arr = getAttachListSize(listPage, attFileId, scheduleEnum.isTimeHis()); // 整个表格视图的所有数据和有效数据条数
                int size = arr[0];
                int valid = arr[1];
                // With caption "X", 5 records and 3 valid ones, the text becomes
                // "X总的变动次数：5。其中，有效记录数：3。".
                String showInfo = String.format(timeLinePageZhCn, getView().getFormShowParameter().getCaption(), size, valid);
                getModel().setValue("showinfo1", showInfo);
                // updateView is needed to push the new showinfo1 value to the client during this
                // packaging pass.
                getView().updateView("showinfo1");
                // 目前没有版本数据概念的不需要显示此图标按钮
                getView().setVisible(!scheduleEnum.isTimeHis(), INVALID);
            }
        }
    }

    /**
     * 获取人员档案的ID
     */
    private long getAttFileBoId() {
        // Returns the archive id from the join field value, or 0 when it is absent or not numeric:
        // "123" gives 123 and "abc" gives 0, and callers treat 0 as "not a single archive page".
        Object attFileId = getView().getFormShowParameter().getCustomParams().get("embedform_joinfieldvalue");
        return attFileId != null && StringUtils.isNumeric(attFileId.toString()) ? Long.parseLong(String.valueOf(attFileId)) : 0L;
    }

    /**
     * Clears the default value of the organization name filter so the common filter starts with no
     * organization chosen.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> filterColumns = args.getCommonFilterColumns();
        for (FilterColumn column : filterColumns) {
            String fieldName = column.getFieldName();
            if ("attfilevid.org.name".equals(fieldName)) {
                column.setDefaultValue(null);
            }
        }
    }

    /**
     * For employee group fields, adds the bussinessfield permission filter to the selector. For
     * the two organization fields it records which property the F7 belongs to in
     * custom_parent_f7_prop, and for any other field it resets that to "".
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        if ("attfilevid.empgroup.id".equals(fieldName) || "attfilevid.empgroup.name".equals(fieldName)) {
            List<QFilter> qfilters = args.getQfilters();
            // A null filter list means there is nothing to add to, so the group restriction is
            // skipped.
            if (qfilters == null) {
                return;
            }
            qfilters.add(new QFilter("bussinessfield", "in", AttFileServiceHelper.getInstance().getAuthEmpGroupType()));
        } else if ("attfilevid.affiliateadminorg.id".equals(fieldName) || "attfilevid.affiliateadminorg.name".equals(fieldName)) {
            getView().getFormShowParameter().setCustomParam("custom_parent_f7_prop", "affiliateadminorg");
            // The changed show parameter must be cached, or the custom parameter would be lost
            // before the selector form reads it on a later request.
            getView().cacheFormShowParameter();
        } else if ("attfilevid.adminorg.name".equals(fieldName)) {
            getView().getFormShowParameter().setCustomParam("custom_parent_f7_prop", "adminorg");
            getView().cacheFormShowParameter();
        } else {
            getView().getFormShowParameter().setCustomParam("custom_parent_f7_prop", "");
            getView().cacheFormShowParameter();
        }
    }

    /**
     * The close handling runs before the INVALID check, and a click on INVALID only leaves the
     * flag "true" in the page cache for other code to read.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        closeParentView(evt);
        if (INVALID.equals(evt.getItemKey())) {
            getPageCache().put(INVALID, "true");
        }
    }

    /**
     * Acts only for the close item, only when the view is a ListView, and only when its parent
     * form is wtp_attfilebaserelateb. The parent's close operation is invoked, then its actions
     * are sent so the client sees the parent close.
     */
    private void closeParentView(ItemClickEvent evt) {
        if ("close".equals(evt.getItemKey())) {
            IFormView view = this.getView();
            if (view instanceof ListView) {
                if ("wtp_attfilebaserelateb".equals(this.getView().getFormShowParameter().getParentFormId())) {
                    getView().getParentView().invokeOperation("close");
                    this.getView().sendFormAction(getView().getParentView());
                }
            }
        }
    }

    /**
     * On a single archive page every row belongs to the same archive, so the archive columns are
     * removed. If that archive is discarded, the edit, delete and editrule items are taken out of
     * the showhisversion operation column.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> listColumns = args.getListColumns();
        if (isSingleFileSchPage()) {
            // Null columns and columns with no key are kept; only keys starting with attfilevid or
            // attfileid, or equal to attendstatus, are removed.
            listColumns.removeIf(next -> next != null && next.getListFieldKey() != null && (next.getListFieldKey()
                    .startsWith("attfilevid") || next.getListFieldKey()
                    .startsWith("attfileid") || "attendstatus".equals(next.getListFieldKey())));
        }
        if (isSingleFileSchPage()) {
            Long boId = getAttFileBoId();
            // 先判断档案是否废弃，废弃的只读
            String discard = checkAttFileIsDiscard(boId);
            // The discard check runs once before the loop, so every column is judged against the
            // same status.
            for (int index = listColumns.size() - 1; index >= 0; index--) {
                IListColumn column = listColumns.get(index);
                boolean flag = HRStringUtils.isNotEmpty(discard) && "showhisversion".equals(column.getListFieldKey());
                if (flag && column instanceof ListOperationColumn) {
                    ListOperationColumn listOperationColumn = (ListOperationColumn) column;
                    if (listOperationColumn.getOperationColItems() != null) {
                        listOperationColumn.getOperationColItems()
                                .removeIf(item -> StringUtils.equalsAny(item.getOperationKey(), "edit", "delete", "editrule"));
                    }
                }
            }
        }
        // 版本图标的列字段设置固定列
        setFixed(listColumns);
    }

    /**
     * Returns the discard tip text when the archive's usablestatus is "-1", and "" otherwise or
     * when nothing is loaded. Callers treat any non-empty result as discarded. The record is
     * loaded through the cache, so the status may be a cached one.
     */
    private String checkAttFileIsDiscard(Long boId) {
        DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(boId, "wtp_attfilebase");
        if (dy != null && "-1".equals(dy.get("usablestatus"))) {
            // 提示档案已废弃，不支持该操作
            return AttFileKDString.discardTip();
        }
        return "";
    }


    /**
     * Only the first showhisversion column is fixed; the loop stops there.
     */
    private void setFixed(List<IListColumn> listColumns) {
        for (IListColumn listColumn : listColumns) {
            if ("showhisversion".equals(listColumn.getListFieldKey())) {
                listColumn.setFixed(true);
                break;
            }
        }
    }

    /**
     * The visibility calls override one another in order. Refresh and close are always hidden
     * first, then shown again only when the top common search is shown, so the final state depends
     * on that check. The discard check at the end has the last word on the add and delete buttons.
     */
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String listSource = String.valueOf(customParams.get("listsource"));
        // A missing listsource becomes the text "null" through String.valueOf, so only an explicit
        // "details" hides the pagination.
        if ("details".equals(listSource)) {
            ListGridView gridView = this.getView().getControl("gridview");
            gridView.setPaginationHide(true);
        }
        getView().setVisible(Boolean.FALSE, "refresh", "close");
        if (WTCLeftRelateService.isShowTopCommonSearch(getView())) {
            getView().setVisible(Boolean.FALSE, "add", "edit", "bardel");
            getView().setVisible(Boolean.TRUE, "refresh",  "close");
        } else {
            getView().setVisible(Boolean.FALSE,"tblnew",
                    "close",
                    "refresh",
                    "baritemap",
                    "tbexport",
                    "tbldelete");
        }
        // On a discarded single archive, the add and delete buttons are hidden, whichever branch
        // above ran.
        if (isSingleFileSchPage()){
            String discard = checkAttFileIsDiscard(getAttFileBoId());
            if (HRStringUtils.isNotEmpty(discard)){
                getView().setVisible(Boolean.FALSE, "add", "delete", "bardel", "tbldelete");
            }
        }
    }

    /**
     * Sorting runs first, then the archive and common filters, then the data permission filters;
     * each step writes to a different part of the event.
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
       setOrderBy(event);
          //档案id过滤，大接口的过滤
        setListFilter(event);
        listPageAuthFilter(event);
    }

    /**
     * For delete on a discarded archive, the confirm prompt is cleared, because beforeDoOperation
     * then cancels the delete and shows the tip. In card view the selection is cut to the focused
     * row, so with three rows checked and row A focused, only A remains and the prompt counts 1.
     */
    @Override
    public void initOperateOption(InitOperateOptionEventArgs args) {
        super.initOperateOption(args);
        if (args.getSource() instanceof FormOperate) {
            FormOperate operate = (FormOperate) args.getSource();
        if ("delete".equals(operate.getOperateKey())) {
            String tips = checkAttFileIsDiscard(getAttFileBoId());
            if (WTCStringUtils.isNotEmpty(tips)) {
                operate.setConfirmMessage("");
            }
            if(isCardView()) {
                BillList billList = this.getControl("billlistap");
                if (billList.getCurrentSelectedRowInfo() != null && WTCCollections.isNotEmpty(operate.getListSelectedData())) {
                    // 消除多余选中数参数
                    operate.getListSelectedData().removeIf(row -> !HRObjectUtils.equals(row.getPrimaryKeyValue(), billList.getCurrentSelectedRowInfo().getPrimaryKeyValue()));
                    // 提示选中数并询问是否删除
                    operate.setConfirmMessage(ResManager.loadKDString("删除选中的%1$s张单据后将无法恢复，是否确认删除？"
                            , "AttFileScheduleList_9", "wtc-wtp-formplugin", new Object[]{operate.getListSelectedData().size()}));
                }
            }
        }
    }
    }

    /**
     * Newest start date comes first and ties are broken by the latest modify time; the start date
     * field name depends on the page entity through AttFileScheduleConfig.
     */
    private void setOrderBy(SetFilterEvent event) {
        String pageId = getEntityId();
        String startDateStr = AttFileScheduleConfig.getDateStrByPageNumber(true, pageId);
        event.setOrderBy(startDateStr + " desc,modifytime desc");
    }

    /**
     * Three steps, in this order. A single archive page passes the archive id as the "attfileid"
     * option variable. The five maintenance operations are cancelled on a discarded archive.
     * Otherwise each selected row's primary key is mapped to its row key as further option
     * variables.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (operate.getOption() != null) {
            if (isSingleFileSchPage()) {
                // 设置参数
                long attFileBoid = getAttFileBoId();
                if (attFileBoid != 0L && operate.getOption() != null) {
                    operate.getOption().setVariableValue("attfileid", String.valueOf(attFileBoid));
                }
            }
        }
        if (!WTCStringUtils.isEmpty(operateKey)) {
            if (operateKey.equals("add") || operateKey.equals("edit") || operateKey.equals("editrule") || operateKey.equals("delete") || operateKey.equals("addrule")) {
                String tips = checkAttFileIsDiscard(getAttFileBoId());
                if (WTCStringUtils.isNotEmpty(tips)) {
                    // Cancelling here and returning also skips the row mapping and the new-page
                    // handling below.
                    args.setCancel(true);
                    getView().showErrorNotification(tips);
                    return;
                }
                ListSelectedRowCollection listSelectedData = args.getListSelectedData();
               if (listSelectedData != null && !listSelectedData.isEmpty()) {
                    for (ListSelectedRow listSelectedDatum : listSelectedData) {
                        Object primaryKeyValue = listSelectedDatum.getPrimaryKeyValue();
                        if (primaryKeyValue != null) {
                            int rowKey = listSelectedDatum.getRowKey();
                            // A row with primary key 1001 at row key 2 becomes the option variable
                            // "1001" with value "2", so the operation can find each row's
                            // position.
                            operate.getOption().setVariableValue(primaryKeyValue.toString(), String.valueOf(rowKey));
                        }
                    }
                }
            }
        }
        // 打开日程及规则的新建页面
        if ("editrule".equals(operateKey)) {
            ListView listView = (ListView) this.getView();
            listView.getCurrentSelectedRowInfo();
        } else if ("new".equals(operateKey)) {
            // The new operation is diverted to a modal bill form instead of its default behaviour.
            openPage(args);
        }
    }

    /**
     * 以弹窗打开新建日程页面，不打开列表
     */
    private void openPage(BeforeDoOperationEventArgs args) {
        // The default operation is cancelled first. The list's own bill form is then shown
        // modally, with is_show_top_common_search and isAddNew set so the form knows it was opened
        // as a new entry from here.
        args.setCancel(true);
        BillShowParameter billShowParameter = new BillShowParameter();
        String billFormId = ((ListView) getView()).getBillFormId();
        billShowParameter.setFormId(billFormId);
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        billShowParameter.setShowTitle(true);
        billShowParameter.setCustomParam("is_show_top_common_search",Boolean.TRUE);
        billShowParameter.setCustomParam("isAddNew", "true");
        getView().showForm(billShowParameter);
    }

    /**
     * Stops when there is no result, or when the operation failed and saved nothing. A partial
     * success with some saved ids still goes on to the follow-up handling.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        boolean check = args.getOperationResult() == null || (!args.getOperationResult().isSuccess() && args.getOperationResult().getSuccessPkIds().isEmpty());
        if (check) {
            return;
        }
        // 获取选中行的主键id
        Object pkValue = getFocusRowPkId();
        // The follow-up work is chosen by operation key and uses the focused row's primary key,
        // which may be null.
        scheduleListAfterDo(args, pkValue);
    }

    /**
     * Replaces the default hyperlink action with the view page of the row's linked record. The
     * page id is cached under the plan key plus that record's id, so plan key "P" and id 77 give
     * key "P77". The first click stores the new page id and later clicks reuse it, keeping one tab
     * per record.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        args.setCancel(true);
        AttFileScheduleConfig scheduleEnum = AttFileScheduleConfig.getAttFileScheduleEnumByPageId(getEntityId());
        if (scheduleEnum == null) {
            return;
        }
        String pageSig = scheduleEnum.getPlanKey();
        Object currentPkid = ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getCurrentRow().getPrimaryKeyValue();
        Long id = queryRuleId(currentPkid);
        // pageCache的key的构成
        String pageKey = pageSig + id;
        // pageCache中获取之前打开页面的缓存key
        String pageId = getView().getPageCache().get(pageKey);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(pageSig);
        // 如果没有获取pageId，则放入pageCache中
        if (StringUtils.isEmpty(pageId)) {
            getView().getPageCache().put(pageKey, parameter.getPageId());
        }
        // 如果pageCache获取到了pageId，则按照pageId复用
        else {
            parameter.setPageId(pageId);
        }
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // inte_timezone is the one form shown modally instead of in a new main tab.
        if ("inte_timezone".equals(pageSig)) {
            parameter.getOpenStyle().setShowType(ShowType.Modal);
        }
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setPkId(id);
        getView().showForm(parameter);
    }

    /**
     * Looks up the id of the linked record through "<key>.id" on the list's own entity, so key "k"
     * reads "k.id" for the clicked row. Returns null when the page has no schedule key or the row
     * is not found.
     */
    private Long queryRuleId(Object currentPkid) {
        String key = AttFileScheduleConfig.getScheduleKeyByPageNumber(getEntityId());
        if (StringUtils.isEmpty(key)) {
            return null;
        }
        String queryFiled = WTCStringUtils.joinStr(key, ".", "id");
        HRBaseServiceHelper helper = new HRBaseServiceHelper(getEntityId());
        DynamicObject dy = helper.queryOriginalOne(queryFiled, currentPkid);
        if (dy == null) {
            return null;
        }
        return dy.getLong(queryFiled);
    }

    /**
     *
     * @param event:
     * @Description: 设置列表自定义过滤
     *
     */
    private void setListFilter(SetFilterEvent event) {
        // Scopes the list to one archive when an id is present; otherwise only schedules of
        // archives whose usablestatus is "0" are listed. The common schedule filters for this page
        // and app are then added, and the whole list is set as the custom filters.
        long attFileId = getAttFileBoId();
        String pageId = ((ListView) this.getView()).getEntityTypeId();
        List<QFilter> customQFilters = Lists.newArrayListWithExpectedSize(10);
        if (attFileId != 0L) {
            customQFilters.add(new QFilter("attfileid", "=", Long.parseLong(String.valueOf(attFileId))));

        } else {
            customQFilters.add(new QFilter("attfileid.usablestatus", "=", "0"));
        }
        List<QFilter> commonQFilter = AttFileFormUtils.getScheduleListFilter(getView(), null, pageId, getAppId());
        customQFilters.addAll(commonQFilter);
        event.setCustomQFilters(customQFilters);

    }

    /**
     *
     * @Description 获取应用id
     *
     */
    private String getAppId() {
        // Falls back to "wtam" when the show parameter carries no app id for the permission check.
        String appId = getView().getFormShowParameter().getCheckRightAppId();
        if (StringUtils.isEmpty(appId)) {
            appId = "wtam";
        }
        return appId;
    }



    /**
    * @Description: 列表鉴权
    *
    * @Param: [setFilterEvent]
    * @Return: void
    */
    private void listPageAuthFilter(SetFilterEvent setFilterEvent) {
        // 忽略档案版本鉴权或超级用户时不进行权限过滤
        if (!AttFileScheduleCheckService.getInstance().isIgnoreValidateType("fileversionright") && !WtbsBusinessUtils.isSuperUser()) {
            // Permission filtering is skipped when the fileversionright check is set to be ignored
            // or the user is a super user.
            authFilter(setFilterEvent);
        }
    }
    /**
     * Adds the archive permission filters to any data permission filters already on the event,
     * dropping null entries first. A null list from getAuthQFilter leaves the event unchanged.
     */
    private void authFilter(SetFilterEvent setFilterEvent) {
        List<QFilter> qFilters = AttFileFormUtils.getAuthQFilter(getView());
        if (qFilters != null) {
            List<QFilter> dataPermQFilters = new ArrayList<>();
            if (setFilterEvent.getDataPermQFilters() != null) {
                dataPermQFilters.addAll(setFilterEvent.getDataPermQFilters());
            }
            qFilters.removeIf(Objects::isNull);
            dataPermQFilters.addAll(qFilters);
            setFilterEvent.setDataPermQFilters(dataPermQFilters);
        }
    }

    /**
     *
     * @param args:
     * @param pkValue:
     * @Description: 日程页面关闭，增、改、删刷新数据操作，并保持现在选择行的状态
     *
     */
    private void scheduleListAfterDo(AfterDoOperationEventArgs args, Object pkValue) {
        // Each maintenance operation reopens or refreshes the schedule view. The edit and editrule
        // cases return early when no row is focused, because they need its primary key.
        String operateKey = args.getOperateKey();
       switch (operateKey){
           case "edit":
               if (checkSelectedRow(pkValue)) {
                   return;
               }
               HRBaseServiceHelper helper = new HRBaseServiceHelper(getEntityId());
               // Reads the archive of the edited schedule so the form is reopened for that
               // archive, both as the archive argument and as the id argument.
               DynamicObject dynamicObject = helper.queryOne("attfileid", pkValue);
               Object attFileBoId = dynamicObject.get("attfileid.id");
               AttFileScheduleFormUtils.addOp(this.getView(), attFileBoId, "true", pkValue, attFileBoId);
               break;
           case "add":
               // Checked after the operation, so an empty list means the archive had no schedule
               // yet, and isHavePlan marks that on the show parameter.
               if (this.getCurrentListAllRowCollection().isEmpty()) {
                   this.getView().getFormShowParameter().setCustomParam("isHavePlan", "true");
               }
               Long attFileId = getAttFileBoId();
               // The add form is opened again only on a single archive page; on the all-archives
               // list nothing is reopened.
               if (attFileId != 0L) {
                   AttFileScheduleFormUtils.addOp(this.getView(), null, "true", null, attFileId);
               } 
               break;
           case "editrule":
               if (checkSelectedRow(pkValue)) {
                   return;
               }
               AttFileScheduleFormUtils.modifyOp(this.getView(), pkValue);
               break;
           case "addrule":
               // 日程及规则列表为空时标记isHavePlan
               if (this.getCurrentListAllRowCollection().isEmpty()) {
                   this.getView().getFormShowParameter().setCustomParam("isHavePlan", "true");
               }
               // Unlike add, this passes "false" as the third argument and calls addOp even when
               // the archive id is 0.
               AttFileScheduleFormUtils.addOp(this.getView(), null, "false", null, getAttFileBoId());
               break;

           case "delete":
               ListView listView = (ListView) this.getView();
               BillList billListAp = listView.getControl("billlistap");
               // The list is reloaded, then both the control selection and its selected row list
               // are cleared, so deleted rows stay out of later operations. sendFormAction pushes
               // these changes to the client.
               billListAp.refresh();
               billListAp.clearSelection();
               // 清理billListAp中选择项的列表
               billListAp.getSelectedRows().clear();
               // 刷新当前视图
               listView.sendFormAction(listView);
               break;
           case "viewschlog":
               viewSchLog(args);
               break;
           default:
              break;
       }

    }

    /**
     * @param args:
     * @Description: 查看操作历史
     *
     */
    private void viewSchLog(AfterDoOperationEventArgs args) {
        // Opens the timeline log list only when the view was opened as a list and some primary key
        // was saved. The log is filtered to this page's entity number and, for a non-zero key, to
        // the archive of that schedule. Only the first saved key is used.
        if (args.getOperationResult() == null || !(getView().getFormShowParameter() instanceof ListShowParameter)) {
            return;
        }
        if (WTCCollections.isEmpty(args.getOperationResult().getSuccessPkIds())) {
            return;
        }
        Object primaryKeyValue = args.getOperationResult().getSuccessPkIds().get(0);
        ListShowParameter lsp = ShowFormHelper.createShowListForm("hbp_timelinelog", false, 0, false);
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        String entityId = getEntityId();
        AttFileScheduleConfig attFileScheduleConfig = AttFileScheduleConfig.getAttFileScheduleEnumByPageId(entityId);
        if (attFileScheduleConfig == null) {
            return;
        }
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        QFilter qFilter = new QFilter("entitynumber", "in", new String[]{attFileScheduleConfig.getPageNumber()});
        // For a key of 0 there is no schedule to load, so the log is filtered by entity number
        // alone.
        if (!HRObjectUtils.equals(primaryKeyValue,0L)) {
            DynamicObject schDy = BusinessDataServiceHelper.loadSingle(primaryKeyValue, entityId);
            qFilter.and(new QFilter("oplogickey", "=", String.valueOf(WTCDynamicObjectUtils.getBaseDataId(schDy, "attfileid"))));
        }
        listFilterParameter.setFilter(qFilter);
        lsp.setListFilterParameter(listFilterParameter);
        lsp.setCustomParam("caption", attFileScheduleConfig.getScheduleName());
        lsp.setCustomParam("appId", listShowParameter.getAppId());
        lsp.setCustomParam("formId", entityId);
        lsp.setCustomParam("pkId", primaryKeyValue);
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // With page id "abc" and key 55 the log page id is "abc_55", so repeated log views of one
        // schedule reuse one tab.
        lsp.setPageId(this.getView().getPageId() + "_" + primaryKeyValue);
        getView().showForm(lsp);
    }

    /**
     * Returns true when there is no focused row, telling the caller to stop.
     */
    private boolean checkSelectedRow(Object currRowPkId) {
        if (currRowPkId == null) {
            return true;
        }
        return false;
    }

    /**
     * Builds two schedule queries, each filtered to this archive and to the page's common schedule
     * filters and reading only ids; on a page without time history the valid query also leaves out
     * records that ended before today. Returns {all count, valid count}; a missing entry for the
     * archive counts as 0.
     */
    private int[] getAttachListSize(String listPage, Long attFileId, boolean isTimeHis) {
        QFilter validQFilter = new QFilter("attfileid", "=", attFileId);
        QFilter allQFilter = new QFilter("attfileid", "=", attFileId);
        List<QFilter> scheduleListFilter = AttFileFormUtils.getScheduleListFilter(getView(), null, listPage, getAppId());
        if (scheduleListFilter != null) {
            // Each common filter is ANDed onto both queries, so both counts share the same page
            // scope.
            scheduleListFilter.forEach(item -> {
                validQFilter.and(item);
                allQFilter.and(item);
            });
        }
        if (!isTimeHis) {
            // 非时间历史计划中已结束的记录为失效数据，不计入有效记录数
            validQFilter.and(new QFilter(AttFileScheduleConfig.getDateStrByPageNumber(false, listPage), ">=", WTCDateUtils.getZeroDate(new Date())));
        }

        AttFileScheduleConfig attFileScheduleConfig = AttFileScheduleConfig.getAttFileScheduleEnumByPageId(listPage);
        AttFileScheduleQueryParam validAttFileScheduleQueryParam = new AttFileScheduleQueryParam();
        AttFileScheduleQueryParam allAttFileScheduleQueryParam = new AttFileScheduleQueryParam();
        validAttFileScheduleQueryParam.setFileBoIdSet(Collections.singleton(attFileId));
        validAttFileScheduleQueryParam.setqFilter(validQFilter);
        validAttFileScheduleQueryParam.setProperties("id");
        allAttFileScheduleQueryParam.setFileBoIdSet(Collections.singleton(attFileId));
        allAttFileScheduleQueryParam.setqFilter(allQFilter);
        allAttFileScheduleQueryParam.setProperties("id");

        Map<Long, List<DynamicObject>> validMap = AttFileScheduleServiceImpl.getInstance().queryAttFileSchedule(attFileScheduleConfig, validAttFileScheduleQueryParam);
        Map<Long, List<DynamicObject>> allMap = AttFileScheduleServiceImpl.getInstance().queryAttFileSchedule(attFileScheduleConfig, allAttFileScheduleQueryParam);
        // If the all map holds four rows for the archive and the valid map has no entry, the
        // result is {4, 0}.
        return new int[]{allMap.get(attFileId) == null ? 0 : allMap.get(attFileId).size(), validMap.get(attFileId) == null ? 0 : validMap.get(attFileId).size()};
    }

    /**
     * A page counts as a single archive page whenever the join field gives a non-zero numeric id.
     */
    private boolean isSingleFileSchPage() {
        return getAttFileBoId() != 0L;
    }

    /**
     * The list's entity type id serves as the page id used to look up the schedule config, query
     * keys and date fields.
     */
    private String getEntityId() {
        return ((ListView) this.getView()).getEntityTypeId();
    }

}
