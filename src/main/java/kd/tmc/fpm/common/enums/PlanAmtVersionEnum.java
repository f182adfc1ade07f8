/*
 * Holds the single plan amount version an analysis report can fetch, the effective version, stored
 * as code 1 with a localized name.
 */
package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 分析报表取数的计划金额版本
 */
public enum PlanAmtVersionEnum {
    EFFECTIVEVERSION("1");

    private final String value;

    PlanAmtVersionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString("生效版本", "PlanAmtVersionEnum_0", "tmc-fpm-common");
    }
}
