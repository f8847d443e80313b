/*
 * Static helpers behind the attendance-file form, its lists, and import. They cover status checks
 * (discarded or stopped), the ismanaged flag for job-derived fields, counting and opening linked
 * business data, effective-date revision of versions and their plans, discard confirmation
 * routing, list and F7 filters, and import/export tweaks. Most methods query wtp_attfilebase or
 * the plan entities from AttFileScheduleConfig through a new HRBaseServiceHelper per call and keep
 * no state. Business-data checks flow from AttFileCheckService.getStopAttCheckDataMap through
 * getCheckMap into the discard confirm pages. The revise checks only read; saveReviseInfo then
 * writes the version, optionally its plans, and a revise log.
 */
package kd.wtc.wtp.business.attfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.impt.common.dto.ImportBillData;
import kd.wtc.wtbs.business.history.service.WTCCommonHisService;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.business.web.file.AttFileQueryHelper;
import kd.wtc.wtbs.common.enums.AttFileScheduleConfig;
import kd.wtc.wtbs.common.enums.AttModeEnum;
import kd.wtc.wtbs.common.his.ReviseLog;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtp.common.enums.FileCheckBusDataEnum;
import kd.wtc.wtp.common.kdstring.AttFileKDString;

/**
 * 考勤档案页面工具
 */
public final class AttFileFormUtils {

    /** 考勤档案实体 */
    public static final String ATT_FILE_ENTITY = "wtp_attfilebase";

    /** 考勤标签实体 */
    public static final String ATT_TAG_ENTITY = "wtbd_atttag";

    /** 废弃确认页（带业务数据分录） */
    public static final String DISCARD_CONFIRM_M = "wtp_attfilediscardconfirmm";

    /** 废弃确认页（仅提示） */
    public static final String DISCARD_CONFIRM_S = "wtp_attfilediscardconfirms";

    /** 可用状态：已废弃 */
    public static final String USABLE_STATUS_DISCARD = "-1";

    /** 考勤状态：正常考勤 */
    public static final String ATTEND_STATUS_NORMAL = "1";

    private AttFileFormUtils() {
    }

    // ------------------------------------------------------------------ 档案状态

    /**
     * 档案（按档案ID或档案BO）是否已废弃，已废弃时返回提示，否则返回 null。
     */
    public static String checkAttFileIsDiscard(Long attFileId) {
        // Null or 0 means no file, so there is nothing to report.
        if (attFileId == null || attFileId == 0L) {
            return null;
        }
        // The OR lets a caller pass either a version id or a BO id. Any matching row with
        // discarded status counts.
        QFilter filter = new QFilter("id", "=", attFileId).or(new QFilter("boid", "=", attFileId));
        boolean discarded = new HRBaseServiceHelper(ATT_FILE_ENTITY).isExists(new QFilter[] {filter,
                new QFilter("usablestatus", "=", USABLE_STATUS_DISCARD)});
        return discarded ? AttFileKDString.discardedAttFile() : null;
    }

    /**
     * 档案的考勤标签是否为停止考勤（标签的考勤状态不是“正常考勤”）。
     */
    public static boolean isStopAttendance(DynamicObject attFile) {
        // atttag may arrive as a loaded object or as a bare id. In the id case the tag's id and
        // attendstatus are loaded.
        Object tag = attFile.get("atttag");
        DynamicObject tagDy = null;
        if (tag instanceof DynamicObject) {
            tagDy = (DynamicObject) tag;
        } else if (tag != null) {
            tagDy = new HRBaseServiceHelper(ATT_TAG_ENTITY).queryOne("id,attendstatus", tag);
        }
        // A missing tag or a null attendstatus counts as attending. Any status other than "1"
        // counts as stopped.
        return tagDy != null && tagDy.get("attendstatus") != null
                && !ATTEND_STATUS_NORMAL.equals(tagDy.getString("attendstatus"));
    }

    // ------------------------------------------------------------------ 档案页面字段

    /** 取自人员任职经历的字段：手工修改后档案标记为自行维护（ismanaged），不再随任职同步 */
    private static final Set<String> JOB_FIELDS = new HashSet<>(Arrays.asList("affiliateadminorg", "adminorg",
            "position", "job", "company", "workplace"));

    /**
     * 字段变化后维护“自行维护”标识：手工改动取自任职经历的字段时置为是；重新选择任职经历时恢复为否。
     */
    public static void setIsManaged(String propertyName, IDataModel model) {
        // Writes straight to the data entity rather than through setValue, so no further change
        // event fires. Other properties leave the flag untouched.
        if (JOB_FIELDS.contains(propertyName)) {
            model.getDataEntity().set("ismanaged", Boolean.TRUE);
        } else if ("empposorgrel".equals(propertyName)) {
            model.getDataEntity().set("ismanaged", Boolean.FALSE);
        }
    }

    /** 考勤方式为“无卡”之外时考勤卡号必录（包括未选考勤方式） */
    public static boolean getCardIsMustInput(String mode) {
        // A null mode also returns true, since only the exact NO_CARD code makes the card
        // optional.
        return !AttModeEnum.NO_CARD.getCode().equals(mode);
    }

    // ------------------------------------------------------------------ 业务数据校验

    /**
     * 各业务数据类型的条数，按类型声明顺序。distinctBill 为 true 时同一单据编号只计一次。
     */
    public static Map<String, Integer> getCheckMap(Map<String, List<DynamicObject>> checkDataMap, boolean distinctBill) {
        // Iterates the enum rather than the map, so output follows declaration order and map keys
        // that are not enum keys are ignored.
        Map<String, Integer> countMap = new LinkedHashMap<>(16);
        for (FileCheckBusDataEnum type : FileCheckBusDataEnum.values()) {
            List<DynamicObject> rows = checkDataMap.get(type.getKey());
            if (rows == null || rows.isEmpty()) {
                continue;
            }
            int count;
            if (distinctBill) {
                Set<Object> keys = new HashSet<>();
                for (DynamicObject row : rows) {
                    String billNo = row.getString("billno");
                    // Rows without a bill number fall back to their primary key, so each such row
                    // counts once. For example, billno values A, A and empty give keys {A, pk}, a
                    // count of 2.
                    keys.add(billNo == null || billNo.isEmpty() ? row.getPkValue() : billNo);
                }
                count = keys.size();
            } else {
                // Without distinctBill, every row counts, including repeated bill numbers.
                count = rows.size();
            }
            countMap.put(type.getKey(), count);
        }
        return countMap;
    }

    /**
     * 打开某类业务数据的列表：有单据编号时按编号过滤，否则按档案BO与日期区间过滤。变更批量单
     * （changebatchbill）打开该类型的批量单列表。
     */
    public static void jumpToCheckDataPage(String checkBusType, List<Long> boIds, Date startDate, Date endDate,
            List<String> billNoList, IFormView view, String operateKey) {
        // An unknown code opens nothing.
        FileCheckBusDataEnum type = FileCheckBusDataEnum.getEnumByCode(checkBusType);
        if (type == null) {
            return;
        }
        // The batch entity is used only for the changebatchbill operation and only when the type
        // defines one. Otherwise the main entity is used.
        String entity = "changebatchbill".equals(operateKey) && type.getBatchEntity() != null ? type.getBatchEntity()
                : type.getEntity();
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(entity);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        List<QFilter> filters = new ArrayList<>(4);
        // A non-empty bill-number list replaces the BO and date filters entirely.
        if (billNoList != null && !billNoList.isEmpty()) {
            filters.add(new QFilter("billno", "in", billNoList));
        } else {
            // Uses the same inclusive bounds and attfileboid filter as getStopAttCheckDataMap, so
            // the list matches what was counted.
            String dateField = FileCheckBusDataEnum.getEnumByCode(checkBusType).getDateField();
            filters.add(new QFilter("attfileboid", "in", boIds));
            if (startDate != null) {
                filters.add(new QFilter(dateField, ">=", startDate));
            }
            if (endDate != null) {
                filters.add(new QFilter(dateField, "<=", endDate));
            }
        }
        for (QFilter filter : filters) {
            parameter.getListFilterParameter().getQFilters().add(filter);
        }
        view.showForm(parameter);
    }

    // ------------------------------------------------------------------ 修订

    /**
     * 修订生效日期并联动计划前的校验：档案BO -> 新生效日期。某类计划有记录在新生效日期前已结束时，
     * 该计划无法随档案联动，返回其提示。extParam 中 attFileMap（档案BO -> 所选版本）只为定位版本，不影响结果。
     *
     * @return 档案BO -> 计划 -> 提示，没有冲突的档案不出现
     */
    public static Map<Long, Map<AttFileScheduleConfig, String>> attFileScheduleReviseVerify(Map<Long, Date> verifyMap,
            Map<String, Object> extParam) {
        Map<Long, Map<AttFileScheduleConfig, String>> result = new LinkedHashMap<>(verifyMap.size());
        for (Map.Entry<Long, Date> entry : verifyMap.entrySet()) {
            Date newStart = entry.getValue();
            for (AttFileScheduleConfig config : AttFileScheduleConfig.values()) {
                // Runs one existence query per BO and plan type: any plan row of the BO that ends
                // strictly before the new start. For example, a plan ending the day before the new
                // start conflicts; one ending on that day does not.
                boolean endsBefore = new HRBaseServiceHelper(config.getPageNumber()).isExists(new QFilter[] {
                    new QFilter("attfileid", "=", entry.getKey()), new QFilter("enddate", "<", newStart)});
                if (endsBefore) {
                    // Only BOs with a conflict get an entry. Their inner maps follow enum order.
                    result.computeIfAbsent(entry.getKey(), k -> new LinkedHashMap<>()).put(config,
                            AttFileKDString.getScheduleEndBeforeReviseTips(config.getScheduleName(),
                                    WTCDateUtils.date2Str(newStart, "yyyy-MM-dd")));
                }
            }
        }
        return result;
    }

    /**
     * 调整档案生效日期前的校验：档案BO -> 新生效日期。按时间历史维护的计划（如排班计划）首段开始日期与新生效日期
     * 不同时，该计划将随之调整，返回其提示；没有需调整的计划时为空。
     *
     * @return 档案BO -> 计划 -> 提示，每个档案BO都有一项
     */
    public static Map<Long, Map<AttFileScheduleConfig, String>> attFileTimeHisScheduleReviseVerify(
            Map<Long, Date> verifyMap, Map<String, Object> extParam) {
        Map<Long, Map<AttFileScheduleConfig, String>> result = new LinkedHashMap<>(verifyMap.size());
        for (Map.Entry<Long, Date> entry : verifyMap.entrySet()) {
            Map<AttFileScheduleConfig, String> msgMap = new LinkedHashMap<>(4);
            for (AttFileScheduleConfig config : AttFileScheduleConfig.values()) {
                // Only plans kept as time history are checked here.
                if (!config.isTimeHis()) {
                    continue;
                }
                // Fetches just the earliest segment, ordered by startdate with a limit of 1.
                DynamicObject[] first = new HRBaseServiceHelper(config.getPageNumber()).query("id,startdate",
                        new QFilter[] {new QFilter("attfileid", "=", entry.getKey())}, "startdate", 1);
                // A BO without plan rows gets no message. A message appears whether the new date
                // is earlier or later than the segment's start.
                if (first.length > 0 && !Objects.equals(first[0].getDate("startdate"), entry.getValue())) {
                    msgMap.put(config, AttFileKDString.getScheduleStartMoveTips(
                            WTCDateUtils.date2Str(first[0].getDate("startdate"), "yyyy-MM-dd"),
                            WTCDateUtils.date2Str(entry.getValue(), "yyyy-MM-dd")));
                }
            }
            // Unlike attFileScheduleReviseVerify, every BO gets an entry, possibly an empty map,
            // so callers must test the inner map.
            result.put(entry.getKey(), msgMap);
        }
        return result;
    }

    /** 档案BO是否有任一计划数据 */
    public static boolean existScheduleData(Set<Long> boIds) {
        // Returns on the first plan type that has data, so later types are not queried.
        for (AttFileScheduleConfig config : AttFileScheduleConfig.values()) {
            if (new HRBaseServiceHelper(config.getPageNumber()).isExists(new QFilter[] {new QFilter("attfileid", "in", boIds)})) {
                return true;
            }
        }
        return false;
    }

    /**
     * 保存生效日期修订：档案版本的生效日期改为 bsed，该版本为档案首个版本（生效日期等于档案开始日期）时档案开始日期
     * 一并修改；syncPlan 时按时间历史维护的计划首段、其他计划中早于新日期开始的从新日期开始。记录修订日志。
     */
    public static void saveReviseInfo(Long fileVid, Date bsed, boolean syncPlan) {
        HRBaseServiceHelper fileHelper = new HRBaseServiceHelper(ATT_FILE_ENTITY);
        DynamicObject version = fileHelper.loadDynamicObject(fileVid);
        // An unknown version id writes nothing, and no log either.
        if (version == null) {
            return;
        }
        Date oldBsed = version.getDate("bsed");
        // The old bsed must be read before it is overwritten. For example, if bsed and startdate
        // are both day 1 and the revision is day 5, both become day 5. A later version whose bsed
        // differs from startdate changes only bsed.
        if (oldBsed != null && oldBsed.equals(version.getDate("startdate"))) {
            version.set("startdate", bsed);
        }
        version.set("bsed", bsed);
        fileHelper.saveOne(version);
        if (syncPlan) {
            for (AttFileScheduleConfig config : AttFileScheduleConfig.values()) {
                HRBaseServiceHelper planHelper = new HRBaseServiceHelper(config.getPageNumber());
                // Plans link to the file by BO id, not by version id.
                QFilter ofFile = new QFilter("attfileid", "=", version.getLong("boid"));
                // 按时间历史维护的计划首段随新日期前移或后移，如修订确认框所示（attFileTimeHisScheduleReviseVerify）
                DynamicObject[] plans = config.isTimeHis() ? planHelper.query("", new QFilter[] {ofFile}, "startdate", 1)
                        : planHelper.loadDynamicObjectArray(new QFilter[] {ofFile, new QFilter("startdate", "<", bsed)});
                // Every fetched row gets the new start. For time-history plans that is only the
                // earliest segment; for others it is only rows starting before bsed, so rows that
                // already start later keep their dates.
                for (DynamicObject plan : plans) {
                    plan.set("startdate", bsed);
                }
                planHelper.save(plans);
            }
        }
        // The log is written after the version and plan saves. The "modify" type it records is
        // what obtainReviseRecordByBoId filters on.
        DynamicObject log = new HRBaseServiceHelper("hbp_hisreviselog").generateEmptyDynamicObject();
        log.set("entitynumber", ATT_FILE_ENTITY);
        log.set("opobjid", fileVid);
        log.set("operatetype", "modify");
        log.set("operatetime", new Date());
        log.set("modifycontent", "bsed");
        new HRBaseServiceHelper("hbp_hisreviselog").saveOne(log);
    }

    /**
     * 刷新档案页面的人员头部卡片：把档案与其岗位经历的人员信息推送到页面的 key 控件。
     */
    public static void openFileHeader(IFormView view, long empPosOrgRelId, Long boId, String key) {
        // Either query may return null, and the header then lacks that row's keys. boid and
        // empposorgrel are always present.
        DynamicObject file = new HRBaseServiceHelper(ATT_FILE_ENTITY).queryOriginalOne("id,number,name,org.id", boId);
        DynamicObject job = new HRBaseServiceHelper("hrpi_empposorgrel").queryOriginalOne(
                "id,employee.name,adminorg.id,position.id", new QFilter[] {new QFilter("id", "=", empPosOrgRelId)});
        JSONObject header = new JSONObject();
        header.put("boid", boId);
        header.put("empposorgrel", empPosOrgRelId);
        if (file != null) {
            header.put("number", file.getString("number"));
            header.put("org", file.getLong("org.id"));
        }
        if (job != null) {
            header.put("name", job.getString("employee.name"));
            header.put("adminorg", job.getLong("adminorg.id"));
            header.put("position", job.getLong("position.id"));
        }
        // The header reaches the client as a JSON string on the control's data property.
        view.getService(IClientViewProxy.class).setEntryProperty(key, "data", header.toJSONString());
    }

    /** 档案BO各版本的修订（modify）记录 */
    public static List<ReviseLog> obtainReviseRecordByBoId(long boId) {
        // Collects all versions of the BO, not just the current one, so revisions of older
        // versions appear too.
        DynamicObject[] versions = new HRBaseServiceHelper(ATT_FILE_ENTITY).queryOriginalArray("id",
                new QFilter[] {new QFilter("boid", "=", boId)});
        List<Long> versionIds = new ArrayList<>(versions.length);
        for (DynamicObject version : versions) {
            versionIds.add(version.getLong("id"));
        }
        return WTCCommonHisService.queryReviseLogs(ATT_FILE_ENTITY, versionIds, "modify", false);
    }

    // ------------------------------------------------------------------ 废弃

    /**
     * 协同（入职回退）场景下废弃确认页顶部提示：列出该人员待废弃档案的编号。标准版（S）页面没有单独的
     * 确认问句，提示后接确认语。
     */
    public static String getDiscardPageTopTipsByCoordination(Long personId, String personName, String version,
            Set<Long> discardBoIds) {
        // Only current versions of this person among the given BOs, sorted by number.
        DynamicObject[] files = new HRBaseServiceHelper(ATT_FILE_ENTITY).query("id,boid,number",
                new QFilter[] {new QFilter("employee.id", "=", personId), new QFilter("boid", "in", discardBoIds),
                    new QFilter("iscurrentversion", "=", Boolean.TRUE)}, "number");
        // Null numbers are dropped and repeats removed, and the rest are joined with "、".
        String numbers = Arrays.stream(files).map(dy -> dy.getString("number")).filter(Objects::nonNull)
                .distinct().collect(Collectors.joining("、"));
        String tips = AttFileKDString.coordinationDiscardTips(personName, numbers);
        // Only version "S" gets the confirm question appended.
        return "S".equals(version) ? tips + AttFileKDString.discardConfirm() : tips;
    }

    /**
     * 展示废弃确认：档案有关联业务数据时打开带业务数据分录的确认页，只有提示信息时打开提示确认页，
     * 都没有时弹出确认框（回调 wtp_discardconfirms）。协同回退（coordinationType 非 0）时总打开确认页，
     * 由确认页按协同类型给出回退提示。确认页关闭回调的标识为 discard。
     */
    public static void genShowDiscardConfirmPageByBusinessDataNew(List<DynamicObject> dataEntities,
            Map<Long, List<String>> resultMsgMap, List<Long> boIdList, IFormPlugin plugin, IFormView view,
            long coordinationType, Map<Long, List<String>> topTipsMsgMap) {
        // Person name, number and messages come from the first entity and first BO only. Business
        // data is counted across the whole boIdList.
        DynamicObject file = dataEntities.get(0);
        Long boId = boIdList.get(0);
        String personName = file.getString("textname");
        String number = file.getString("number");
        // hasAuth false with no dates counts every linked row, whatever the permission or date,
        // with repeated bill numbers counted once.
        Map<String, Integer> checkDataMap = getCheckMap(
                AttFileCheckService.getInstance().getStopAttCheckDataMap(boIdList, false, null, null), true);
        // Missing entries become empty lists, so the emptiness checks below work.
        List<String> warnText = resultMsgMap.get(boId) == null ? new ArrayList<>() : resultMsgMap.get(boId);
        List<String> topTips = topTipsMsgMap.get(boId) == null ? new ArrayList<>() : topTipsMsgMap.get(boId);
        // A plain Yes/No box appears only outside coordination and when there is no business data,
        // no warning, and no top tip.
        if (coordinationType == 0L && checkDataMap.isEmpty() && warnText.isEmpty() && topTips.isEmpty()) {
            view.showConfirm(AttFileKDString.discardNormalAttBase(personName, number) + AttFileKDString.discardConfirm(),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("wtp_discardconfirms", plugin));
            return;
        }
        boolean hasBusinessData = !checkDataMap.isEmpty();
        if (!hasBusinessData) {
            // 提示确认页没有顶部补充区，补充提示以“需注意”开头放在提示文案中
            List<String> warnWithTips = new ArrayList<>(topTips.size() + warnText.size());
            // Top tips come first, each with the notice prefix, followed by the original warnings.
            topTips.forEach(tip -> warnWithTips.add(AttFileKDString.needNotice() + tip));
            warnWithTips.addAll(warnText);
            warnText = warnWithTips;
        }
        FormShowParameter parameter = new FormShowParameter();
        // Business data selects the page with entries (M); otherwise the prompt-only page (S) is
        // used.
        parameter.setFormId(hasBusinessData ? DISCARD_CONFIRM_M : DISCARD_CONFIRM_S);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("coordinationType", String.valueOf(coordinationType));
        parameter.setCustomParam("person.name", personName);
        parameter.setCustomParam("person.id", file.getLong("employee.id"));
        parameter.setCustomParam("number", number);
        parameter.setCustomParam("warntext", warnText);
        parameter.setCustomParam("toptipssupple", topTips);
        parameter.setCustomParam("checkDataMap", checkDataMap);
        // A copy of the BO ids is passed as a JSONArray, so the confirm page knows which BOs to
        // discard.
        parameter.setCustomParam("discard_bo", new JSONArray(new ArrayList<>(boIdList)));
        parameter.setCloseCallBack(new CloseCallBack(plugin, "discard"));
        view.showForm(parameter);
    }

    // ------------------------------------------------------------------ 列表过滤

    /**
     * 历史版本列表的日期过滤修正：筛选面板在开始日期（startKey）上给出的条件按“版本生效区间与所选日期相交”理解。
     * 下限（startKey >= d）改为结束日期 endKey >= d，上限（startKey <= d）保持；区间条件的下限同样原地改写，
     * 其嵌套的上限保留。单日（startKey = d）改为 startKey <= d，并返回 endKey >= d 由调用方并入当前条件。
     * 其余条件不变并返回 null。iterator 与上一次的返回值（dateQFilter）用不到，仅为调用方逐条传入。
     */
    public static QFilter resetDateQFilter(String startKey, String endKey, Iterator<QFilter> iterator,
            QFilter dateQFilter, QFilter qFilter) {
        // Filters on any other property are left as they are.
        if (!startKey.equals(qFilter.getProperty())) {
            return null;
        }
        String cp = qFilter.getCP();
        // Only the property changes; the operator is kept. For example, startdate >= d becomes
        // enddate >= d, so a version that started before d but runs past it still shows.
        if (">=".equals(cp) || ">".equals(cp)) {
            qFilter.__setProperty(endKey);
            return null;
        }
        // For example, startdate = d becomes startdate <= d, and the returned enddate >= d
        // completes the "active on d" condition. A null value falls through unchanged.
        if ("=".equals(cp) && qFilter.getValue() != null) {
            qFilter.__setCP("<=");
            return new QFilter(endKey, ">=", qFilter.getValue());
        }
        // Upper bounds such as <= and < stay on startKey.
        return null;
    }

    /**
     * 考勤档案F7按来源页面的考勤管理组织过滤：列表参数带 org（组织ID）时按其过滤，否则取来源页面上已填的 org 字段。
     */
    public static void addOrgQFilter(List<QFilter> qFilters, ListShowParameter listShowParameter, IFormView view) {
        // The list's custom parameter wins over the source page's field.
        Object org = listShowParameter.getCustomParam("org");
        // Guards against a missing view, model or org property before reading the field.
        if (org == null && view != null && view.getModel() != null
                && view.getModel().getDataEntity().containsProperty("org")) {
            org = view.getModel().getValue("org");
        }
        // A reference field yields a DynamicObject; its primary key is used.
        if (org instanceof DynamicObject) {
            org = ((DynamicObject) org).getPkValue();
        }
        // An empty value or "0" adds no filter. Other values go through Long.valueOf, so a
        // non-numeric one throws NumberFormatException.
        if (org != null && !"".equals(org.toString()) && !"0".equals(org.toString())) {
            qFilters.add(new QFilter("org", "=", Long.valueOf(org.toString())));
        }
    }

    // ------------------------------------------------------------------ 导入与档案计划

    /** 由系统维护、导入更新时不应出现在模板中的历史版本字段 */
    private static final Set<String> SYSTEM_HIS_FIELDS = new HashSet<>(
            Arrays.asList("boid", "iscurrentversion", "datastatus", "hisversion", "sourcevid"));

    /**
     * 重置导入行的操作类型与计划组织：编号已存在的行按更新处理，其余按新增处理；
     * 带档案编号（attfileid）的计划行，组织取该档案当前有效或待生效版本的组织。
     */
    public static void resetImportOpAndScheduleOrgID(List<ImportBillData> billDatas) {
        if (billDatas == null || billDatas.isEmpty()) {
            return;
        }
        Set<String> fileNumbers = new HashSet<>();
        for (ImportBillData billData : billDatas) {
            JSONObject row = billData.getData().getJSONObject(billData.getMainEntityId());
            // The first pass collects referenced file numbers, so the org lookup below is a single
            // query.
            if (row != null && row.get("attfileid") instanceof Map && row.getJSONObject("attfileid").getString("number") != null) {
                fileNumbers.add(row.getJSONObject("attfileid").getString("number"));
            }
        }
        Map<String, String> fileOrgNumbers = new LinkedHashMap<>();
        if (!fileNumbers.isEmpty()) {
            // Looks up current versions whose usablestatus is "0" or "-1".
            DynamicObject[] files = new HRBaseServiceHelper(ATT_FILE_ENTITY).queryOriginalArray("number, org.number",
                    new QFilter[] {new QFilter("number", "in", fileNumbers), new QFilter("iscurrentversion", "=", true),
                        new QFilter("usablestatus", "in", new String[] {"0", USABLE_STATUS_DISCARD})});
            for (DynamicObject file : files) {
                // putIfAbsent keeps the first row returned for each number.
                fileOrgNumbers.putIfAbsent(file.getString("number"), file.getString("org.number"));
            }
        }
        for (ImportBillData billData : billDatas) {
            JSONObject row = billData.getData().getJSONObject(billData.getMainEntityId());
            if (row == null) {
                continue;
            }
            String number = row.getString("number");
            // Runs one existence query per row against the row's own entity. A missing or empty
            // number always means a new record.
            boolean exists = number != null && !number.isEmpty()
                    && new HRBaseServiceHelper(billData.getMainEntityId()).isExists(new QFilter("number", "=", number));
            billData.setOpType(exists ? "update" : "new");
            // org is replaced with {number: ...} only when the file was found. Otherwise the row's
            // own org stays.
            if (row.get("attfileid") instanceof Map) {
                String orgNumber = fileOrgNumbers.get(row.getJSONObject("attfileid").getString("number"));
                if (orgNumber != null) {
                    JSONObject org = new JSONObject();
                    org.put("number", orgNumber);
                    row.put("org", org);
                }
            }
        }
    }

    /**
     * 重置导入的提交操作：提交、审核类操作改为给定操作（为空时为保存），其他操作（如file_modify）保持不变。
     */
    public static void resetSubmitOPs(Map<String, String> submitOPs, String op) {
        // A null or empty op falls back to save.
        String target = op == null || op.isEmpty() ? "save" : op;
        // replaceAll changes the caller's map in place. Only the three submit and audit values are
        // rewritten.
        submitOPs.replaceAll((entity, current) -> "submit".equals(current) || "audit".equals(current)
                || "submitandaudit".equals(current) ? target : current);
    }

    /**
     * 仅保留已审核的基础资料；没有单据状态的基础资料（如人员）全部保留。
     */
    public static List<DynamicObject> filterAuditedBaseData(List<DynamicObject> datas) {
        if (datas == null) {
            return null;
        }
        // Keeps data without a status property, with a null status, or with status "C". A null
        // input list returns null.
        return datas.stream().filter(data -> !data.containsProperty("status") || data.get("status") == null
                || "C".equals(data.getString("status"))).collect(Collectors.toList());
    }

    /**
     * 更新类导入模板去掉由系统维护的历史版本字段列（字段标识去掉给定前缀后比较）。
     */
    public static void resetExportFields(List<ExportHeaderWriterFormat> headerWriterFormats, String prefix) {
        if (headerWriterFormats == null) {
            return;
        }
        // A null prefix means no prefix. For example, with prefix "x." the key "x.boid" reduces to
        // "boid" and is removed.
        String head = prefix == null ? "" : prefix;
        headerWriterFormats.removeIf(format -> format.getFieldKey() != null && format.getFieldKey().startsWith(head)
                && SYSTEM_HIS_FIELDS.contains(format.getFieldKey().substring(head.length())));
    }

    /**
     * 重置时间历史类计划的日期：开始日期取生效日期（无生效日期时取档案开始日期），结束日期为最大结束日期。
     */
    public static void resetBaseScheduleDate(Object[] dynamicObjects) {
        if (dynamicObjects == null) {
            return;
        }
        for (Object object : dynamicObjects) {
            // Entries that are not DynamicObjects are skipped, as are plans without a time-history
            // config.
            if (!(object instanceof DynamicObject)) {
                continue;
            }
            DynamicObject schedule = (DynamicObject) object;
            String page = schedule.getDataEntityType().getName();
            AttFileScheduleConfig config =
                    AttFileScheduleConfig.getAttFileScheduleEnumByPageId(page);
            if (config == null || !config.isTimeHis()) {
                continue;
            }
            // bsed is used only if the entity has that property and it is filled.
            Date start = schedule.containsProperty("bsed") ? schedule.getDate("bsed") : null;
            if (start == null) {
                // Falls back to the referenced file's startdate. If the file is missing, the start
                // stays null.
                DynamicObject file = new HRBaseServiceHelper(ATT_FILE_ENTITY).queryOriginalOne("startdate",
                        WTCDynamicObjectUtils.getBaseDataId(schedule, "attfileid"));
                start = file == null ? null : file.getDate("startdate");
            }
            // The start and end field names come from the config for this page. The end is set to
            // the history maximum end date.
            schedule.set(AttFileScheduleConfig.getDateStrByPageNumber(true, page), start);
            schedule.set(AttFileScheduleConfig.getDateStrByPageNumber(false, page),
                    WTCHisServiceHelper.getMaxEndDate());
        }
    }

    /**
     * 档案计划列表的公共过滤：计划所属档案为当前版本，另加调用方给出的过滤。
     */
    public static List<QFilter> getScheduleListFilter(IFormView view, QFilter filter, String pageId, String appId) {
        List<QFilter> filters = new ArrayList<>(2);
        // Plans of non-current file versions are hidden.
        filters.add(new QFilter("attfileid.iscurrentversion", "=", true));
        if (filter != null) {
            filters.add(filter);
        }
        return filters;
    }

    /**
     * 档案计划列表的档案权限过滤：仅当前用户可见档案的计划。
     */
    public static List<QFilter> getAuthQFilter(IFormView view) {
        String appId = view.getFormShowParameter().getCheckRightAppId();
        QFilter auth = AttFileQueryHelper.getAttFileAuthQFilter(appId, null);
        // Loads the ids of all files the user may see and turns them into an in-list on attfileid.
        DynamicObject[] files = new HRBaseServiceHelper(ATT_FILE_ENTITY).queryOriginalArray("id", new QFilter[] {auth});
        List<Object> ids = new ArrayList<>(files.length);
        for (DynamicObject file : files) {
            ids.add(file.get("id"));
        }
        List<QFilter> filters = new ArrayList<>(1);
        filters.add(new QFilter("attfileid", "in", ids));
        return filters;
    }

    /**
     * 校验考勤卡号：必填的卡号不能为空，卡号不能已被其他人员的考勤卡号计划使用。
     *
     * @param paramCard 卡号-人员ID
     * @param cardMustInput 卡号-是否必填
     * @param isAddNew 是否新增（新增时同一人员已有该卡号的计划也提示）
     * @return 错误信息，校验通过时为null
     */
    public static String checkCardPage(Map<String, Long> paramCard, Map<String, Boolean> cardMustInput, boolean isAddNew) {
        // Returns the first error found, in the map's iteration order.
        for (Map.Entry<String, Long> entry : paramCard.entrySet()) {
            String card = entry.getKey();
            // A blank card fails only when cardMustInput marks it mandatory. Otherwise it is
            // skipped.
            if (card == null || card.trim().isEmpty()) {
                if (Boolean.TRUE.equals(cardMustInput.get(card))) {
                    return ResManager.loadKDString("考勤卡号不能为空。", "AttFileFormUtils_1", "wtc-wtp-business");
                }
                continue;
            }
            DynamicObject[] used = new HRBaseServiceHelper(AttFileScheduleConfig.CARD.getPageNumber())
                    .queryOriginalArray("card, attfileid.employee", new QFilter[] {new QFilter("card", "=", card)});
            for (DynamicObject row : used) {
                // A row belongs to someone else when its employee differs from the card's person.
                // When adding new, any row with the card rejects, even the same person's.
                boolean other = !Objects.equals(row.getLong("attfileid.employee"), entry.getValue());
                if (other || isAddNew) {
                    return ResManager.loadKDString("考勤卡号“{0}”已被使用。", "AttFileFormUtils_2",
                            "wtc-wtp-business", card);
                }
            }
        }
        return null;
    }
}
