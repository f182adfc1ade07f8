package kd.tmc.fpm.business.domain.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 计划执行记录的操作类型
 */
public enum PlanExecuteOpType {
    WRITE("write"),
    PRE_OCCUPY_WRITE("preoccupywrite"),
    RELEASE("release");

    private final String value;

    PlanExecuteOpType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        switch (this) {
            case WRITE:
                return ResManager.loadKDString("实占", "PlanExecuteOpType_0", "tmc-fpm-business");
            case PRE_OCCUPY_WRITE:
                return ResManager.loadKDString("预占", "PlanExecuteOpType_1", "tmc-fpm-business");
            default:
                return ResManager.loadKDString("释放", "PlanExecuteOpType_2", "tmc-fpm-business");
        }
    }
}
