/*
 * Lists how far a system controls its reporting organizations: all levels, the last level or the
 * middle levels. Each entry has a stored code and a localized name, and there is a lookup by code.
 */
package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 体系的编报组织管控范围
 */
public enum OrgControlEnum {
    ALL_STAGE("1"),
    LAST_STAGE("2"),
    MID_STAGE("3");

    private final String code;

    OrgControlEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        // MID_STAGE is reached through the default branch.
        switch (this) {
            case ALL_STAGE:
                return ResManager.loadKDString("全级次", "OrgControlEnum_0", "tmc-fpm-common");
            case LAST_STAGE:
                return ResManager.loadKDString("末级", "OrgControlEnum_1", "tmc-fpm-common");
            default:
                return ResManager.loadKDString("中间级", "OrgControlEnum_2", "tmc-fpm-common");
        }
    }

    public static OrgControlEnum getEnumByCode(String code) {
        // A null or unknown code returns null.
        for (OrgControlEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
