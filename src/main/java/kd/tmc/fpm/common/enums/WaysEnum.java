package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 计划科目的取数方式（汇报对象）
 */
public enum WaysEnum {
    MANUAL_INPUT("manualinput"),
    SUMMARY_ITEM("summaryitem"),
    FORMULA_TERM("formulaterm"),
    DETAILED_REPORT("detailedreport");

    private final String value;

    WaysEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        switch (this) {
            case MANUAL_INPUT:
                return ResManager.loadKDString("手工录入", "WaysEnum_0", "tmc-fpm-common");
            case SUMMARY_ITEM:
                return ResManager.loadKDString("汇总项", "WaysEnum_1", "tmc-fpm-common");
            case FORMULA_TERM:
                return ResManager.loadKDString("公式计算", "WaysEnum_2", "tmc-fpm-common");
            default:
                return ResManager.loadKDString("单张详细表", "WaysEnum_3", "tmc-fpm-common");
        }
    }
}
