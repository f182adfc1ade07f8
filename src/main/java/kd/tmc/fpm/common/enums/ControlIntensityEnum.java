/*
 * Only one intensity, stored as "rigid", is defined.
 */
package kd.tmc.fpm.common.enums;

/**
 * 控制强度
 */
public enum ControlIntensityEnum {
    RIGID("rigid");

    private final String value;

    ControlIntensityEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
