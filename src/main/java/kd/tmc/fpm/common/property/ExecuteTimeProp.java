/*
 * Links the operation fields of the execution-time configuration to their code fields, their
 * entries, and the business bill field of each entry. With these maps, form code can go from any
 * field to its entry and clear the dependent codes when the bill changes. All maps are built at
 * class load from two arrays of operation name fields, one per entry.
 */
package kd.tmc.fpm.common.property;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 控制执行时机（fpm_executetime）的字段关系：预占分录（entryentity）与实占分录（entryentity_actual）的
 * 业务单据字段、操作名称字段及其操作代码字段
 */
public class ExecuteTimeProp {

    /** 操作名称字段 -> 操作代码字段 */
    public static final Map<String, String> OPERATOR_NAME_KEY_MAP;

    /** 操作名称字段 -> 所在分录 */
    public static final Map<String, String> OPERATOR_FIELD_TO_ENTRY_ENTITY_MAP;

    /** 分录 -> 该分录的业务单据字段 */
    public static final Map<String, String> ENTRY_ENTITY_BUSINESS_BILL_MAP;

    /** 业务单据字段 -> 所在分录 */
    public static final Map<String, String> BUSINESS_BILL_ENTRY_ENTITY_MAP;

    /** 分录 -> 更换业务单据时需清空的操作代码字段 */
    public static final Map<String, Set<String>> ENTRY_ENTTIY_BUSINESS_BILL_OPERATION_CODE_MAP;

    static {
        // Each name field's code field is its name plus "code"; for example entry_preemptedtime
        // gives entry_preemptedtimecode.
        String[] preempted = {"entry_preemptedtime", "entry_unpreempted", "entry_release"};
        String[] actual = {"entry_acldeduction", "entry_unacldeduction", "entry_releaseacltime"};
        Map<String, String> nameKey = new HashMap<>(8);
        Map<String, String> fieldEntry = new HashMap<>(8);
        Map<String, Set<String>> entryCodes = new HashMap<>(4);
        // Both sets must exist before the loops, which add to them through get.
        entryCodes.put("entryentity", new LinkedHashSet<>());
        entryCodes.put("entryentity_actual", new LinkedHashSet<>());
        for (String field : preempted) {
            nameKey.put(field, field + "code");
            fieldEntry.put(field, "entryentity");
            entryCodes.get("entryentity").add(field + "code");
        }
        for (String field : actual) {
            nameKey.put(field, field + "code");
            fieldEntry.put(field, "entryentity_actual");
            entryCodes.get("entryentity_actual").add(field + "code");
        }
        // This field breaks the pattern. Its key field is entry_factbackamountfield, it sits in
        // the actual entry, and it is not among the codes cleared when the bill changes.
        nameKey.put("entry_factbackamountname", "entry_factbackamountfield");
        fieldEntry.put("entry_factbackamountname", "entryentity_actual");
        OPERATOR_NAME_KEY_MAP = Collections.unmodifiableMap(nameKey);
        OPERATOR_FIELD_TO_ENTRY_ENTITY_MAP = Collections.unmodifiableMap(fieldEntry);
        ENTRY_ENTTIY_BUSINESS_BILL_OPERATION_CODE_MAP = Collections.unmodifiableMap(entryCodes);
        Map<String, String> entryBill = new HashMap<>(4);
        entryBill.put("entryentity", "entry_businessbill");
        entryBill.put("entryentity_actual", "entry_aclbusinessbill");
        ENTRY_ENTITY_BUSINESS_BILL_MAP = Collections.unmodifiableMap(entryBill);
        Map<String, String> billEntry = new HashMap<>(4);
        // The reverse map is derived from entryBill so the two stay in step; bill field names must
        // stay distinct for the inversion to keep both entries.
        entryBill.forEach((entry, bill) -> billEntry.put(bill, entry));
        BUSINESS_BILL_ENTRY_ENTITY_MAP = Collections.unmodifiableMap(billEntry);
    }
}
