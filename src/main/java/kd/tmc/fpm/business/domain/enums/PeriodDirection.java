/*
 * Gives the begin-or-end period marks "1" and "2" as constants with localized names.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 科目取数的期间方向（beginorendmark）：期初、期末
 */
public enum PeriodDirection implements ITypeEnum {
    BEGINNING("1"),
    ENDING("2");

    private final String number;

    PeriodDirection(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public String getName() {
        // Only BEGINNING gets 期初; every other constant, including any added later, is shown as 期末.
        return this == BEGINNING ? kd.bos.dataentity.resource.ResManager.loadKDString("期初", "PeriodDirection_0", "tmc-fpm-business")
                : kd.bos.dataentity.resource.ResManager.loadKDString("期末", "PeriodDirection_1", "tmc-fpm-business");
    }
}
