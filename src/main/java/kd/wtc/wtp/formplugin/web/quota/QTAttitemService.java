/*
 * Save-time checks for quota configuration forms, each run over a caller-given list of field keys
 * that hold attendance-item references. checkAttitemEmpty reports every unfilled field in one
 * error. checkAttitemEqual reports each group of fields sharing one item. Both return true when
 * they found a problem, and both show it on the view. getName turns keys into display names
 * through QTAttItemTypeEnum, falling back to the raw key.
 */
package kd.wtc.wtp.formplugin.web.quota;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.wtc.wtbs.common.util.WTCSymbolMultiLanguageUtil;

/**
 * 定额配置：考勤项目字段的保存前校验（必填、不可重复）。
 */
public final class QTAttitemService {

    private QTAttitemService() {
    }

    /**
     * 所列字段中有未填写考勤项目的，提示并返回 true。
     */
    public static boolean checkAttitemEmpty(DynamicObject dataEntity, IFormView view, List<String> pros) {
        // Names are collected in the order of pros, so the message lists fields in that order.
        List<String> names = new ArrayList<>(pros.size());
        for (String pro : pros) {
            if (dataEntity.getDynamicObject(pro) == null) {
                names.add(getName(pro));
            }
        }
        if (names.isEmpty()) {
            return false;
        }
        // The names are joined with the current language's caesura symbol into a single
        // notification, rather than one per field.
        view.showErrorNotification(ResManager.loadKDString("请按要求填写{0}。", "QTAttitemService_0",
                "wtc-wtp-formplugin", String.join(WTCSymbolMultiLanguageUtil.getCaesuraSymbol(), names)));
        return true;
    }

    /**
     * 所列字段中有两个及以上引用同一个考勤项目的，逐个提示并返回 true。
     */
    public static boolean checkAttitemEqual(DynamicObject dataEntity, IFormView view, List<String> pros) {
        // The key is the item id, and LinkedHashMap keeps first-seen order. For example, fields x,
        // y, z holding items 5, 5, 9 give {5: [x, y], 9: [z]}, so one message names x and y.
        Map<Long, List<String>> itemFields = new LinkedHashMap<>(pros.size());
        for (String pro : pros) {
            DynamicObject item = dataEntity.getDynamicObject(pro);
            // Empty fields are skipped here; checkAttitemEmpty is the check that reports them.
            if (item != null) {
                itemFields.computeIfAbsent(item.getLong("id"), k -> new ArrayList<>()).add(getName(pro));
            }
        }
        boolean equal = false;
        for (List<String> names : itemFields.values()) {
            // Each item referenced by two or more fields gets its own notification, so three
            // clashing groups show three errors.
            if (names.size() > 1) {
                view.showErrorNotification(ResManager.loadKDString("{0}不能为同一个考勤项目。", "QTAttitemService_1",
                        "wtc-wtp-formplugin", String.join(WTCSymbolMultiLanguageUtil.getCaesuraSymbol(), names)));
                equal = true;
            }
        }
        return equal;
    }

    /**
     * 字段对应的名称（已带引号）；结转过期时长与过期时长同名。
     */
    private static String getName(String pro) {
        // The first three keys take their name from a QTAttItemTypeEnum constant whose code does
        // not match the key. cdpastduration borrows PASTDURATION's name, so it reads the same as
        // pastduration.
        switch (pro) {
            case "slmentattitem":
                return QTAttItemTypeEnum.KEY_SLMENTATTITEM.getDesc();
            case "cdsalaryduration":
                return QTAttItemTypeEnum.KEY_CDSALARYDURATION.getDesc();
            case "dpexpireduration":
                return QTAttItemTypeEnum.KEY_DPEXPIREDURATION.getDesc();
            case "cdpastduration":
                return QTAttItemTypeEnum.PASTDURATION.getDesc();
            default:
                for (QTAttItemTypeEnum value : QTAttItemTypeEnum.values()) {
                    if (value.getCode().equals(pro)) {
                        return value.getDesc();
                    }
                }
                // An unknown key is shown as the raw key rather than failing.
                return pro;
        }
    }
}
