/*
 * Carries what the detail evaluation screen needs in one serializable object: the summary-side
 * context in the outer fields and, in detailInfoList, one DetailInfo per lower row to evaluate.
 * The outer evalAmt is the summary's approved amount, while each DetailInfo has its own reportAmt,
 * evalAmt and originalEvalAmt. Nothing here checks that the detail amounts add up to the outer
 * one.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

/**
 * 明细核定界面的打开参数：汇总单、汇总数据行、体系、期间、汇总币别、汇率表与日期、汇总金额单位、汇总核定金额与要明细核定的行
 */
public class EvaluateAmtDetailParam implements java.io.Serializable {
    private Long sumRecordId;
    /**
     * Held as text next to the Long sumReportDataStoreId; the two are set separately, and nothing
     * here relates them.
     */
    private String sumReportDataIdStr;
    private Long sumReportDataStoreId;
    private Long systemId;
    private Long periodId;
    /**
     * The summary's currency; each DetailInfo carries its own currencyId, and no code here ties
     * the two together.
     */
    private Long currencyId;
    /**
     * rateTableId and rateDate stay null until set; this class neither requires them nor looks
     * them up.
     */
    private Long rateTableId;
    private java.util.Date rateDate;
    /**
     * The amount unit as a String, unlike the AmountUnit enum that ApprovedAmountRecord stores.
     */
    private String sumAmtUnit;
    /**
     * A BigDecimal, so compare it with detail sums using compareTo: equals treats 100.0 and 100.00
     * as different values.
     */
    private java.math.BigDecimal evalAmt;
    /**
     * Starts as an empty list; setDetailInfoList stores the given list itself, so later changes to
     * that list show up here.
     */
    private java.util.List<DetailInfo> detailInfoList = new java.util.ArrayList<>();

    public Long getSumRecordId() {
        return sumRecordId;
    }

    public void setSumRecordId(Long sumRecordId) {
        this.sumRecordId = sumRecordId;
    }

    public String getSumReportDataIdStr() {
        return sumReportDataIdStr;
    }

    public void setSumReportDataIdStr(String sumReportDataIdStr) {
        this.sumReportDataIdStr = sumReportDataIdStr;
    }

    public Long getSumReportDataStoreId() {
        return sumReportDataStoreId;
    }

    public void setSumReportDataStoreId(Long sumReportDataStoreId) {
        this.sumReportDataStoreId = sumReportDataStoreId;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getRateTableId() {
        return rateTableId;
    }

    public void setRateTableId(Long rateTableId) {
        this.rateTableId = rateTableId;
    }

    public java.util.Date getRateDate() {
        return rateDate;
    }

    public void setRateDate(java.util.Date rateDate) {
        this.rateDate = rateDate;
    }

    public String getSumAmtUnit() {
        return sumAmtUnit;
    }

    public void setSumAmtUnit(String sumAmtUnit) {
        this.sumAmtUnit = sumAmtUnit;
    }

    public java.math.BigDecimal getEvalAmt() {
        return evalAmt;
    }

    public void setEvalAmt(java.math.BigDecimal evalAmt) {
        this.evalAmt = evalAmt;
    }

    public java.util.List<DetailInfo> getDetailInfoList() {
        return detailInfoList;
    }

    public void setDetailInfoList(java.util.List<DetailInfo> detailInfoList) {
        this.detailInfoList = detailInfoList;
    }

    /** One row to evaluate in detail: a summary data row of one lower report, its members and amounts. */
    public static class DetailInfo implements java.io.Serializable {
        private Long mainReportDataId;
        /**
         * orgMemberId through extMem3Id are eight member ids that place the row; each stays null
         * until set, as no defaults are filled in.
         */
        private Long orgMemberId;
        private Long subjectId;
        private Long currencyId;
        private Long companyId;
        private Long settleTypeId;
        private Long extMem1Id;
        private Long extMem2Id;
        private Long extMem3Id;
        /**
         * Shares its name and Long type with TemplateAccountSetting.childTemplateId; nothing here
         * checks that the two agree.
         */
        private Long childTemplateId;
        /**
         * reportAmt, evalAmt and originalEvalAmt are independent values, and nothing here keeps
         * evalAmt within reportAmt: reportAmt 500, originalEvalAmt 400 and evalAmt 600 are all
         * accepted together.
         */
        private java.math.BigDecimal reportAmt;
        private java.math.BigDecimal evalAmt;
        private java.math.BigDecimal originalEvalAmt;
        /**
         * Held beside planReportNumber; the two are set separately, with no lookup between them.
         */
        private Long planReportId;
        private String planReportNumber;

        public Long getMainReportDataId() {
            return mainReportDataId;
        }

        public void setMainReportDataId(Long mainReportDataId) {
            this.mainReportDataId = mainReportDataId;
        }

        public Long getOrgMemberId() {
            return orgMemberId;
        }

        public void setOrgMemberId(Long orgMemberId) {
            this.orgMemberId = orgMemberId;
        }

        public Long getSubjectId() {
            return subjectId;
        }

        public void setSubjectId(Long subjectId) {
            this.subjectId = subjectId;
        }

        public Long getCurrencyId() {
            return currencyId;
        }

        public void setCurrencyId(Long currencyId) {
            this.currencyId = currencyId;
        }

        public Long getCompanyId() {
            return companyId;
        }

        public void setCompanyId(Long companyId) {
            this.companyId = companyId;
        }

        public Long getSettleTypeId() {
            return settleTypeId;
        }

        public void setSettleTypeId(Long settleTypeId) {
            this.settleTypeId = settleTypeId;
        }

        public Long getExtMem1Id() {
            return extMem1Id;
        }

        public void setExtMem1Id(Long extMem1Id) {
            this.extMem1Id = extMem1Id;
        }

        public Long getExtMem2Id() {
            return extMem2Id;
        }

        public void setExtMem2Id(Long extMem2Id) {
            this.extMem2Id = extMem2Id;
        }

        public Long getExtMem3Id() {
            return extMem3Id;
        }

        public void setExtMem3Id(Long extMem3Id) {
            this.extMem3Id = extMem3Id;
        }

        public Long getChildTemplateId() {
            return childTemplateId;
        }

        public void setChildTemplateId(Long childTemplateId) {
            this.childTemplateId = childTemplateId;
        }

        public java.math.BigDecimal getReportAmt() {
            return reportAmt;
        }

        public void setReportAmt(java.math.BigDecimal reportAmt) {
            this.reportAmt = reportAmt;
        }

        public java.math.BigDecimal getEvalAmt() {
            return evalAmt;
        }

        public void setEvalAmt(java.math.BigDecimal evalAmt) {
            this.evalAmt = evalAmt;
        }

        public java.math.BigDecimal getOriginalEvalAmt() {
            return originalEvalAmt;
        }

        public void setOriginalEvalAmt(java.math.BigDecimal originalEvalAmt) {
            this.originalEvalAmt = originalEvalAmt;
        }

        public Long getPlanReportId() {
            return planReportId;
        }

        public void setPlanReportId(Long planReportId) {
            this.planReportId = planReportId;
        }

        public String getPlanReportNumber() {
            return planReportNumber;
        }

        public void setPlanReportNumber(String planReportNumber) {
            this.planReportNumber = planReportNumber;
        }
    }
}
