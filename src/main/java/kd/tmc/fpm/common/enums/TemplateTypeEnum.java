package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 报表模板类型
 */
public enum TemplateTypeEnum {
    FIXED("fixed"),
    DETAIL("detail");

    private final String value;

    TemplateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        switch (this) {
            case FIXED:
                return ResManager.loadKDString("固定表", "TemplateTypeEnum_0", "tmc-fpm-common");
            default:
                return ResManager.loadKDString("明细表", "TemplateTypeEnum_1", "tmc-fpm-common");
        }
    }
}
