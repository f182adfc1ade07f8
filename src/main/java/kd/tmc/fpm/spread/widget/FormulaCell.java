/*
 * Carries one formula and the row and column it sits at, with a no-argument constructor and
 * setters besides the full constructor.
 */
package kd.tmc.fpm.spread.widget;

import java.io.Serializable;

/**
 * 带公式的单元格：位置与公式文本（如 =SUM(C3:C4)）
 */
public class FormulaCell implements Serializable {
    private int row;
    private int col;
    private String formula;

    public FormulaCell() {
    }

    /**
     * Arguments go row first, then column, the reverse of ExcelUtils.xy2Pos(col, row).
     */
    public FormulaCell(int row, int col, String formula) {
        this.row = row;
        this.col = col;
        this.formula = formula;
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

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }
}
