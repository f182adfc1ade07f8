/*
 * Lists the two fetch purposes of an execution fetch rule, stored as the codes 1 and 2.
 */
package kd.tmc.fpm.common.enums;

/**
 * 执行取数规则的取数用途：计划编报（固定从收支计划归集取数）或执行控制
 */
public enum MatchRuleFetchPurposeEnum {
    PLAN_REPORT("1"),
    EXECUTE_CONTROL("2");

    private final String code;

    MatchRuleFetchPurposeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
