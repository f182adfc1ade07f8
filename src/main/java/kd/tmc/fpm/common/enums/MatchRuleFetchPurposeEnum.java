package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 匹配规则的取数用途
 */
public enum MatchRuleFetchPurposeEnum {
    EXECUTE_CONTROL("executecontrol"),
    PLAN_REPORT("planreport");

    private final String value;

    MatchRuleFetchPurposeEnum(String value) {
        this.value = value;
    }

    public String getCode() {
        return value;
    }

    public String getName() {
        switch (this) {
            case EXECUTE_CONTROL:
                return ResManager.loadKDString("执行控制", "MatchRuleFetchPurposeEnum_0", "tmc-fpm-common");
            default:
                return ResManager.loadKDString("计划编制", "MatchRuleFetchPurposeEnum_1", "tmc-fpm-common");
        }
    }
}
