package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 控制强度
 */
public enum ControlIntensityEnum {
    RIGID("rigid"),
    FLEXIBLE("flexible"),
    NONE("none");

    private final String value;

    ControlIntensityEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        switch (this) {
            case RIGID:
                return ResManager.loadKDString("刚性控制", "ControlIntensityEnum_0", "tmc-fpm-common");
            case FLEXIBLE:
                return ResManager.loadKDString("柔性控制", "ControlIntensityEnum_1", "tmc-fpm-common");
            default:
                return ResManager.loadKDString("不控制", "ControlIntensityEnum_2", "tmc-fpm-common");
        }
    }
}
