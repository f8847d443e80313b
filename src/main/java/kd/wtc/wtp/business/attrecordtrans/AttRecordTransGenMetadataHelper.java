/*
 * Holds the fixed code prefix for generated transfer entities and gives each entry row of a
 * transfer config bill a numbered physical split table. assignSplitTableSuffix first counts the
 * rows that already carry a suffix in both entries into one shared per-table counter, then fills
 * the unassigned rows. Existing assignments therefore never move, and new rows only go to the
 * highest table in use or to later ones.
 */
package kd.wtc.wtp.business.attrecordtrans;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 出勤数据转存 元数据生成助手：转存实体编码前缀与分表后缀。
 */
public final class AttRecordTransGenMetadataHelper {

    /**
     * 转存实体编码固定前缀
     */
    private static final String NUMBER_PREFIX = "wtte_rectrans_";

    /**
     * 每张物理分表最多容纳的转存字段数，超出后放入下一张分表
     */
    public static final int MAX_FIELDS_PER_TABLE = 100;

    private AttRecordTransGenMetadataHelper() {
    }

    public static String getNumberPrefix() {
        return NUMBER_PREFIX;
    }

    /**
     * 为单据中尚未分配分表的分录行分配分表后缀（1 起）。已分配的行（含已发布的行）保留原后缀；新行按
     * 流程分录、关联项目分录的顺序依次放入当前最后一张分表，满 {@link #MAX_FIELDS_PER_TABLE} 个字段后
     * 放入下一张。
     *
     * @param bill 转存配置单据（含分录）
     */
    public static void assignSplitTableSuffix(DynamicObject bill) {
        DynamicObjectCollection mainEntry = bill.getDynamicObjectCollection("mainentry");
        DynamicObjectCollection itemEntry = bill.getDynamicObjectCollection("itementry");
        Map<Integer, Integer> usedCount = new HashMap<>(8);
        int current = 1;
        // Both counting passes must finish before any assigning, so new rows start at the highest
        // suffix seen in either entry; e.g. main rows on tables 1 and 2 plus item rows on 3 mean
        // new rows start at 3.
        current = countAssigned(mainEntry, "maintablesuffix", usedCount, current);
        current = countAssigned(itemEntry, "itemtablesuffix", usedCount, current);
        current = assign(mainEntry, "maintablesuffix", usedCount, current);
        assign(itemEntry, "itemtablesuffix", usedCount, current);
    }

    private static int countAssigned(DynamicObjectCollection rows, String suffixField, Map<Integer, Integer> usedCount,
            int current) {
        int last = current;
        for (DynamicObject row : rows) {
            int suffix = row.getInt(suffixField);
            if (suffix > 0) {
                usedCount.merge(suffix, 1, Integer::sum);
                last = Math.max(last, suffix);
            }
        }
        return last;
    }

    private static int assign(DynamicObjectCollection rows, String suffixField, Map<Integer, Integer> usedCount,
            int current) {
        int table = current;
        for (DynamicObject row : rows) {
            if (row.getInt(suffixField) > 0) {
                continue;
            }
            // Skips full tables: if table 3 already holds 100 fields, the next new row goes to
            // table 4, and the count is raised so later rows see it.
            while (usedCount.getOrDefault(table, 0) >= MAX_FIELDS_PER_TABLE) {
                table++;
            }
            row.set(suffixField, table);
            usedCount.merge(table, 1, Integer::sum);
        }
        return table;
    }
}
