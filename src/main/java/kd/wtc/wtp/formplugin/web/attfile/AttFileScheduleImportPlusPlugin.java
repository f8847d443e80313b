/*
 * Imports schedule rows that are tied to attendance files. The start page passes the permission
 * app id and the list's bill form id on as JSON extension parameters, and afterInitContext sets
 * tuning values from WTC parameters. Before validation, dates are filled and rows are matched to
 * files; for the "new" import type, a row that gives only a person number with exactly one file
 * gets that file as an object. A custom validator then logs rows whose person number is ambiguous
 * or unmatched. Before the operation runs, the context's import type picks the path: "new" copies
 * org and dates from current files, while "updateandnew" resets schedule start dates.
 */
package kd.wtc.wtp.formplugin.web.attfile;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.dto.ImptPluginContext;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.AfterInitContextArgs;
import kd.hr.impt.common.plugin.AfterLoadEntityEventArgs;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.AfterParseBillDataEventArgs;
import kd.hr.impt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.wtc.wtbs.business.bill.BillImportMatchAttFileService;
import kd.wtc.wtbs.business.bill.BillUnifyKDStringHelper;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.common.enums.AttFileScheduleConfig;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtbs.common.util.third.util.CollectionUtils;
import kd.wtc.wtp.business.attfile.AttFileFormUtils;
import kd.wtc.wtp.business.attfile.schedule.AttFileScheduleImportPreService;
import kd.wtc.wtp.formplugin.web.attfile.util.AttFileImportPlusUtil;

/**
 * 档期导入（新版）事件插件类
 */
public class AttFileScheduleImportPlusPlugin extends HRDataBaseList implements HRImportPlugin {

    /**
     * Written to only by celUpdate, to trace its start and end.
     */
    private static final Log LOG = LogFactory.getLog(AttFileScheduleImportPlusPlugin.class);
    /**
     * Key in the extension-parameter map that holds the bill form id of a list view.
     */
    public static final String FORM_ID = "formId";
    /**
     * Import-type values compared against the context's import type to choose the new or the
     * update-and-new path.
     */
    public static final String NEW = "new";
    public static final String UPDATE_AND_NEW = "updateandnew";


    /**
     * The view is looked up by page id in the current session; when none is found, no extension
     * parameters are set, but model selection is still turned off.
     */
    @Override
    public void afterLoadStartPage(AfterLoadStartPageEventArgs args) {
        HRImportPlugin.super.afterLoadStartPage(args);
        IFormView view = SessionManager.getCurrent().getView(args.getPageId());
        if (view != null) {
            Map<String, String> map = new HashMap<>(16);
            map.put("checkRightAppId", view.getFormShowParameter().getCheckRightAppId());
            // Only list views carry a bill form id, so other forms send a map holding just
            // checkRightAppId.
            if (view.getFormShowParameter() instanceof ListShowParameter) {
                map.put(FORM_ID, ((ListShowParameter) view.getFormShowParameter()).getBillFormId());
            }
            args.setExtParams(SerializationUtils.toJsonString(map));
        }

        //选择改为文本形式
        args.setEnableSelectModelView(false);
        args.setEnableSelectModelItem(false);
    }

    /**
     * Date filling and matching run before the import-type branch, so every type's rows pass
     * through them.
     */
    @Override
    public void beforeValidate(BeforeValidateEventArgs args) {
        AttFileScheduleImportPreService service = new AttFileScheduleImportPreService();
        service.fillDateIfAbsent(args);
        // The matcher is built with the person number, start date and attfileid field keys and
        // gets a null log here; the custom validator repeats the same call with the real
        // ImportLog.
        BillImportMatchAttFileService matchAttFileService = new BillImportMatchAttFileService("personnumber", "startdate", "attfileid", "");
        matchAttFileService.setSourceDataAttFileNumForScheduleImport(args.getBillDatas(), null);

        // Update-and-new rows skip the single-file fill below and only get their import operation
        // and schedule org reset.
        if (UPDATE_AND_NEW.equals(args.getContext().getImporttype())) {
            //字段更新新增：重置导入操作及排期组织
            AttFileFormUtils.resetImportOpAndScheduleOrgID(args.getBillDatas());
        } else {
            //工号-档案编号
            Map<String, List<String>> attByNumber = AttFileImportPlusUtil.getAttByNumber(args.getBillDatas());
            for (ImportBillData importBillData : args.getBillDatas()) {
                JSONObject data = importBillData.getData();
//                数据是否为空
                if (data == null || null == data.get(importBillData.getMainEntityId())) {
                    continue;
                } else {
                    JSONObject rowData = data.getJSONObject(importBillData.getMainEntityId());
//                    若档案编号字段为对象类型，并且填了加带number的对象，则不做处理
                    if ((rowData.containsKey("attfileid") && rowData.get("attfileid") instanceof JSONObject && null != rowData.getJSONObject("attfileid").getString("number"))||
                    //若员工编号和生效日期都有值，说明已经精准找到了，不做下面的处理
                            rowData.containsKey("personnumber")&&rowData.containsKey("startdate")){
                    }else
                    {
                        //档案编号为空、只填工号且员工仅有一条档案的情况
                        if (rowData.containsKey("personnumber") && rowData.get("personnumber") != null&&attByNumber.containsKey(rowData.getString("personnumber"))&&attByNumber.get(rowData.getString("personnumber")).size() == 1) {
//                                当其为字符串类型，需要封装为对象
                            rowData.put("attfileid", AttFileImportPlusUtil.makeAttObj(attByNumber.get(rowData.get("personnumber")).get(0)));
                        }
                    }
                }
            }
            // The reset also runs after the fill, so both branches end with the same reset applied
            // to the batch.
            AttFileFormUtils.resetImportOpAndScheduleOrgID(args.getBillDatas());
        }
    }

    /**
     * Registers a custom validator whose AFTER role places it after the built-in checks, so it
     * sees rows that already passed them.
     */
    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        HRImportPlugin.super.beforeInitValidator(args);
        args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR, new AbstractValidateHandler() {
            @Override
            public ValidatorOrderEnum setValidatorRole() {
                return ValidatorOrderEnum.AFTER;
            }

            @Override
            public void validate(List<ImportBillData> list, ImportLog importLog) {
                // An empty batch returns before any matching or lookup is done.
                if (WTCCollections.isEmpty(list)) {
                    return;
                }
                // Matching runs again, this time with the import log, on the batch the validator
                // receives.
                BillImportMatchAttFileService matchAttFileService = new BillImportMatchAttFileService("personnumber", "startdate", "attfileid", "");
                matchAttFileService.setSourceDataAttFileNumForScheduleImport(list, importLog);
//              工号-档案编号
                Map<String, List<String>> attByNumber = AttFileImportPlusUtil.getAttByNumber(list);
                for (ImportBillData importBillData : list) {
                    JSONObject data = importBillData.getData();
//                数据是否为空
                    if (data == null || null == data.get(importBillData.getMainEntityId())) {
                        continue;
                    } else {
                        JSONObject rowData = data.getJSONObject(importBillData.getMainEntityId());
//                  若档案编号字段未填带number的对象，则做校验
                        if(!rowData.containsKey("attfileid") || !(rowData.get("attfileid") instanceof JSONObject) || null == rowData.getJSONObject("attfileid").getString("number")){
                            //只填员工情况：查找员工是否存在多条档案
                            if (rowData.containsKey("personnumber") && rowData.get("personnumber") != null && attByNumber.containsKey(rowData.get("personnumber")) && attByNumber.get(rowData.get("personnumber")).size() > 1) {
                                importLog.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(), importBillData.getEndIndex(), AttFileImportPlusUtil.attErrByEmpNum());
                                continue;
                            }else{
                                //未匹配到档案，在导入日志中输出报错信息
                                if(rowData.get("attfileid") == null && null != rowData.get("personnumber")){
                                    importLog.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(), importBillData.getEndIndex(),
                                            BillUnifyKDStringHelper.attErrorByPersonNum(rowData.getString("personnumber")));
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Each of the four settings falls back to a default when its WTC parameter is absent, and is
     * passed to the context only when usable.
     */
    @Override
    public void afterInitContext(AfterInitContextArgs args) {
        HRImportPlugin.super.afterInitContext(args);

        // 设置执行操作的超时时间
        int callOpStandExpenseValue = WTCAppContextHelper.getWTCParamWithProjectCompat().getIntValue("file_schedule_callopstandexpense", 30000);
        if (callOpStandExpenseValue != 0) {
            args.setCallopStandExpense(callOpStandExpenseValue);
        }

        // 设置是否顺序存库
        Boolean booleanEnableSequenceInStore = WTCAppContextHelper.getWTCParamWithProjectCompat().getBoolean("file_schedule_enablesequenceinstore", Boolean.TRUE);
        if (booleanEnableSequenceInStore != null) {
            args.setEnableSequenceInstore(booleanEnableSequenceInStore);
        }

        // 设置校验批次大小
        String stringCusValidateBatchSize = WTCAppContextHelper.getWTCParamWithProjectCompat().getString("file_schedule_cusvalidatebatchsize", "1/2");
        if (WTCStringUtils.isNotEmpty(stringCusValidateBatchSize)) {
            args.setCusValidateBatchSize(stringCusValidateBatchSize);
        }

        // 设置校验队列大小
        String stringCusQueueSize = WTCAppContextHelper.getWTCParamWithProjectCompat().getString("file_schedule_cus_queue_siz", "1000");
        if (WTCStringUtils.isNotEmpty(stringCusQueueSize)) {
            args.setCusQueueSize(stringCusQueueSize);
        }
    }

    /**
     * Only delegates to the interface default; no extra handling is done here.
     */
    @Override
    public void afterParseBillData(AfterParseBillDataEventArgs args) {
        HRImportPlugin.super.afterParseBillData(args);
    }

    /**
     * An empty batch returns before the default handling runs, and a null context stops the method
     * after it; import types other than the two constants get no extra handling.
     */
    @Override
    public void beforeCallOperation(BeforeCallOperationEventArgs args) {
        if (WTCCollections.isEmpty(args.getImportBillDatas())) {
            return;
        }
        HRImportPlugin.super.beforeCallOperation(args);
        ImptPluginContext context = args.getContext();
        if (context == null) {
            return;
        }
        String opType = context.getImporttype();
        if (NEW.equals(opType)) {
            //新增的情况
            celNew(args);
        } else if (UPDATE_AND_NEW.equals(opType)) {
            //字段更新、新增的情况
            celUpdate(args);
        }
    }


    /**
     * 方法描述：新增的情况
     *
     */
    private void celNew(BeforeCallOperationEventArgs args) {
        //数据-新增
        List<ImportBillData> billDatas = args.getImportBillDatas();
        // Gathers the file numbers of all rows so the files can be fetched in one query rather
        // than one per row.
        Set<String> attFileNumberSet = Sets.newHashSetWithExpectedSize(10);
        for (ImportBillData billData : billDatas) {
            JSONObject data = billData.getData();
            JSONObject rowData = (JSONObject) data.get(billData.getMainEntityId());
            JSONObject attfileObj = (JSONObject) rowData.get("attfileid");
            // Rows with no attfileid object add no number and so never match a file below.
            if (attfileObj == null) {
                continue;
            }
            String attFileNumber = String.valueOf(attfileObj.get("number"));
            attFileNumberSet.add(attFileNumber);
        }
        //根据编号批量查询档案
        AttFileQueryParam attFileQueryParam = new AttFileQueryParam(false);
        attFileQueryParam.setSetFileNumber(attFileNumberSet);
        //仅查当前版本
        attFileQueryParam.setBeCurrent(Boolean.TRUE);
        //按可用状态过滤
        attFileQueryParam.setUsableStatus(Sets.newHashSet(new String[]{"0", "-1"}));
        List<DynamicObject> attFileDys = AttFileQueryServiceImpl.getInstance().queryAttFiles(attFileQueryParam);
        //档案编码-档案
        Map<String, DynamicObject> map =
                attFileDys.stream().collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy, (a, b) -> a));

        // Each entity is matched to a fetched file by its attfileid.number; entities whose file
        // was not found keep their values unchanged.
        for (Object dynamicObject : args.getDynamicObjects()) {
            DynamicObject dyn = (DynamicObject) dynamicObject;
            String number = dyn.getString("attfileid.number");
            DynamicObject attFileDy = map.get(number);
            if (attFileDy != null) {
                //是否是时态版本
                boolean isTimeHis = getIsTimeHis(args.getImportBillDatas());
                // For temporal pages, the start date is copied from the file and the end date is
                // set to the history maximum, so the record stays open-ended.
                if (isTimeHis) {
                    //开始时间
                    dyn.set("startdate", attFileDy.getDate("startdate"));
                    //结束时间-最大结束时间
                    dyn.set("enddate", WTCHisServiceHelper.getMaxEndDate());
                }
                //组织
                dyn.set("org", attFileDy.get("org"));
            }
        }
        //提交操作
        AttFileFormUtils.resetSubmitOPs(args.getSubmitOPs(), "");
    }

//  根据页面编码获取是否时态版本
    private boolean getIsTimeHis(List<ImportBillData> dataList){
        //默认是时态
        boolean isTimeHis = true;
        if(CollectionUtils.isNotEmpty(dataList)){
            ImportBillData importBillData = dataList.get(0);
            if(importBillData!=null){
                //根据页面编码获取页面的时态配置
                isTimeHis = AttFileScheduleConfig.getIsTimeHisByPageNumber(importBillData.getMainEntityId());
            }
        }
        return isTimeHis;
    }

    /**
     * 方法描述：字段更新、新增的情况
     *
     */
    private void celUpdate(BeforeCallOperationEventArgs args) {
        // Submit operations are reset before the base schedule dates; the info logs bracket both
        // steps.
        if (LOG.isInfoEnabled()) {
            LOG.info("AttFileScheduleImportUpdatePlugin.beforeCallOperation start ...");
        }
        Map<String, String> submitOPs = args.getSubmitOPs();
        //提交操作
        AttFileFormUtils.resetSubmitOPs(submitOPs, "");
        //重置排期的开始日期
        AttFileFormUtils.resetBaseScheduleDate(args.getDynamicObjects());
        if (LOG.isInfoEnabled()) {
            LOG.info("AttFileScheduleImportUpdatePlugin.beforeCallOperation end ...");
        }
    }

    /**
     * Clears the entity list passed in only for update-and-new imports; other import types keep
     * the loaded entities.
     */
    @Override
    public void afterLoadEntity(AfterLoadEntityEventArgs args) {
        if (UPDATE_AND_NEW.equals(args.getContext().getImporttype())) {
            //仅当操作为字段更新新增，清空加载的实体数据
            args.getListDys().clear();
        }
    }

    /**
     * Replaces the referenced base data with the list returned by the audited-data filter.
     */
    @Override
    public void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
        //过滤基础资料数据，仅保留已审核的
        args.setDatas(AttFileFormUtils.filterAuditedBaseData(args.getDatas()));
    }

    /**
     * Passes the header formats and an empty string to AttFileFormUtils, which adjusts the export
     * header fields.
     */
    @Override
    public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
        List<ExportHeaderWriterFormat> headerWriterFormats = args.getHeaderWriterFormats();
        AttFileFormUtils.resetExportFields(headerWriterFormats, "");
    }
}
