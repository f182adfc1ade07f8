/*
 * Adds a start and an end date to the generic dimension member; both stay null until set.
 */
package kd.tmc.fpm.business.domain.model.dimension.member;

import java.util.Date;

/**
 * 期间维度的成员，带起止日期
 */
public class PeriodMember extends DimMember {
    /**
     * Nothing here checks that startDate comes before endDate or that either is set.
     */
    private Date startDate;
    private Date endDate;

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
