/*
 * Lets one attendance-file import template both create and update records. Template listing hides
 * new-only templates. Employee lookups load the first join date so that, when several employees
 * match, one can be picked by the row's effective date. For "updateandnew" imports, beforeValidate
 * fills in missing end dates and writes an existing file's number onto rows that match by
 * employee, date range and org. afterConvertDynamicObjects then regroups the converted objects
 * into "save" and "file_modify" by whether they came from the database. The remaining hooks swap
 * validators, clear numbers on new objects, drop non-time-history sub-entities, keep only audited
 * base data and lock template choice for every import type other than "new".
 */
package kd.wtc.wtp.formplugin.web.attfile;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.AfterConvertDynamicObjectsEventArgs;
import kd.hr.impt.common.plugin.AfterF7MatchedEventArgs;
import kd.hr.impt.common.plugin.AfterLoadEntityEventArgs;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeShowTemplateSelectListEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.common.plugin.ImportBaseEventArgs;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;
import kd.wtc.wtbs.business.web.file.AttFileQueryHelper;
import kd.wtc.wtbs.common.enums.AttFileScheduleConfig;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtp.business.attfile.AttFileFormUtils;

/**
 * description: 考勤档案导入/更新插件
 * 1.过滤审批通过后的考勤档案
 * 2.考勤档案更新或新增于一体操作,处理参数以及操作
 *
 */
public class AttFileImportUpdatePlugin extends HRDataBaseList implements HRImportPlugin {
    /**
     * 标识:标识是否需要更新操作
     */
    private static final String NEED_UPDATE_FLAG = "needUpdateFlag";

    /**
     * 过滤导入类型为新增数据类型模板
     *
     * @param args 参数
     */
    public void beforeShowTemplateSelectList(BeforeShowTemplateSelectListEventArgs args) {
        // The filter list may be null or empty; in either case a new linked list is used, so the
        // add below always has a list to write to, and that list is set back on args.
        List<QFilter> qFilters = args.getqFilterList();
        if (WTCCollections.isEmpty(qFilters)) {
            qFilters = Lists.newLinkedList();
        }
        // Only templates whose import type is not "new" are offered.
        qFilters.add(new QFilter("importtype", "!=", "new"));
        args.setqFilterList(qFilters);
    }


    /**
     * 导入时人员基础资料额外查询首次加入时间
     *
     * @param args 参数
     */
    @Override
    public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
        HRImportPlugin.super.beforeQueryRefBd(args);
        // The extra field is added only for import-driven queries on the employee property,
        // because afterF7Matched reads "firstbsed" from the matched records.
        if (args.isImportInvoke()) {
            // 只针对人员编号进行首次加入时间回显
            if (args.getProp() != null && "employee".equals(args.getProp().getName())) {
                args.getSelectFields()
                        .add("firstbsed");
            }
        }
    }

    /**
     * 多人员取最大的加入公司时间，需要生效日期
     *
     * @param args 参数
     */
    @Override
    public void afterF7Matched(AfterF7MatchedEventArgs args) {
        HRImportPlugin.super.afterF7Matched(args);
        // 人员多个数据时的过滤逻辑
        if ("employee".equals(args.getFieldId())) {
            // 源数据的生效日期
            Date bsed = args.getData()
                    .getDate("bsed");
            // 从匹配到的基础资料数据集合中过滤出首次加入公司日期不晚于生效日期的，并取值
            List<DynamicObject> baseDataDys = args.getBaseDataDys();
            // With no effective date, or with one match or none, the matched list is left as the
            // framework built it.
            if (bsed == null || WTCCollections.isEmpty(baseDataDys) || baseDataDys.size() <= 1) {
                return;
            }
            // Example: bsed 2023-06-01, with matches whose firstbsed is 2021-03-01, 2023-01-10 and
            // 2024-02-01. The 2024 record is dropped for being later than bsed, and 2023-01-10 is
            // kept as the latest remaining. A date equal to bsed passes, because the filter uses
            // !after.
            DynamicObject latestRecord = baseDataDys.stream()
                    .filter(dy -> dy != null)
                    .filter(dy -> {
                        Date firstBsed = dy.getDate("firstbsed");
                        return firstBsed != null && !firstBsed.after(bsed);
                    })
                    .max(Comparator.comparing(dy -> dy.getDate("firstbsed")))
                    .orElse(null);
            // The list is changed in place. If no candidate has a join date on or before bsed, it
            // ends up empty and the employee matches nothing.
            baseDataDys.clear();
            if (latestRecord != null) {
                baseDataDys.add(latestRecord);
            }
        }
    }

    /**
     * 导入之前初始化校验器
     *
     * @param args 参数
     */
    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        // 基础资料控件权限校验器替换为考勤档案导入校验器
        args.setValidator(ValidatorEnum.CONTROLLED_BD_PERM_VALIDATOR, new AttFileImportValidator());

        // 忽略数据规则权限校验
        args.setValidator(ValidatorEnum.DATA_RULE_PERM_VALIDATOR, new AbstractValidateHandler() {
            // The IGNORE role with an empty validate body turns the data-rule permission check
            // into a no-op for this import.
            public ValidatorOrderEnum setValidatorRole() {
                return ValidatorOrderEnum.IGNORE;
            }

            public void validate(List<ImportBillData> list, ImportLog importLog) {
            }

        });
    }

    /**
     * 导入校验之前处理导入参数，更换一些部分
     *
     * @param args 参数
     */
    public void beforeValidate(BeforeValidateEventArgs args) {
        // 获取导入类型
        String importType = args.getContext() != null ? args.getContext().getImporttype() : "";
        // Without a context the type is "". That is neither "updateandnew" nor "new", so those
        // rows take the reset branch just like an update import.
        List<ImportBillData> billDatas = args.getBillDatas();
        // 导入/更新模板额外处理
        if ("updateandnew".equals(importType)) {
            processUpdateAndNewImport(billDatas);
        } else if (!"new".equals(importType)) {
            // 重置操作与编号参数
            AttFileFormUtils.resetImportOpAndScheduleOrgID(billDatas);
        }
    }

    /**
     * 处理导入/更新操作的特殊逻辑
     *
     * @param billDatas 导入数据
     */
    private void processUpdateAndNewImport(List<ImportBillData> billDatas) {
        // Two passes share the employee-number set, so the file query runs once for the whole
        // batch rather than once per row.
        if (WTCCollections.isEmpty(billDatas)) {
            return;
        }
        // Each row missing "bsled" gets the history service's maximum end date, written as a
        // "yyyy-MM-dd" string in the same form as raw import values.
        Date maxEndDate = WTCHisServiceHelper.getMaxEndDate();
        String maxEndDateStr = WTCDateUtils.date2Str(maxEndDate, "yyyy-MM-dd");
        Set<String> empNumSet = Sets.newHashSetWithExpectedSize(billDatas.size());

        // 第一次遍历：处理失效日期并收集工号
        for (ImportBillData billData : billDatas) {
            JSONObject data = billData.getData();
            if (data == null) {
                continue;
            }
            JSONObject mainEntityData = data.getJSONObject(billData.getMainEntityId());
            if (mainEntityData == null) {
                continue;
            }

            // 处理失效日期
            Date bsled = mainEntityData.getDate("bsled");
            if (bsled == null) {
                mainEntityData.put("bsled", maxEndDateStr);
            }

            // 收集工号用于后续批量查询
            String empNum = null;
            // A top-level "empnumber" takes priority. Otherwise the number is read from the nested
            // employee object and copied up, so the second pass can find it at the top level.
            if (mainEntityData.containsKey("empnumber")) {
                empNum = mainEntityData.getString("empnumber");
            } else if (mainEntityData.containsKey("employee")) {
                JSONObject employeeObj = mainEntityData.getJSONObject("employee");
                if (employeeObj != null && employeeObj.containsKey("empnumber")) {
                    empNum = employeeObj.getString("empnumber");
                }
                // 如果人员中存在工号，同步工号信息
                if (StringUtils.isNotEmpty(empNum)) {
                    mainEntityData.put("empnumber", empNum);
                }
            }

            // Null or empty numbers are never sent to the query.
            if (empNum != null && !empNum.isEmpty()) {
                empNumSet.add(empNum);
            }
        }

        // 如果没有工号，直接返回
        if (empNumSet.isEmpty()) {
            // When no row carries an employee number, no file numbers are written back.
            return;
        }

        // 第二次遍历：回写档案编号
        // 基于人员编码和生效日期获取档案
        Map<String, List<AttFileQueryHelper.AttFileBo>> attFileBoMap =
                AttFileQueryHelper.getAttFileBoMapByPersonNumAndDateRange(empNumSet, null, null);

        // The number is resolved again the same way, because a row whose nested employee had no
        // number got nothing copied up in the first pass.
        for (ImportBillData billData : billDatas) {
            JSONObject data = billData.getData();
            if (data == null) {
                continue;
            }
            JSONObject mainEntityData = data.getJSONObject(billData.getMainEntityId());
            if (mainEntityData == null) {
                continue;
            }

            // 获取当前行的人员编码和生效日期
            String empNum = null;
            if (mainEntityData.containsKey("empnumber")) {
                empNum = mainEntityData.getString("empnumber");
            } else if (mainEntityData.containsKey("employee")) {
                JSONObject employeeObj = mainEntityData.getJSONObject("employee");
                if (employeeObj != null && employeeObj.containsKey("empnumber")) {
                    empNum = employeeObj.getString("empnumber");
                }
            }

            Date effectDate = null;
            if (mainEntityData.containsKey("bsed")) {
                effectDate = mainEntityData.getDate("bsed");
            }

            // 从批量查询结果中精确匹配档案
            List<AttFileQueryHelper.AttFileBo> attFileBoList = attFileBoMap.get(empNum);
            DynamicObject matchedAttFile = null;
            if (attFileBoList != null && !attFileBoList.isEmpty()) {
                // Example: effective date 2023-06-01, with files spanning 2022-01-01..2022-12-31
                // and 2023-01-01..2099-12-31. The second file matches. Both ends of the range are
                // inclusive, the first match in list order wins, and files missing either date are
                // skipped.
                if (effectDate != null) {
                    // 匹配日期范围内的档案
                    for (AttFileQueryHelper.AttFileBo attFileBo : attFileBoList) {
                        Date startDate = attFileBo.getStartDate();
                        Date endDate = attFileBo.getEndDate();
                        if (startDate != null && endDate != null && !effectDate.before(startDate) && !effectDate.after(endDate)) {
                            matchedAttFile = attFileBo.getAttFileDy();
                            break;
                        }
                    }
                } else {
                    // 如果没有生效日期，取第一条档案
                    matchedAttFile = attFileBoList.get(0)
                            .getAttFileDy();
                }
            }

            // 获取考勤档案所属组织，进行对比，如果所属组织不一致按新增处理
            JSONObject org = mainEntityData.getJSONObject("org");
            // 行级匹配到档案且所属组织一致,回写档案编号
            if (matchedAttFile != null && org != null && HRStringUtils.equals(matchedAttFile.getString("org.number"), org.getString("number"))) {
                // A number is written only when a file matched and its org number equals the row's
                // org number. Rows without an org, or with a different org, are left unchanged.
                String attFileNumber = matchedAttFile.getString("number");
                mainEntityData.put("number", attFileNumber);
            }
        }
    }

    /**
     * 处理导入/更新单据,屏蔽不必要的操作
     *
     * @param args 参数
     */
    @Override
    public void afterConvertDynamicObjects(AfterConvertDynamicObjectsEventArgs args) {
        HRImportPlugin.super.afterConvertDynamicObjects(args);
        // getImportType returns "" when there is no context, so only an explicit "updateandnew"
        // enters the split below.
        String importType = getImportType(args);
        // "导入/更新"时，按是否从数据库查出拆分为新增与更新
        if ("updateandnew".equals(importType)) {
            Map<String, DynamicObject[]> dynamicObjectsMap = args.getDynamicObjects();
            if (dynamicObjectsMap == null || dynamicObjectsMap.isEmpty()) {
                return;
            }
            List<DynamicObject> newDynamicObjects = Lists.newArrayList();
            List<DynamicObject> updateDynamicObjects = Lists.newArrayList();
            // Arrays from every entity key are merged into one stream. Null arrays and null
            // elements are skipped, and each object is routed by whether its state says it was
            // loaded from the database.
            dynamicObjectsMap.values()
                    .stream()
                    .filter(dynamicObjects -> dynamicObjects != null && dynamicObjects.length > 0)
                    .flatMap(Arrays::stream)
                    .filter(Objects::nonNull)
                    .forEach(dynamicObject -> {
                        if (dynamicObject.getDataEntityState()
                                .getFromDatabase()) {
                            updateDynamicObjects.add(dynamicObject);
                        } else {
                            newDynamicObjects.add(dynamicObject);
                        }
                    });
            // 全部取出后清空，再按操作重新放入
            dynamicObjectsMap.clear();
            if (!newDynamicObjects.isEmpty()) {
                // 回写开始日期
                for (DynamicObject newDynamicObject : newDynamicObjects) {
                    // A new object without a start date takes its effective date "bsed" as the
                    // start date before it is saved.
                    Date startDate = newDynamicObject.getDate("startdate");
                    if (startDate == null) {
                        newDynamicObject.set("startdate", newDynamicObject.getDate("bsed"));
                    }
                }
                // The map is keyed by operation code rather than entity id, and a group with no
                // objects gets no entry at all.
                dynamicObjectsMap.put("save", newDynamicObjects.toArray(new DynamicObject[0]));
            }
            if (!updateDynamicObjects.isEmpty()) {
                dynamicObjectsMap.put("file_modify", updateDynamicObjects.toArray(new DynamicObject[0]));
            }
            args.setDynamicObjects(dynamicObjectsMap);
        }
    }

    /**
     * 导入时操作代码单据进行保存操作之前，自定义代码修改操作以及参数
     *
     * @param args 参数
     */
    @Override
    public void beforeCallOperation(BeforeCallOperationEventArgs args) {
        // 获取导入类型
        String importType = args.getContext() != null ? args.getContext().getImporttype() : "";

        // 更新时，参数重置为更新操作，操作：file_modify
        // 其他情况，新增的数据清空编号
        if ("update".equals(importType)) {
            // 提交操作重置
            Map<String, String> submitOPs = args.getSubmitOPs();
            // 定义更新操作映射
            submitOPs.put("wtp_attfilebase", "file_modify");
            // For "update" imports the attendance-file base entity is mapped to "file_modify"
            // first, and then the helper adjusts the whole operation map.
            AttFileFormUtils.resetSubmitOPs(submitOPs, "");
        } else {
            // Every other import type, including a missing context, ends up here. Entries that are
            // not DynamicObject are ignored, and only objects not loaded from the database have
            // their number cleared.
            Object[] dynamicObjects = args.getDynamicObjects();
            if (dynamicObjects != null && dynamicObjects.length > 0) {
                for (Object dynamicObject : dynamicObjects) {
                    if (!(dynamicObject instanceof DynamicObject)) {
                        continue;
                    }
                    if (!((DynamicObject) dynamicObject).getDataEntityState()
                            .getFromDatabase()) {
                        // 设置编号为空,交给编号服务处理
                        ((DynamicObject) dynamicObject).set("number", null);
                    }
                }
            }
        }
    }

    /**
     * 获取导入类型
     *
     * @param args 参数
     * @return 导入类型
     */
    private static String getImportType(ImportBaseEventArgs args) {
        return args.getContext() != null ? args.getContext()
                .getImporttype() : "";
    }

    /**
     * 移除非时间历史类型的档案子表数据
     *
     * @param args 参数
     */
    public void afterLoadEntity(AfterLoadEntityEventArgs args) {
        // 获取导入类型
        String importType = args.getContext() != null ? args.getContext().getImporttype() : "";
        // 修改的导入做处理
        if (!"new".equals(importType)) {
            // An explicit iterator is used so that groups can be removed while the loop runs. Each
            // group is identified by the entity type name of its first object.
            for (Iterator<DynamicObject[]> iterator = args.getListDys().iterator(); iterator.hasNext(); ) {
                DynamicObject[] dys = iterator.next();
                if (dys != null && dys.length > 0) {
                    String mainEntityId = dys[0].getDataEntityType()
                            .getName();
                    // 遍历所有枚举值
                    AttFileScheduleConfig[] values = AttFileScheduleConfig.values();
                    for (AttFileScheduleConfig value : values) {
                        // 移除不是时间历史类型,且子表和考勤档案id相同的数据
                        if (!value.isTimeHis() && value.getPageNumber()
                                .equals(mainEntityId)) {
                            iterator.remove();
                        }
                    }
                }
            }
        }
    }

    /**
     * 过滤已审核的生效考勤档案
     *
     * @param args 参数
     */
    public void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
        // The filtered result replaces the queried base data that the import will match against.
        args.setDatas(AttFileFormUtils.filterAuditedBaseData(args.getDatas()));
    }

    /**
     * 处理导出标题列
     *
     * @param args 参数
     */
    public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
        String importType = args.getContext() != null ? args.getContext()
                .getImporttype() : "";
        // 非新增导入
        if (!"new"
                .equals(importType)) {
            List<ExportHeaderWriterFormat> headerWriterFormats = args.getHeaderWriterFormats();
            // For every type other than "new", including a missing context, the header formats are
            // reset by the helper with an empty second argument before the export headers are
            // built.
            AttFileFormUtils.resetExportFields(headerWriterFormats, "");
        }
    }


    /**
     * 如果是更新和导入/更新，加载导入页面时，模板方案不可选
     *
     * @param args 参数
     */
    @Override
    public void afterLoadStartPage(AfterLoadStartPageEventArgs args) {
        String importType = args.getContext() != null ? args.getContext().getImporttype() : "";
        // Any type other than "new", including "" from a missing context, disables both the
        // template scheme view and the item selection.
        if (!"new".equals(importType)) {
            args.setEnableSelectModelView(false);
            args.setEnableSelectModelItem(false);
        }
    }
}
