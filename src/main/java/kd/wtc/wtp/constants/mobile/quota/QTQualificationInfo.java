/*
 * Holds a qualification's limit method, fixed quantity and percentage. changToMobile fills these
 * fields from a qualification DynamicObject, and getInspectRangDescV2 turns them into the result
 * sentence. Call changToMobile first, because the description only reads the fields it sets.
 */
package kd.wtc.wtp.constants.mobile.quota;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.wtc.wtp.enums.quota.QTLimitMethodEnum;

/**
 * 定额资格的展示信息（移动端与结果文本共用）：限额方式、固定额度与比例。
 */
public class QTQualificationInfo {

    private String limitMethod;
    private BigDecimal limitQuantity;
    private BigDecimal limitPercent;

    /**
     * 从定额资格单据取展示所需的限额信息（界面录入值优先，未录入时取存储值）。
     */
    public void changToMobile(DynamicObject qualification) {
        this.limitMethod = qualification.getString("limitmethodm");
        // A non-null value in the first field wins even when it is zero. Only null falls back to
        // the second field.
        this.limitQuantity = firstNotNull(qualification, "limitquatityv", "limitquatitym");
        this.limitPercent = firstNotNull(qualification, "limitprecentgv", "limitprecentgm");
    }

    private static BigDecimal firstNotNull(DynamicObject qualification, String shown, String stored) {
        return qualification.get(shown) != null ? qualification.getBigDecimal(shown) : qualification.getBigDecimal(stored);
    }

    /**
     * 资格结果文本：满足条件的人员按固定额度或比例限额。
     */
    public String getInspectRangDescV2(String conditionDesc) {
        // Only method code A uses the fixed quantity. Any other code, null included, takes the
        // percent sentence. For example, a percent of 50.00 strips to 50 and prints as 50%.
        if (QTLimitMethodEnum.FIXED_VALE.getCode().equals(limitMethod)) {
            return ResManager.loadKDString("满足{0}的人员，限额为{1}。", "QTQualificationInfo_0", "wtc-wtp-common",
                    conditionDesc, limitQuantity.stripTrailingZeros().toPlainString());
        }
        return ResManager.loadKDString("满足{0}的人员，限额为{1}%。", "QTQualificationInfo_1", "wtc-wtp-common",
                conditionDesc, limitPercent.stripTrailingZeros().toPlainString());
    }
}
