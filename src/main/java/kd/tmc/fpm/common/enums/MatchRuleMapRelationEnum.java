/*
 * Lists the dimension-to-bill-field mapping relations, stored as code 1 for equals and code 2 for
 * contains.
 */
package kd.tmc.fpm.common.enums;

/**
 * 维度与业务单据字段的映射关系：等于，或包含（期间维度按日期落在期间内匹配）
 */
public enum MatchRuleMapRelationEnum {
    EQUALS("1"),
    CONTAINS("2");

    private final String code;

    MatchRuleMapRelationEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
