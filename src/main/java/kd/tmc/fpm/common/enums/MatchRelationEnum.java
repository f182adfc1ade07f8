package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 精确匹配方案中本方字段与对方字段的匹配关系
 */
public enum MatchRelationEnum {
    /**
     * Relation strings are lower-case words, unlike the numeric codes of MatchRuleMapRelationEnum.
     */
    EQUALS("equals"),
    CONTAINS("contains");

    private final String relation;

    MatchRelationEnum(String relation) {
        this.relation = relation;
    }

    public String getRelation() {
        return relation;
    }

    public String getName() {
        return this == EQUALS ? ResManager.loadKDString("等于", "MatchRelationEnum_0", "tmc-fpm-common")
                : ResManager.loadKDString("包含", "MatchRelationEnum_1", "tmc-fpm-common");
    }

    /** The relation with this value; null for an unknown value. */
    public static MatchRelationEnum getRelation(String relation) {
        for (MatchRelationEnum value : values()) {
            if (value.relation.equals(relation)) {
                return value;
            }
        }
        return null;
    }

    /** The display name of a relation value; the value itself when it is unknown. */
    public static String getDescName(String relation) {
        MatchRelationEnum value = getRelation(relation);
        return value == null ? relation : value.getName();
    }
}
