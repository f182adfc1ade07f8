/*
 * Gives the field name to use for each dimension on the evaluation screen's summary entry and on
 * its lower-level rows. Both maps are keyed by the same dimension numbers, with custom dimensions
 * as Custom_1 to Custom_3.
 */
package kd.tmc.fpm.common.property;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 核定下级界面（fpm_fixamtevaluate）的字段：维度编码（自定义维度为 Custom_序号）到汇总分录、核定明细分录字段
 */
public class EvaluateAmtProp {

    /** Dimension number to the field of the summary data entry (entryentity). */
    public static final Map<String, String> SUM_ENTRY_DIM_TYPE_FIELD_MAP;

    /** Dimension number to the field of the lower-level rows (subentryentity). */
    public static final Map<String, String> EVAL_ENTRY_DIM_TYPE_FIELD_MAP;

    static {
        // Insertion order is kept so callers walk standard dimensions before custom ones.
        Map<String, String> sum = new LinkedHashMap<>(16);
        sum.put("Org", "entry_reportorg");
        sum.put("Period", "entry_period");
        sum.put("Subjects", "entry_subject");
        sum.put("Currency", "entry_currency");
        sum.put("Company", "entry_company");
        sum.put("SettleType", "entry_settletype");
        // Custom_1 maps to the unsuffixed entry_otheroptionaldim, while Custom_2 and Custom_3
        // carry the suffixes 2 and 3; the eval map follows the same pattern.
        sum.put("Custom_1", "entry_otheroptionaldim");
        sum.put("Custom_2", "entry_otheroptionaldim2");
        sum.put("Custom_3", "entry_otheroptionaldim3");
        SUM_ENTRY_DIM_TYPE_FIELD_MAP = Collections.unmodifiableMap(sum);
        // There is no Period key here, so looking up Period returns null. This map has eight
        // entries against nine in the summary map.
        Map<String, String> eval = new LinkedHashMap<>(16);
        eval.put("Org", "eval_reportorg");
        eval.put("Subjects", "eval_subject");
        eval.put("Currency", "eval_currency");
        eval.put("Company", "eval_company");
        eval.put("SettleType", "eval_settletype");
        eval.put("Custom_1", "eval_otheroptionaldim");
        eval.put("Custom_2", "eval_otheroptionaldim2");
        eval.put("Custom_3", "eval_otheroptionaldim3");
        EVAL_ENTRY_DIM_TYPE_FIELD_MAP = Collections.unmodifiableMap(eval);
    }
}
