/*
 * Lists the fields a copied control-way configuration carries over, grouped by location: the
 * empty-string key is the header and the other key names an entry.
 */
package kd.tmc.fpm.common.property;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 管控方式配置（fpm_controlwayconfig）复制时带到新记录的字段：键为分录名（表头为空串），值为字段
 */
public class ControlWayConfigProp {

    public static final Map<String, List<String>> COPY_PROP_MAP;

    static {
        // LinkedHashMap keeps the header first when iterated. The map is unmodifiable, but the
        // inner Arrays.asList lists are only fixed-size.
        Map<String, List<String>> map = new LinkedHashMap<>(4);
        map.put("", Arrays.asList("name", "unavailablewarn", "comment"));
        map.put("treeentryentity", Arrays.asList("entry_controlintensity", "entry_controlcoefficient", "entry_detailcontrol", "entry_detailcontrolbasis"));
        COPY_PROP_MAP = Collections.unmodifiableMap(map);
    }
}
