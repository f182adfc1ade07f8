package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 明细计划字段的数据类型
 */
public enum DetailPlanFieldDataTypeEnum {
    TEXT("text"),
    ENUM("enum"),
    BASEDATA("basedata"),
    MUTIBASEDATA("mulbasedata"),
    DATE("date"),
    AMOUNT("amount");

    private final String value;

    DetailPlanFieldDataTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        switch (this) {
            case TEXT:
                return ResManager.loadKDString("文本", "DetailPlanFieldDataTypeEnum_0", "tmc-fpm-common");
            case ENUM:
                return ResManager.loadKDString("枚举选择", "DetailPlanFieldDataTypeEnum_1", "tmc-fpm-common");
            case BASEDATA:
                return ResManager.loadKDString("基础资料", "DetailPlanFieldDataTypeEnum_2", "tmc-fpm-common");
            case MUTIBASEDATA:
                return ResManager.loadKDString("多选基础资料", "DetailPlanFieldDataTypeEnum_3", "tmc-fpm-common");
            case DATE:
                return ResManager.loadKDString("日期", "DetailPlanFieldDataTypeEnum_4", "tmc-fpm-common");
            default:
                return ResManager.loadKDString("金额", "DetailPlanFieldDataTypeEnum_5", "tmc-fpm-common");
        }
    }
}
