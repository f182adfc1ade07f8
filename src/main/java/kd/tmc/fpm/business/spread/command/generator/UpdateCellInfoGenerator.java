/*
 * Builds a chain link that rewrites given cells at a shifted position. Depending on the flags, it
 * writes their values, sends their styles, and locks the sheet, in that order. The cell list is
 * read when the chain runs, not when it is built.
 */
package kd.tmc.fpm.business.spread.command.generator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.utils.ExcelUtils;
import kd.tmc.fpm.spread.widget.CellArea;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.style.AreasStyle;

/**
 * 更新单元格：按偏移后的位置写值（有显示值时写显示值），可同时下发样式，或锁定整页
 */
public class UpdateCellInfoGenerator {
    /**
     * Locks Sheet1 as the link's last step, after values and styles are written.
     */
    private final boolean lockSheet;
    private final boolean updateValue;
    /**
     * Added to each cell's row.
     */
    private final int rowOffset;
    /**
     * Added to each cell's column.
     */
    private final int colOffset;
    private final boolean updateStyle;

    public UpdateCellInfoGenerator(boolean lockSheet, boolean updateValue, int rowOffset, int colOffset, boolean updateStyle) {
        this.lockSheet = lockSheet;
        this.updateValue = updateValue;
        this.rowOffset = rowOffset;
        this.colOffset = colOffset;
        this.updateStyle = updateStyle;
    }

    public ISpreadCommand generatorChain(SpreadCommandInvoker invoker, List<? extends Cell> cells) {
        return new AbsSpreadCommand(invoker) {
            @Override
            protected void execute() {
                // Shifted copies are made so the caller's cells keep their own positions. For
                // example, a cell at row 2, column 3 with offsets 5 and 1 is sent as row 7, column
                // 4.
                List<Cell> moved = new ArrayList<>(cells.size());
                for (Cell cell : cells) {
                    Cell at = new Cell(cell.getRow() + rowOffset, cell.getCol() + colOffset, cell.getValue());
                    // The display value and style info are carried over to the copy unchanged.
                    at.setDisplayValue(cell.getDisplayValue());
                    at.setStyleInfo(cell.getStyleInfo());
                    moved.add(at);
                }
                if (updateValue) {
                    invoker.updateCellDisplay(moved);
                }
                if (updateStyle) {
                    List<AreasStyle> styles = new ArrayList<>();
                    for (Cell cell : moved) {
                        if (Objects.nonNull(cell.getStyleInfo()) && !cell.getStyleInfo().isEmpty()) {
                            AreasStyle style = new AreasStyle();
                            // Each style covers one cell only, with no extent, so the source
                            // cells' spans play no part here.
                            style.setRange(Collections.singletonList(new CellArea(ExcelUtils.converCoord(cell.getCol(), cell.getRow(), 0, 0))));
                            style.setStyle(cell.getStyleInfo());
                            styles.add(style);
                        }
                    }
                    // When styles are enabled, this is sent even if no cell had a style, giving an
                    // empty list.
                    invoker.setCellStyle(styles);
                }
                if (lockSheet) {
                    // This is the same sheet name that ReportInitializationGenerator unlocks when
                    // it redraws.
                    invoker.lockSheets(Collections.singletonList("Sheet1"));
                }
            }
        };
    }
}
