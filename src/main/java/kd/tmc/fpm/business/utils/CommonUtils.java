package kd.tmc.fpm.business.utils;

import java.math.BigDecimal;

/**
 * 通用取值：单元格中的数值（数字或数字文本，可含千分位）转为金额
 */
public class CommonUtils {

    /** The value as an amount; null for an empty value or text that is no number. */
    public static BigDecimal getBigDecimalValue(Object value) {
        if (value == null) {
            return null;
        }
        // A BigDecimal is returned as it is, without rounding.
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Commas are removed anywhere, so "1,234.5" gives 1234.5. A sign, decimals and an exponent
        // are accepted: "-.5e3" gives -5E+2. Blank text gives null.
        String text = value.toString().replace(",", "").trim();
        if (!text.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?")) {
            return null;
        }
        return new BigDecimal(text);
    }
}
