// Replacement for the platform's base library (kd.tmc.fbp): the enable flag of base data.
package kd.tmc.fbp.common.enums;

public enum BaseEnableEnum {
    ENABLE("1", "可用"),
    DISABLE("0", "禁用");

    private final String value;
    private final String name;

    BaseEnableEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public static String getName(String value) {
        for (BaseEnableEnum item : values()) {
            if (item.value.equals(value)) {
                return item.name;
            }
        }
        return null;
    }
}
