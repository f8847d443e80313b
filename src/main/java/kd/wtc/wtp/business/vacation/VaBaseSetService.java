/*
 * Loads the preset scene field configuration records for a fixed list of ids and turns them into
 * an ordered map of id strings to names for a personnel-info dropdown.
 */
package kd.wtc.wtp.business.vacation;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 假期基础设置服务
 */
public class VaBaseSetService {

    /**
     * 假期适用场景的人员信息条件字段（场景字段配置 wtbd_scenefieldcfg 的预置 id，人员信息条件中以它替换字段标识），按下拉顺序：
     * 结婚登记日期、参加工作日期、生育方式、子女数量、出生日期。
     */
    private static final List<Long> SCENE_FIELD_IDS = Arrays.asList(1800047119101350912L, 1827472773874839552L,
            1800059372273946624L, 1800059470915589120L, 1800059615736517632L);

    /**
     * 解析假期场景规则的人员信息条件字段，作为人员信息下拉项
     *
     * @return 条件字段编号 -> 场景字段配置的名称，按固定顺序；未配置的字段不列出
     */
    public Map<String, LocaleString> parseVaSceneRule() {
        DynamicObject[] fields = new HRBaseServiceHelper("wtbd_scenefieldcfg").query("id,name",
                new QFilter[] {new QFilter("id", "in", SCENE_FIELD_IDS)});
        // Indexes the returned rows by id; on a duplicate id the first row is kept.
        Map<Long, DynamicObject> byId = Arrays.stream(fields)
                .collect(Collectors.toMap(field -> field.getLong("id"), field -> field, (a, b) -> a, HashMap::new));
        Map<String, LocaleString> items = new LinkedHashMap<>();
        // Walks the fixed list rather than the query result, so the map's insertion order follows
        // the list; ids with no row are left out, and an empty result gives an empty map.
        for (Long id : SCENE_FIELD_IDS) {
            DynamicObject field = byId.get(id);
            if (field != null) {
                // The key is the id as a decimal string; the name is rebuilt from its
                // current-locale text.
                items.put(String.valueOf(id), new LocaleString(field.getLocaleString("name").getLocaleValue()));
            }
        }
        return items;
    }
}
