/*
 * Holds the balance of one plan data row: its report and row ids, three amounts, and two maps
 * keyed by field id for dimension values and names. The amount setters turn null into zero, so the
 * amount getters never return null. Both maps are final and filled through their getters. The
 * nested DimensionAndDetailType names either a main dimension type or a detail dimension type and
 * serves as a value key.
 */
package kd.tmc.fpm.business.domain.model.query;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;

/**
 * 一行计划数据（编制表的主维度行或明细行）的余额：计划、占用与实际金额，及其维度值（按界面字段标识）
 */
public class BalanceResultInfo {
    private Long reportId;
    private Long reportDataId;
    /**
     * Each amount starts at zero. With the null-to-zero setters, setLockAmt(null) followed by
     * getLockAmt() gives 0, not null.
     */
    private BigDecimal planAmt = BigDecimal.ZERO;
    private BigDecimal lockAmt = BigDecimal.ZERO;
    private BigDecimal factAmt = BigDecimal.ZERO;
    /** 字段标识 -> 维度值（成员 id 或明细取值） */
    private final Map<String, Object> dimensionValueMap = new HashMap<>(16);
    /** 字段标识 -> 维度名称（扩展明细维度的列标题） */
    private final Map<String, Object> dimensionNameMap = new HashMap<>(8);

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public Long getReportDataId() {
        return reportDataId;
    }

    public void setReportDataId(Long reportDataId) {
        this.reportDataId = reportDataId;
    }

    public BigDecimal getPlanAmt() {
        return planAmt;
    }

    public void setPlanAmt(BigDecimal planAmt) {
        this.planAmt = planAmt == null ? BigDecimal.ZERO : planAmt;
    }

    public BigDecimal getLockAmt() {
        return lockAmt;
    }

    public void setLockAmt(BigDecimal lockAmt) {
        this.lockAmt = lockAmt == null ? BigDecimal.ZERO : lockAmt;
    }

    public BigDecimal getFactAmt() {
        return factAmt;
    }

    public void setFactAmt(BigDecimal factAmt) {
        this.factAmt = factAmt == null ? BigDecimal.ZERO : factAmt;
    }

    public Map<String, Object> getDimensionValueMap() {
        // Returns the live map; callers put entries into it directly, since there is no setter.
        return dimensionValueMap;
    }

    public Map<String, Object> getDimensionNameMap() {
        return dimensionNameMap;
    }

    @Override
    public String toString() {
        // Prints the value map but not dimensionNameMap.
        return getClass().getSimpleName() + "{reportId=" + reportId + ", reportDataId=" + reportDataId + ", planAmt=" + planAmt
                + ", lockAmt=" + lockAmt + ", factAmt=" + factAmt + ", dimensions=" + dimensionValueMap + '}';
    }

    /**
     * 一个主维度类型或一个明细维度类型
     */
    public static class DimensionAndDetailType {
        private final DimensionType dimensionType;
        private final DetailDimType detailDimType;

        /**
         * Leaves detailDimType null. Passing DETAILDIM here yields an object equal to one built by
         * the other constructor from a null detail type.
         */
        public DimensionAndDetailType(DimensionType dimensionType) {
            this.dimensionType = dimensionType;
            this.detailDimType = null;
        }

        public DimensionAndDetailType(DetailDimType detailDimType) {
            // Pins the main type to DETAILDIM, so every detail key compares as a detail dimension.
            this.dimensionType = DimensionType.DETAILDIM;
            this.detailDimType = detailDimType;
        }

        public DimensionType getDimensionType() {
            return dimensionType;
        }

        public DetailDimType getDetailDimType() {
            return detailDimType;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof DimensionAndDetailType)) {
                return false;
            }
            DimensionAndDetailType other = (DimensionAndDetailType) o;
            // Enum identity comparison on both fields; with the Objects.hash below, equal keys
            // hash alike and the type works as a HashMap key.
            return dimensionType == other.dimensionType && detailDimType == other.detailDimType;
        }

        @Override
        public int hashCode() {
            return Objects.hash(dimensionType, detailDimType);
        }

        @Override
        public String toString() {
            // Prints the detail type's number when there is one, otherwise the main type's number.
            // A null main type with no detail type would throw here.
            return detailDimType == null ? dimensionType.getNumber() : detailDimType.getNumber();
        }
    }
}
