/*
 * Holds one business bill's execution on one plan data row: the bill's identity, org, type, code,
 * currency and amount; the execution date and operations; the pre-occupy, release and write
 * amounts; the linked ControlTraceInfo entries; and the actual-amount currency. All fields are
 * null until set.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import kd.tmc.fpm.business.domain.model.control.ControlTraceInfo;

/**
 * 按业务单据汇总的执行记录：一张业务单据在一行额度上的预占、释放与实占
 */
public class ExecRecordVO {
    private Long bizBillId;
    private Long reportDataId;
    /**
     * A String, unlike the Long ids around it, so it is stored and compared as text.
     */
    private String bizOrg;
    private String billBizType;
    private String bizBillCode;
    private Long bizBillCurrencyId;
    private BigDecimal bizBillAmt;
    private Date executeDate;
    /**
     * Null until set rather than empty, so readers must null-check before iterating.
     */
    private List<String> planExecuteOpList;
    private BigDecimal preOccupyAmt;
    private BigDecimal preOccupyReleaseAmt;
    /**
     * Stored, never computed: setting preOccupyAmt to 100 and preOccupyReleaseAmt to 30 leaves
     * this null until a caller sets it, since nothing here derives it from the other two.
     */
    private BigDecimal remainPreOccupyAmt;
    /**
     * Also a separate field that no method here updates from the pre-occupy amounts.
     */
    private BigDecimal writeAmt;
    private BigDecimal releaseAmt;
    /**
     * Holds the list reference as passed; nothing here fills it, and it is null until set.
     */
    private List<ControlTraceInfo> assocBizBillInfoList;
    /**
     * Kept separate from bizBillCurrencyId; nothing here converts bizBillAmt into this currency.
     */
    private Long realAmtCurrencyId;

    public Long getBizBillId() {
        return bizBillId;
    }

    public void setBizBillId(Long bizBillId) {
        this.bizBillId = bizBillId;
    }

    public Long getReportDataId() {
        return reportDataId;
    }

    public void setReportDataId(Long reportDataId) {
        this.reportDataId = reportDataId;
    }

    public String getBizOrg() {
        return bizOrg;
    }

    public void setBizOrg(String bizOrg) {
        this.bizOrg = bizOrg;
    }

    public String getBillBizType() {
        return billBizType;
    }

    public void setBillBizType(String billBizType) {
        this.billBizType = billBizType;
    }

    public String getBizBillCode() {
        return bizBillCode;
    }

    public void setBizBillCode(String bizBillCode) {
        this.bizBillCode = bizBillCode;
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

    public Date getExecuteDate() {
        return executeDate;
    }

    public void setExecuteDate(Date executeDate) {
        this.executeDate = executeDate;
    }

    public List<String> getPlanExecuteOpList() {
        return planExecuteOpList;
    }

    public void setPlanExecuteOpList(List<String> planExecuteOpList) {
        this.planExecuteOpList = planExecuteOpList;
    }

    public BigDecimal getPreOccupyAmt() {
        return preOccupyAmt;
    }

    public void setPreOccupyAmt(BigDecimal preOccupyAmt) {
        this.preOccupyAmt = preOccupyAmt;
    }

    public BigDecimal getPreOccupyReleaseAmt() {
        return preOccupyReleaseAmt;
    }

    public void setPreOccupyReleaseAmt(BigDecimal preOccupyReleaseAmt) {
        this.preOccupyReleaseAmt = preOccupyReleaseAmt;
    }

    public BigDecimal getRemainPreOccupyAmt() {
        return remainPreOccupyAmt;
    }

    public void setRemainPreOccupyAmt(BigDecimal remainPreOccupyAmt) {
        this.remainPreOccupyAmt = remainPreOccupyAmt;
    }

    public BigDecimal getWriteAmt() {
        return writeAmt;
    }

    public void setWriteAmt(BigDecimal writeAmt) {
        this.writeAmt = writeAmt;
    }

    public BigDecimal getReleaseAmt() {
        return releaseAmt;
    }

    public void setReleaseAmt(BigDecimal releaseAmt) {
        this.releaseAmt = releaseAmt;
    }

    public List<ControlTraceInfo> getAssocBizBillInfoList() {
        return assocBizBillInfoList;
    }

    public void setAssocBizBillInfoList(List<ControlTraceInfo> assocBizBillInfoList) {
        this.assocBizBillInfoList = assocBizBillInfoList;
    }

    public Long getRealAmtCurrencyId() {
        return realAmtCurrencyId;
    }

    public void setRealAmtCurrencyId(Long realAmtCurrencyId) {
        this.realAmtCurrencyId = realAmtCurrencyId;
    }
}
