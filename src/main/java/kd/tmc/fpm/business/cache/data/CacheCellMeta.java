/*
 * Holds the layout of the sheet a CellDataSource keeps in the page cache. It is stored under the
 * meta key and read back as a whole, and its bounds drive CellDataSource.checkBounds and
 * getAllEmptyValRows. Both collections start empty rather than null, so a fresh meta can be read
 * without null checks unless a setter passes null.
 */
package kd.tmc.fpm.business.cache.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;

/**
 * 缓存表格的元数据：数据区的起始行列（偏移）与末行末列、行列维度表头树、页面维度成员，以及每行的非空值
 */
public class CacheCellMeta implements Serializable {
    private int rowOffSet;
    private int colOffSet;
    /**
     * The last row index, inclusive: callers compare with <=, so rowOffSet 3 and maxRow 10 give
     * the eight data rows 3 to 10.
     */
    private int maxRow;
    /**
     * The last column index, inclusive, and used the same way as maxRow.
     */
    private int maxCol;
    /**
     * The header trees of the row and column dimensions, null until set.
     */
    private ReportCalcTree rowDimTree;
    private ReportCalcTree colDimTree;
    private List<ReportCalcVal> pageCalcValList = new ArrayList<>();
    /**
     * Keyed by row index; each list keeps only that row's values that are not empty.
     */
    private Map<Integer, List<Object>> rowNonEmptyValMap = new HashMap<>();

    /** The first row of the data area (below the column headers). */
    public int getRowOffSet() {
        return rowOffSet;
    }

    public void setRowOffSet(int rowOffSet) {
        this.rowOffSet = rowOffSet;
    }

    /** The first column of the data area (right of the row headers). */
    public int getColOffSet() {
        return colOffSet;
    }

    public void setColOffSet(int colOffSet) {
        this.colOffSet = colOffSet;
    }

    public int getMaxRow() {
        return maxRow;
    }

    public void setMaxRow(int maxRow) {
        this.maxRow = maxRow;
    }

    public int getMaxCol() {
        return maxCol;
    }

    public void setMaxCol(int maxCol) {
        this.maxCol = maxCol;
    }

    public ReportCalcTree getRowDimTree() {
        return rowDimTree;
    }

    public void setRowDimTree(ReportCalcTree rowDimTree) {
        this.rowDimTree = rowDimTree;
    }

    public ReportCalcTree getColDimTree() {
        return colDimTree;
    }

    public void setColDimTree(ReportCalcTree colDimTree) {
        this.colDimTree = colDimTree;
    }

    public List<ReportCalcVal> getPageCalcValList() {
        return pageCalcValList;
    }

    public void setPageCalcValList(List<ReportCalcVal> pageCalcValList) {
        this.pageCalcValList = pageCalcValList;
    }

    /** The non-empty data values of each data row, by row index. */
    public Map<Integer, List<Object>> getRowNonEmptyValMap() {
        return rowNonEmptyValMap;
    }

    public void setRowNonEmptyValMap(Map<Integer, List<Object>> rowNonEmptyValMap) {
        this.rowNonEmptyValMap = rowNonEmptyValMap;
    }
}
