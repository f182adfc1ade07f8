/*
 * Where a dimension sits on the report layout (page, row or column), with localized names and a
 * lookup from code to constant.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 维度布局位置
 */
public enum DimLocation implements ITypeEnum {
    PAGE("page"),
    ROW("row"),
    COL("col");

    private final String number;

    DimLocation(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public String getName() {
        switch (this) {
            case PAGE:
                return ResManager.loadKDString("页面维", "DimLocation_0", "tmc-fpm-business");
            case ROW:
                return ResManager.loadKDString("行维", "DimLocation_1", "tmc-fpm-business");
            case COL:
                return ResManager.loadKDString("列维", "DimLocation_2", "tmc-fpm-business");
            default:
                return number;
        }
    }

    /** The constant with this number; null for an unknown number. */
    public static DimLocation getByNumber(String number) {
        // Codes are lower case: row gives ROW, while ROW gives null.
        return ITypeEnum.getByNumber(number, DimLocation.class);
    }
}
