/*
 * Holds the two operation values written on plan execution records, read through getValue.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 计划执行记录的操作类型
 */
public enum PlanExecuteOpType {
    WRITE("write"),
    PRE_OCCUPY_WRITE("preoccupywrite");

    private final String value;

    PlanExecuteOpType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
