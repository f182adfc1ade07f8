/*
 * Numbers a dimension's level on a row or column from 1 to 3; no deeper level is defined.
 */
package kd.tmc.fpm.common.enums;

/**
 * 维度在行或列上的层级
 */
public enum DimLevelEnum {
    ONE(1),
    TWO(2),
    THREE(3);

    private final Integer value;

    DimLevelEnum(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
