/*
 * Pairs each direction of an internal offset rule's subject configuration with three values: its
 * display field, the field that holds the saved configuration JSON, and the flow value taken from
 * FlowEnum. getByField maps a display field back to its direction. The store field, the flow and
 * the caption then follow from that direction.
 */
package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 内部抵消规则分录上的科目配置：流入与流出各一个显示字段和一个存放配置 JSON 的字段
 */
public enum InternalCancelConfigFlowEnum {
    /**
     * The flow is read from FlowEnum when this enum is initialized, so both enums share one code
     * per direction.
     */
    IN("entry_inconfig", "entry_inconfig_save_tag", FlowEnum.INFLOW.getValue()),
    OUT("entry_outconfig", "entry_outconfig_save_tag", FlowEnum.OUTFLOW.getValue());

    private final String field;
    private final String storeField;
    private final String flow;

    InternalCancelConfigFlowEnum(String field, String storeField, String flow) {
        this.field = field;
        this.storeField = storeField;
        this.flow = flow;
    }

    public String getField() {
        return field;
    }

    public String getStoreField() {
        return storeField;
    }

    public String getFlow() {
        return flow;
    }

    public String getCaption() {
        return this == IN ? ResManager.loadKDString("流入科目配置", "InternalCancelConfigFlowEnum_0", "tmc-fpm-common")
                : ResManager.loadKDString("流出科目配置", "InternalCancelConfigFlowEnum_1", "tmc-fpm-common");
    }

    /** The configuration shown in this field; null for another field. */
    public static InternalCancelConfigFlowEnum getByField(String field) {
        // A null or unknown field returns null, because each constant's field is the receiver of
        // equals.
        for (InternalCancelConfigFlowEnum value : values()) {
            if (value.field.equals(field)) {
                return value;
            }
        }
        return null;
    }
}
