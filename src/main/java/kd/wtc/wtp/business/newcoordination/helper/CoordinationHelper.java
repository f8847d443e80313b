/*
 * Decides whether an employee change being verified rolls back an entry or a termination and, if
 * so, finds that employee's current attendance files that are not yet discarded and passes them to
 * the discard-confirmation page builder. It also turns admin-org and business-type pairs into
 * org-strategy rows. The class has no mutable fields, so the shared instance carries no state
 * between calls.
 */
package kd.wtc.wtp.business.newcoordination.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtp.business.attfile.AttFileFormUtils;

/**
 * 员工变动协同助手
 */
public final class CoordinationHelper {

    /** 入职回退 */
    public static final long ENTRY_ROLLBACK = 1010L;

    /** 离职回退 */
    public static final long TERMINATE_ROLLBACK = 1020L;

    /**
     * Created eagerly; with no fields to change, every caller can share this one instance.
     */
    private static final CoordinationHelper INSTANCE = new CoordinationHelper();

    private CoordinationHelper() {
    }

    public static CoordinationHelper getInstance() {
        return INSTANCE;
    }

    /** 是否入职回退 */
    public boolean isEntryRollBack(long coordinationType) {
        return ENTRY_ROLLBACK == coordinationType;
    }

    /** 是否离职回退 */
    public boolean isTerminateRollBack(long coordinationType) {
        return TERMINATE_ROLLBACK == coordinationType;
    }

    /**
     * 变动生效时处理对应的考勤数据：变动回溯单据（coordinationtype 为回退类型）人员当前可用的考勤档案
     * 需要随变动回退一并废弃。有待废弃档案时展示废弃确认（确认页关闭回调 discard，确认框回调
     * wtp_discardconfirms），返回 true，由回调重新执行操作；没有时返回 false，操作直接继续。
     */
    public boolean showAttDiscardPage(DynamicObject verifyBill, IFormPlugin plugin, IFormView view) {
        // Only types 1010 and 1020 go further; any other value, for example 1030, returns false at
        // once and the operation goes on as normal.
        long coordinationType = verifyBill.getLong("coordinationtype");
        if (!isEntryRollBack(coordinationType) && !isTerminateRollBack(coordinationType)) {
            return false;
        }
        // Loads only current-version rows for the bill's employee whose usable status is not
        // discard, ordered by number, so files that are already discarded are never offered again.
        DynamicObject[] files = new HRBaseServiceHelper(AttFileFormUtils.ATT_FILE_ENTITY).query(
                "id,boid,employee,employee.id,textname,number,usablestatus",
                new QFilter[] {new QFilter("employee.id", "=", verifyBill.getLong("employee.id")),
                    new QFilter("iscurrentversion", "=", Boolean.TRUE),
                    new QFilter("usablestatus", "!=", AttFileFormUtils.USABLE_STATUS_DISCARD)}, "number");
        // With nothing left to discard there is no page to show, so false lets the operation
        // continue.
        if (files.length == 0) {
            return false;
        }
        List<DynamicObject> dataEntities = Arrays.asList(files);
        // distinct keeps one key per business object, so rows with boid 5, 5 and 7 give the list
        // [5, 7].
        List<Long> boIdList = dataEntities.stream().map(dy -> dy.getLong("boid")).distinct().collect(Collectors.toList());
        Map<Long, List<String>> resultMsgMap = new HashMap<>(boIdList.size());
        Map<Long, List<String>> topTipsMsgMap = new HashMap<>(boIdList.size());
        // Each boid is seeded with an empty list in both maps, so every key exists before the page
        // builder gets the maps.
        for (Long boId : boIdList) {
            resultMsgMap.put(boId, new ArrayList<>());
            topTipsMsgMap.put(boId, new ArrayList<>());
        }
        AttFileFormUtils.genShowDiscardConfirmPageByBusinessDataNew(dataEntities, resultMsgMap, boIdList, plugin, view,
                coordinationType, topTipsMsgMap);
        // True tells the caller that the confirmation flow has taken over and the operation will
        // run again from its callback.
        return true;
    }

    /**
     * 查询组织策略：行政组织 -> 业务类型，返回每条匹配的策略 {adminOrgId, bizTypeId, hrBuId}，hrBuId 为该业务的
     * 管理组织（如考勤管理组织）。策略记录在 hrcs_orgstrategy（adminorg, biztype, objecttype, hrbu）。
     */
    public List<Map<String, Long>> invokeHRMPIHRCSStrategyService(Map<Long, Set<Long>> orgIdBusinessTypeMap,
            Long objectType) {
        // Results from every map entry go into this one list; an empty map means no query and an
        // empty list.
        List<Map<String, Long>> strategies = new ArrayList<>();
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_orgstrategy");
        for (Map.Entry<Long, Set<Long>> entry : orgIdBusinessTypeMap.entrySet()) {
            // Runs one query per admin org: the "in" filter matches any of that org's business
            // types, and the object type narrows the rows further.
            DynamicObject[] rows = helper.queryOriginalArray("adminorg,biztype,hrbu",
                    new QFilter[] {new QFilter("adminorg", "=", entry.getKey()), new QFilter("biztype", "in", entry.getValue()),
                        new QFilter("objecttype", "=", objectType)});
            for (DynamicObject row : rows) {
                // Each matching row becomes its own three-key map, so one org with two matching
                // types adds two entries.
                Map<String, Long> strategy = new HashMap<>(4);
                strategy.put("adminOrgId", row.getLong("adminorg"));
                strategy.put("bizTypeId", row.getLong("biztype"));
                strategy.put("hrBuId", row.getLong("hrbu"));
                strategies.add(strategy);
            }
        }
        return strategies;
    }
}
