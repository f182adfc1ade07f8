package kd.tmc.fpm.business.helper;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.tmc.fpm.business.domain.enums.DimensionType;

/**
 * 执行取数规则：维度与业务单据字段映射的规则
 */
public class MatchRuleHelper {
    /** Dimensions whose members are matched to bill values, so a member map may be set on them. */
    public static final Set<DimensionType> ALLOW_DIMENSION_MEMBER_MAP_DIMENSION_TYPE_SET = Collections.unmodifiableSet(
            EnumSet.of(DimensionType.ORG, DimensionType.SUBJECTS, DimensionType.CURRENCY, DimensionType.SETTLEMENT_TYPE,
                    DimensionType.COMPANY, DimensionType.CUSTOM));
    /** The main dimensions every system has; a bill must give them a value. */
    public static final Set<DimensionType> SYSTEM_DEFINE_DIMENSION_DIMENSION_TYPE_SET = Collections.unmodifiableSet(
            EnumSet.of(DimensionType.ORG, DimensionType.PERIOD, DimensionType.SUBJECTS, DimensionType.CURRENCY, DimensionType.METRIC));

    /**
     * The property of a bill field: "field" on the head, "entry.field" in an entry; null when the
     * bill has no such field.
     */
    public IDataEntityProperty getFieldType(String field, String billNumber) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(billNumber);
        // A name with no dot is looked up among the head fields.
        if (!field.contains(".")) {
            return type.getFields().get(field);
        }
        // The name is split at the first dot: the part before it is the entry and the rest is the
        // field. An unknown entry gives null.
        EntityType entry = type.getAllEntities().get(field.substring(0, field.indexOf('.')));
        return entry == null ? null : entry.getFields().get(field.substring(field.indexOf('.') + 1));
    }
}
