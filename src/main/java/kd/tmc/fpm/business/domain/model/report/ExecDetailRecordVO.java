/*
 * Holds one line of an execution record as plain fields set one by one. The fields cover the plan
 * execution it belongs to, the operation with its status or failure reason, and the plan
 * coordinates: system, report org, report type, subject and currency members. They also hold a
 * rate and an actual amount, and the business bill with its code, type, status, currency and
 * amount. No field has a default or a check, so every getter returns null until its setter runs.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 一条执行记录的明细
 */
public class ExecDetailRecordVO {
    /**
     * Links the line to its plan execution. Nothing here makes the value unique, so several lines
     * can share it.
     */
    private Long executePlanId;
    private String billNo;
    private String planExecuteOp;
    private Long bodySysId;
    /**
     * Status and failure reason are separate strings. Nothing here clears execFailReason when the
     * status changes, so a reused instance needs both reset.
     */
    private String execOpStatus;
    private String execFailReason;
    private Long reportOrgId;
    private Long reportTypeId;
    /**
     * Together with reportOrgId and reportTypeId, these member ids place the line in a plan; an id
     * left unset stays null rather than falling back to some default member.
     */
    private Long subjectMemId;
    private Date executeDate;
    private Long currencyMemId;
    /**
     * The rate is stored as given beside realAmtCurrencyId and realAmt. This class never derives
     * realAmt from bizBillAmt and the rate, so the caller must set all three consistently.
     */
    private BigDecimal rate;
    private Long realAmtCurrencyId;
    private BigDecimal realAmt;
    /**
     * A bill code separate from billNo; the two are set independently.
     */
    private String bizBillCode;
    private String billBizType;
    private String billStatus;
    private Long bizBillCurrencyId;
    private BigDecimal bizBillAmt;
    /**
     * The creator id and creation time are filled only by their setters, not stamped
     * automatically.
     */
    private Long creatorId;
    private Date createTime;

    public Long getExecutePlanId() {
        return executePlanId;
    }

    public void setExecutePlanId(Long executePlanId) {
        this.executePlanId = executePlanId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getPlanExecuteOp() {
        return planExecuteOp;
    }

    public void setPlanExecuteOp(String planExecuteOp) {
        this.planExecuteOp = planExecuteOp;
    }

    public Long getBodySysId() {
        return bodySysId;
    }

    public void setBodySysId(Long bodySysId) {
        this.bodySysId = bodySysId;
    }

    public String getExecOpStatus() {
        return execOpStatus;
    }

    public void setExecOpStatus(String execOpStatus) {
        this.execOpStatus = execOpStatus;
    }

    public String getExecFailReason() {
        return execFailReason;
    }

    public void setExecFailReason(String execFailReason) {
        this.execFailReason = execFailReason;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    public Long getSubjectMemId() {
        return subjectMemId;
    }

    public void setSubjectMemId(Long subjectMemId) {
        this.subjectMemId = subjectMemId;
    }

    public Date getExecuteDate() {
        return executeDate;
    }

    public void setExecuteDate(Date executeDate) {
        this.executeDate = executeDate;
    }

    public Long getCurrencyMemId() {
        return currencyMemId;
    }

    public void setCurrencyMemId(Long currencyMemId) {
        this.currencyMemId = currencyMemId;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }

    public Long getRealAmtCurrencyId() {
        return realAmtCurrencyId;
    }

    public void setRealAmtCurrencyId(Long realAmtCurrencyId) {
        this.realAmtCurrencyId = realAmtCurrencyId;
    }

    public BigDecimal getRealAmt() {
        return realAmt;
    }

    public void setRealAmt(BigDecimal realAmt) {
        this.realAmt = realAmt;
    }

    public String getBizBillCode() {
        return bizBillCode;
    }

    public void setBizBillCode(String bizBillCode) {
        this.bizBillCode = bizBillCode;
    }

    public String getBillBizType() {
        return billBizType;
    }

    public void setBillBizType(String billBizType) {
        this.billBizType = billBizType;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public Long getBizBillCurrencyId() {
        return bizBillCurrencyId;
    }

    public void setBizBillCurrencyId(Long bizBillCurrencyId) {
        this.bizBillCurrencyId = bizBillCurrencyId;
    }

    public BigDecimal getBizBillAmt() {
        return bizBillAmt;
    }

    public void setBizBillAmt(BigDecimal bizBillAmt) {
        this.bizBillAmt = bizBillAmt;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
