/*
 * Builds one chain link that redraws a sheet from a Book. The steps run in a fixed order: remove
 * the previously drawn rows and columns, unlock the sheet, add as many rows and columns as the
 * book has, then write values, merges and styles. Clearing first means the new rows start from an
 * empty sheet rather than adding to the old ones. The book is read when the chain runs, not when
 * it is built.
 */
package kd.tmc.fpm.business.spread.command.generator;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.utils.ExcelUtils;
import kd.tmc.fpm.spread.widget.CellArea;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;
import kd.tmc.fpm.spread.widget.style.AreasStyle;

/**
 * 报表初始化：清空上一次画出的行列并解除表页锁定，再按工作簿画出行列、单元格值、合并区域与样式
 */
public class ReportInitializationGenerator {
    /**
     * The previous drawing's row and column lists. They are passed to the delete call as given.
     */
    private final List<Integer> oldRows;
    private final List<Integer> oldCols;

    /** The rows and columns the sheet showed before, to be cleared first. */
    public ReportInitializationGenerator(List<Integer> oldRows, List<Integer> oldCols) {
        this.oldRows = oldRows;
        this.oldCols = oldCols;
    }

    public ISpreadCommand generatorChain(SpreadCommandInvoker invoker, Book book) {
        return new AbsSpreadCommand(invoker) {
            @Override
            protected void execute() {
                Sheet sheet = book.getSheet();
                // This must come before the append below, or the old rows and columns would stay
                // alongside the new ones.
                invoker.deleteRowCol(oldRows, oldCols);
                // a newly drawn sheet is open for typing until a lock is set on it again
                invoker.unlockSheets(Collections.singletonList("Sheet1"));
                // Only the counts of the book's rows and columns are used here; their contents are
                // written cell by cell next.
                invoker.appendRowCols(sheet.getRows().size(), sheet.getCols().size());
                invoker.updateCellDisplay(sheet.getCellList());
                // Only cells spanning more than one row or column produce a merge area.
                List<Cell> merged = sheet.getCellList().stream().filter(c -> c.getRowSpan() > 1 || c.getColSpan() > 1).collect(Collectors.toList());
                invoker.setSpan(merged.stream().map(c -> new CellArea(area(c))).collect(Collectors.toList()));
                // Cells with null or empty style info get no style entry.
                List<AreasStyle> styles = sheet.getCellList().stream().filter(c -> Objects.nonNull(c.getStyleInfo()) && !c.getStyleInfo().isEmpty())
                        .map(c -> {
                            AreasStyle style = new AreasStyle();
                            style.setRange(Collections.singletonList(new CellArea(area(c))));
                            style.setStyle(c.getStyleInfo());
                            return style;
                        }).collect(Collectors.toList());
                invoker.setCellStyle(styles);
            }
        };
    }

    private static String area(Cell cell) {
        // Column comes before row, then the extra rows and extra columns beyond the first. For
        // example, rowSpan 2 and colSpan 3 give 1 and 2, and a span of 0 is clamped to 0.
        return ExcelUtils.converCoord(cell.getCol(), cell.getRow(), Math.max(cell.getRowSpan() - 1, 0), Math.max(cell.getColSpan() - 1, 0));
    }
}
