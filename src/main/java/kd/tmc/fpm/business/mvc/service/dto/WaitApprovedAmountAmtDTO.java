/*
 * Serializable parameter for loading detail that awaits an approved amount, filled through its
 * Builder or its setters. Every field starts null and nothing here checks or defaults a value, so
 * a builder that skips a field leaves it null for the loader. The Builder only forwards each value
 * to the matching setter on the one instance it holds.
 */
package kd.tmc.fpm.business.mvc.service.dto;

/**
 * 待核定明细的加载参数：汇总单、全部下级组织、汇总数据行与它汇总的下级数据、汇总币别与映射到它的币别
 */
public class WaitApprovedAmountAmtDTO implements java.io.Serializable {
    private Long sumRecordId;
    /**
     * Java serialization of this object also writes this set and the currency list, so their
     * runtime types must be serializable too.
     */
    private java.util.Set<Long> allSubOrgId;
    /**
     * The data id is held as one String and passed on as given; nothing here parses it.
     */
    private String reportDataIdStr;
    private Long approvalId;
    /**
     * currencyIds and currencyId are separate fields: setting one neither fills nor checks the
     * other.
     */
    private java.util.List<Long> currencyIds;
    private Long currencyId;

    public static Builder builder() {
        return new Builder();
    }

    public Long getSumRecordId() {
        return sumRecordId;
    }

    public void setSumRecordId(Long sumRecordId) {
        this.sumRecordId = sumRecordId;
    }

    public java.util.Set<Long> getAllSubOrgId() {
        return allSubOrgId;
    }

    public void setAllSubOrgId(java.util.Set<Long> allSubOrgId) {
        this.allSubOrgId = allSubOrgId;
    }

    public String getReportDataIdStr() {
        return reportDataIdStr;
    }

    public void setReportDataIdStr(String reportDataIdStr) {
        this.reportDataIdStr = reportDataIdStr;
    }

    public Long getApprovalId() {
        return approvalId;
    }

    public void setApprovalId(Long approvalId) {
        this.approvalId = approvalId;
    }

    public java.util.List<Long> getCurrencyIds() {
        return currencyIds;
    }

    public void setCurrencyIds(java.util.List<Long> currencyIds) {
        this.currencyIds = currencyIds;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    /** Fills the parameter field by field. */
    public static class Builder {
        /**
         * There is one instance per Builder, and build returns it without copying, so a Builder
         * reused after build alters the object already returned.
         */
        private final WaitApprovedAmountAmtDTO value = new WaitApprovedAmountAmtDTO();

        public Builder sumRecordId(Long sumRecordId) {
            value.setSumRecordId(sumRecordId);
            return this;
        }

        public Builder allSubOrgId(java.util.Set<Long> allSubOrgId) {
            value.setAllSubOrgId(allSubOrgId);
            return this;
        }

        public Builder reportDataIdStr(String reportDataIdStr) {
            value.setReportDataIdStr(reportDataIdStr);
            return this;
        }

        public Builder approvalId(Long approvalId) {
            value.setApprovalId(approvalId);
            return this;
        }

        public Builder currencyIds(java.util.List<Long> currencyIds) {
            value.setCurrencyIds(currencyIds);
            return this;
        }

        public Builder currencyId(Long currencyId) {
            value.setCurrencyId(currencyId);
            return this;
        }

        public WaitApprovedAmountAmtDTO build() {
            return value;
        }
    }
}
