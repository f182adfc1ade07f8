/*
 * Answers layout questions about a report sheet from its row and column header trees. The three
 * predicates test whether a row or column falls inside the span of a summary or remark header. The
 * selection method builds one dimension-value map per selected cell from three sources: the form's
 * page members, the report org, and every row and column header covering that cell.
 */
package kd.tmc.fpm.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.spread.widget.SpreadSelector;

/**
 * 报表表格的判断与取数：某行/列是否为小计或备注，选定区域的维度组合
 */
public class ReportHelper {

    /** True for a row a summary row header covers. */
    public static IntPredicate getSummaryRowPredicate(List<ReportCalcValTreeNode> rowNodes) {
        // The predicate keeps a reference to the list and scans it on each test until a match, so
        // it sees later changes to the list. Nodes with a null calc value are skipped. Spans are
        // inclusive at both ends: a summary header with start row 3 and end row 5 matches rows 3,
        // 4 and 5.
        return row -> rowNodes.stream().map(ReportCalcValTreeNode::getCalcVal)
                .anyMatch(val -> val != null && val.isSummary() && row >= val.getStartRow() && row <= val.getEndRow());
    }

    /** True for a column a summary column header covers. */
    public static IntPredicate getSummaryColPredicate(List<ReportCalcValTreeNode> colNodes) {
        return col -> colNodes.stream().map(ReportCalcValTreeNode::getCalcVal)
                .anyMatch(val -> val != null && val.isSummary() && col >= val.getStartCol() && col <= val.getEndCol());
    }

    /** True for a column a remark header covers. */
    public static IntPredicate getRemarkColPredicate(List<ReportCalcValTreeNode> colNodes) {
        // Same inclusive-span test as the column summary predicate, but keyed on the remark flag
        // instead of the summary flag.
        return col -> colNodes.stream().map(ReportCalcValTreeNode::getCalcVal)
                .anyMatch(val -> val != null && val.isRemark() && col >= val.getStartCol() && col <= val.getEndCol());
    }

    /**
     * One report data a selected data cell: the members of the row and column headers over it and
     * the page dimension members the form shows in the given fields.
     */
    public static List<ReportData> getFixReportSelectedDimCombinationData(CacheCellMeta meta, DynamicObject dataEntity,
                                                                          SpreadSelector selector, List<String> pageDimFields) {
        List<ReportData> result = new ArrayList<>();
        // Cells are visited row by row, so rows 2–3 and columns 4–5 give (2,4), (2,5), (3,4),
        // (3,5). A selection whose start is past its end gives an empty list.
        for (int row = selector.getStartRow(); row <= selector.getEndRow(); row++) {
            for (int col = selector.getStartCol(); col <= selector.getEndCol(); col++) {
                ReportData data = new ReportData();
                for (String field : pageDimFields) {
                    DynamicObject member = dataEntity.getDynamicObject(field);
                    if (member != null) {
                        // The key is the member's dimtype string, so two page fields of the same
                        // dimtype overwrite each other and the later field in the list wins. The
                        // primary key must be a Long for the cast.
                        data.getDimValMap().put(member.getString("dimtype"), (Long) member.getPkValue());
                    }
                }
                DynamicObject org = dataEntity.getDynamicObject("reportorg");
                if (org != null) {
                    // The org is put after the page fields, so it replaces any page field stored
                    // under the same "Org" key.
                    data.getDimValMap().put("Org", (Long) org.getPkValue());
                }
                // Row headers are written before column headers, so for a dimension type both
                // trees carry, the column header's value is the one kept.
                put(data, meta.getRowDimTree(), row, true);
                put(data, meta.getColDimTree(), col, false);
                result.add(data);
            }
        }
        return result;
    }

    /**
     * Puts into the map the value of each node from the root's getAllChildren whose span covers
     * the position; a null tree adds nothing.
     */
    private static void put(ReportData data, ReportCalcTree tree, int at, boolean isRow) {
        if (tree == null) {
            return;
        }
        for (ReportCalcValTreeNode node : tree.getRoot().getAllChildren()) {
            ReportCalcVal val = node.getCalcVal();
            // isRow chooses between the inclusive row span and the inclusive column span.
            boolean covers = isRow ? at >= val.getStartRow() && at <= val.getEndRow() : at >= val.getStartCol() && at <= val.getEndCol();
            // Only headers with a dimension type and a numeric value contribute, as a long.
            // Covering headers of the same type overwrite each other in iteration order.
            if (covers && val.getValue() instanceof Number && val.getDimType() != null) {
                data.getDimValMap().put(val.getDimType(), ((Number) val.getValue()).longValue());
            }
        }
    }
}
