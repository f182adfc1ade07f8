/*
 * Extends the row balance with the row's system id, amount unit and the control settings that
 * applied to it. All of these are plain fields, null until set, with no checks.
 */
package kd.tmc.fpm.business.domain.model.query;

/**
 * 主维度行的余额，带其体系、金额单位及命中的管控方式
 */
public class BalanceResultMainInfo extends BalanceResultInfo {
    private Long systemId;
    private String periodControlStrategy;
    private String controlIntensity;
    /**
     * Unlike the inherited amounts, the coefficient is not defaulted, so getControlCoefficient
     * returns null until set.
     */
    private java.math.BigDecimal controlCoefficient;
    private String detailControlBasis;
    private String amtUnit;

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public String getPeriodControlStrategy() {
        return periodControlStrategy;
    }

    public void setPeriodControlStrategy(String periodControlStrategy) {
        this.periodControlStrategy = periodControlStrategy;
    }

    public String getControlIntensity() {
        return controlIntensity;
    }

    public void setControlIntensity(String controlIntensity) {
        this.controlIntensity = controlIntensity;
    }

    public java.math.BigDecimal getControlCoefficient() {
        return controlCoefficient;
    }

    public void setControlCoefficient(java.math.BigDecimal controlCoefficient) {
        this.controlCoefficient = controlCoefficient;
    }

    public String getDetailControlBasis() {
        return detailControlBasis;
    }

    public void setDetailControlBasis(String detailControlBasis) {
        this.detailControlBasis = detailControlBasis;
    }

    public String getAmtUnit() {
        return amtUnit;
    }

    public void setAmtUnit(String amtUnit) {
        this.amtUnit = amtUnit;
    }
}
