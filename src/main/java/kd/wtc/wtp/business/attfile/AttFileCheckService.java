/*
 * Runs read-only checks on attendance file rows and returns prompts keyed by a file's position in
 * the input or by its BO id, so callers decide how to show them. checkAddAttFile combines three
 * checks: the start date must be present, the chosen position-experience row must be in the
 * caller's allowed map, and the file must not overlap other current, non-discarded files of the
 * same person. checkAdjustShow flags current versions that are discarded or stopped.
 * getStopAttCheckDataMap gathers linked business rows for each FileCheckBusDataEnum type. The only
 * mutable state is operateCheck, which a caller sets through setOperateCheck on a fresh instance
 * from getInstance before calling checkAddAttFile.
 */
package kd.wtc.wtp.business.attfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtp.business.attfile.dto.CheckAddAttFileParam;
import kd.wtc.wtp.common.enums.FileCheckBusDataEnum;
import kd.wtc.wtp.common.kdstring.AttFileKDString;

/**
 * 考勤档案校验服务：新增档案的检查，档案停考勤、废弃前关联业务数据的检查。
 */
public final class AttFileCheckService {

    /** 业务单据的“修改”权限项，判断当前用户可处理的数据 */
    private static final String PERM_MODIFY = "4715a0df000000ac";

    /** 新增档案校验的提示标识：人员在其他考勤管理组织有未结束的档案，保存时需确认终止 */
    public static final String SHOW_NEW_CONFIRM = "showNewConfirm";

    /**
     * 是否为操作（保存）时的校验：是则档案开始日期必填；页面上填写过程中的校验置为否。
     */
    private Boolean operateCheck = Boolean.TRUE;

    /**
     * Private, so instances come only from getInstance, each starting with operateCheck TRUE.
     */
    private AttFileCheckService() {
    }

    /**
     * Passing null or FALSE both turn off the start-date requirement, because the check compares
     * with Boolean.TRUE.equals.
     */
    public void setOperateCheck(Boolean operateCheck) {
        this.operateCheck = operateCheck;
    }

    /**
     * 新增档案校验：岗位经历须在人员可选的范围内；同一考勤管理组织内人员不能再有未结束的档案；在其他考勤管理
     * 组织有未结束的档案时给出 showNewConfirm 标识。
     *
     * @return 档案在参数中的序号 -> 提示，没有提示的档案不出现
     */
    public Map<Integer, Set<String>> checkAddAttFile(CheckAddAttFileParam param) {
        // Keys are positions in param.getAttFiles(), kept in ascending order by the LinkedHashMap.
        // The helper below is built once and reused for every file's overlap query.
        Map<Integer, Set<String>> msgMap = new LinkedHashMap<>(param.getAttFiles().size());
        HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("wtp_attfilebase");
        for (int i = 0; i < param.getAttFiles().size(); i++) {
            DynamicObject attFile = param.getAttFiles().get(i);
            Set<String> msgs = new LinkedHashSet<>();
            // An id of 0 means the reference is not filled, and the checks that depend on it are
            // skipped.
            long personId = attFile.getLong("employee.id");
            long empPosOrgRelId = attFile.getLong("empposorgrel.id");
            Date startDate = attFile.getDate("startdate");
            if (Boolean.TRUE.equals(operateCheck) && startDate == null) {
                msgs.add(AttFileKDString.getStartDateEmptyTips());
            }
            // The file's position-experience id must be a key of the caller-built allowed map. An
            // id of 0 is not checked here.
            if (empPosOrgRelId != 0L && !param.getEmpPosOrgRelMap().containsKey(empPosOrgRelId)) {
                msgs.add(AttFileKDString.getNoAuthEmpPosOrg());
            }
            // The overlap search runs only when adding new files that have a person.
            if (personId != 0L && param.isAddNew()) {
                List<QFilter> filters = new ArrayList<>(4);
                filters.add(new QFilter("employee.id", "=", personId));
                // Excluding the file's own boid keeps a file from matching its own versions when
                // it is checked again.
                filters.add(new QFilter("boid", "!=", attFile.getLong("boid")));
                filters.add(new QFilter("iscurrentversion", "=", Boolean.TRUE));
                // Discarded files ("-1") never block.
                filters.add(new QFilter("usablestatus", "!=", "-1"));
                for (DynamicObject other : fileHelper.query("id,number,org,bsled", filters.toArray(new QFilter[0]))) {
                    Date otherEnd = other.getDate("bsled");
                    // Another file blocks only if its end date bsed is on or after this start
                    // date, and a null on either side counts as open. For example, if the other
                    // file ends the day before this start, before() is true and it is skipped. If
                    // both dates are the same day, it overlaps.
                    boolean open = otherEnd == null || startDate == null || !otherEnd.before(startDate);
                    if (!open) {
                        continue;
                    }
                    // In the same org the result is a named error. In another org it is only the
                    // confirm flag, which is added once per file because msgs is a set.
                    if (other.getLong("org.id") == attFile.getLong("org.id")) {
                        msgs.add(AttFileKDString.getSameOrgFileExistsTips(other.getString("number")));
                    } else {
                        msgs.add(SHOW_NEW_CONFIRM);
                    }
                }
            }
            // Files without messages are left out, so an empty map means everything passed.
            if (!msgs.isEmpty()) {
                msgMap.put(i, msgs);
            }
        }
        return msgMap;
    }

    /** 每次取得新实例：operateCheck 只对调用方自己的这次校验有效 */
    public static AttFileCheckService getInstance() {
        return new AttFileCheckService();
    }

    /**
     * 调整考勤管理组织前的检查：已废弃、已停止考勤的档案不能调整。
     *
     * @return 档案BO -> 提示，可以调整的档案不出现
     */
    public Map<Long, List<String>> checkAdjustShow(List<Long> boIds) {
        Map<Long, List<String>> msgMap = new LinkedHashMap<>(boIds.size());
        for (Long boId : boIds) {
            // A new helper is built per BO to fetch its current versions.
            DynamicObject[] versions = new HRBaseServiceHelper("wtp_attfilebase").query("id,number,usablestatus,atttag",
                    new QFilter[] {new QFilter("boid", "=", boId), new QFilter("iscurrentversion", "=", Boolean.TRUE)});
            for (DynamicObject current : versions) {
                List<String> msgs = new ArrayList<>(2);
                // Because of the else-if, a discarded file gets only the discard message, even if
                // its tag is also stopped.
                if ("-1".equals(current.getString("usablestatus"))) {
                    msgs.add(AttFileKDString.discardedAttFile());
                } else if (AttFileFormUtils.isStopAttendance(current)) {
                    msgs.add(AttFileKDString.getAdjustStoppedTips(current.getString("number")));
                }
                if (!msgs.isEmpty()) {
                    // If a BO has several current rows with messages, the later row's list
                    // replaces the earlier one.
                    msgMap.put(boId, msgs);
                }
            }
        }
        return msgMap;
    }

    /**
     * 查询阻止停考勤的业务数据：各类型中关联这些档案BO、日期落在 [startDate, endDate] 内的记录
     * （endDate 为空时不限结束）。hasAuth 为 true 时只保留当前用户有修改权限的类型。
     *
     * @return 业务数据类型 -> 记录，按类型声明顺序，无记录的类型不出现
     */
    public Map<String, List<DynamicObject>> getStopAttCheckDataMap(List<Long> boIds, boolean hasAuth, Date startDate,
            Date endDate) {
        Map<String, List<DynamicObject>> result = new LinkedHashMap<>(16);
        // Read once, and used only when hasAuth is true.
        long userId = RequestContext.get().getCurrUserId();
        for (FileCheckBusDataEnum type : FileCheckBusDataEnum.values()) {
            // When hasAuth is false, every type is queried whatever the user's permissions.
            if (hasAuth && !PermissionServiceHelper.checkPermission(userId, "wtp", type.getEntity(), PERM_MODIFY)) {
                continue;
            }
            List<QFilter> filters = new ArrayList<>(4);
            // Both date bounds are inclusive. When both are null, every row linked to the BOs
            // counts; the discard flow calls it this way.
            filters.add(new QFilter("attfileboid", "in", boIds));
            if (startDate != null) {
                filters.add(new QFilter(type.getDateField(), ">=", startDate));
            }
            if (endDate != null) {
                filters.add(new QFilter(type.getDateField(), "<=", endDate));
            }
            DynamicObject[] rows = new HRBaseServiceHelper(type.getEntity()).query("id,billno,attfileboid,"
                    + type.getDateField(), filters.toArray(new QFilter[0]));
            // Types with no rows get no key. Each list is a mutable ArrayList copy of the query
            // array.
            if (rows.length > 0) {
                result.put(type.getKey(), new ArrayList<>(Arrays.asList(rows)));
            }
        }
        return result;
    }
}
