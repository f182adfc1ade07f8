/*
 * Caches a spreadsheet book in a distributed sessionless cache, one entry per row, keyed by page
 * ID, page-dimension index and row mark. bufferBook writes every row plus an all-rows list of row
 * keys; updateBook merges changed cells into their rows; the getters rebuild the book, a row or a
 * cell from those entries. Every key built through getRedisKey is remembered in redisKeys, and
 * writes and reads add that set to an account-scoped set per page so destroy can remove them all.
 * Reads depend on bufferBook having run, since without the all-rows list getAllCellFormBook
 * returns null and rows added by updateBook are not listed.
 */
package kd.tmc.fpm.cache.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.cache.ICacheRepository;
import kd.tmc.fpm.cache.constant.CacheMarkConstant;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;

public class PageBookCacheImpl implements ICacheRepository, Serializable {


    private static final Log logger = LogFactory.getLog(PageBookCacheImpl.class);

    private String pageId;

    private String pageName;

    /**
     * Page dimension IDs joined by underscores, used as the index part of every key, so each
     * dimension combination of a page gets its own entries.
     */
    private String pageDimInx;

    private String callMethod;


    /**
     * Every key built through getRedisKey on this instance; copied into the shared per-page key
     * set on writes and reads.
     */
    private Set<String> redisKeys;


    /**
     * Static, so all instances share the one cache region.
     */
    private static DistributeSessionlessCache cache =
		CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("FPM.PAGEBOOKCACHE");

	/**
	 * pageDimIds must be non-null; null elements are skipped when building the index.
	 */
	public PageBookCacheImpl(String pageId, String pageName, String callMethod, List<Long> pageDimIds) {
        this.pageId = pageId;
        this.pageName = pageName;
        this.callMethod = callMethod;
        this.pageDimInx = getPageDimMarkStr(pageDimIds);
        this.redisKeys =  new HashSet<>(10);
    }

    public PageBookCacheImpl() {

    }

    public void bufferBook(Book book) {
        List<Cell> cells = book.getSheet().getCellList();
        bufferCells(cells);
    }

    public void updateBook(List<Cell> updateCells) {
        // 计算需更新的行
        Map<Integer, List<Cell>> cellByRowMap = updateCells.stream().filter(Objects::nonNull).collect(Collectors.groupingBy(c -> c.getRow()));
        Set<Map.Entry<Integer, List<Cell>>> entries =  cellByRowMap.entrySet();
        // 更新缓存对应的行
        for (Map.Entry<Integer, List<Cell>> entry : entries) {
            // A row absent from the cache starts with no cells and joins the all-rows list.
            String redisKey = getRedisKey(pageId, pageDimInx, String.format(CacheMarkConstant.MARK_NROWKEY, entry.getKey()));
			String rowCellJson = getCacheField(redisKey);
			if (EmptyUtil.isEmpty(rowCellJson)) {
				addToAllRowKeys(redisKey);
			}
            List<Cell> originCells = EmptyUtil.isEmpty(rowCellJson) ? new ArrayList<>() : FpmSerializeUtil.deserializeList(rowCellJson, Cell.class);
            // Cached cells equal (per Cell.equals) to incoming ones are dropped and the incoming
            // ones appended, e.g. cached [A, B] updated with B' equal to B becomes [A, B'].
            originCells.removeAll(entry.getValue());
            originCells.addAll(entry.getValue());
            setRedisCache(redisKey, FpmSerializeUtil.serialize(originCells));
        }
		// Publishes this instance's keys to the per-page set after all rows are written, so
		// destroy can find them.
		cache.addToSet(getRedisKeysCacheKey(pageId), redisKeys.toArray(new String[]{}));
    }

	private String getCacheField(String redisKey) {
		return cache.get(redisKey);
	}

	/**
	 * Adds a row key to the stored all-rows list if not already there; when no list exists it does
	 * nothing, so a new row is only listed once bufferBook has written the list.
	 */
	private void addToAllRowKeys(String rowRedisKey) {
		String allRowRedisKey = getRedisKey(pageId, pageDimInx, CacheMarkConstant.MARK_ALLROWKEY);
		String allRowRedisKeyJson = cache.get(allRowRedisKey);
		if (EmptyUtil.isEmpty(allRowRedisKeyJson)) {
			return;
		}
		// Wrapped in a new ArrayList so adding does not depend on the list type deserialization
		// returns.
		List<String> allRowRedisKeys = new ArrayList<>(FpmSerializeUtil.deserializeList(allRowRedisKeyJson, String.class));
		if (!allRowRedisKeys.contains(rowRedisKey)) {
			allRowRedisKeys.add(rowRedisKey);
			setRedisCache(allRowRedisKey, FpmSerializeUtil.serialize(allRowRedisKeys));
		}
	}

	/**
	 * Wraps all cached cells in a single-sheet book; the sheet's cell list is null when nothing
	 * was buffered.
	 */
	public Book getBookFormCache() {
        Sheet sheet = new Sheet();
        sheet.setCellList(getAllCellFormBook());
        Book book = new Book();
        book.setSheetList(Collections.singletonList(sheet));
        return book;
    }

    /**
     * Reads the all-rows list, then each listed row entry in list order, concatenating their
     * cells; returns null if the list is absent and skips rows with no cells.
     */
    public List<Cell> getAllCellFormBook() {
        String allRowRedisKeyJson = cache.get(getRedisKey(pageId, pageDimInx, CacheMarkConstant.MARK_ALLROWKEY));
		cache.addToSet(getRedisKeysCacheKey(pageId), redisKeys.toArray(new String[]{}));

        if (EmptyUtil.isEmpty(allRowRedisKeyJson)) {
            return null;
        }
        List<String> allRowRedisKeys = FpmSerializeUtil.deserializeList(allRowRedisKeyJson, String.class);
        List<Cell> reportTableCellLst = new ArrayList<>(10);
        for (String allRowRedisKey : allRowRedisKeys) {
            String rowCellsJson = getCacheField(allRowRedisKey);
            List<Cell> cells = FpmSerializeUtil.deserializeList(rowCellsJson, Cell.class);
            if (EmptyUtil.isNoEmpty(cells)) {
                reportTableCellLst.addAll(cells);
            }
        }
        return reportTableCellLst;
    }

    /**
     * Reads one row entry directly by its key, without consulting the all-rows list.
     */
    public List<Cell> getRowCells(int row) {
        String rowRedisKey = getRedisKey(pageId, pageDimInx, String.format(CacheMarkConstant.MARK_NROWKEY, row));
		cache.addToSet(getRedisKeysCacheKey(pageId), redisKeys.toArray(new String[]{}));
        String cellByRowJson = cache.get(rowRedisKey);
        List<Cell> cells = FpmSerializeUtil.deserializeList(cellByRowJson, Cell.class);
        return cells;
    }

    /**
     * Returns the first non-null cell of the row whose column equals col, or null when the row has
     * no cells or no such column.
     */
    public Cell getCellByRowAndCol(int row, int col) {
        List<Cell> cells = getRowCells(row);
        if (EmptyUtil.isEmpty(cells))
            return null;
        Optional<Cell> opCell = cells.stream().filter(Objects::nonNull).filter(c -> c.getCol() == col).findFirst();
        return opCell.map(o -> o).orElseGet(() -> null);
    }

	/**
	 * Joins non-null IDs with underscores, e.g. [10, null, 20] becomes "10_20".
	 */
	private String getPageDimMarkStr(List<Long> pageDimIds) {
        return pageDimIds.stream().filter(Objects::nonNull).map(o -> o.toString()).collect(Collectors.joining("_"));
    }


    private void bufferCells(List<Cell> cells) {
        // Each row group replaces that row's entry whole.
        Map<Integer, List<Cell>> groupCellByRow = cells.stream().filter(Objects::nonNull).collect(Collectors.groupingBy(cell -> cell.getRow()));
        Set<Map.Entry<Integer, List<Cell>>> cellByRowEntries = groupCellByRow.entrySet();
        // 1.缓存单元格(按行缓存), 并记录redis key
        List<String> rowRedisKeys = new ArrayList<>(cellByRowEntries.size());
        for (Map.Entry<Integer, List<Cell>> cellByRowEntry : cellByRowEntries) {
            String rowRedisKey = getRedisKey(pageId, pageDimInx, String.format(CacheMarkConstant.MARK_NROWKEY, cellByRowEntry.getKey()));
            rowRedisKeys.add(rowRedisKey);
            setRedisCache(rowRedisKey, FpmSerializeUtil.serialize(cellByRowEntry.getValue()));
        }
        // 2.记录行redis-key
        String allRowRedisKey = getRedisKey(pageId, pageDimInx, CacheMarkConstant.MARK_ALLROWKEY);
		// Runs after the all-rows key is built, so that key is in redisKeys and gets released too.
		cache.addToSet(getRedisKeysCacheKey(pageId), redisKeys.toArray(new String[]{}));
        // The list holds only this book's rows, so rows cached earlier but absent now drop out of
        // reads while their entries stay until destroy or timeout.
        setRedisCache(allRowRedisKey, FpmSerializeUtil.serialize(rowRedisKeys));

    }

	/**
	 * 覆盖原来的数据
	 *
	 * @param redisKey
	 * @param data
	 */
	@Override
	public void setRedisCache(String redisKey, String data) {
		cache.remove(redisKey);
		// Each write stores the entry with the platform's page cache timeout.
		cache.put(redisKey, data, CacheKeyUtil.getPageCacheKeyTimeout());
    }

    @Override
    public void destroy() {
		// The per-page set is keyed by account and page ID only, so this removes registered
		// entries for every dimension index of the page.
		String[] keyS = cache.getSetValues(getRedisKeysCacheKey(pageId));
		cache.remove(keyS);
		// The logged count is this instance's key set, not the number of keys removed.
		logger.info(String.format("%s 页面缓存进行释放，共释放key个数为 %s，参数如下：\n {pageId=%s, redisKeys=%s, date=%s}", pageName, redisKeys.size(), pageId, redisKeys, DateUtils.getDate("yyyy-MM-dd HH:mm:ss")));
    }

    @Override
    public String getRedisKey(String pageId, String inx, String mark) {
        // Overridden so every key this class builds is recorded for release; e.g. page "p1", index
        // "10_20", mark "3.row.key" gives "fpm.page.p1.3.row.key.10_20.cache", mark before index.
        String redisKey = ICacheRepository.super.getRedisKey(pageId, inx, mark);
		this.redisKeys.add(redisKey);
        return redisKey;
    }

	private String getRedisKeysCacheKey(String pageId) {
		return String.format("%s.fpm.report.%s.rks.cache", CacheKeyUtil.getAcctId(), pageId);
	}
}
