/*
 * Lists which member property is used for matching, storing the property key name or number.
 */
package kd.tmc.fpm.common.enums;

/**
 * 维度成员与业务单据字段值按哪个属性匹配：名称或编码
 */
public enum MatchRuleMatchPropEnum {
    NAME("name"),
    NUMBER("number");

    private final String code;

    MatchRuleMatchPropEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
