/*
 * Maps the one-letter subtype codes for overtime deduction to three constants, found by a linear
 * scan.
 */
package kd.wtc.wtp.business.overtime;

/**
 * 加班抵扣方式（subtype）
 */
public enum WTPTipsEnum {

    /** 固定时长：每次抵扣固定时长（fixtimes） */
    DEDUCTION_FIXED_DURATION("A"),
    /** 休息时段：按班次休息时段抵扣（selectsub、destimes） */
    DEDUCTION_RESTRERIOD("B"),
    /** 固定时间段：按录入的调休时段抵扣（entryentity） */
    DEDUCTION_FIXED_PERIOD_TIME("E");

    private final String type;

    WTPTipsEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * 按抵扣方式取枚举
     *
     * @param type subtype 值
     * @return 对应枚举，无对应时为 null
     */
    public static WTPTipsEnum getEnumByType(String type) {
        for (WTPTipsEnum value : values()) {
            // The constant's own type is the receiver of equals, so a null argument returns null
            // instead of throwing; matching is case-sensitive, so "a" gives null.
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }
}
