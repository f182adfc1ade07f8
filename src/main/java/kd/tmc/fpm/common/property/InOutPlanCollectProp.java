/*
 * Groups the field names of the in/out plan collection bill by purpose: picker filtering, fields
 * cleared on copy, fields locked per data source, and fields with fixed or linked values in
 * intelligent collection. Every collection here is wrapped unmodifiable, including the sets inside
 * the data-source map.
 */
package kd.tmc.fpm.common.property;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.tmc.fpm.common.enums.InoutCollectDataSourceEnum;

/**
 * 收支计划采集单（fpm_inoutcollect）的字段分组
 */
public class InOutPlanCollectProp {

    /** 带申报组织过滤的 F7 字段 */
    public static final List<String> F7_FIELDS = Collections.unmodifiableList(Arrays.asList(
            "project", "currency", "settletype", "feeproject", "fundpurpose"));

    /** 复制新单时清空的来源、报批、废弃等字段 */
    public static final List<String> CLEAN_FIELD_FROM_COPY = Collections.unmodifiableList(Arrays.asList(
            "billno", "sourcebill", "sourcebillid", "sourcebillentryid", "sourcebillnumber", "approvalbillid",
            "approvalbillno", "crontemplateid", "abandonstatus", "abandonreason", "batchno"));

    /** 由来源生成的采集单上，有值时不可修改的业务字段（按数据来源） */
    public static final Map<String, Set<String>> DATASOURCE_BUSINESS_FIELD_NOT_EMPTY_DISABLE_MAP;

    /** 智能采集方案中总是作为唯一值判断的默认字段 */
    public static final Set<String> DEFAULT_FIELD_MAPPING_JUDGE_UNIQUE_TARGET_PROPS = set("sourcebillid", "sourcebillentryid");

    /** 智能采集时固定取源单值（源单主键、分录主键）的字段 */
    public static final Set<String> CONST_VAL_PROPS = set("sourcebillid", "sourcebillentryid");

    /** 智能采集时取关联值（源单操作人）的字段 */
    public static final Set<String> LINK_VAL_PROP = set("opusertype", "opusername");

    static {
        // Keyed by InoutCollectDataSourceEnum codes. A data source with no entry gets null from
        // get.
        Map<String, Set<String>> map = new HashMap<>(4);
        map.put(InoutCollectDataSourceEnum.INTELLIGENT_COLLECT.getCode(), set("applyorg", "inoutdirection", "currency",
                "expectcashamount", "expectdate", "settletype"));
        // Cron generation locks fundorg in place of expectdate and settletype.
        map.put(InoutCollectDataSourceEnum.CRON_GENERATE.getCode(), set("applyorg", "inoutdirection", "currency",
                "expectcashamount", "fundorg"));
        DATASOURCE_BUSINESS_FIELD_NOT_EMPTY_DISABLE_MAP = Collections.unmodifiableMap(map);
    }

    /**
     * LinkedHashSet keeps the given order and drops duplicates.
     */
    private static Set<String> set(String... fields) {
        return Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(fields)));
    }
}
