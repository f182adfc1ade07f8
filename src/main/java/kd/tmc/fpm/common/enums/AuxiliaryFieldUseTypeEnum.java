/*
 * Maps each auxiliary field use to the code stored in usetype and to a localized name.
 */
package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 辅助字段用途（usetype）
 */
public enum AuxiliaryFieldUseTypeEnum {
    PLAN("plan"),
    /**
     * The stored code is shorter than the constant name; "execdeviation" is what gets persisted
     * and compared.
     */
    EXEC_DEVIATION_ANALYSIS("execdeviation");

    private final String value;

    AuxiliaryFieldUseTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        switch (this) {
            case PLAN:
                return ResManager.loadKDString("计划编制", "AuxiliaryFieldUseTypeEnum_0", "tmc-fpm-common");
            case EXEC_DEVIATION_ANALYSIS:
                return ResManager.loadKDString("执行偏差分析", "AuxiliaryFieldUseTypeEnum_1", "tmc-fpm-common");
            default:
                return value;
        }
    }
}
