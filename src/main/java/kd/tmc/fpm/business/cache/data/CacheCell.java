package kd.tmc.fpm.business.cache.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * 缓存中的报表单元格：除位置与值外，记录单元格所在维度组合（维度类型 → 成员）、取数字段、是否汇总、
 * 下拉控件取值（F7 为实体标识，下拉框为选项映射）、来源单据与公式
 */
public class CacheCell extends Cell {
    private Object dataId;
    private String cellStyleMark;
    private List<Long> sourceIdList = new ArrayList<>();
    /**
     * Insertion order of the dimensions is kept. Empty by default, though the setter may put null.
     */
    private Map<String, Long> dimValMap = new LinkedHashMap<>();
    private String metricField;
    private String formula;

    /**
     * A no-argument constructor, for building cells from the cached JSON.
     */
    public CacheCell() {
    }

    public CacheCell(int row, int col, Object value) {
        super(row, col, value);
    }

    /** The id of the report data row the cell reads and writes; a summary cell gives the ids of the rows it sums. */
    public Object getDataId() {
        return dataId;
    }

    /** Numbers are kept as longs, also inside a list (read back from the page cache they come as smaller numbers). */
    public void setDataId(Object dataId) {
        // Example: a list of Integer 3 and 5 becomes 3L and 5L, and null entries stay null. Every
        // non-null element must be a Number, or the cast throws ClassCastException.
        if (dataId instanceof List) {
            List<Long> ids = new ArrayList<>();
            for (Object id : (List<?>) dataId) {
                ids.add(id == null ? null : ((Number) id).longValue());
            }
            this.dataId = ids;
        } else {
            // A non-number, such as a String, is kept unchanged.
            this.dataId = dataId instanceof Number ? Long.valueOf(((Number) dataId).longValue()) : dataId;
        }
    }

    public String getCellStyleMark() {
        return cellStyleMark;
    }

    public void setCellStyleMark(String cellStyleMark) {
        this.cellStyleMark = cellStyleMark;
    }

    public List<Long> getSourceIdList() {
        return sourceIdList;
    }

    public void setSourceIdList(List<Long> sourceIdList) {
        this.sourceIdList = sourceIdList;
    }

    /** The member of each dimension the cell stands for, by dimension type number (Subjects, Currency, ...). */
    public Map<String, Long> getDimValMap() {
        return dimValMap;
    }

    public void setDimValMap(Map<String, Long> dimValMap) {
        this.dimValMap = dimValMap;
    }

    /** The amount field of the report data the cell shows of the main-dimension entry (planamt, realamt, lockamt). */
    public String getMetricField() {
        return metricField;
    }

    public void setMetricField(String metricField) {
        this.metricField = metricField;
    }

    /** The sheet formula of a summary or formula cell, as =SUM(C3:C4) or =C3+C4. */
    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }
}
