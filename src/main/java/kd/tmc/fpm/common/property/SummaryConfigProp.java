/*
 * Keeps field keys for the summary configuration page: the batch-set fields that may be copied to
 * the report-org entry, and the base-data fields filtered by system.
 */
package kd.tmc.fpm.common.property;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 汇总配置（fpm_summaryconfig）的字段
 */
public class SummaryConfigProp {

    /** 批量设置可带回报表组织分录的字段（分录上加 "sum_" 前缀），值为非末级组织是否可设置 */
    public static final Map<String, Boolean> BATCH_SET_FIELDS_FOR_LEAF;

    /** 随体系过滤的基础资料字段 */
    public static final String[] F7_FIELDS = {"sumreporttype", "sum_currencymapcase"};

    static {
        // A LinkedHashMap keeps insertion order, so callers that iterate the map see the fields in
        // the order put here.
        Map<String, Boolean> map = new LinkedHashMap<>(4);
        map.put("currencymapcase", Boolean.TRUE);
        map.put("currencymapcasereal_tag", Boolean.TRUE);
        BATCH_SET_FIELDS_FOR_LEAF = Collections.unmodifiableMap(map);
    }
}
