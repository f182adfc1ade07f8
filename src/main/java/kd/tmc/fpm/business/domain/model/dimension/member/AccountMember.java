/*
 * Adds a period direction to the generic dimension member, kept through a plain getter and setter
 * and null until set.
 */
package kd.tmc.fpm.business.domain.model.dimension.member;

import kd.tmc.fpm.business.domain.enums.PeriodDirection;

/**
 * 计划科目维度的成员，带期初/期末标识（期初科目只在第一个期间取数与核定）
 */
public class AccountMember extends DimMember {
    private PeriodDirection periodDirection;

    public PeriodDirection getPeriodDirection() {
        return periodDirection;
    }

    public void setPeriodDirection(PeriodDirection periodDirection) {
        this.periodDirection = periodDirection;
    }
}
