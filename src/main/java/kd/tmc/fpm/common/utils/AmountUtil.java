/*
 * Converts amounts between units by passing through yuan: it multiplies by the source unit's yuan
 * value, then divides by the target unit's yuan value.
 */
package kd.tmc.fpm.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.tmc.fpm.common.enums.AmountUnitEnum;

/**
 * 金额在金额单位（元、千元、万元、百万元、亿元）之间的换算
 */
public class AmountUtil {
    /**
     * The division keeps ten decimal places, rounded half-up, before trailing zeros are stripped.
     */
    private static final int SCALE = 10;

    /**
     * 把以 from 为单位的金额换成以 to 为单位；单位相同、任一单位为空或为“同主表”时原样返回
     */
    public static BigDecimal convert(AmountUnitEnum from, AmountUnitEnum to, BigDecimal amount) {
        if (amount == null || from == to || from == null || to == null
                || from == AmountUnitEnum.FROMPARENT || to == AmountUnitEnum.FROMPARENT) {
            return amount;
        }
        // Example: converting 5 from TENTHOUSAND to MILLION gives 5 × 10000 = 50000 yuan, then
        // 50000 / 1000000 = 0.05.
        BigDecimal inYuan = amount.multiply(yuanOf(from));
        return inYuan.divide(yuanOf(to), SCALE, RoundingMode.HALF_UP).stripTrailingZeros();
    }

    /** 一个单位折合多少元 */
    private static BigDecimal yuanOf(AmountUnitEnum unit) {
        switch (unit) {
            case THOUSAND:
                return new BigDecimal("1000");
            case TENTHOUSAND:
                return new BigDecimal("10000");
            case MILLION:
                return new BigDecimal("1000000");
            case HUNDREDMILLION:
                return new BigDecimal("100000000");
            // Any unit not listed above counts as one yuan.
            default:
                return BigDecimal.ONE;
        }
    }
}
