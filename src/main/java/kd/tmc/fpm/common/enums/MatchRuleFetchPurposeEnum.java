package kd.tmc.fpm.common.enums;

/**
 * 执行取数规则的取数用途：计划编报（固定从收支计划归集取数）或计划执行
 */
public enum MatchRuleFetchPurposeEnum {
    PLAN_REPORT("1"),
    PLAN_EXECUTE("2");

    private final String code;

    MatchRuleFetchPurposeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
