/*
 * Dimension types keyed by codes such as Org or Subjects, with localized names, two lookups from
 * code to constant, and tests for the metric, org, custom and period types. COMPANY has the code
 * Company, but its localized name is the counterparty text that DetailDimType.COUNTERPARTY_NAME
 * also uses.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 维度类型，编号与维度的基础资料类型（fpm_dimension.basedata）一致
 */
public enum DimensionType implements ITypeEnum {
    ORG("Org"),
    PERIOD("Period"),
    SUBJECTS("Subjects"),
    CURRENCY("Currency"),
    METRIC("Metric"),
    SETTLEMENT_TYPE("SettleType"),
    COMPANY("Company"),
    ACCOUNTTYPE("AccountType"),
    CUSTOM("Custom"),
    DETAILDIM("DetailDim"),
    ADJUSTDATATYPE("AdjustDataType");

    private final String number;

    DimensionType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    /**
     * Same as comparing with METRIC; the other is tests below work the same way.
     */
    public boolean isMetric() {
        return this == METRIC;
    }

    /** The type with this number; null for an unknown number. */
    public static DimensionType getDimsionByNumber(String number) {
        // A linear scan with equals: Currency gives CURRENCY, while currency or null gives null.
        for (DimensionType type : values()) {
            if (type.number.equals(number)) {
                return type;
            }
        }
        return null;
    }


    @Override
    public String getName() {
        switch (this) {
            case ORG:
                return ResManager.loadKDString("组织", "DimensionType_0", "tmc-fpm-business");
            case PERIOD:
                return ResManager.loadKDString("期间", "DimensionType_1", "tmc-fpm-business");
            case SUBJECTS:
                return ResManager.loadKDString("计划科目", "DimensionType_2", "tmc-fpm-business");
            case CURRENCY:
                return ResManager.loadKDString("币种", "DimensionType_3", "tmc-fpm-business");
            case METRIC:
                return ResManager.loadKDString("度量", "DimensionType_4", "tmc-fpm-business");
            case SETTLEMENT_TYPE:
                return ResManager.loadKDString("结算方式", "DimensionType_5", "tmc-fpm-business");
            case COMPANY:
                return ResManager.loadKDString("往来单位", "DimensionType_6", "tmc-fpm-business");
            case ACCOUNTTYPE:
                return ResManager.loadKDString("账户类型", "DimensionType_7", "tmc-fpm-business");
            case DETAILDIM:
                return ResManager.loadKDString("明细维度", "DimensionType_8", "tmc-fpm-business");
            case CUSTOM:
                return ResManager.loadKDString("自定义维度", "DimensionType_9", "tmc-fpm-business");
            case ADJUSTDATATYPE:
                return ResManager.loadKDString("调整数据类型", "DimensionType_10", "tmc-fpm-business");
            default:
                return number;
        }
    }

    /** The constant with this number; null for an unknown number. */
    public static DimensionType getByNumber(String number) {
        // Returns the same results as getDimsionByNumber, except that an empty code returns at
        // once.
        return ITypeEnum.getByNumber(number, DimensionType.class);
    }

    public boolean isOrgDim() {
        return this == ORG;
    }

    /** A dimension the system defines itself (custom dimension). */
    public boolean isCustomDim() {
        return this == CUSTOM;
    }

    public boolean isPeriodDim() {
        return this == PERIOD;
    }
}
