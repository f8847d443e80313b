/*
 * Pre-discard checks for attendance files. Each check appends messages to resultMsgMap, a list per
 * file BO id, so a caller can run several checks over the same selection and show all messages
 * together. checkAttFileLatestDiscardAuth also returns, per BO, the person's latest earlier BO
 * that remains. samePersonOtherBoProcessNew turns that map into tips in topTipsMsgMap. All queries
 * go through one helper on the attendance file entity.
 */
package kd.wtc.wtp.business.attfile.discard;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtp.business.attfile.AttFileFormUtils;
import kd.wtc.wtp.common.kdstring.AttFileKDString;

/**
 * 考勤档案废弃服务：废弃前的校验与提示。
 * <p>
 * 一个人员可先后有多个档案BO；一个BO有多个版本（行），废弃使该BO的所有版本的 usablestatus 变为 -1。
 * 同一人员的档案只能从最后一个BO往前废弃。
 */
public final class AttFileDiscardServiceImpl {

    private static final AttFileDiscardServiceImpl INSTANCE = new AttFileDiscardServiceImpl();

    /**
     * Because the class is a singleton, this one helper is shared by every caller.
     */
    private final HRBaseServiceHelper fileHelper = new HRBaseServiceHelper(AttFileFormUtils.ATT_FILE_ENTITY);

    private AttFileDiscardServiceImpl() {
    }

    public static AttFileDiscardServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * 特殊条件校验：档案BO的所有版本都已废弃时不能再废弃。
     */
    public void checkAttFileDiscard(List<DynamicObject> attFiles, Map<Long, List<String>> resultMsgMap) {
        for (DynamicObject attFile : attFiles) {
            long boId = attFile.getLong("boid");
            // Any version of the BO that is not discarded means the BO can still be discarded.
            // Only when every row is discarded, or no row exists, is the message added.
            boolean hasUsable = fileHelper.isExists(new QFilter[] {new QFilter("boid", "=", boId),
                new QFilter("usablestatus", "!=", AttFileFormUtils.USABLE_STATUS_DISCARD)});
            if (!hasUsable) {
                resultMsgMap.computeIfAbsent(boId, k -> new ArrayList<>()).add(AttFileKDString.discardedAttFile());
            }
        }
    }

    /**
     * 同一人员的多个BO只能从最后一个往前废弃：存在开始日期更晚、未废弃的BO时给出提示。
     *
     * @return 档案BO -> 废弃后成为该人员最后一个档案的BO（没有时不放入）
     */
    public Map<Long, Long> checkAttFileLatestDiscardAuth(List<DynamicObject> attFiles,
            Map<Long, List<String>> resultMsgMap) {
        Map<Long, Long> boToLastBoMap = new HashMap<>(attFiles.size());
        for (DynamicObject attFile : attFiles) {
            long boId = attFile.getLong("boid");
            // The current version supplies the start date bsed. A BO without a current version is
            // skipped and gets neither a message nor a map entry.
            DynamicObject current = currentVersion(boId);
            if (current == null) {
                continue;
            }
            Date startDate = current.getDate("bsed");
            // These are the person's other BOs: current versions only, not discarded, newest start
            // date first.
            DynamicObject[] others = fileHelper.query("id,boid,number,bsed,usablestatus",
                    new QFilter[] {new QFilter("employee.id", "=", attFile.getLong("employee.id")),
                        new QFilter("boid", "!=", boId), new QFilter("iscurrentversion", "=", Boolean.TRUE),
                        new QFilter("usablestatus", "!=", AttFileFormUtils.USABLE_STATUS_DISCARD)}, "bsed desc");
            DynamicObject previous = null;
            for (DynamicObject other : others) {
                Date otherStart = other.getDate("bsed");
                // If either start date is missing, the other BO is not treated as later and can
                // become previous. Example: discarding a BO that starts on day 10 while others
                // start on days 20 and 1: day 20 adds a message, and day 1 becomes previous.
                if (startDate != null && otherStart != null && otherStart.after(startDate)) {
                    resultMsgMap.computeIfAbsent(boId, k -> new ArrayList<>())
                            .add(AttFileKDString.laterFileNotDiscarded(other.getString("number")));
                } else if (previous == null) {
                    previous = other;
                }
            }
            // previous is recorded even when later BOs produced messages.
            if (previous != null) {
                boToLastBoMap.put(boId, previous.getLong("boid"));
            }
        }
        return boToLastBoMap;
    }

    /**
     * 所选版本本身已废弃时不能废弃。
     */
    public void checkAttFileVersionAuth(List<DynamicObject> attFiles, Map<Long, List<String>> resultMsgMap) {
        for (DynamicObject attFile : attFiles) {
            if (AttFileFormUtils.USABLE_STATUS_DISCARD.equals(attFile.getString("usablestatus"))) {
                resultMsgMap.computeIfAbsent(attFile.getLong("boid"), k -> new ArrayList<>())
                        .add(AttFileKDString.versionDiscarded(attFile.getString("number")));
            }
        }
    }

    /**
     * 同一人员的其他BO：废弃后由它成为最后一个档案，在确认页顶部提示。
     */
    public void samePersonOtherBoProcessNew(Map<Long, Long> boToLastBoMap, Map<Long, DynamicObject> personAttFileMap,
            Map<Long, List<String>> resultMsgMap, Map<Long, List<String>> topTipsMsgMap) {
        for (Map.Entry<Long, Long> entry : boToLastBoMap.entrySet()) {
            // Only BOs present in personAttFileMap get a tip. The mapped BO's current version
            // supplies the file number shown.
            if (!personAttFileMap.containsKey(entry.getKey())) {
                continue;
            }
            DynamicObject other = currentVersion(entry.getValue());
            if (other != null) {
                topTipsMsgMap.computeIfAbsent(entry.getKey(), k -> new ArrayList<>())
                        .add(AttFileKDString.samePersonOtherFile(other.getString("number")));
            }
        }
    }

    /**
     * 废弃确认页业务数据条数的超链接：打开该类业务数据中关联这些档案BO的列表。
     */
    public void checkDataHyperLinkClick(String checkBusType, IFormView view, List<Long> boIdList) {
        AttFileFormUtils.jumpToCheckDataPage(checkBusType, boIdList, null, null, null, view, "changebill");
    }

    /**
     * This returns the first current-version row of the BO, or null when there is none.
     */
    private DynamicObject currentVersion(long boId) {
        DynamicObject[] rows = fileHelper.query("id,boid,number,bsed",
                new QFilter[] {new QFilter("boid", "=", boId), new QFilter("iscurrentversion", "=", Boolean.TRUE)});
        return rows.length == 0 ? null : rows[0];
    }
}
