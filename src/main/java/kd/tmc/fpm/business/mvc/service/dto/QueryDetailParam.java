/*
 * Carries the inputs of a detail balance query and can be filled only through its Builder, since
 * the class has getters but no setters. The nested Builder writes the private fields directly,
 * which Java allows for a nested class, and build hands back the one instance it started with.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.util.Map;

import kd.tmc.fpm.business.domain.model.query.BalanceResultInfo.DimensionAndDetailType;

/**
 * 明细余额查询参数：主维度行（编制表与行）、其维度值，以及明细字段标识与明细维度类型的对应
 */
public class QueryDetailParam {
    private Long reportId;
    private Long reportDataId;
    /**
     * systemId is typed Object, unlike the Long ids beside it, so readers must cast it.
     */
    private Object systemId;
    private Map<DimensionAndDetailType, Object> dimensionValMap;
    private Map<String, DimensionAndDetailType> configMap;

    public static Builder builder() {
        return new Builder();
    }

    public Long getReportId() {
        return reportId;
    }

    public Long getReportDataId() {
        return reportDataId;
    }

    public Object getSystemId() {
        return systemId;
    }

    public Map<String, DimensionAndDetailType> getConfigMap() {
        return configMap;
    }

    @Override
    public String toString() {
        // The output includes the dimension values but leaves out configMap.
        return "QueryDetailParam{reportId=" + reportId + ", reportDataId=" + reportDataId + ", systemId=" + systemId
                + ", dimensionValMap=" + dimensionValMap + '}';
    }

    public static class Builder {
        private final QueryDetailParam param = new QueryDetailParam();

        public Builder reportId(Long reportId) {
            param.reportId = reportId;
            return this;
        }

        public Builder reportDataId(Long reportDataId) {
            param.reportDataId = reportDataId;
            return this;
        }

        public Builder systemId(Object systemId) {
            param.systemId = systemId;
            return this;
        }

        public Builder dimensionValMap(Map<DimensionAndDetailType, Object> dimensionValMap) {
            param.dimensionValMap = dimensionValMap;
            return this;
        }

        public Builder configMap(Map<String, DimensionAndDetailType> configMap) {
            param.configMap = configMap;
            return this;
        }

        /**
         * Calling build twice returns the same object, and builder calls made after build still
         * alter it.
         */
        public QueryDetailParam build() {
            return param;
        }
    }
}
