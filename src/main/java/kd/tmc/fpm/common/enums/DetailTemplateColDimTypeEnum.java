/*
 * Marks a detail template column as belonging to a main or a detail dimension, with the code
 * stored in coldimtype and a localized name from getName.
 */
package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 明细模板列维度类型（colentry.coldimtype）
 */
public enum DetailTemplateColDimTypeEnum {
    MAIN("main"),
    DETAIL("detail");

    private final String value;

    DetailTemplateColDimTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        switch (this) {
            case MAIN:
                return ResManager.loadKDString("主维度", "DetailTemplateColDimTypeEnum_0", "tmc-fpm-common");
            case DETAIL:
                return ResManager.loadKDString("明细维度", "DetailTemplateColDimTypeEnum_1", "tmc-fpm-common");
            default:
                return value;
        }
    }
}
