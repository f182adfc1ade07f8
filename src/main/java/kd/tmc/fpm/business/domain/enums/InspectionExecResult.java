/*
 * Inspection outcomes whose codes equal their constant names, SUCCESS and EXCEPTION, with names
 * resolved by resource key.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 巡检结果：无异常或有异常
 */
public enum InspectionExecResult implements ITypeEnum {
    SUCCESS("SUCCESS", "正常", "InspectionExecResult_0"),
    EXCEPTION("EXCEPTION", "异常", "InspectionExecResult_1");

    private final String number;
    private final String name;
    private final String resKey;

    InspectionExecResult(String number, String name, String resKey) {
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
