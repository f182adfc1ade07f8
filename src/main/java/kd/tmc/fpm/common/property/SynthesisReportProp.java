/*
 * Groups the filter field keys of the synthesis query page: base-data fields chosen by F7, the
 * three custom-member fields, and the mandatory fields with their localized display names. Unlike
 * the two lists, the mandatory map is a plain LinkedHashMap and is not wrapped as unmodifiable.
 * Its entries can therefore be added or removed at runtime, and every caller sees the change
 * because all callers share the one static instance.
 */
package kd.tmc.fpm.common.property;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 综合查询（fpm_synthesisquery）的过滤字段
 */
public class SynthesisReportProp {

    /** 以 F7 选择、按体系过滤的基础资料字段 */
    public static final List<String> F7_SIGN_LIST = Collections.unmodifiableList(Arrays.asList("bodysystem", "analysistemplate",
            "reporttype", "reporttypesingle", "period", "org", "subjects", "currency", "reportcurrency", "company",
            "settlementmethod", "metricmember"));

    /** 自定义维度成员的过滤字段 */
    public static final List<String> CUSTOMER_SIGN_LIST = Collections.unmodifiableList(Arrays.asList("custommember1", "custommember2", "custommember3"));

    /** 必录的过滤字段 -> 显示名；固定模板与否时由查询前的校验增删编报类型与报告币别 */
    public static final Map<String, String> MUST_INPUT_SIGN_MAP = new LinkedHashMap<>(8);

    static {
        // Insertion order is the map's iteration order, so a caller that walks the map to find
        // empty required fields reports them in this order, starting with the plan system.
        MUST_INPUT_SIGN_MAP.put("bodysystem", ResManager.loadKDString("资金计划体系", "SynthesisReportProp_0", "tmc-fpm-common"));
        MUST_INPUT_SIGN_MAP.put("analysistemplate", ResManager.loadKDString("统计分析模板", "SynthesisReportProp_1", "tmc-fpm-common"));
        MUST_INPUT_SIGN_MAP.put("reporttype", ResManager.loadKDString("编报类型", "SynthesisReportProp_2", "tmc-fpm-common"));
        MUST_INPUT_SIGN_MAP.put("period", ResManager.loadKDString("期间", "SynthesisReportProp_3", "tmc-fpm-common"));
        MUST_INPUT_SIGN_MAP.put("org", ResManager.loadKDString("编报主体", "SynthesisReportProp_4", "tmc-fpm-common"));
        MUST_INPUT_SIGN_MAP.put("reportcurrency", ResManager.loadKDString("报告币别", "SynthesisReportProp_5", "tmc-fpm-common"));
        MUST_INPUT_SIGN_MAP.put("metricmember", ResManager.loadKDString("分析指标", "SynthesisReportProp_6", "tmc-fpm-common"));
    }
}
