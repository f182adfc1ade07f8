package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 科目填报方式（subjectsetentry.reportways）
 */
public enum WaysEnum {
    MANUAL_INPUT("1"),
    SUMMARY_ITEM("2"),
    FORMULA_TERM("3"),
    DETAILED_REPORT("4");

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
                return ResManager.loadKDString("公式项", "WaysEnum_2", "tmc-fpm-common");
            case DETAILED_REPORT:
                return ResManager.loadKDString("明细填报", "WaysEnum_3", "tmc-fpm-common");
            default:
                return value;
        }
    }
}
