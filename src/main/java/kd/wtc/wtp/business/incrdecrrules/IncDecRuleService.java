/*
 * Builds the common filter list used when an increase or decrease configuration is picked for a
 * scheme entry.
 */
package kd.wtc.wtp.business.incrdecrrules;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * 加扣/减扣方案服务
 */
public class IncDecRuleService {

    /**
     * 加扣/减扣配置（wtp_incdecconf）选择时的通用过滤：适用类型（1 按日明细，2 按期间）相同、已审核可用、
     * 方案生效日期时已生效，且未被方案分录选用。
     *
     * @param bsed       方案生效日期
     * @param entryRows  方案分录
     * @param configKey  分录中的配置字段
     * @param suitType   适用类型
     * @return 过滤条件
     */
    public List<QFilter> getIncDecConfCommonFilter(Date bsed, DynamicObjectCollection entryRows, String configKey,
            String suitType) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("suittype", "=", suitType));
        filters.add(new QFilter("enable", "=", "1"));
        filters.add(new QFilter("status", "=", "C"));
        // With no effective date the effectiveness check is dropped, so configurations with any
        // firstbsed pass.
        if (bsed != null) {
            filters.add(new QFilter("firstbsed", "<=", bsed));
        }
        if (entryRows != null && !entryRows.isEmpty()) {
            // Collects the primary keys of configs already chosen in the entry rows and skips rows
            // with no config; e.g. rows holding configs 11 and 12 plus one empty row give id not
            // in [11, 12].
            List<Object> used = entryRows.stream().map(row -> row.getDynamicObject(configKey)).filter(Objects::nonNull)
                    .map(DynamicObject::getPkValue).collect(Collectors.toList());
            if (!used.isEmpty()) {
                filters.add(new QFilter("id", "not in", used));
            }
        }
        return filters;
    }
}
