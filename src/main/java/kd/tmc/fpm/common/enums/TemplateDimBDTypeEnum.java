package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 模板维度设置行的来源类型
 */
public enum TemplateDimBDTypeEnum {
    DIM("dim"),
    DETAILPLAN("detailplan");

    private final String value;

    TemplateDimBDTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        switch (this) {
            case DIM:
                return ResManager.loadKDString("维度", "TemplateDimBDTypeEnum_0", "tmc-fpm-common");
            default:
                return ResManager.loadKDString("明细计划字段", "TemplateDimBDTypeEnum_1", "tmc-fpm-common");
        }
    }
}
