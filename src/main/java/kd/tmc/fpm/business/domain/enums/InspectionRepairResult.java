/*
 * Repair states of an inspection exception record, with codes equal to the constant names.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 异常记录的修复结果：待修复或已修复
 */
public enum InspectionRepairResult implements ITypeEnum {
    PENDING("PENDING", "待修复", "InspectionRepairResult_0"),
    REPAIRED("REPAIRED", "已修复", "InspectionRepairResult_1");

    private final String number;
    private final String name;
    private final String resKey;

    InspectionRepairResult(String number, String name, String resKey) {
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

    /**
     * True only for REPAIRED; PENDING gives false.
     */
    public boolean isRepaired() {
        return this == REPAIRED;
    }
}
