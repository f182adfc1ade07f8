/*
 * Carries the header fields of a plan change record: its id, adjust type, creator, apply date, the
 * ids of the original reports, a reason text and the amount unit. All fields start null, and the
 * accessors add no checks or defaults.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.util.Date;
import java.util.List;
import kd.tmc.fpm.business.domain.enums.AdjustType;
import kd.tmc.fpm.business.domain.enums.AmountUnit;

/**
 * 计划调整单的表头：保存时与当前表格中的调整额一起写回调整单
 */
public class PlanChangeRecord {
    private Long id;
    private AdjustType adjustType;
    /**
     * Held as a String, unlike the Long ids elsewhere in this package, so compare it with String
     * equality rather than as a number.
     */
    private String creatorId;
    /**
     * java.util.Date is mutable and stored by reference, so changing the passed object afterwards
     * also changes this record's date.
     */
    private Date applyDate;
    /**
     * Starts null rather than empty, unlike the lists in PlanChangeHeader, so check it before
     * iterating.
     */
    private List<Long> originalReportIdList;
    private String adjustReason;
    private AmountUnit amountUnit;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public AdjustType getAdjustType() {
        return adjustType;
    }

    public void setAdjustType(AdjustType adjustType) {
        this.adjustType = adjustType;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public Date getApplyDate() {
        return applyDate;
    }

    public void setApplyDate(Date applyDate) {
        this.applyDate = applyDate;
    }

    public List<Long> getOriginalReportIdList() {
        return originalReportIdList;
    }

    public void setOriginalReportIdList(List<Long> originalReportIdList) {
        this.originalReportIdList = originalReportIdList;
    }

    public String getAdjustReason() {
        return adjustReason;
    }

    public void setAdjustReason(String adjustReason) {
        this.adjustReason = adjustReason;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }
}
