/*
 * Checks on save that every attendance item a quota rule references uses the unit its quota type
 * requires. It gathers item ids from the use, overdraw, carry-down and conversion configs and from
 * every row of the generation config, and remembers which config names each item. It then loads
 * those items from wtbd_attitem and compares units. On the first mismatched item it shows errors
 * and returns true, which the caller uses to cancel the save.
 */
package kd.wtc.wtp.formplugin.web.quota;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtp.enums.quota.QTTypleUnitEnum;

public class QTRuleAttItemUnitUtils {
    /**
     * qtgenconfig must be non-null, because its entry collection is read directly; QTCalRulePlugin
     * checks it before calling.
     */
    public static boolean checkAttItemUnit(DynamicObject dataEntity, IFormView view ){
        //获取所有引用的考勤项目
        Set<Long> itemIds = Sets.newHashSetWithExpectedSize(16);
        Map<String, List<String>> pageIds = Maps.newHashMapWithExpectedSize(16);
        pageIds.put("qtuseconfig",QTRuleConstants.QT_USE_CONFIG_ITEM_FILE);
        pageIds.put("qtoverdraw",QTRuleConstants.QT_OVERDRAW_ITEM_FILE);
        pageIds.put("qtcarrydown",QTRuleConstants.QT_CARRY_DOWN_ITEM_FILE);
        pageIds.put("toconvert",QTRuleConstants.TO_CONVERT_ITEM_FILE);
        DynamicObject qtType = dataEntity.getDynamicObject("qttype");
        // Maps an item id to a map from config key to the item's name. An item used in two configs
        // therefore yields two error messages.
        Map<Long, Map<String,String>> itemName = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : pageIds.entrySet()) {
            String fileKey = entry.getKey();
            for (String attItemFile:  entry.getValue()){
                // Reads through dotted paths such as qtuseconfig.<field>.id. An id of 0 means the
                // field holds no item, and that field is skipped.
                long attItemId = dataEntity.getLong(fileKey + "." + attItemFile + "."+ "id");
                String attItemName = dataEntity.getString(fileKey + "." + attItemFile + "."+ "name");
                if (0L != attItemId){
                    itemIds.add(attItemId);
                    Map<String,String> map = itemName.get(attItemId) == null? new HashMap<>():itemName.get(attItemId);
                    map.put(fileKey,attItemName);
                    itemName.put(attItemId,map);
                }
            }
        }
        DynamicObject genConfig = dataEntity.getDynamicObject("qtgenconfig");
        DynamicObjectCollection genConfigEntry = genConfig.getDynamicObjectCollection("entryentity");
        for (DynamicObject dynamicObject : genConfigEntry) {
            for (String attItemFile:QTRuleConstants.QT_GEN_CONFIG_ITEM_FILE){
                long attItemId = dynamicObject.getLong(attItemFile + "."+ "id");
                String attItemName = dynamicObject.getString(attItemFile + "."+ "name");
                if (0L != attItemId) {
                    itemIds.add(attItemId);
                    Map<String,String> map = itemName.get(attItemId) == null? new HashMap<>():itemName.get(attItemId);
                    // All generation rows share the qtgenconfig key, so an item used on several
                    // rows is recorded only once for that config.
                    map.put("qtgenconfig",attItemName);
                    itemName.put(attItemId,map);
                }
            }
        }
        final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("wtbd_attitem");
        DynamicObject[] attItems = serviceHelper.loadDynamicObjectArray(new QFilter[]{
                new QFilter("id", "in", itemIds)});
        for (DynamicObject attItem : attItems) {
            String qtTypleUnit = qtType.getString("unit");
            // When the type's unit has no QTTypleUnitEnum, no item is compared and the check
            // passes.
            QTTypleUnitEnum qtTypleUnitEnum = QTTypleUnitEnum.getEnumByCode(qtTypleUnit);
            String ItemTypleUnit = attItem.getString("unit");
            // getItemCode gives the item-side unit code for the quota type's unit, and that code
            // is what the item's unit must equal.
            if (qtTypleUnitEnum != null && !qtTypleUnitEnum.getItemCode().equals(ItemTypleUnit)) {
                Map<String ,String> nameMap = itemName.get(attItem.getLong("id"));
                if (nameMap != null) {
                    for (Map.Entry<String ,String > entry : nameMap.entrySet()) {
                        String configName = QTConfigEnum.getDescByConfig(entry.getKey());
                        String itemNameTemp = entry.getValue();
                        String qtTypleName = qtType.getString("name");
                        view.showErrorNotification(ResManager.loadKDString("{0}“{1}”项目的单位和生成配置下“{2}”定额类型的单位“{3}”不一致，请统一后再保存。",
                                "QTCalRulePlugin_7", "wtc-wtp-formplugin" ,configName,itemNameTemp,qtTypleName,qtTypleUnitEnum.getDesc()));
                    }
                    // Returns after the first mismatched item, so later items are not reported in
                    // the same save.
                    return true;
                }
            }
        }
        // False means every loaded item matched the required unit or the type's unit was unmapped.
        return false;
    }
}
