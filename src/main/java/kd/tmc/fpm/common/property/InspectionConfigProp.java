/*
 * Ties each condition field of the data inspection configuration to its entry and to the field
 * that holds its condition JSON, and gives each entry its business bill, match rule and linked
 * entity fields. Pre-occupation fields carry the preocp prefix and live in entry_preoccupation;
 * actual-occupation fields carry actocp and live in entry_actualoccupation. Each entry-keyed map
 * has exactly these two keys.
 */
package kd.tmc.fpm.common.property;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 数据巡检配置（fpm_inspection_config）的字段关系：预占分录（entry_preoccupation）与实占分录
 * （entry_actualoccupation）的业务单据、匹配规则、对应业务实体字段，及条件字段与其条件 JSON 字段
 */
public class InspectionConfigProp {

    /** 条件字段、业务单据字段 -> 所在分录 */
    public static final Map<String, String> OPERATOR_FIELD_TO_ENTRY_ENTITY_MAP;

    /** 条件字段 -> 存放条件 JSON 的字段 */
    public static final Map<String, String> OPERATOR_NAME_TAG_MAP;

    /** 分录 -> 业务单据字段 */
    public static final Map<String, String> ENTRY_BUSINESS_OBJ_MAP;

    /** 分录 -> 匹配规则字段 */
    public static final Map<String, String> ENTRY_MATCH_RULE_MAP;

    /** 分录 -> 对应业务实体字段 */
    public static final Map<String, String> ENTRY_LINK_ENTITY_MAP;

    static {
        Map<String, String> fieldEntry = new HashMap<>(16);
        Map<String, String> tags = new HashMap<>(8);
        // Each condition field's JSON field is its name plus "_tag"; for example
        // entry_preocp_inspectpre gives entry_preocp_inspectpre_tag.
        for (String field : new String[]{"entry_preocp_inspectpre", "entry_preocp_ispcnclpre", "entry_preocp_isprlspre"}) {
            fieldEntry.put(field, "entry_preoccupation");
            tags.put(field, field + "_tag");
        }
        for (String field : new String[]{"entry_actocp_inspectact", "entry_actocp_ispcnclact", "entry_actocp_isprlsact"}) {
            fieldEntry.put(field, "entry_actualoccupation");
            tags.put(field, field + "_tag");
        }
        // Business bill fields join the field-to-entry map but get no tag, so that map has eight
        // keys and the tag map has six.
        fieldEntry.put("entry_preocp_obj", "entry_preoccupation");
        fieldEntry.put("entry_actocp_obj", "entry_actualoccupation");
        OPERATOR_FIELD_TO_ENTRY_ENTITY_MAP = Collections.unmodifiableMap(fieldEntry);
        OPERATOR_NAME_TAG_MAP = Collections.unmodifiableMap(tags);
        Map<String, String> obj = new HashMap<>(4);
        // This is the reverse of the two business bill pairs put into the field-to-entry map.
        obj.put("entry_preoccupation", "entry_preocp_obj");
        obj.put("entry_actualoccupation", "entry_actocp_obj");
        ENTRY_BUSINESS_OBJ_MAP = Collections.unmodifiableMap(obj);
        Map<String, String> rule = new HashMap<>(4);
        rule.put("entry_preoccupation", "entry_preocp_matchrule");
        rule.put("entry_actualoccupation", "entry_actocp_matchrule");
        ENTRY_MATCH_RULE_MAP = Collections.unmodifiableMap(rule);
        Map<String, String> link = new HashMap<>(4);
        link.put("entry_preoccupation", "entry_preocp_linkentity");
        link.put("entry_actualoccupation", "entry_actocp_linkentity");
        ENTRY_LINK_ENTITY_MAP = Collections.unmodifiableMap(link);
    }
}
