/*
 * Checks for attendance file schedules. isIgnoreValidateType reads the ignorevalidatetype WTC
 * parameter so callers can skip a check by its type. checkFileScheduleInterruptDate rebuilds, for
 * each edited or deleted schedule record, the date ranges its file would have afterwards: the
 * other saved records of the same schedule entity and file, plus the edited record unless it is
 * being deleted. gaps walks those ranges over the file's start-to-end span and reports the
 * uncovered days, keyed by record id.
 */
package kd.wtc.wtp.business.attfile.schedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.enums.AttFileScheduleConfig;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.util.WTCDateUtils;

/**
 * 档案计划校验服务
 */
public final class AttFileScheduleCheckService {

    private static final AttFileScheduleCheckService INSTANCE = new AttFileScheduleCheckService();

    private AttFileScheduleCheckService() {
    }

    public static AttFileScheduleCheckService getInstance() {
        return INSTANCE;
    }

    /**
     * 是否忽略某类校验：WTC参数 ignorevalidatetype 以逗号分隔列出被忽略的校验类型
     *
     * @param validateType 校验类型，如 fileversionright
     * @return 是否忽略
     */
    public boolean isIgnoreValidateType(String validateType) {
        String types = WTCAppContextHelper.getWTCParamWithProjectCompat().getString("ignorevalidatetype", "");
        // Entries are trimmed and compared exactly and case-sensitively, so a value of "a, b"
        // ignores both a and b.
        return Arrays.stream(types.split(",")).map(String::trim).anyMatch(type -> type.equals(validateType));
    }

    /**
     * 检查计划修改（或删除）后，所属档案在档案期间内的计划是否连续。
     * 同一档案同一计划页面的其他已保存记录，加上本次修改后的记录（删除时不加），
     * 在档案开始日期至结束日期内未覆盖的时间段即为不连续时间段。
     *
     * @param schedules 修改中或要删除的计划记录
     * @param isDelete  是否为删除
     * @return 计划记录ID-不连续时间段（开始、结束日期）
     */
    public Map<Long, List<Tuple<Date, Date>>> checkFileScheduleInterruptDate(List<DynamicObject> schedules, boolean isDelete) {
        Map<Long, List<Tuple<Date, Date>>> result = new LinkedHashMap<>(schedules.size());
        for (DynamicObject schedule : schedules) {
            // The entity name serves as the schedule page id. It selects the start and end date
            // fields to read and the entity queried for sibling records.
            String pageId = schedule.getDataEntityType().getName();
            String startKey = AttFileScheduleConfig.getDateStrByPageNumber(true, pageId);
            String endKey = AttFileScheduleConfig.getDateStrByPageNumber(false, pageId);
            long fileBoId = WTCDynamicObjectUtils.getBaseDataId(schedule, "attfileid");
            DynamicObject file = new HRBaseServiceHelper("wtp_attfilebase").queryOriginalOne("startdate,enddate", fileBoId);
            // A file that is missing or has no start date is skipped and gets no entry in the
            // result.
            if (file == null || file.getDate("startdate") == null) {
                continue;
            }
            List<Tuple<Date, Date>> ranges = new ArrayList<>();
            DynamicObject[] others = new HRBaseServiceHelper(pageId).queryOriginalArray(startKey + "," + endKey,
                    new QFilter[] {new QFilter("attfileid", "=", fileBoId), new QFilter("id", "!=", schedule.getPkValue())});
            for (DynamicObject other : others) {
                ranges.add(new Tuple<>(other.getDate(startKey), other.getDate(endKey)));
            }
            if (!isDelete) {
                ranges.add(new Tuple<>(schedule.getDate(startKey), schedule.getDate(endKey)));
            }
            // A file without an end date is checked up to the maximum end date.
            Date fileEnd = file.getDate("enddate") == null ? WTCDateUtils.getMaxEndDate() : file.getDate("enddate");
            result.put(schedule.getLong("id"), gaps(ranges, file.getDate("startdate"), fileEnd));
        }
        return result;
    }

    /** 在[from, to]内未被任何时间段覆盖的日期段，按日计 */
    private List<Tuple<Date, Date>> gaps(List<Tuple<Date, Date>> ranges, Date from, Date to) {
        List<Tuple<Date, Date>> gaps = new ArrayList<>();
        // Ranges without a start are dropped, and the list is sorted by start. Both steps change
        // the list passed in.
        ranges.removeIf(range -> range.item1 == null);
        ranges.sort(Comparator.comparing(range -> range.item1));
        // cursor is the first day not yet covered. Both bounds are cut to day start, so times of
        // day are ignored.
        Date cursor = WTCDateUtils.getZeroDate(from);
        Date last = WTCDateUtils.getZeroDate(to);
        for (Tuple<Date, Date> range : ranges) {
            Date start = WTCDateUtils.getZeroDate(range.item1);
            // A range without an end covers everything from its start onward.
            Date end = range.item2 == null ? WTCDateUtils.getMaxEndDate() : WTCDateUtils.getZeroDate(range.item2);
            // A gap exists when the next range starts after the cursor while the cursor is still
            // inside the file span. The gap end is clipped to the file end. Example: a file
            // covering days 1–31 with ranges 1–10 and 15–open yields one gap, 11–14.
            if (start.after(cursor) && !cursor.after(last)) {
                Date gapEnd = WTCDateUtils.addDays(start, -1);
                gaps.add(new Tuple<>(cursor, gapEnd.after(last) ? last : gapEnd));
            }
            Date next = WTCDateUtils.addDays(end, 1);
            // The cursor only moves forward, so a range that lies inside an earlier one, or ends
            // before the file start, changes nothing.
            if (next.after(cursor)) {
                cursor = next;
            }
        }
        // Days after the last range up to the file end form a trailing gap.
        if (!cursor.after(last)) {
            gaps.add(new Tuple<>(cursor, last));
        }
        return gaps;
    }
}
