/*
 * Offers a null-tolerant zero test for BigDecimal that compares by value, so scale is ignored.
 */
package kd.wtc.wtp.business.cumulate.calculate.util;

import java.math.BigDecimal;

/**
 * 累计计算校验工具。
 */
public final class CheckUtils {

    private CheckUtils() {
    }

    /**
     * 空值或数值为 0（不计精度，0.00 也算）时返回 true。
     */
    public static boolean isZero(BigDecimal value) {
        return value == null || BigDecimal.ZERO.compareTo(value) == 0;
    }
}
