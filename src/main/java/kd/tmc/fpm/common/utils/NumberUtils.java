/*
 * Compares amounts with null counted as zero: greaterEqualsThan(null, null) is true and
 * greaterEqualsThan(null, 1) is false.
 */
package kd.tmc.fpm.common.utils;

import java.math.BigDecimal;

/**
 * 金额比较：空值按零计
 */
public class NumberUtils {

    public static boolean greaterEqualsThan(BigDecimal left, BigDecimal right) {
        return nvl(left).compareTo(nvl(right)) >= 0;
    }

    public static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
