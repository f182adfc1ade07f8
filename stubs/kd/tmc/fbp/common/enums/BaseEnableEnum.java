// Replacement for the platform's base library: the enable state of base data ("1" enabled, "0" disabled).
package kd.tmc.fbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum BaseEnableEnum {
    ENABLE("1"),
    DISABLE("0");

    private final String value;

    BaseEnableEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The display name of a state value; an empty text for an unknown one. */
    public static String getName(String value) {
        if (ENABLE.value.equals(value)) {
            return ResManager.loadKDString("可用", "BaseEnableEnum_0", "tmc-fbp-common");
        }
        if (DISABLE.value.equals(value)) {
            return ResManager.loadKDString("禁用", "BaseEnableEnum_1", "tmc-fbp-common");
        }
        return "";
    }
}
