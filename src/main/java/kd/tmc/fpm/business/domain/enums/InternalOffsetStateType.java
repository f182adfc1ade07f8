/*
 * Maps the stored offset-state codes "1" and "2" to constants and gives each a localized name
 * through getName.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 内部抵消状态：抵消前（1）、抵消后（2）
 */
public enum InternalOffsetStateType implements ITypeEnum {
    /**
     * The stored codes are digit strings, so any comparison must use getNumber and never ordinal
     * or name.
     */
    BEFOREOFFSET("1", "抵消前", "InternalOffsetStateType_0"),
    AFTEROFFSET("2", "抵消后", "InternalOffsetStateType_1");

    private final String number;
    private final String name;
    private final String resKey;

    InternalOffsetStateType(String number, String name, String resKey) {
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
