/*
 * A list plugin for attendance file versions. It shapes the list's columns and filters, limits
 * which versions are queried, and sends toolbar and row operations to the edit, add-version,
 * adjust, revise and history pages. When the list is embedded for one file, getAttFileId supplies
 * that file's id, and most handlers use it to block actions on a discarded file. Lists opened as
 * lookups skip nearly all of this through isLookUp. Revision runs in three steps: afterDoOperation
 * takes a mutex on the selected version, adjustShowForm validates it and opens the adjust page,
 * and closedCallBack releases the mutex when that page closes with action adjust. beforeBindData
 * registers the slide-out revise page config, which viewReviseRecord later opens.
 */
package kd.wtc.wtp.formplugin.web.attfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.New;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.wtc.wtbs.business.auth.WTCDataPermissionServiceImpl;
import kd.wtc.wtbs.business.history.service.WTCCommonHisService;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.business.web.DataBaseEditService;
import kd.wtc.wtbs.business.web.file.AttFileBusiness;
import kd.wtc.wtbs.business.web.file.AttFileQueryHelper;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.common.concurrent.WTCMutexHelper;
import kd.wtc.wtbs.common.concurrent.WTCMutexLockInfo;
import kd.wtc.wtbs.common.enums.AttFileScheduleConfig;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.his.ReviseLog;
import kd.wtc.wtbs.common.util.WTCCollectionIndexUtil;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCMaps;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtp.business.attfile.AttFileCheckService;
import kd.wtc.wtp.business.attfile.AttFileFormUtils;
import kd.wtc.wtp.business.attfile.AttFileServiceHelper;
import kd.wtc.wtp.business.attstateinfo.AttStateInfoService;
import kd.wtc.wtp.common.enums.FileGroupEnum;
import kd.wtc.wtp.common.kdstring.AttFileKDString;
import kd.wtc.wtp.common.model.attstateinfo.AttStateInfoBO;

/**
 * 档案基础信息列表插件
 *
 */
public final class AttFileBaseList extends HRDataBaseList {

    /**
     * Logger used only to record the result of the modify permission check in checkFileModifyPerm.
     */
    private static final Log log = LogFactory.getLog(AttFileBaseList.class);
    /**
     * Close-callback action id that makes closedCallBack reload the list; the detail form, the
     * add-version form and the edit form all return with it.
     */
    private static final String RELOAD_ACTION_ID = "reloadCloseCallBack";
    /**
     * Used as both the custom parameter key and its value: viewHisAuth sets it, and setFilter
     * switches to the non-current-version filter only when the parameter equals this string.
     */
    private static final String LIST_HIS_VIEW = "listHisView";
    private static final String SINGLEHISLIST = "singleHisList";
    /**
     * Key of the row operation column, which beforeCreateListColumns pins in place.
     */
    private static final String LISTOPERATIONCOLUMNAP_1 = "listoperationcolumnap1";
    /**
     * Operation key of the revise-record item. beforeDoOperation dispatches on it, and packageData
     * hides the item with this key per row.
     */
    private static final String REVISE_RECORD = "reviserecord";

    private static final String HIS_MODEL = "hisModel";

    /**
     * Pins the operation column and drops the usablestatus column unless the bill form is
     * wtp_attfilebase. The loop breaks at the operation column, so a usablestatus column is
     * removed only if it comes before that column.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // 查项单据不需要处理
        if (isLookUp()) {
            return;
        }
        Iterator<IListColumn> iterator = args.getListColumns().iterator();
        while (iterator.hasNext()) {
            IListColumn listColumn = iterator.next();
            if (LISTOPERATIONCOLUMNAP_1.equals(listColumn.getListFieldKey())) {
                listColumn.setFixed(true);
                break;
            }
            if ("usablestatus".equals(listColumn.getListFieldKey())
                    && !"wtp_attfilebase".equals(((ListView) this.getView()).getBillFormId())) {
                // Removing through the iterator lets the live column list be changed while it is
                // being walked, without a ConcurrentModificationException.
                iterator.remove();
            }
        }
    }

    /**
     * Applies the same usablestatus rule to the common filter panel: the field is removed for
     * every bill form except wtp_attfilebase. The org name filter starts with no default value.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // 过滤掉多余的【有效状态】字段
        Iterator<FilterColumn> iterator = args.getCommonFilterColumns().iterator();
        while (iterator.hasNext()) {
            final FilterColumn column = iterator.next();
            final String fieldName = column.getFieldName();
            if ("usablestatus".equals(fieldName)
                    && !"wtp_attfilebase".equals(((ListView) this.getView()).getBillFormId())) {
                iterator.remove();
                // continue skips the org-name check for a column that was just removed.
                continue;
            }
            if ("org.name".equals(fieldName)) {
                column.setDefaultValue(null);
            }
        }
    }

    /**
     * Runs for each cell while rows are packaged, but acts only on the operation column of the
     * wtp_attfilebase_mod_ly form. It hides the revise-record item for versions without a
     * qualifying revise log. It hides edit and revisefile when the row's file is discarded.
     */
    public void packageData(PackageDataEvent evt) {
        String key = ((ColumnDesc) evt.getSource()).getKey();
        if (LISTOPERATIONCOLUMNAP_1.equals(key)
                && "wtp_attfilebase_mod_ly".equalsIgnoreCase(((ListView) getView()).getBillFormId())) {
            Long pkId = WTCDynamicObjectUtils.getBaseDataId(evt.getRowData(), "id");
            long attFileId = getAttFileId();
            // The per-version flag map is cached in the view's custom parameters under
            // college_reviseRecord, so revise logs are fetched for the first row and reused for
            // later rows. A null or empty map counts as not cached and is rebuilt.
            Object reviseRecordValue = this.getView().getFormShowParameter().getCustomParams()
                    .get("college_reviseRecord");
            if (reviseRecordValue == null || WTCMaps.isEmpty((Map) reviseRecordValue)) {
                // Logs are fetched by the embedded file id, so every version row of that file is
                // checked against the same map.
                List<ReviseLog> reviseLogs = AttFileFormUtils.obtainReviseRecordByBoId(attFileId);
                Map<Long, Integer> countMap = new HashMap<>(8);
                if (WTCCollections.isNotEmpty(reviseLogs)) {
                    for (ReviseLog reviseLog : reviseLogs) {
                        Long versionId = reviseLog.getOpObjId();
                        Integer reviseFlag = countMap.get(versionId);
                        // A 1 is final: once any log for a version has modify content, later logs
                        // cannot set it back to 0. Example: logs for version 7 with contents "x",
                        // null, "y" give 1, then the others are skipped, so version 7 ends at 1
                        // and keeps its revise-record item.
                        if (reviseFlag != null && reviseFlag == 1) {
                            continue;
                        }
                        fillMap(countMap, reviseLog, versionId);
                    }
                }
                Integer reviseFlag = countMap.get(pkId);
                // A version with no log, or with a 0 flag, loses the revise-record item.
                if (reviseFlag == null || reviseFlag == 0) {
                    fillColItemVisible(evt, REVISE_RECORD);
                }
                // The map is stored even when empty; an empty map fails the cache check above and
                // is rebuilt on the next row.
                this.getView().getFormShowParameter().setCustomParam("college_reviseRecord", countMap);
            } else {
                // Cached branch, same rule: a missing key or a 0 hides the revise-record item.
                Object object = this.getView().getFormShowParameter().getCustomParams().get("college_reviseRecord");
                if (object instanceof Map) {
                    Map<Long, Integer> countMap = (Map) object;
                    Integer opInt = countMap.get(pkId);
                    if (null == opInt) {
                        fillColItemVisible(evt, REVISE_RECORD);
                    } else if (opInt == 0) {
                        fillColItemVisible(evt, REVISE_RECORD);
                    }
                }
            }
            // 如果这个版本的 档案是已废弃的话，则操作栏的 编辑和修订不可见
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("wtp_attfilebase");
            Long boid = hrBaseServiceHelper.loadSingle(pkId).getLong("boid");
            // A non-empty result means the file is discarded; here the text is used only as a flag
            // and is not shown.
            String discardResultStr = AttFileFormUtils.checkAttFileIsDiscard(boid);
            if (HRStringUtils.isNotEmpty(discardResultStr)) {
                fillColItemVisible(evt, "edit");
                fillColItemVisible(evt, "revisefile");
            }
        }
    }

    /**
     * Stores 1 when the log has modify content and 0 when the content is null; the caller decides
     * whether an existing entry may be overwritten.
     */
    private void fillMap(Map<Long, Integer> countMap, ReviseLog reviseLog, Long versionId) {
        String modifyContent = reviseLog.getModifyContent();
        countMap.put(versionId, modifyContent == null ? 0 : 1);
    }

    /**
     * An operation column's formatted value is its list of items. Only the first item with a
     * matching operation key is hidden, and a formatted value that is not a list is left
     * unchanged.
     */
    private void fillColItemVisible(PackageDataEvent evt, String item) {
        Object formatValue = evt.getFormatValue();
        if (formatValue instanceof List) {
            List<OperationColItem> operationColItems = (List) formatValue;
            // 找到对应的操作项并设置为不可见
            if (!CollectionUtils.isEmpty(operationColItems)) {
                for (OperationColItem colItem : operationColItems) {
                    if (item.equals(colItem.getOperationKey())) {
                        colItem.setVisible(false);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Adds version and authorization filters by picking one of three cases in order: an embedded
     * single file, the history view, or the normal list. Each case joins a history-version
     * condition with AttFileQueryHelper's authorization filter, built from the app id and the
     * custom parameters.
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        if (isLookUp()) { // 查项单据不需要处理
            return;
        }
        // 嵌入单个档案时: 剔除临时版本，查询非当前版本的数据
        if (getAttFileId() != 0) {
            QFilter qFilter = WTCHisServiceHelper
                    .statusNotInQFilter("datastatus", new String[] {HisModelDataStatusEnum.TEMP.getStatus()});
            qFilter.and(WTCHisServiceHelper.isCurrentVersion(false));
            qFilter.and(AttFileQueryHelper.getAttFileAuthQFilter(getView().getFormShowParameter().getAppId(),
                    getView().getFormShowParameter().getCustomParams()));
            event.getQFilters().add(qFilter);
            // With the main-org filter cleared, only the added filters decide which versions of
            // the embedded file appear.
            event.setMainOrgQFilter(null);
            return;
        }
        // History view opened by viewHisAuth. The id != 0 condition only serves as a QFilter to
        // chain the other conditions onto.
        if (LIST_HIS_VIEW.equals(getView().getFormShowParameter().getCustomParam(LIST_HIS_VIEW))) {
            // 档案历史视图取非当前版本的数据
            QFilter qFilter = new QFilter("id", "!=", 0);
            qFilter.and(WTCHisServiceHelper.isCurrentVersion(false));
            qFilter.and(AttFileQueryHelper.getAttFileAuthQFilter(getView().getFormShowParameter().getAppId(),
                    getView().getFormShowParameter().getCustomParams()));
            event.getQFilters().add(qFilter);
            return;
        }
        // Default case: only current versions, limited by authorization.
        List<QFilter> qFilters = event.getQFilters();
        // 查询当前版本数据
        qFilters.add(WTCHisServiceHelper.isCurrentVersion(true)
                .and(AttFileQueryHelper.getAttFileAuthQFilter(getView().getFormShowParameter().getAppId(),
                        getView().getFormShowParameter().getCustomParams())));
    }

    /**
     * When the employee-group name column is filtered, groups are limited to the business fields
     * returned by getAuthEmpGroupType.
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        if ("empgroup.name".equals(fieldName)) {
            List<QFilter> qFilters = args.getQFilters();
            qFilters.add(new QFilter("bussinessfield", "in", AttFileServiceHelper.getInstance().getAuthEmpGroupType()));
        }
    }

    /**
     * Applies the same business-field limit to the F7 picker of the employee-group filter, whether
     * it is keyed by id or by name.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        if (isLookUp()) { // 查项单据不需要处理
            return;
        }
        // 人员组 附加业务领域的条件
        String fieldName = args.getFieldName();
        if ("empgroup.id".equals(fieldName) || "empgroup.name".equals(fieldName)) {
            List<QFilter> qfilters = args.getQfilters();
            // If the event has no filter list, there is nothing to append to, so the picker is
            // left as is.
            if (qfilters == null) {
                return;
            }
            qfilters.add(new QFilter("bussinessfield", "in", AttFileServiceHelper.getInstance().getAuthEmpGroupType()));
        }
    }

    /**
     * Registers the slide-out revise page before data binding, then hides two toolbar items if the
     * embedded file is discarded. Without an embedded file, getAttFileId gives 0 and the discard
     * check runs with that id.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        initReviseForm();
        // 如果这个版本的 档案是已废弃的话，则隐藏对应的工具栏按钮
        String discardResultStr = AttFileFormUtils.checkAttFileIsDiscard(getAttFileId());
        if (HRStringUtils.isNotEmpty(discardResultStr)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"baritemap2", "bar_adjust"});
        }

    }

    /**
     * Sends the client a setSlideBillFormId action. It sets up wtp_revisepage to slide in from the
     * right, 82px below the top, with its height reduced by the same 82px. A later showSlideBill
     * action in viewReviseRecord then only has to pass data parameters.
     */
    private void initReviseForm() {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        // 打开配置
        Map<String, Object> map = new HashMap<>(1);
        // 右侧边打开
        map.put("direction", "right");
        map.put("formId", "wtp_revisepage");
        // 全新设计
        map.put("visualStyle", "newDesign");
        // 距离顶部的空间
        Map<String, Object> offset = new HashMap<>();
        offset.put("top", 82);
        map.put("offsetInAllDC", offset);
        // 样式
        Map<String, Object> style = new HashMap<>();
        style.put("borderRadius", "2px");
        style.put("boxShadow", "0px 9px 24px 6px rgb(0 0 0 / 10%)");
        style.put("height", "calc(100% - 82px)");
        map.put("style", style);

        proxy.addAction("setSlideBillFormId", map);
    }

    /**
     * Replaces the default hyperlink on textname. The focused version is reloaded with its status:
     * a discarded version is refused with an error, and any other opens the file detail form with
     * the reload callback. A version that the query does not find is not refused and still opens
     * the detail form.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if (isLookUp()) { // 查项单据不需要处理
            return;
        }
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if (HRStringUtils.equals("textname", fieldName)) {
            // Cancelling first stops the platform from opening its own form, whichever branch
            // follows.
            args.setCancel(true);
            IListView listview = (IListView) this.getView();
            DynamicObject attFileDy = AttFileQueryServiceImpl.getInstance().queryOneAttFile("datastatus, id, boid",
                    listview.getFocusRowPkId());
            if (attFileDy != null
                    && HisModelDataStatusEnum.DISCARDED.getStatus().equals(attFileDy.getString("datastatus"))) {
                getView()
                        .showErrorNotification(
                                ResManager.loadKDString("所选版本的状态“已废弃”，不可查看。",
                                        "AttfileBaseList_01", "wtc-wtp-formplugin",
                                        new Object[0]));
                return;
            }
            AttFileBusiness.showAttFileDetailForm(this.getView(), this, RELOAD_ACTION_ID, listview.getFocusRowPkId());
        }
    }

    /**
     * Handles pages that close back into this list, by action id. The detail and import pages
     * reload the list. adjust refreshes the parent's person header and releases the revise mutex.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (isLookUp()) { // 查项单据不需要处理
            return;
        }
        String actionId = closedCallBackEvent.getActionId();
        if (HRStringUtils.isNotEmpty(actionId)) {
            switch (actionId) {
                case RELOAD_ACTION_ID:
                case "importattfile":
                    reload();
                    break;
                case "adjust":
                    // When embedded, the parent view holds the file id as currentObjectPKId. The
                    // header is rebuilt from the file's empposorgrel id and pushed to the client
                    // with sendFormAction.
                    IFormView iFormView = this.getView().getParentView();
                    if (iFormView != null) {
                        String attFileId = (String) iFormView.getFormShowParameter().getCustomParam("currentObjectPKId");
                        if (WTCStringUtils.isNotEmpty(attFileId)) {
                            Long attFileIdLong = Long.valueOf(attFileId);
                            HRBaseServiceHelper fileService = new HRBaseServiceHelper("wtp_attfilebase");
                            DynamicObject file = fileService.queryOriginalOne("empposorgrel.id", attFileIdLong);
                            AttFileFormUtils.openFileHeader(iFormView, file.getLong("empposorgrel.id"), attFileIdLong,
                                    "personheader");
                            this.getView().sendFormAction(iFormView);
                        }
                    }
                    // Releases the revisefile lock that afterDoOperation took, keyed by the first
                    // selected row's primary key as a string. This runs whether the adjust page
                    // was opened for adjust or for revisefile.
                    ListSelectedRowCollection selectedRows = this.getSelectedRows();
                    ListSelectedRow selectedRow = WTCCollectionIndexUtil.getEleFromList(selectedRows, 0).orElse(null);
                    if (selectedRow != null && selectedRow.getPrimaryKeyValue() != null) {
                        Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
                        WTCMutexHelper.release("wtp_attfilebase", "revisefile",
                                String.valueOf(primaryKeyValue));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Bill forms opened from the list go to a new main tab, with this list as their parent page.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent event) {
        if (isLookUp()) { // 查项单据不需要处理
            return;
        }
        BillShowParameter parameter = event.getParameter();
        // 父页面ID
        parameter.setParentPageId(this.getView().getPageId());
        // 在新标签页中打开
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    }

    /**
     * Blocks edit, addversion, adjust and revisefile when the embedded file is discarded, shows
     * the discard message, then dispatches the handled keys. new is pointed at the
     * wtp_attfilebase_add_ly form, and other keys keep their default handling.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (isLookUp()) { // 查项单据不需要处理
            return;
        }
        FormOperate operate = (FormOperate) args.getSource();
        String opKey = operate.getOperateKey();
        if ("edit".equals(opKey) || "addversion".equals(opKey)
                || "adjust".equals(opKey) || "revisefile".equals(opKey)) {
            // 如果这个版本的 档案是已废弃的话，则不允许执行这些操作
            String discardResultStr = AttFileFormUtils.checkAttFileIsDiscard(getAttFileId());
            if (WTCStringUtils.isNotEmpty(discardResultStr)) {
                args.setCancel(true);
                this.getView().showErrorNotification(discardResultStr);
                return;
            }
        }
        if ("edit".equals(opKey)) {
            modifyOrEditOp(args, "edit");
        } else if ("addversion".equals(opKey)) {
            addVersionOp();
        } else if ("hisauthview".equals(opKey)) {
            viewHisAuth();
        } else if ("fileinfoview".equals(opKey)) {
            viewFileInfoGroup();
        } else if (REVISE_RECORD.equals(opKey)) {
            // 查看修订记录
            viewReviseRecord(args);
        } else if ("new".equals(opKey) && operate instanceof New) {
            // The instanceof guard keeps the cast from failing when the new key comes from another
            // operation type.
            New newOperate = (New) operate;
            newOperate.setViewBillFormId("wtp_attfilebase_add_ly");
        }
    }

    /**
     * After a successful discard, shows any message the operation left in option variable
     * rollbackFileOnly. After a successful adjust or revisefile, opens the adjust page, and
     * revisefile first locks the selected version. batchreviseview opens the batch-revise page as
     * a modal.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // 废弃成功后，如有提示信息则弹出
        if ("discard".equals(operateKey) && afterDoOperationEventArgs.getOperationResult() != null
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            FormOperate source = (FormOperate) afterDoOperationEventArgs.getSource();
            String msgTip = source.getOption().getVariables().get("rollbackFileOnly");
            if (WTCStringUtils.isNotEmpty(msgTip)) {
                this.getView().showConfirm(msgTip, MessageBoxOptions.OK);
            }
        }
        if (afterDoOperationEventArgs.getOperationResult() != null
                && afterDoOperationEventArgs.getOperationResult().isSuccess()
                && ("adjust".equals(operateKey) || "revisefile".equals(operateKey))) {
            if ("revisefile".equals(operateKey)) {
                ListSelectedRowCollection selectedRows = getSelectedRows();
                ListSelectedRow selectedRow =
                        WTCCollectionIndexUtil.getEleFromList(selectedRows, 0).orElse(null);
                if (selectedRow != null) {
                    Object primaryKey = selectedRow.getPrimaryKeyValue();
                    if (primaryKey != null) {
                        // Non-strict lock on entity and group wtp_attfilebase, operation
                        // revisefile and this version key. Both release calls use the same entity,
                        // operation and key string.
                        MutexLockInfo lockInfo = new MutexLockInfo();
                        lockInfo.setEntityNumber("wtp_attfilebase");
                        lockInfo.setDataObjId(String.valueOf(primaryKey));
                        lockInfo.setStrict(false);
                        lockInfo.setGroupId("wtp_attfilebase");
                        lockInfo.setOperationKey("revisefile");

                        StringBuilder stringBuilder = new StringBuilder();
                        // The key goes into the view's custom parameters before the lock attempt,
                        // so it is stored even if the lock is refused.
                        this.getView().getFormShowParameter().getCustomParams().put("primaryKey",
                                String.valueOf(primaryKey));
                        // The StringBuilder collects the reason when the lock is refused, and that
                        // text becomes the error shown below.
                        WTCMutexLockInfo info = new WTCMutexLockInfo(this.getView(), lockInfo, stringBuilder);
                        boolean require = WTCMutexHelper.require(info);
                        // If the lock is refused, the adjust page is not opened.
                        if (!require) {
                            this.getView().showErrorNotification(stringBuilder.toString());
                            return;
                        }
                    }
                }
            }
            adjustShowForm(operateKey);
        } else if ("batchreviseview".equals(operateKey)) {
            final FormShowParameter batchReviseShowParameter = new FormShowParameter();
            batchReviseShowParameter.setFormId("wtp_filebatchrevise");
            batchReviseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The close action id wtp_filebatchrevise matches no case in closedCallBack, so
            // closing this page falls to the default branch and does not reload the list.
            batchReviseShowParameter.setCloseCallBack(new CloseCallBack(this, "wtp_filebatchrevise"));
            batchReviseShowParameter.setParentPageId(this.getView().getPageId());
            this.getView().showForm(batchReviseShowParameter);
        }
    }

    /**
     * 查看修订记录
     *
     * @param args 操作前事件参数
     */
    private void viewReviseRecord(BeforeDoOperationEventArgs args) {
        // 修订记录使用侧滑页面来展示
        args.setCancel(true);
        // Cancels the default operation and opens wtp_revisepage as a slide-out, using the config
        // that initReviseForm registered. The first selected version is loaded to get its boid,
        // and entity, boid and pkId are passed as parameters. With no selection, nothing is shown.
        ListSelectedRowCollection coll = args.getListSelectedData();
        if (kd.wtc.wtbs.common.util.third.util.CollectionUtils.isEmpty(coll)) {
            return;
        }
        String billFormId = ((ListView) this.getView()).getBillFormId();
        String pkId = String.valueOf(coll.get(0).getPrimaryKeyValue());
        String boId = String
                .valueOf(new HRBaseServiceHelper("wtp_attfilebase").loadSingle(pkId).get("boid"));

        Map<String, Object> proxyParams = Maps.newLinkedHashMapWithExpectedSize(8);
        proxyParams.put("formId", "wtp_revisepage");
        // 自定义参数
        Map<String, Object> params = Maps.newLinkedHashMapWithExpectedSize(8);
        params.put("entity", billFormId);
        params.put("boid", boId);
        params.put("pkId", pkId);
        proxyParams.put("params", params);
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.addAction("showSlideBill", proxyParams);
    }

    /**
     * 查看档案信息维护
     */
    private void viewFileInfoGroup() {
        // FileGroupEnum.of maps the bill form id to a file group; its page id is used both for the
        // permission check and as the form to open.
        ListView view = (ListView) getView();
        String billFormId = view.getBillFormId();

        FileGroupEnum fileGroupEnum = FileGroupEnum.of(billFormId);
        String appNumber = getView().getFormShowParameter().getCheckRightAppId();
        // Checks one fixed permission item for the current user in the check-right app. Without
        // it, an error is shown and nothing opens.
        boolean hasPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                appNumber,
                fileGroupEnum.getPageId(), "47150e89000000ac");
        if (!hasPerm) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("无档案信息维护权限，请联系管理员。",
                            "AttFileBaseList_5", "wtc-wtp-formplugin",
                            new Object[] {}));
            return;
        }

        FormShowParameter formShowParameter =
                DataBaseEditService.getFormShowParameter(fileGroupEnum.getPageId(), ShowType.MainNewTabPage);
        // 自定义参数
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        customParams.put("wtbs_entitytype_id", fileGroupEnum.getId());
        customParams.put("currentRelatePage", AttFileScheduleConfig.WS.getPageNumber());
        customParams.put("appName", appNumber);
        customParams.put("is_show_top_common_search", Boolean.TRUE);
        customParams.put("isShowTitle", Boolean.TRUE);
        formShowParameter.setCustomParams(customParams);

        // 子标签页ID
        formShowParameter.setPageId(RequestContext.getOrCreate().getGlobalSessionId() + "fileinfoview" + billFormId);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 打开历史授权视图
     *
     */
    private void viewHisAuth() {
        // Opens the group's history page as a list with wtp_fileorgtreelist in a new tab, under a
        // page id fixed per session and bill form.
        FileGroupEnum fileGroupEnum = FileGroupEnum.of(((ListView) this.getView()).getBillFormId());
        ListShowParameter listShowParameter = DataBaseEditService.getListShowParameter(fileGroupEnum.getHisPageId(),
                "wtp_fileorgtreelist", ShowType.MainNewTabPage);
        listShowParameter.setParentPageId(this.getView().getPageId());
        ListView view = (ListView) getView();
        String billFormId = view.getBillFormId();
        listShowParameter.setPageId(RequestContext.getOrCreate().getGlobalSessionId() + "hisauthview" + billFormId);
        // 指定打开的是什么视图
        listShowParameter.setCustomParam(LIST_HIS_VIEW, LIST_HIS_VIEW);
        listShowParameter.setHasRight(true);
        this.getView().showForm(listShowParameter);
    }

    private void addVersionOp() {
        // checkFileModifyPerm returns true when permission is missing, after showing the error, so
        // true here means stop. With no key, only the permission item is checked and data rules
        // are not applied.
        boolean noPerm = checkFileModifyPerm(null);
        if (noPerm) {
            return;
        }

        // Opens the modification form for the embedded file id in edit status. The show type
        // passed here is replaced by the 960x556 modal OpenStyle set below.
        BillShowParameter addVersionShowParameter = DataBaseEditService.getBillShowParameter("wtp_attfilebase_mod_ly",
                ShowType.MainNewTabPage, getAttFileId());
        // Closing this form reloads the list through closedCallBack.
        addVersionShowParameter.setCloseCallBack(new CloseCallBack(this, RELOAD_ACTION_ID));
        DataBaseEditService.setListDefaultWidthAndHeight(addVersionShowParameter);
        addVersionShowParameter.setCustomParam("operation", "addversion");
        addVersionShowParameter.setParentPageId(this.getView().getPageId());
        addVersionShowParameter
                .setCaption(ResManager.loadKDString("添加档案信息", "AttFileBaseList_4", "wtc-wtp-formplugin",
                        new Object[0]));
        OpenStyle style = new OpenStyle();
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("960px");
        cssValue.setHeight("556px");
        style.setInlineStyleCss(cssValue);
        style.setShowType(ShowType.Modal);
        addVersionShowParameter.setStatus(OperationStatus.EDIT);
        addVersionShowParameter.setBillStatus(BillOperationStatus.EDIT);
        addVersionShowParameter.setOpenStyle(style);
        this.getView().showForm(addVersionShowParameter);
    }

    /**
     * Cancels the platform edit and opens wtp_attfilebase_mod_ly instead. It checks, in order,
     * that exactly one row is selected, that the user has data-rule permission on the focused
     * version, and that the version's status allows editing. Each failed check stops with its own
     * message.
     */
    private void modifyOrEditOp(BeforeDoOperationEventArgs args, String opKey) {
        args.setCancel(true);
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        if (listSelectedData == null || listSelectedData.size() == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。",
                            "AttFileBaseList_1", "wtc-wtp-formplugin",
                            new Object[0]));
            return;
        } else if (listSelectedData.size() > 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("不支持选中多条数据，请重新选择。",
                            "AttFileBaseList_2", "wtc-wtp-formplugin",
                            new Object[0]));
            return;
        }
        FormOperate operate = (FormOperate) args.getSource();
        // The version key comes from the focused row, not from the selected row.
        ListSelectedRow focusRow = operate.getListFocusRow();
        Object primaryKeyValue = focusRow.getPrimaryKeyValue();

        boolean noPerm = checkFileModifyPerm(primaryKeyValue);
        if (noPerm) {
            return;
        }

        // attfileid carries the chosen version, and boid carries the embedded file id from
        // getAttFileId.
        long attfileBoId = getAttFileId();

        BillShowParameter modifyFileShowParameter = DataBaseEditService
                .getBillShowParameter("wtp_attfilebase_mod_ly",
                        ShowType.MainNewTabPage, attfileBoId);
        modifyFileShowParameter.setCustomParam("attfileid", primaryKeyValue);
        modifyFileShowParameter.setCustomParam("boid", attfileBoId);
        // 操作
        modifyFileShowParameter.setCustomParam("operation", opKey);

        if (primaryKeyValue != null) {
            HRBaseServiceHelper file = new HRBaseServiceHelper("wtp_attfilebase");
            DynamicObject selectDy = file.queryOriginalOne(
                    "datastatus", primaryKeyValue);
            String dataStatus = selectDy.getString("datastatus");
            // Only statuses in getEffectDataStatus may be edited; any other status stops with an
            // error before the form opens.
            if (!WTCCommonHisService.getEffectDataStatus().contains(dataStatus)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("只能编辑“已生效“、“待生效”状态的数据。",
                                "AttFileBaseList_3", "wtc-wtp-formplugin",
                                new Object[0]));
                return;
            }
        }

        modifyFileShowParameter.setCloseCallBack(new CloseCallBack(this, RELOAD_ACTION_ID));
        modifyFileShowParameter.setStatus(OperationStatus.EDIT);
        modifyFileShowParameter.setBillStatus(BillOperationStatus.EDIT);
        // Same 960x556 modal style as addVersionOp.
        OpenStyle style = new OpenStyle();
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("960px");
        cssValue.setHeight("556px");
        style.setInlineStyleCss(cssValue);
        style.setShowType(ShowType.Modal);
        modifyFileShowParameter.setOpenStyle(style);
        // 父页面ID
        modifyFileShowParameter.setParentPageId(this.getView().getPageId());
        this.getView().showForm(modifyFileShowParameter);
    }

    /**
     * Builds the adjust page parameters for both adjust and revisefile. The boid comes from the
     * first of all rows currently in the list, not from the selection. If there is no row or no
     * file, nothing opens.
     */
    private void adjustShowForm(String opKey) {
        final FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("wtp_attfilebaseadjust");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 这里调用设置回调函数
        showParameter.setCloseCallBack(new CloseCallBack(this, "adjust"));

        ListView view = (ListView) this.getView();
        DynamicObject dy = queryFirstRowAttFile(view.getCurrentListAllRowCollection());
        if (null == dy) {
            return;
        }
        Map<String, Object> map = new HashMap<>(8);
        Long boId = dy.getLong("boid");

        if ("adjust".equals(opKey)) {
            // checkAdjustShow returns messages per boid. All messages are joined with newlines
            // into one confirm box, and the page does not open. Example: two messages for the boid
            // become a two-line dialog.
            Map<Long, List<String>> showErrMap = AttFileCheckService.getInstance()
                    .checkAdjustShow(Collections.singletonList(boId));
            if (showErrMap != null && showErrMap.size() > 0) {
                List<String> errMsgList = new ArrayList<>(10);
                showErrMap.values().forEach(errMsgList::addAll);
                String errMsg = String.join("\n", errMsgList);
                this.getView().showConfirm(errMsg, MessageBoxOptions.OK);
                return;
            }
            map.put("cache_type", "adjust");
        } else if ("revisefile".equals(opKey)) {
            ListSelectedRowCollection selectedRows = getSelectedRows();
            // With no selection, none of the version keys are set, but the page still opens with
            // cache_boid.
            if (WTCCollections.isNotEmpty(selectedRows)) {
                Object keyValue = selectedRows.get(0).getPrimaryKeyValue();
                // reviseFileValidator returns true on failure, so true means stop. The lock is
                // released here because the page whose close would release it never opens.
                boolean validateFailed = reviseFileValidator(keyValue);
                if (validateFailed) {
                    WTCMutexHelper.release("wtp_attfilebase", "revisefile",
                            String.valueOf(keyValue));
                    return;
                }
                map.put("selectattfileversionid", keyValue);
                map.put("cache_type", "revisefile");
                map.put("operation", "revisefile");
                map.put("primaryKey", String.valueOf(keyValue));
            }
        }
        // cache_boid is set for every opKey that reaches this point.
        map.put("cache_boid", boId);
        showParameter.setCustomParams(map);// 自定义参数

        this.getView().showForm(showParameter);
    }

    /**
     * 档案修订校验
     *
     * @param keyValue 选中的数据id
     * @return true 校验失败 false 校验成功
     */
    private boolean reviseFileValidator(Object keyValue) {
        // Loads the version's status, boid and employment start date. A version that is not found
        // passes.
        DynamicObject attFileDy = AttFileQueryServiceImpl.getInstance()
                .queryOneAttFile("empposorgrel.startdate, datastatus, id, boid", keyValue);
        if (attFileDy != null) {
            // 校验该档案
            String dataStatus = attFileDy.getString("datastatus");
            if (HisModelDataStatusEnum.DISCARDED.getStatus().equals(dataStatus)) {
                this.getView().showTipNotification(AttFileKDString.getAdjustDiscardVersionTips());
                return true;
            }
            // The WTC parameter kd.wtc.wtp.attfile.isCloseAdjustCheck defaults to "false". Only
            // the exact string "false" turns on the settlement check, so any other value skips it.
            String isCloseAdjustCheck = WTCAppContextHelper.getWTCParams()
                    .getString("kd.wtc.wtp.attfile.isCloseAdjustCheck", "false");
            // 未关闭修订校验时，校验档案是否已结算
            if ("false".equals(isCloseAdjustCheck)) {
                List<AttStateInfoBO> attStateInfoBOList = AttStateInfoService.getInstance()
                        .queryAttStateInfoByBoid(
                                Lists.newArrayList(attFileDy.getLong("boid")));
                if (WTCCollections.isNotEmpty(attStateInfoBOList)) {
                    Date empStartDate = attFileDy.getDate("empposorgrel.startdate");
                    // Only the first state record for the boid is compared.
                    AttStateInfoBO stateInfoBO = attStateInfoBOList.get(0);
                    Date lockTo = stateInfoBO.getLockTo();
                    if (lockTo != null) {
                        if (empStartDate != null) {
                            // 生效日期早于或等于结算日期的档案就提示出来
                            if (empStartDate.compareTo(lockTo) <= 0) {
                                this.getView().showTipNotification(
                                        AttFileKDString.getAdjustHaveBeenSettledTips());
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the file row, holding only boid, for the first list row's primary key. It returns
     * null at each step that finds nothing: no rows, a null row, a null key or no file. The key is
     * cast to Long, so a key of another type throws ClassCastException.
     */
    private DynamicObject queryFirstRowAttFile(ListSelectedRowCollection allCols) {
        if (kd.wtc.wtbs.common.util.third.util.CollectionUtils.isEmpty(allCols)) {
            return null;
        }
        ListSelectedRow row = allCols.get(0);

        if (null == row) {
            return null;
        }
        Long pkId = (Long) row.getPrimaryKeyValue();
        if (null == pkId) {
            return null;
        }

        return AttFileQueryServiceImpl.getInstance().queryOneAttFile("boid",
                pkId);
    }

    /**
     * Returns true when the user lacks modify permission, after showing an error; false means
     * allowed. The file group comes from the app id. With no key, only the permission item is
     * checked for the user. With a key, that version must also match the user's data rules,
     * through a filter on id.
     */
    private boolean checkFileModifyPerm(Object primaryKeyValue) {
        String appId = this.getView().getFormShowParameter().getAppId();
        FileGroupEnum fileGroupEnum = FileGroupEnum.getEnumByAppId(appId);
        boolean hasEditPerm;
        if (primaryKeyValue == null) {
            hasEditPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId,
                    fileGroupEnum.getFilePageId(), "4715a0df000000ac");
        } else {
            // 构建查询条件
            QFilter[] qFilters = {new QFilter("id", "=", primaryKeyValue)};
            hasEditPerm = WTCDataPermissionServiceImpl.getInstance().checkPermissionAndMatchDataRule(appId,
                    fileGroupEnum.getFilePageId(), "4715a0df000000ac",
                    qFilters, null);
        }
        log.info("”档案“的“修改”权限:{}", hasEditPerm);
        if (!hasEditPerm) {
            // The message names attendance files for the ATT group and holiday files for any other
            // group.
            if (FileGroupEnum.ATT == fileGroupEnum) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("没有“日常考勤>考勤档案”的“修改”权限，请核实授权。",
                                "AttFileBaseList_0", "wtc-wtp-formplugin",
                                new Object[0]));
            } else {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("没有“假期档案”的“修改”权限，请联系管理员。",
                                "AttFileBaseList_6", "wtc-wtp-formplugin",
                                new Object[0]));
            }
            return true;
        }
        return false;
    }

    @Override
    public void beforeCreateListDataProvider(kd.bos.form.events.BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // 查项单据按缓存的查询结果分页取数
        if (isLookUp()) {
            args.setListDataProvider(new AttFileBaseF7ListProvider(new kd.wtc.wtbs.common.util.WTCPageCache(getView())));
        }
    }

    /**
     * 是否查项单据
     *
     * @return 是否以查找方式打开的列表
     */
    private boolean isLookUp() {
        // True when the list was opened as a lookup picker. The cast expects the view to have been
        // shown with a ListShowParameter.
        return ((ListShowParameter) getView().getFormShowParameter()).isLookUp();
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
    }

    /**
     * Reads the embedded join value; an absent or non-numeric value gives 0, which the filter and
     * dispatch code treat as not embedded. Example: "123" gives 123, and "12a" gives 0.
     */
    private long getAttFileId() {
        Object attFileId = this.getView().getFormShowParameter().getCustomParams().get("embedform_joinfieldvalue");
        return attFileId == null || !StringUtils.isNumeric(attFileId.toString()) ? 0L : Long.parseLong(String.valueOf(attFileId));
    }

}
