package kd.tmc.fpm.common.enums;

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
}
