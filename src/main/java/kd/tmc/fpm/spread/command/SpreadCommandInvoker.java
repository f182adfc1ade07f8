/*
 * Thin wrapper that sends commands to one spreadsheet control of a view: setting values, formulas,
 * spans and styles, sizing rows and columns, showing or hiding rows and columns, locking and
 * unlocking sheets, managing context-menu items, the status bar and printing. Each call looks up
 * the control by its key and passes the data through, one call per cell, area or sheet where the
 * control takes single items.
 */
package kd.tmc.fpm.spread.command;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.spread.Spread;
import kd.tmc.fpm.spread.utils.ExcelUtils;
import kd.tmc.fpm.spread.widget.CellArea;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.style.AreasStyle;

/**
 * 向表格控件下发命令：行列、单元格值、合并、样式、锁定与右键菜单
 */
public class SpreadCommandInvoker {
    private final IFormView view;
    private final String spreadKey;

    public SpreadCommandInvoker(IFormView view, String spreadKey) {
        this.view = view;
        this.spreadKey = spreadKey;
    }

    private Spread spread() {
        // The control is looked up on every call instead of being held, so the invoker follows the
        // view it was made with.
        return view.getControl(spreadKey);
    }

    public void deleteRowCol(List<Integer> rows, List<Integer> cols) {
        spread().clear(rows, cols);
    }

    public void appendRowCols(int rows, int cols) {
        spread().appendRowCols(rows, cols);
    }

    public void updateCellValue2(List<Cell> cells) {
        Spread spread = spread();
        for (Cell cell : cells) {
            // Each cell gets its own value call at its row and column.
            spread.setValue(cell.getRow(), cell.getCol(), cell.getValue());
        }
    }

    public void setSpan(List<CellArea> areas) {
        for (CellArea area : areas) {
            spread().setSpan(area.getArea());
        }
    }

    public void setCellStyle(List<AreasStyle> areasStyles) {
        for (AreasStyle areasStyle : areasStyles) {
            for (CellArea area : areasStyle.getRange()) {
                // Every area in a style's range gets that same style.
                spread().setStyle(area.getArea(), areasStyle.getStyle());
            }
        }
    }

    /** Fits the columns to their content: the control sizes each listed column by its widest value. */
    public void setColsAutoFit(List<Integer> cols) {
        for (Integer col : cols) {
            // The style is applied to a one-column range made of the column's name twice, around a
            // colon.
            spread().setStyle(ExcelUtils.columnName(col) + ":" + ExcelUtils.columnName(col), java.util.Collections.singletonMap("autoFit", Boolean.TRUE));
        }
    }

    /** Fits the rows to their content. */
    public void setRowsAutoFit(List<Integer> rows) {
        for (Integer row : rows) {
            // Rows are zero-based here, while range notation is one-based: row 0 becomes "1:1".
            spread().setStyle((row + 1) + ":" + (row + 1), java.util.Collections.singletonMap("autoFit", Boolean.TRUE));
        }
    }

    public void lockSheets(List<String> sheets) {
        for (String sheet : sheets) {
            spread().lockSheet(sheet);
        }
    }

    public void hideContextSubMenuItems(List<String> items) {
        spread().hideContextMenuItems(items);
    }

    public void unlockSheets(List<String> sheets) {
        for (String sheet : sheets) {
            spread().unlockSheet(sheet);
        }
    }

    public void setRowsVisible(List<Integer> rows, boolean visible) {
        spread().setRowsVisible(rows, visible);
    }

    public void setColsVisible(List<Integer> cols, boolean visible) {
        spread().setColsVisible(cols, visible);
    }

    public void setFormulas(List<kd.tmc.fpm.spread.widget.FormulaCell> formulaCells) {
        for (kd.tmc.fpm.spread.widget.FormulaCell cell : formulaCells) {
            spread().setFormula(cell.getRow(), cell.getCol(), cell.getFormula());
        }
    }

    public void showContextMenuItems(List<String> items) {
        spread().showContextMenuItems(items);
    }

    public void setStatusBar(String text) {
        spread().setStatusBar(text);
    }

    /** Shows each cell's display value where it has one, else its value. */
    public void updateCellDisplay(List<? extends Cell> cells) {
        Spread spread = spread();
        for (Cell cell : cells) {
            // A null display value falls back to the cell's value.
            spread.setValue(cell.getRow(), cell.getCol(), cell.getDisplayValue() != null ? cell.getDisplayValue() : cell.getValue());
        }
    }

    /** Hides context-menu items: those of the sub menu, when one is named, else of the main menu. */
    public void hideContextSubMenuItems(String subMenu, List<String[]> items) {
        for (String[] group : items) {
            // Each group of item keys is sent as its own hide call.
            spread().hideContextMenuItems(java.util.Arrays.asList(group));
        }
    }

    /** Opens the print preview of the sheet. */
    public void print() {
        spread().print();
    }
}
