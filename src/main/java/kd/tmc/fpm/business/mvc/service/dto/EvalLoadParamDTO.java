/*
 * Bundles the ids the evaluation screen is loaded with, set either through setters or through the
 * nested Builder, which writes into one instance via those same setters. The class implements
 * Serializable, and its list holds report data ids as strings rather than Longs.
 */
package kd.tmc.fpm.business.mvc.service.dto;

/**
 * 核定界面加载参数：汇总单、汇总组织、体系、报表类型与选中的汇总数据行
 */
public class EvalLoadParamDTO implements java.io.Serializable {
    private Long sumRecordId;
    private Long sumOrgId;
    private Long systemId;
    private Long reportTypeId;
    /**
     * The setter stores the list by reference, so later changes to the caller's list show through
     * here.
     */
    private java.util.List<String> reportDataIdList;

    public static Builder builder() {
        return new Builder();
    }

    public Long getSumRecordId() {
        return sumRecordId;
    }

    public void setSumRecordId(Long sumRecordId) {
        this.sumRecordId = sumRecordId;
    }

    public Long getSumOrgId() {
        return sumOrgId;
    }

    public void setSumOrgId(Long sumOrgId) {
        this.sumOrgId = sumOrgId;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    public java.util.List<String> getReportDataIdList() {
        return reportDataIdList;
    }

    public void setReportDataIdList(java.util.List<String> reportDataIdList) {
        this.reportDataIdList = reportDataIdList;
    }

    /** Fills the parameter field by field. */
    public static class Builder {
        /**
         * Builder owns a single instance from construction, so build returns the same object every
         * time, and setters called after build still change it.
         */
        private final EvalLoadParamDTO value = new EvalLoadParamDTO();

        public Builder sumRecordId(Long sumRecordId) {
            value.setSumRecordId(sumRecordId);
            return this;
        }

        public Builder sumOrgId(Long sumOrgId) {
            value.setSumOrgId(sumOrgId);
            return this;
        }

        public Builder systemId(Long systemId) {
            value.setSystemId(systemId);
            return this;
        }

        public Builder reportTypeId(Long reportTypeId) {
            value.setReportTypeId(reportTypeId);
            return this;
        }

        public Builder reportDataIdList(java.util.List<String> reportDataIdList) {
            value.setReportDataIdList(reportDataIdList);
            return this;
        }

        /**
         * No field is required; any field left unset stays null.
         */
        public EvalLoadParamDTO build() {
            return value;
        }
    }
}
