/*
 * Builds the query filter that limits which attendance items the quota configuration controls can
 * offer, and checks a form's chosen items against its effective date. Both rely on each item's
 * firstbsed: the filter admits only items whose firstbsed is on or before the given date, and
 * checkFirstBSED reports the controls whose item starts after the form's bsed. QTControlInfo pairs
 * a field key on the data entity with the enum value whose label names that field in the message.
 */
package kd.wtc.wtp.formplugin.web.quota;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtbs.business.web.attitem.AttItemFilterHelper;
import kd.wtc.wtbs.common.util.WTCSymbolMultiLanguageUtil;
import kd.wtc.wtbs.wtbd.common.attitem.AttItmeDataTypeEnum;

/**
 * 定额：子字段过滤器工具类
 *
 */
public final class QTAttItemFilterUtils {

    /**
     * 获取定额配置控件对应的子字段过滤器
     *
     * @return QFilter
     */
    public static QFilter getQTConfigItemFilter(Date date) {
        // 时长、非组织管理字段、已保存的字段
        return AttItemFilterHelper.dataTypeFilter(Collections.singletonList(AttItmeDataTypeEnum.DUTATION.typeVal))

            .and("isorginattitem", "=", false)
                .and(new QFilter("issave", "=", Boolean.TRUE))
                .and("firstbsed", "<=", date);
    }

    public static String checkFirstBSED(DynamicObject dataEntity, QTControlInfo[] arr) {

        final Date startDate = dataEntity.getDate("bsed");
        // Keeps the controls whose selected item's firstbsed is strictly after bsed, so an item
        // starting on the same day passes. Every listed field must hold an item, because its
        // firstbsed is read without a null check.
        final List<String> errName = Arrays.stream(arr)
                .filter(ctrl -> dataEntity.getDynamicObject(ctrl.number).getDate("firstbsed").after(startDate))
                .map(ele -> ele.name.getDesc())
                .collect(Collectors.toList());
        // A null result, not an empty string, means every control passed.
        if (errName.isEmpty()) {
            return null;
        }
        final String errNameMsg = String.join(WTCSymbolMultiLanguageUtil.getCommonSymbol(), errName);
        return ResManager.loadKDString("%s的最早生效日期需早于“生效日期”。",
                "QTAttItemFilterUtils_1", "wtc-wtp-formplugin", errNameMsg);
    }

    public static class QTControlInfo {
        private final String number;
        private final QTAttItemTypeEnum name;

        public QTControlInfo(String number, QTAttItemTypeEnum name) {
            this.number = number;
            this.name = name;
        }
    }

}
