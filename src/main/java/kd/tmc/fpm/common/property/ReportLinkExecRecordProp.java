package kd.tmc.fpm.common.property;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 报表联查执行记录页面的字段
 */
public class ReportLinkExecRecordProp {

    /** The filter fields of the custom dimensions, in the order of the system's custom dimensions. */
    public static final List<String> CUSTOM_DIM_FIELDS = Collections.unmodifiableList(Arrays.asList("custom1", "custom2", "custom3"));

    /** The column of the limit entry that shows each detail plan field type. */
    public static final Map<String, String> detailPlanFieldMap;

    static {
        // Keys are detail plan field types; each value is the matching limit entry column, mostly
        // the key with a "limit_" prefix.
        Map<String, String> map = new HashMap<>();
        map.put("counterpartytype", "limit_opusertype");
        map.put("counterpartyname", "limit_opusername");
        map.put("bankcate", "limit_bankcate");
        map.put("businesspartner", "limit_businesspartner");
        map.put("contractno", "limit_contractno");
        map.put("contractname", "limit_contractname");
        map.put("plandate", "limit_plandate");
        map.put("bankaccount", "limit_bankaccount");
        // Adds detailext1 to detailext8, each mapped to limit_detailext1 to limit_detailext8.
        for (int i = 1; i <= 8; i++) {
            map.put("detailext" + i, "limit_detailext" + i);
        }
        // Wrapped as unmodifiable because the map is shared through a static field; a put throws
        // UnsupportedOperationException.
        detailPlanFieldMap = Collections.unmodifiableMap(map);
    }
}
