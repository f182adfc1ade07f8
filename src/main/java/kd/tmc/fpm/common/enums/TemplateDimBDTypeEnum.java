/*
 * Lists where a detail template column's dimension comes from, stored as the code of the entity it
 * is read from, with a localized name.
 */
package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 明细模板列维度的来源（colentry.dimbdtype，即维度所在的实体）
 */
public enum TemplateDimBDTypeEnum {
    DIM("fpm_dimension"),
    DETAILPLAN("fpm_detailplanfields");

    private final String value;

    TemplateDimBDTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        // Both constants have cases, so the raw entity code is returned only for a constant added
        // without one.
        switch (this) {
            case DIM:
                return ResManager.loadKDString("维度", "TemplateDimBDTypeEnum_0", "tmc-fpm-common");
            case DETAILPLAN:
                return ResManager.loadKDString("明细字段", "TemplateDimBDTypeEnum_1", "tmc-fpm-common");
            default:
                return value;
        }
    }
}
