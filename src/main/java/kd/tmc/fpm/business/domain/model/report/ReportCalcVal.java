package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 表头上的一个维度成员格：所属维度、成员（值）、位置与合并跨度，以及是否小计、指标、备注或参考列
 */
public class ReportCalcVal implements Serializable {
    private Long dimensionId;
    /**
     * A dimension type number stored as a String, not the enum.
     */
    private String dimType;
    private Object value;
    private String name;
    private int row;
    private int col;
    /**
     * Spans default to 1, so a header covers a single cell unless it is merged.
     */
    private int rowSpan = 1;
    private int colSpan = 1;
    private boolean summary;
    private boolean metric;
    private boolean remark;
    private boolean referenceCell;
    private String metricField;

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    /** The number of the dimension's type (Subjects, Currency, Metric, ...). */
    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    /** The member id; null for a summary (total) header. */
    public Object getValue() {
        return value;
    }

    /** Sets the member; a whole number read back from the page cache is taken as the member's Long id. */
    public void setValue(Object value) {
        // JSON read back yields Integer for small whole numbers. Long.equals(Integer) is false, so
        // 5 is turned into 5L to match member ids. Long, String and null pass through unchanged.
        this.value = value instanceof Integer ? Long.valueOf(((Integer) value).longValue()) : value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public int getRowSpan() {
        return rowSpan;
    }

    public void setRowSpan(int rowSpan) {
        this.rowSpan = rowSpan;
    }

    public int getColSpan() {
        return colSpan;
    }

    public void setColSpan(int colSpan) {
        this.colSpan = colSpan;
    }

    /**
     * The start and end getters are kept out of fastjson output. Only row, col and the spans are
     * written.
     */
    @JSONField(serialize = false)
    public int getStartRow() {
        return row;
    }

    /** The last row the header covers. */
    @JSONField(serialize = false)
    public int getEndRow() {
        // A span of 0 or less is treated as 1. Row 3 with rowSpan 2 gives 4; row 3 with rowSpan 0
        // gives 3.
        return row + Math.max(rowSpan, 1) - 1;
    }

    @JSONField(serialize = false)
    public int getStartCol() {
        return col;
    }

    /** The last column the header covers. */
    @JSONField(serialize = false)
    public int getEndCol() {
        // Col 2 with colSpan 3 gives 4.
        return col + Math.max(colSpan, 1) - 1;
    }

    public boolean isSummary() {
        return summary;
    }

    public void setSummary(boolean summary) {
        this.summary = summary;
    }

    /** A member of the metric dimension: its column holds amounts. */
    public boolean isMetric() {
        return metric;
    }

    public void setMetric(boolean metric) {
        this.metric = metric;
    }

    public boolean isRemark() {
        return remark;
    }

    public void setRemark(boolean remark) {
        this.remark = remark;
    }

    /** A reference column (values for comparison, not filled in). */
    public boolean isReferenceCell() {
        return referenceCell;
    }

    public void setReferenceCell(boolean referenceCell) {
        this.referenceCell = referenceCell;
    }

    /** The amount field of a metric member's column of the main-dimension entry (planamt, realamt, lockamt). */
    public String getMetricField() {
        return metricField;
    }

    public void setMetricField(String metricField) {
        this.metricField = metricField;
    }

    /**
     * Null until set.
     */
    private String dimensionName;

    public String getDimensionName() {
        return dimensionName;
    }

    public void setDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
    }
}
