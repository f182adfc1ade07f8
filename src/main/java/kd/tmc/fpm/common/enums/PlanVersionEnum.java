/*
 * Lists the plan versions a plan summary can fetch, effective or newest, stored as codes 1 and 2.
 */
package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 计划汇总取数的计划版本（plannversion）：生效版本、最新版本（含编报中的计划）
 */
public enum PlanVersionEnum {
    EFFECTIVE_VERSION("1"),
    NEW_VERSION("2");

    private final String value;

    PlanVersionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        // Any constant other than NEW_VERSION gets the effective-version caption.
        return this == NEW_VERSION ? ResManager.loadKDString("最新版本", "PlanVersionEnum_1", "tmc-fpm-common")
                : ResManager.loadKDString("生效版本", "PlanVersionEnum_0", "tmc-fpm-common");
    }
}
