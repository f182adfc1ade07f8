package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 科目成员的取数方式（fpm_member.ways）：汇总项取下级之和，公式项按公式取数，明细上报只用于末级科目
 */
public enum WaysEnum {
    SUMMARY_ITEM("1"),
    FORMULA_TERM("2"),
    DETAILED_REPORT("3");

    private final String value;

    WaysEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        switch (this) {
            case SUMMARY_ITEM:
                return ResManager.loadKDString("汇总项", "WaysEnum_0", "tmc-fpm-common");
            case FORMULA_TERM:
                return ResManager.loadKDString("公式项", "WaysEnum_1", "tmc-fpm-common");
            default:
                return ResManager.loadKDString("明细上报", "WaysEnum_2", "tmc-fpm-common");
        }
    }
}
