package kd.wtc.wtp.business.vacation;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

/**
 * 假期基础设置服务
 */
public class VaBaseSetService {

    /**
     * 假期适用场景的人员信息条件：条件字段的固定编号（人员信息条件中以它替换字段标识）及其名称。
     */
    private static final Object[][] SCENE_FIELDS = {
        {1800047119101350912L, "结婚登记日期", "VaBaseSetService_0"},
        {1827472773874839552L, "参加工作日期", "VaBaseSetService_1"},
        {1800059372273946624L, "生育方式", "VaBaseSetService_2"},
        {1800059470915589120L, "子女数量", "VaBaseSetService_3"},
        {1800059615736517632L, "出生日期", "VaBaseSetService_4"},
    };

    /**
     * 解析假期场景规则的人员信息条件字段，作为人员信息下拉项
     *
     * @return 条件字段编号 -> 名称，按固定顺序
     */
    public Map<String, LocaleString> parseVaSceneRule() {
        Map<String, LocaleString> items = new LinkedHashMap<>();
        for (Object[] field : SCENE_FIELDS) {
            items.put(String.valueOf(field[0]),
                    new LocaleString(ResManager.loadKDString((String) field[1], (String) field[2], "wtc-wtp-business")));
        }
        return items;
    }
}
