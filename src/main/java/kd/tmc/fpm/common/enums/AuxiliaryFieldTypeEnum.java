/*
 * Maps each auxiliary field type to the code stored in its type field and to a localized display
 * name; getName falls back to the raw code only for a constant without its own case.
 */
package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 辅助字段类型（type）
 */
public enum AuxiliaryFieldTypeEnum {
    TEXT("text"),
    ADJUST_REASON("adjustreason");

    private final String value;

    AuxiliaryFieldTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        switch (this) {
            case TEXT:
                return ResManager.loadKDString("文本", "AuxiliaryFieldTypeEnum_0", "tmc-fpm-common");
            case ADJUST_REASON:
                return ResManager.loadKDString("调整事由", "AuxiliaryFieldTypeEnum_1", "tmc-fpm-common");
            default:
                return value;
        }
    }
}
