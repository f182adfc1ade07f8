package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 业务基础资料的映射范围
 */
public enum BizBDRangeEnum {
    ONLYSELF("1"),
    SUBLEVEL("2");

    private final String value;

    BizBDRangeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        switch (this) {
            case ONLYSELF:
                return ResManager.loadKDString("仅本级", "BizBDRangeEnum_0", "tmc-fpm-common");
            default:
                return ResManager.loadKDString("包含下级", "BizBDRangeEnum_1", "tmc-fpm-common");
        }
    }
}
