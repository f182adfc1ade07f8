/*
 * Names the two report-plan kinds, each with a stored number, a default Chinese name and a
 * resource key.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 计划编制的类型：编报的计划表或汇总计划
 */
public enum ReportPlanType implements ITypeEnum {
    REPORTPLAN("reportplan", "计划编制", "ReportPlanType_0"),
    SUMPLAN("sumplan", "汇总计划", "ReportPlanType_1");

    private final String number;
    private final String name;
    private final String resKey;

    ReportPlanType(String number, String name, String resKey) {
        this.number = number;
        this.name = name;
        this.resKey = resKey;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public String getName() {
        // The shown name is localized from the resource key, with the Chinese text as its default;
        // the stored number does not change with language.
        return ResManager.loadKDString(name, resKey, "tmc-fpm-business");
    }
}
