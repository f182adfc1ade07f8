/*
 * Names the two kinds of inspection, each with a stored code, a default Chinese name and a
 * resource key that getName resolves into shown text.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 巡检类型，编码与配置上的巡检类型（InspectionTypeEnum）一致
 */
public enum InspectionType implements ITypeEnum {
    /**
     * The codes EXEC_RECORD and EXEC_CONSISTENCY are what is stored and compared, not the constant
     * names.
     */
    EXEC_RECORD_INSPECTION("EXEC_RECORD", "执行记录巡检", "InspectionType_0"),
    EXEC_CONSISTENCY_INSPECTION("EXEC_CONSISTENCY", "执行一致性巡检", "InspectionType_1");

    private final String number;
    private final String name;
    private final String resKey;

    InspectionType(String number, String name, String resKey) {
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
        return ResManager.loadKDString(name, resKey, "tmc-fpm-business");
    }
}
