/*
 * Data types of a detail dimension with lower-case codes, localized names and a lookup from code
 * to constant.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 明细维度的数据类型
 */
public enum DetailDataType implements ITypeEnum {
    AMOUNT("amount"),
    TEXT("text"),
    BASEDATA("basedata");

    private final String number;

    DetailDataType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public String getName() {
        switch (this) {
            case AMOUNT:
                return ResManager.loadKDString("金额", "DetailDataType_0", "tmc-fpm-business");
            case TEXT:
                return ResManager.loadKDString("文本", "DetailDataType_1", "tmc-fpm-business");
            case BASEDATA:
                return ResManager.loadKDString("基础资料", "DetailDataType_2", "tmc-fpm-business");
            default:
                return number;
        }
    }

    /** The constant with this number; null for an unknown number. */
    public static DetailDataType getByNumber(String number) {
        // Goes through ITypeEnum.getByNumber, so amount gives AMOUNT while an empty or unknown
        // code gives null.
        return ITypeEnum.getByNumber(number, DetailDataType.class);
    }
}
