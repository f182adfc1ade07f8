/*
 * Maps dimension numbers to the fields of the main and detail entries on the detail evaluation
 * screen, and derives which main-entry field pairs with which detail-entry field. Both maps share
 * Org, Period, Subjects, Currency, Company, SettleType and Custom_1 to Custom_3. Only the detail
 * map adds four detail-dimension keys that map to detail_detailext fields. The pairing map is
 * computed from the other two at class load, so any key in the main map must also exist in the
 * detail map.
 */
package kd.tmc.fpm.common.property;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 明细核定界面（fpm_detailamtevaluate）的字段：维度或明细维度编码到明细分录字段，主分录字段到明细分录字段
 */
public class EvaluateAmtDetailProp {

    /** Dimension number (detail dimension number for detail dimensions, Custom_n for custom ones) to the detail entry field. */
    public static final Map<String, String> DETAIL_ENTRY_DIM_TYPE_FIELD_MAP;

    /** Dimension number to the main entry field. */
    public static final Map<String, String> MAIN_ENTRY_DIM_TYPE_FIELD_MAP;

    /** The members a detail row shares with its main row: main entry field to detail entry field. */
    public static final Map<String, String> MAIN_DETAIL_ENTRY_OPTIONAL_DIM_FIELD_MAP;

    static {
        // Insertion order is kept: standard dimensions first, then custom, then the detail
        // dimensions.
        Map<String, String> detail = new LinkedHashMap<>(16);
        detail.put("Org", "detail_reportorg");
        detail.put("Period", "detail_period");
        detail.put("Subjects", "detail_subject");
        detail.put("Currency", "detail_currency");
        detail.put("Company", "detail_company");
        detail.put("SettleType", "detail_settletype");
        detail.put("Custom_1", "detail_extmem1id");
        detail.put("Custom_2", "detail_extmem2id");
        detail.put("Custom_3", "detail_extmem3id");
        // These four keys exist only on detail rows and map to detail_detailext1 through
        // detail_detailext4.
        detail.put("counterpartyname", "detail_detailext1");
        detail.put("plandate", "detail_detailext2");
        detail.put("remark", "detail_detailext3");
        detail.put("custom", "detail_detailext4");
        DETAIL_ENTRY_DIM_TYPE_FIELD_MAP = Collections.unmodifiableMap(detail);
        Map<String, String> main = new LinkedHashMap<>(16);
        main.put("Org", "main_reportorg");
        main.put("Period", "main_period");
        main.put("Subjects", "main_subject");
        main.put("Currency", "main_currency");
        main.put("Company", "main_company");
        main.put("SettleType", "main_settletype");
        main.put("Custom_1", "main_extmem1id");
        main.put("Custom_2", "main_extmem2id");
        main.put("Custom_3", "main_extmem3id");
        MAIN_ENTRY_DIM_TYPE_FIELD_MAP = Collections.unmodifiableMap(main);
        Map<String, String> shared = new LinkedHashMap<>(16);
        // Each main field is paired with the detail field of the same dimension key; for example
        // Org gives main_reportorg to detail_reportorg.
        for (Map.Entry<String, String> entry : main.entrySet()) {
            // Period is not a shared member, so nine main entries yield eight pairs.
            if (!"Period".equals(entry.getKey())) {
                // A main key missing from the detail map would store a null value here.
                shared.put(entry.getValue(), detail.get(entry.getKey()));
            }
        }
        MAIN_DETAIL_ENTRY_OPTIONAL_DIM_FIELD_MAP = Collections.unmodifiableMap(shared);
    }
}
