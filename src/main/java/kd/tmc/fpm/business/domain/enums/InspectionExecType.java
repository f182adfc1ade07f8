/*
 * Inspection run modes, by date or by period, with codes equal to the constant names.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 巡检执行方式：按日期范围或按期间范围
 */
public enum InspectionExecType implements ITypeEnum {
    BY_DATE("BY_DATE", "按日期", "InspectionExecType_0"),
    BY_PERIOD("BY_PERIOD", "按期间", "InspectionExecType_1");

    private final String number;
    private final String name;
    private final String resKey;

    InspectionExecType(String number, String name, String resKey) {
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
        // The stored Chinese name is the default text for the resource key.
        return ResManager.loadKDString(name, resKey, "tmc-fpm-business");
    }
}
