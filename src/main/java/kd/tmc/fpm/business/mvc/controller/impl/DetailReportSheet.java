/*
 * Lays out the detail rows of a plan report as a grid and carries edits between the grid, the
 * manager's list of detail rows and the report's entries. read turns the detail entry into
 * ReportData objects. draw filters them to the page, builds a header row and one data cell per row
 * and column, with types and drop-downs from options and type, then resets the cell data source
 * and shows a Book. copy turns picked or pasted text into keys or record ids and hands the results
 * to write, which updates or creates rows in the manager's list; delete removes rows from that
 * list. apply writes the list back, summing plan amounts per main-dimension combination, and the
 * data id stored on each cell is what ties a sheet row to its ReportData.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.DetailDataType;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.spread.utils.ExcelUtils;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

/**
 * 明细模板编制单的表格：第 0 行为列头（模板的主维度列，其后为明细计划字段列），其下每行为编制单明细分录
 * （detailentry）的一行，另留空行供新增。主维度列在模板成员范围内下拉选择，往来单位类型在其可选实体中选择，
 * 往来单位与基础资料字段按所选实体 F7 选择；计划金额为金额格。明细行的字段为 d_ 加维度类型（主维度）或明细维度类型，
 * 计划金额为 d_planamt；保存时按主维度组合把明细的计划金额汇总到主维度分录（maindimentry）并以 maindataid 相连。
 */
final class DetailReportSheet {
    private static final String PLAN_AMT = "d_planamt";

    private DetailReportSheet() {
    }

    /** The columns of the sheet: the visible main dimensions of the columns by level, then the visible detail fields. */
    static List<TemplateDim> columns(ReportTemplate template) {
        // Main dimensions come first, sorted by level; the sort is stable, so dimensions of equal
        // level keep the template's order. The index in this list is the sheet column that draw
        // gives each dimension.
        List<TemplateDim> columns = template.getColDimList().stream().filter(d -> !d.isDetailDim() && d.isVisible())
                .sorted(Comparator.comparingInt(TemplateDim::getLevel)).collect(Collectors.toList());
        // Detail fields are appended unsorted, in the template's order, after all main dimensions.
        template.getColDimList().stream().filter(d -> d.isDetailDim() && d.isVisible()).forEach(columns::add);
        return columns;
    }

    /** The detail entry field of a column. */
    static String field(TemplateDim dim) {
        if (!dim.isDetailDim()) {
            // A main dimension's field is d_ plus its lowercased dimension number, e.g. a
            // dimension numbered "Subject" maps to d_subject.
            return "d_" + dim.getDimensionNumber().toLowerCase();
        }
        // A detail column without a detail type falls back to the CUSTOM number, so every untyped
        // detail column maps to the same field.
        return dim.getDetailDimType() == DetailDimType.PLAN_AMOUNT ? PLAN_AMT
                : "d_" + (dim.getDetailDimType() == null ? DetailDimType.CUSTOM : dim.getDetailDimType()).getNumber();
    }

    /** The detail rows of the report: main dimensions by type, plan amount, and the detail fields the template shows. */
    static List<ReportData> read(DynamicObject report, ReportTemplate template) {
        List<ReportData> list = new ArrayList<>();
        for (DynamicObject row : report.getDynamicObjectCollection("detailentry")) {
            ReportData data = new ReportData();
            data.setId((Long) row.getPkValue());
            for (TemplateDim dim : template.getAllTemplateDim()) {
                // Detail dimensions, untyped dimensions, ORG and any field the detail entry's
                // entity type lacks are skipped, so row.getDynamicObject is only called on
                // properties that exist.
                if (dim.isDetailDim() || dim.getDimType() == null || dim.getDimType() == DimensionType.ORG || !has(row, field(dim))) {
                    continue;
                }
                // Only the member's primary key is kept, keyed by dimension number; an empty
                // reference leaves no key at all, not a null value.
                DynamicObject member = row.getDynamicObject(field(dim));
                if (member != null) {
                    data.getDimValMap().put(dim.getDimensionNumber(), (Long) member.getPkValue());
                }
            }
            // The plan amount is read whether or not the template shows its column.
            data.setPlanAmt(row.getBigDecimal(PLAN_AMT));
            // Detail values are read only for column dimensions and are kept as stored, not
            // converted.
            for (TemplateDim dim : template.getColDimList()) {
                if (dim.isDetailDim() && !PLAN_AMT.equals(field(dim)) && has(row, field(dim))) {
                    data.getDetailValMap().put(field(dim), row.get(field(dim)));
                }
            }
            list.add(data);
        }
        return list;
    }

    private static boolean onPage(ReportData data, Map<String, Long> pageDims) {
        // A row fits the page when, for each page dimension, it has no value or the same id; a row
        // lacking a page dimension shows on every page, and an empty page map shows all rows.
        return pageDims.entrySet().stream().allMatch(p -> data.getDimValMap().get(p.getKey()) == null
                || Objects.equals(data.getDimValMap().get(p.getKey()), p.getValue()));
    }

    /** Draws the detail rows of the page (and blank rows for new ones up to the template's line count, at least one). */
    static void draw(ReportManageController controller, ReportDataManagerV2 manager, Map<String, Long> pageDims,
                     List<ReportCalcVal> pageVals, CellDataSource dataSource) {
        ReportTemplate template = manager.getReportTemplate();
        List<TemplateDim> columns = columns(template);
        List<ReportData> rows = manager.getReportDataList().stream().filter(d -> onPage(d, pageDims)).collect(Collectors.toList());
        // At least one blank row follows the existing rows: 3 rows and a line count of 10 give 10
        // lines (7 blank); 12 rows give 13.
        int lines = Math.max(rows.size() + 1, template.getMaxLineCount());
        ReportCalcTree colTree = new ReportCalcTree();
        List<CacheCell> cells = new ArrayList<>();
        Map<Integer, List<Object>> nonEmpty = new HashMap<>();
        // Cells are built column by column, each header followed by all of that column's data
        // rows.
        for (int c = 0; c < columns.size(); c++) {
            TemplateDim dim = columns.get(c);
            ReportCalcVal val = new ReportCalcVal();
            val.setDimensionId(dim.getDimensionId());
            val.setDimType(dim.getDimensionNumber());
            val.setDimensionName(dim.getDimensionName());
            val.setName(dim.getDimensionName());
            val.setValue(dim.getDimensionId());
            val.setRow(0);
            val.setCol(c);
            colTree.getRoot().addChild(new ReportCalcValTreeNode(val));
            // The header cell sits in sheet row 0 and holds the dimension id as its value.
            CacheCell title = new CacheCell(0, c, dim.getDimensionId());
            title.setDisplayValue(dim.getDimensionName());
            title.setCellType(CellTypeEnum.DIMENSION);
            title.setCellDimType(CellDimTypeEnum.COLDIMS);
            CellStyleInfo style = new CellStyleInfo();
            style.setBkc("#D9E1F2");
            style.setL(true);
            title.setStyleInfo(style);
            cells.add(title);
            // Options are loaded once per column, since a main dimension's options need a query of
            // its members.
            Map<String, Object> options = options(dim);
            for (int r = 0; r < lines; r++) {
                ReportData data = r < rows.size() ? rows.get(r) : null;
                // Row r of the list sits on sheet row r + 1, which is why the row offset below is
                // 1.
                CacheCell cell = new CacheCell(1 + r, c, null);
                cell.setCellDimType(CellDimTypeEnum.DATADIMS);
                cell.setMetricField(field(dim));
                // Page values go in first and the row's own values after, so a row value replaces
                // a page value of the same dimension.
                cell.getDimValMap().putAll(pageDims);
                if (data != null) {
                    // A blank row has no data id until write creates its ReportData through row.
                    cell.setDataId(data.getId());
                    cell.getDimValMap().putAll(data.getDimValMap());
                }
                // The type and widget value are set before the value, because display reads the
                // widget value to find the label.
                type(cell, dim, options, data);
                if (data != null) {
                    cell.setValue(!dim.isDetailDim() ? data.getDimValMap().get(dim.getDimensionNumber())
                            : PLAN_AMT.equals(field(dim)) ? data.getPlanAmt() : data.getDetailValMap().get(field(dim)));
                    cell.setDisplayValue(display(cell, cell.getValue()));
                    if (cell.getValue() != null) {
                        // Non-empty values are gathered per sheet row across all columns.
                        nonEmpty.computeIfAbsent(cell.getRow(), k -> new ArrayList<>()).add(cell.getValue());
                    }
                }
                cells.add(cell);
            }
        }
        CacheCellMeta meta = new CacheCellMeta();
        meta.setRowOffSet(1);
        meta.setColOffSet(0);
        // Data rows run from 1 to lines, so the row count equals the last row index; the last
        // column index becomes 0 when there are no columns.
        meta.setMaxRow(lines);
        meta.setMaxCol(Math.max(columns.size() - 1, 0));
        meta.setRowDimTree(new ReportCalcTree());
        meta.setColDimTree(colTree);
        meta.setPageCalcValList(pageVals);
        meta.setRowNonEmptyValMap(nonEmpty);
        // The book is built from the data source after reset, not from the local list.
        dataSource.reset(cells, meta);
        Book book = new Book();
        for (CacheCell cell : dataSource.getCells()) {
            // The label is shown when there is one, otherwise the raw value.
            Cell shown = book.getSheet().setCell(cell.getRow(), cell.getCol(), cell.getDisplayValue() != null ? cell.getDisplayValue() : cell.getValue());
            shown.setStyleInfo(cell.getStyleInfo());
        }
        controller.show(book);
    }

    /** The choices of a drop-down column: a main dimension's members in the template's scope; an enumerated field's options. */
    private static Map<String, Object> options(TemplateDim dim) {
        // Insertion order is kept, so a drop-down lists members in scope order and other options
        // in list order.
        Map<String, Object> options = new LinkedHashMap<>();
        if (!dim.isDetailDim()) {
            Map<Object, String> names = new HashMap<>();
            // An empty scope skips the query and yields no options.
            if (!dim.getMemberScope().isEmpty()) {
                for (DynamicObject member : BusinessDataServiceHelper.load("fpm_member", "id,name", new QFilter[]{new QFilter("id", "in", dim.getMemberScope())})) {
                    names.put(member.getPkValue(), member.getString("name"));
                }
            }
            // Keys are ids as strings, matching the toString lookups in display and key; scope ids
            // with no loaded fpm_member record are dropped.
            dim.getMemberScope().stream().filter(names::containsKey).forEach(id -> options.put(String.valueOf(id), names.get(id)));
        } else if (dim.getDetailDimType() == DetailDimType.CONNTERPARTY_TYPE) {
            // the counterparty types are entities; a person sees their names
            dim.getOptionList().forEach(entity -> options.put(entity, MetadataServiceHelper.getDataEntityType(entity).getDisplayName().toString()));
        } else {
            // A plain option is both key and label.
            dim.getOptionList().forEach(option -> options.put(option, option));
        }
        return options;
    }

    /** Sets the type and the drop-down of a data cell of the column. */
    private static void type(CacheCell cell, TemplateDim dim, Map<String, Object> options, ReportData data) {
        if (!dim.isDetailDim()) {
            cell.setCellType(CellTypeEnum.DOWNBOXWIDGET);
            cell.setWidgetValue(options);
        } else if (dim.getDetailDimType() == DetailDimType.CONNTERPARTY_TYPE) {
            cell.setCellType(CellTypeEnum.MUTITYPEWIDGET);
            cell.setWidgetValue(options);
        } else if (dim.getDetailDimType() == DetailDimType.COUNTERPARTY_NAME) {
            // the counterparty is picked from the entity its row's counterparty type names
            cell.setCellType(CellTypeEnum.F7WIDGET);
            // The widget value is the entity that the row's counterparty type holds; a blank row
            // gets none until copy sets it from a chosen type.
            cell.setWidgetValue(data == null ? null : data.getDetailValMap().get("d_" + DetailDimType.CONNTERPARTY_TYPE.getNumber()));
        } else if (dim.getDetailDataType() == DetailDataType.BASEDATA) {
            cell.setCellType(CellTypeEnum.F7WIDGET);
            // A base data column picks from the dimension's own base data type.
            cell.setWidgetValue(dim.getBaseDataType());
        } else if (!options.isEmpty()) {
            cell.setCellType(CellTypeEnum.DOWNBOXWIDGET);
            cell.setWidgetValue(options);
        } else {
            // A column without options is an amount cell for amount data, otherwise text.
            cell.setCellType(dim.getDetailDataType() == DetailDataType.AMOUNT ? CellTypeEnum.AMOUNT : CellTypeEnum.TEXT);
        }
    }

    /** What a person sees in a cell holding the value: a drop-down's label, a picked record's name, else the value. */
    private static Object display(CacheCell cell, Object value) {
        // Null and empty text both show as nothing.
        if (value == null || value.toString().isEmpty()) {
            return null;
        }
        if (cell.getWidgetValue() instanceof Map) {
            // A value that is not a key of the drop-down shows as null.
            return ((Map<?, ?>) cell.getWidgetValue()).get(value.toString());
        }
        if (cell.getCellType() == CellTypeEnum.F7WIDGET && cell.getWidgetValue() != null) {
            // Display passes false, so disabled or unaudited records still show their names.
            DynamicObject picked = find(cell.getWidgetValue().toString(), value.toString(), false);
            return picked == null ? null : picked.getString("name");
        }
        // Any other cell returns null here; draw then falls back to the raw value.
        return null;
    }

    /**
     * The record of the entity with the id, number or name given; when offered, only one the cell's drop-down
     * offers (suppliers, users, orgs and customers enabled and audited).
     */
    private static DynamicObject find(String entity, String text, boolean offered) {
        // Text matches a number or a name; all-digit text may also match an id, so "1001" finds id
        // 1001 or number "1001".
        QFilter filter = new QFilter("number", "=", text).or(new QFilter("name", "=", text));
        if (text.matches("\\d+")) {
            // Digit text longer than a long can hold makes Long.valueOf throw
            // NumberFormatException.
            filter = filter.or(new QFilter("id", "=", Long.valueOf(text)));
        }
        if (offered && Arrays.asList("bd_supplier", "bos_user", "bos_org", "bd_customer").contains(entity)) {
            // The enable and audit filters apply to these four entities only.
            filter = filter.and(new QFilter("enable", "=", "1")).and(new QFilter("status", "=", BillStatusEnum.AUDIT.getValue()));
        }
        DynamicObject[] found = BusinessDataServiceHelper.load(entity, "id,number,name", new QFilter[]{filter});
        // When several records match, the first one returned is used.
        return found.length == 0 ? null : found[0];
    }

    /** Writes the cells' values into their detail rows (a blank row becomes a new detail row); returns the cells written. */
    static List<CacheCell> write(ReportDataManagerV2 manager, CellDataSource dataSource, List<? extends Cell> cells) {
        List<CacheCell> updated = new ArrayList<>();
        for (Cell cell : cells) {
            CacheCell cached = dataSource.getCell(cell.getRow(), cell.getCol());
            // Header cells and positions the data source does not know are ignored.
            if (cached == null || cached.getCellDimType() != CellDimTypeEnum.DATADIMS) {
                continue;
            }
            // Empty text counts as a cleared cell.
            Object value = cell.getValue() == null || cell.getValue().toString().isEmpty() ? null : cell.getValue();
            cached.setValue(value);
            cached.setDisplayValue(cell.getDisplayValue());
            // Cells of blank rows are reported as updated even when no detail row is made for
            // them.
            updated.add(cached);
            if (value == null && cached.getDataId() == null) {
                // an emptied cell of a blank row makes no detail row
                continue;
            }
            // row finds the cell's existing ReportData or creates one for a blank row.
            ReportData data = row(manager, dataSource, cached);
            String field = cached.getMetricField();
            if (PLAN_AMT.equals(field)) {
                // Text that is not a number makes the BigDecimal constructor throw
                // NumberFormatException.
                data.setPlanAmt(value == null ? null : new BigDecimal(value.toString()));
            } else if (dimType(manager, field) == null) {
                // Detail values are kept as strings.
                data.getDetailValMap().put(field, value == null ? null : value.toString());
            } else if (value == null) {
                // A cleared main dimension loses its key, so mainDims leaves it out when summing.
                data.getDimValMap().remove(dimType(manager, field));
            } else {
                // A main dimension's value must be a member id in text form, which is what key
                // returns for those drop-downs.
                data.getDimValMap().put(dimType(manager, field), Long.valueOf(value.toString()));
            }
        }
        // The changed cells go back to the data source once the loop is done.
        dataSource.putCells(updated);
        return updated;
    }

    /** The main dimension a column's field holds; null for a detail field. */
    private static String dimType(ReportDataManagerV2 manager, String field) {
        // This reverses field over all template dimensions; the first main dimension whose field
        // matches wins.
        return manager.getReportTemplate().getAllTemplateDim().stream().filter(d -> !d.isDetailDim() && field.equals(field(d)))
                .map(TemplateDim::getDimensionNumber).findFirst().orElse(null);
    }

    /** The detail row of the cell; a blank row gets a new one, whose id all the row's cells take. */
    private static ReportData row(ReportDataManagerV2 manager, CellDataSource dataSource, CacheCell cached) {
        if (cached.getDataId() != null) {
            // This is a linear search; a data id that is no longer in the list falls through and a
            // new row is made.
            for (ReportData data : manager.getReportDataList()) {
                if (Objects.equals(data.getId(), cached.getDataId())) {
                    return data;
                }
            }
        }
        ReportData data = new ReportData();
        // A new row gets a global id before any of its cells are written.
        data.setId(DB.genGlobalLongId());
        // A new row takes the page's dimension values, so page values must be numbers or the cast
        // throws.
        manager.getCurrCalcModel().getPageCalcValList().forEach(p -> data.getDimValMap().put(p.getDimType(), ((Number) p.getValue()).longValue()));
        manager.getReportDataList().add(data);
        List<CacheCell> rowCells = new ArrayList<>();
        for (CacheCell other : dataSource.getCells()) {
            // Every data cell on the same sheet row gets the new id, so later cells of that row
            // reuse this ReportData and make no second one.
            if (other.getRow() == cached.getRow() && other.getCellDimType() == CellDimTypeEnum.DATADIMS) {
                other.setDataId(data.getId());
                rowCells.add(other);
            }
        }
        cached.setDataId(data.getId());
        dataSource.putCells(rowCells);
        return data;
    }

    /**
     * Takes what was picked or pasted into drop-down cells: a drop-down's key or label, a record's id, number
     * or name; a counterparty type also sets the entity its row's counterparty is picked from (and empties it).
     * Values that match nothing are refused and the cell is emptied. Returns the cells changed.
     */
    static List<CacheCell> copy(ReportDataManagerV2 manager, CellDataSource dataSource, List<Cell> cells, List<String> refused) {
        List<Cell> resolved = new ArrayList<>();
        List<CacheCell> linked = new ArrayList<>();
        for (Cell cell : cells) {
            CacheCell cached = dataSource.getCell(cell.getRow(), cell.getCol());
            if (cached == null || cached.getCellDimType() != CellDimTypeEnum.DATADIMS) {
                continue;
            }
            // A null value becomes empty text, and text is trimmed before matching.
            String text = cell.getValue() == null ? "" : cell.getValue().toString().trim();
            // The resolved cell starts empty, so empty text clears the cell.
            Cell value = new Cell(cell.getRow(), cell.getCol(), null);
            if (!text.isEmpty()) {
                value.setValue(key(cached, text));
                if (value.getValue() == null) {
                    // A value that matches nothing is reported with its cell position and stays
                    // null, which empties the cell.
                    refused.add(String.format(ResManager.loadKDString("单元格【%1$s】没有可选的“%2$s”", "DetailReportSheet_0", "tmc-fpm-business"),
                            ExcelUtils.xy2Pos(cell.getCol(), cell.getRow()), text));
                }
                value.setDisplayValue(display(cached, value.getValue()));
            }
            resolved.add(value);
            // Choosing a counterparty type clears each counterparty cell on the row that points to
            // another entity and makes it pick from the new one; choosing the same type again
            // leaves the counterparty alone.
            if (cached.getCellType() == CellTypeEnum.MUTITYPEWIDGET) {
                for (CacheCell other : dataSource.getCells()) {
                    if (other.getRow() == cached.getRow() && ("d_" + DetailDimType.COUNTERPARTY_NAME.getNumber()).equals(other.getMetricField())
                            && !Objects.equals(other.getWidgetValue(), value.getValue())) {
                        other.setWidgetValue(value.getValue());
                        other.setValue(null);
                        other.setDisplayValue(null);
                        linked.add(other);
                    }
                }
            }
        }
        // Linked cells are stored before writing, so write reads their new widget values.
        dataSource.putCells(linked);
        List<CacheCell> changed = write(manager, dataSource, resolved);
        // Linked cells hold null values, so the counterparty detail value of an existing row is
        // cleared, while a blank row's linked cells make no row.
        changed.addAll(write(manager, dataSource, linked));
        return changed;
    }

    /** The stored value for the text in a drop-down cell: the key of its option, or the id of the record; null when none matches. */
    private static Object key(CacheCell cell, String text) {
        if (cell.getWidgetValue() instanceof Map) {
            for (Map.Entry<?, ?> option : ((Map<?, ?>) cell.getWidgetValue()).entrySet()) {
                // Text may equal the option's key or its label, and the key is returned either
                // way.
                if (text.equals(String.valueOf(option.getKey())) || text.equals(String.valueOf(option.getValue()))) {
                    return option.getKey().toString();
                }
            }
            return null;
        }
        if (cell.getWidgetValue() == null) {
            // A record drop-down without an entity, such as a counterparty with no type yet,
            // matches nothing.
            return null;
        }
        // Here true is passed, so pasted text only takes enabled, audited suppliers, users, orgs
        // and customers.
        DynamicObject picked = find(cell.getWidgetValue().toString(), text, true);
        return picked == null ? null : picked.getPkValue();
    }

    /** Removes the detail rows shown on the sheet rows. */
    static void delete(ReportDataManagerV2 manager, CellDataSource dataSource, List<Object> rows) {
        List<Object> ids = new ArrayList<>();
        for (Object row : rows) {
            // Sheet rows arrive as objects whose text is the row number; column 0 is read because
            // every data cell of a row carries the same data id.
            CacheCell cell = dataSource.getCell(Integer.parseInt(row.toString()), 0);
            // The DATADIMS check keeps the header row out, and blank rows have no id to remove.
            if (cell != null && cell.getDataId() != null && cell.getCellDimType() == CellDimTypeEnum.DATADIMS) {
                ids.add(cell.getDataId());
            }
        }
        // Rows are removed from the manager's list only; apply then drops their detail entries.
        manager.getReportDataList().removeIf(d -> ids.contains(d.getId()));
    }

    /**
     * Writes the detail rows into the report's detail entry and their plan amounts, summed by main dimensions,
     * into the data entry (a combination no detail row has any more keeps no plan amount); each detail row
     * names its data row.
     */
    static void apply(DynamicObject report, ReportDataManagerV2 manager) {
        // Keys are maps compared by content; a missing plan amount counts as zero, so rows
        // {A:1,B:2} with 100 and with no amount sum to 100.
        Map<Map<String, Long>, BigDecimal> sums = new LinkedHashMap<>();
        for (ReportData data : manager.getReportDataList()) {
            sums.merge(mainDims(data), data.getPlanAmt() == null ? BigDecimal.ZERO : data.getPlanAmt(), BigDecimal::add);
        }
        List<ReportData> mains = ReportManageController.readData(report);
        for (ReportData main : mains) {
            // remove hands each existing data row its sum, and null when no detail row has its
            // combination any more, so only unmatched sums remain afterwards.
            main.setPlanAmt(sums.remove(main.getDimValMap()));
        }
        // The remaining sums become new data rows.
        sums.forEach((dims, sum) -> {
            ReportData main = new ReportData();
            main.setDimValMap(new LinkedHashMap<>(dims));
            main.setPlanAmt(sum);
            mains.add(main);
        });
        ReportManageController.applyData(report, mains);
        for (DynamicObject main : report.getDynamicObjectCollection("maindimentry")) {
            // An id of null or 0 counts as a new data row.
            if (main.getPkValue() == null || Long.valueOf(0L).equals(main.getPkValue())) {
                // a new data row takes its id now, so that its detail rows can name it
                main.set("id", DB.genGlobalLongId());
            }
        }
        DynamicObjectCollection details = report.getDynamicObjectCollection("detailentry");
        // Detail entries whose id is no longer in the manager's list are deleted.
        details.removeIf(row -> manager.getReportDataList().stream().noneMatch(d -> Objects.equals(d.getId(), row.getPkValue())));
        for (ReportData data : manager.getReportDataList()) {
            DynamicObject row = details.stream().filter(r -> Objects.equals(r.getPkValue(), data.getId())).findFirst().orElse(null);
            if (row == null) {
                row = details.addNew();
                row.set("id", data.getId());
            }
            for (TemplateDim dim : manager.getReportTemplate().getAllTemplateDim()) {
                // The same conditions as in read decide which main dimensions are written back.
                if (!dim.isDetailDim() && dim.getDimType() != null && dim.getDimType() != DimensionType.ORG && has(row, field(dim))) {
                    row.set(field(dim), data.getDimValMap().get(dim.getDimensionNumber()));
                }
            }
            for (TemplateDim dim : manager.getReportTemplate().getColDimList()) {
                if (dim.isDetailDim() && !PLAN_AMT.equals(field(dim)) && has(row, field(dim))) {
                    row.set(field(dim), data.getDetailValMap().get(field(dim)));
                }
            }
            row.set(PLAN_AMT, data.getPlanAmt());
            // Every data row is compared; if several match, the last one's id is kept.
            for (DynamicObject main : report.getDynamicObjectCollection("maindimentry")) {
                if (ReportManageController.readRow(main).getDimValMap().equals(mainDims(data))) {
                    row.set("maindataid", main.getPkValue());
                }
            }
        }
    }

    private static boolean has(DynamicObject row, String field) {
        // A field exists when the row's entity type declares a property of that name.
        return row.getDataEntityType().getProperty(field) != null;
    }

    /** The main dimensions of a detail row that the data entry keeps. */
    private static Map<String, Long> mainDims(ReportData data) {
        Map<String, Long> dims = new LinkedHashMap<>();
        data.getDimValMap().forEach((type, id) -> {
            // Only dimensions that ReportManageController.isEntryDim accepts and that have an id
            // are part of the key used to sum and to link.
            if (ReportManageController.isEntryDim(type) && id != null) {
                dims.put(type, id);
            }
        });
        return dims;
    }
}
