/*
 * Builds a preview Book from a report template. generate keeps the visible row and column
 * dimensions sorted by level and turns each one into a list of member names through memberNames.
 * It lays them out as nested headers, with column dimensions across the top rows and row
 * dimensions down the left columns, plus an empty body cell for each combination. memberNames
 * never returns an empty list, so every product of counts is at least 1 and the body has at least
 * one cell. Detail templates skip the nesting and are laid out by detailBook.
 */
package kd.tmc.fpm.business.spread.generator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;

/**
 * 由模板生成预览表格：列维度按层级排成表头，行维度按层级排成行头，成员按层级逐级展开，上层成员的表头合并
 */
public class TemplateBookGenerator {
    /**
     * One immutable style map shared by every header cell.
     */
    private static final Map<String, Object> HEADER_STYLE = Collections.singletonMap("backColor", "#D9E1F2");

    /**
     * The preview book of the template for the viewed report type, or null when it has no visible
     * row or column dimension. A dimension without fixed members shows one header "confirmed at
     * report time" (for the period, with the report type); an organisation dimension on rows or
     * columns shows the summary organisation when one is given.
     */
    public Book generate(ReportTemplate template, Long reportTypeId, Long sumOrgId) {
        List<TemplateDim> rowDims = visibleSorted(template.getRowDimList());
        List<TemplateDim> colDims = visibleSorted(template.getColDimList());
        // Hidden dimensions are already dropped here, so a template with only hidden ones yields
        // null.
        if (rowDims.isEmpty() && colDims.isEmpty()) {
            return null;
        }
        // The detail check comes after the visibility check, so a detail template without visible
        // dimensions also yields null.
        if (template.getTemplateType() == TemplateType.DETAIL) {
            return detailBook(template, colDims);
        }
        List<List<String>> rowMembers = rowDims.stream().map(dim -> memberNames(dim, reportTypeId, sumOrgId)).collect(Collectors.toList());
        List<List<String>> colMembers = colDims.stream().map(dim -> memberNames(dim, reportTypeId, sumOrgId)).collect(Collectors.toList());
        // At least one header row and one header column are reserved even when a side has no
        // dimensions: with no column dimension, the row dimension names sit in row 0 above a
        // single body column.
        int headerRows = Math.max(1, colDims.size());
        int headerCols = Math.max(1, rowDims.size());
        int bodyRows = product(rowMembers, 0);
        int bodyCols = product(colMembers, 0);
        Book book = new Book();
        Sheet sheet = book.getSheet();
        for (int level = 0; level < rowDims.size(); level++) {
            // Row dimension names label the row header columns in the last header row, just above
            // the body.
            styled(sheet.setCell(headerRows - 1, level, rowDims.get(level).getDimensionName()));
        }
        for (int level = 0; level < colMembers.size(); level++) {
            // A level's span is the product of the member counts below it: with column dimensions
            // of 2 and 3 members, bodyCols is 6, level 0 spans 3 with cells at columns 0 and 3,
            // and level 1 spans 1.
            int span = product(colMembers, level + 1);
            List<String> names = colMembers.get(level);
            for (int col = 0; col < bodyCols; col += span) {
                // col / span % size cycles the names: at level 0 above, col 3 gives 3 / 3 % 2 = 1,
                // the second name; at level 1, col 4 gives 4 % 3 = 1.
                Cell cell = styled(sheet.setCell(level, headerCols + col, names.get(col / span % names.size())));
                // A cell covering one column is given span 0 rather than 1.
                cell.setColSpan(span > 1 ? span : 0);
            }
        }
        for (int level = 0; level < rowMembers.size(); level++) {
            int span = product(rowMembers, level + 1);
            List<String> names = rowMembers.get(level);
            for (int row = 0; row < bodyRows; row += span) {
                // Row headers repeat the same nesting down the rows, offset below the header rows.
                Cell cell = styled(sheet.setCell(headerRows + row, level, names.get(row / span % names.size())));
                cell.setRowSpan(span > 1 ? span : 0);
            }
        }
        for (int row = 0; row < bodyRows; row++) {
            for (int col = 0; col < bodyCols; col++) {
                // Body cells are set to empty text so that the whole grid exists in the sheet.
                sheet.setCell(headerRows + row, headerCols + col, "");
            }
        }
        return book;
    }

    /**
     * A detail template is a list: one column a column dimension, in its sequence, headed by the
     * dimension's name, over as many empty lines as the template allows (at least one).
     */
    private Book detailBook(ReportTemplate template, List<TemplateDim> colDims) {
        Book book = new Book();
        Sheet sheet = book.getSheet();
        // Detail columns follow the dimension sequence, not the level order used by generate.
        List<TemplateDim> columns = colDims.stream().sorted(Comparator.comparingInt(TemplateDim::getSequence)).collect(Collectors.toList());
        // A template line count of 0 or less still gives one empty line.
        int lines = Math.max(1, template.getMaxLineCount());
        for (int col = 0; col < columns.size(); col++) {
            styled(sheet.setCell(0, col, columns.get(col).getDimensionName()));
            for (int line = 1; line <= lines; line++) {
                sheet.setCell(line, col, "");
            }
        }
        return book;
    }

    private static Cell styled(Cell cell) {
        cell.setStyleInfo(HEADER_STYLE);
        return cell;
    }

    private static List<TemplateDim> visibleSorted(List<TemplateDim> dims) {
        return dims.stream().filter(TemplateDim::isVisible).sorted(Comparator.comparingInt(TemplateDim::getLevel)).collect(Collectors.toList());
    }

    /**
     * Multiplies the counts from index from to the end; from equal to the size gives 1, the span
     * of the innermost level.
     */
    private static int product(List<List<String>> members, int from) {
        int product = 1;
        for (int i = from; i < members.size(); i++) {
            product *= members.get(i).size();
        }
        return product;
    }

    private static List<String> memberNames(TemplateDim dim, Long reportTypeId, Long sumOrgId) {
        DimsionEnums type = DimsionEnums.getDimsionByNumber(dim.getDimensionNumber());
        // Header order follows the member scope's order, not the query's order.
        List<Long> ids = new ArrayList<>(dim.getMemberScope());
        // An organisation dimension without fixed members shows the summary organisation when a
        // non-zero id is given.
        if (ids.isEmpty() && type == DimsionEnums.ORG && sumOrgId != null && sumOrgId != 0L) {
            ids.add(sumOrgId);
        }
        List<String> names = new ArrayList<>();
        if (!ids.isEmpty()) {
            Map<Object, String> byId = new HashMap<>();
            for (DynamicObject member : BusinessDataServiceHelper.load("fpm_member", "id,name", new QFilter[]{new QFilter("id", "in", ids)})) {
                byId.put(member.getPkValue(), member.getString("name"));
            }
            for (Long id : ids) {
                // Scope ids whose member does not load are skipped.
                if (byId.containsKey(id)) {
                    names.add(byId.get(id));
                }
            }
        }
        // A period without names shows a placeholder with the report type's name, or an empty name
        // when the report type does not load.
        if (names.isEmpty() && type == DimsionEnums.PERIOD && reportTypeId != null) {
            // the periods follow the viewed report type's cycle, known only when reporting
            DynamicObject reportType = BusinessDataServiceHelper.loadSingle(reportTypeId, "fpm_orgreporttype");
            names.add(String.format(ResManager.loadKDString("%1$s（%2$s，编报时确认）", "TemplateBookGenerator_1", "tmc-fpm-business"),
                    dim.getDimensionName(), reportType == null ? "" : reportType.getString("name")));
        }
        // Any other dimension still without names gets the generic placeholder, which keeps the
        // list non-empty.
        if (names.isEmpty()) {
            names.add(String.format(ResManager.loadKDString("%s（编报时确认）", "TemplateBookGenerator_0", "tmc-fpm-business"), dim.getDimensionName()));
        }
        return names;
    }
}
