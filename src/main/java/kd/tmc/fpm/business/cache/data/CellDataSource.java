/*
 * Reads and writes a page's report cells and their meta through an IFpmPageCacheService. It keeps
 * parsed copies and reparses them only when the cached text differs from the text last read or
 * written. Cells are kept as one JSON map under cells, keyed row,col, and the meta is kept under
 * meta. reset replaces both after a sheet is drawn, putCells merges changed cells, and checkBounds
 * and getAllEmptyValRows work from the meta's offsets and inclusive maximums.
 */
package kd.tmc.fpm.business.cache.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.tmc.fpm.business.cache.IFpmPageCacheService;

/**
 * 页面缓存中的报表单元格与其元数据：按行列取单元格，判断越界，找出数据全空的行
 */
public class CellDataSource {
    private static final String CELLS = "cells";
    private static final String META = "meta";

    private final IFpmPageCacheService cacheService;
    private Map<String, CacheCell> cells;
    private CacheCellMeta meta;
    /** The cached texts the cells and the meta were read from: another data source of the page may have drawn since. */
    private String cellsText;
    private String metaText;

    public CellDataSource(IFpmPageCacheService cacheService) {
        this.cacheService = cacheService;
    }

    /**
     * Row 3, column 5 gives the key 3,5.
     */
    private static String key(int row, int col) {
        return row + "," + col;
    }

    private Map<String, CacheCell> cells() {
        String text = cacheService.getString(CELLS);
        // Compares the cached text with the text last seen, so a change by another data source of
        // the page forces a reparse; a missing entry yields an empty map.
        if (cells == null || !Objects.equals(text, cellsText)) {
            cells = text == null ? new LinkedHashMap<>() : JSON.parseObject(text, new TypeReference<LinkedHashMap<String, CacheCell>>() { });
            cellsText = text;
        }
        return cells;
    }

    /** The cached cell at the position, or null. */
    public CacheCell getCell(int row, int col) {
        return cells().get(key(row, col));
    }

    public Collection<CacheCell> getCells() {
        return cells().values();
    }

    /** Replaces all cells and the meta (a newly drawn sheet). */
    public void reset(Collection<CacheCell> newCells, CacheCellMeta newMeta) {
        cells = new LinkedHashMap<>();
        for (CacheCell cell : newCells) {
            cells.put(key(cell.getRow(), cell.getCol()), cell);
        }
        meta = newMeta;
        // Reading the stored text back right after put lets getMeta treat it as current and skip
        // deserializing what was just written.
        cacheService.put(META, newMeta);
        metaText = cacheService.getString(META);
        save();
    }

    /** Writes the changed cells back to the page cache. */
    public void putCells(Collection<CacheCell> changed) {
        for (CacheCell cell : changed) {
            // Goes through cells() so the changes merge into the latest cached map and not a stale
            // copy.
            cells().put(key(cell.getRow(), cell.getCol()), cell);
        }
        save();
    }

    private void save() {
        // Remembering the written text keeps the next cells() call from reparsing it.
        cellsText = JSON.toJSONString(cells);
        cacheService.put(CELLS, cellsText);
    }

    public CacheCellMeta getMeta() {
        String text = cacheService.getString(META);
        if (meta == null || !Objects.equals(text, metaText)) {
            meta = cacheService.get(META, CacheCellMeta.class);
            metaText = text;
        }
        return meta;
    }

    /** Whether the position lies on the cached sheet. */
    public boolean checkBounds(int row, int col) {
        CacheCellMeta cellMeta = getMeta();
        // A missing meta means no sheet, so every position is out of bounds; maxRow and maxCol are
        // inclusive.
        return cellMeta != null && row >= 0 && col >= 0 && row <= cellMeta.getMaxRow() && col <= cellMeta.getMaxCol();
    }

    /** The data rows whose data cells are all empty or zero. */
    public List<Integer> getAllEmptyValRows() {
        List<Integer> rows = new ArrayList<>();
        CacheCellMeta cellMeta = getMeta();
        if (cellMeta == null) {
            return rows;
        }
        for (int row = cellMeta.getRowOffSet(); row <= cellMeta.getMaxRow(); row++) {
            boolean empty = true;
            // Stops at the first data cell of the row that is not empty.
            for (int col = cellMeta.getColOffSet(); col <= cellMeta.getMaxCol() && empty; col++) {
                CacheCell cell = getCell(row, col);
                Object value = cell == null ? null : cell.getValue();
                // A missing cell, null, blank text or a zero number counts as empty: BigDecimal
                // 0.00 has signum 0, but the String 0 is not a Number and so does not count.
                empty = value == null || value.toString().trim().isEmpty()
                        || (value instanceof Number && new BigDecimal(value.toString()).signum() == 0);
            }
            if (empty) {
                rows.add(row);
            }
        }
        return rows;
    }
}
