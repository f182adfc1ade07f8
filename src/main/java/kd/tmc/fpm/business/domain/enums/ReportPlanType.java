package kd.tmc.fpm.business.domain.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 资金计划编制（fpm_report.reportplantype）的类型：编制的计划
 */
public enum ReportPlanType implements ITypeEnum {
    REPORTPLAN("reportplan");

    private final String number;

    ReportPlanType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public String getName() {
        return ResManager.loadKDString("编制计划", "ReportPlanType_0", "tmc-fpm-business");
    }
}
