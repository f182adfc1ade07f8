package kd.tmc.fpm.business.domain.enums;

/**
 * 领域枚举：以编码存储，以名称显示
 */
public interface ITypeEnum {

    String getNumber();

    String getName();

    /** The constant of the enum type with this number; null for an empty or unknown number. */
    static <T extends Enum<T> & ITypeEnum> T getByNumber(String number, Class<T> type) {
        // Checked first, so "" never matches any constant.
        if (number == null || number.isEmpty()) {
            return null;
        }
        for (T item : type.getEnumConstants()) {
            // Every constant needs a non-null number, or this throws NullPointerException. The
            // match is case-sensitive, and the first constant in declaration order wins.
            if (item.getNumber().equals(number)) {
                return item;
            }
        }
        return null;
    }
}
