package kd.tmc.fpm.business.helper;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.common.enums.DimsionEnums;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 模板设计数据（layoutentry）中维度所在位置与层级的查询
 */
public class DimLayoutHelper {

    /** The layout row of the dimension at this location and level; null when none sits there. */
    private static DynamicObject layoutRow(DimLocation location, int level, DynamicObject dataEntity) {
        for (DynamicObject row : dataEntity.getDynamicObjectCollection("layoutentry")) {
            // For a page location the level is ignored, so the first page row is returned. Rows
            // without a layoutdim are skipped.
            if (Objects.equals(row.getString("dimtype"), location.getNumber())
                    && (location == DimLocation.PAGE || row.getInt("dimlevel") == level) && row.getDynamicObject("layoutdim") != null) {
                return row;
            }
        }
        return null;
    }

    /** The type number (Org, Subjects, ...) of the dimension at this location and level; "" when none. */
    public static String getDimessionMemberType(DimLocation location, int level, DynamicObject dataEntity) {
        DynamicObject row = layoutRow(location, level, dataEntity);
        return row == null ? "" : row.getDynamicObject("layoutdim").getString("basedata");
    }

    /** The id of the dimension at this location and level; 0 when none. */
    public static Long getDimessionId(DimLocation location, int level, DynamicObject dataEntity) {
        DynamicObject row = layoutRow(location, level, dataEntity);
        // Casts the primary key to Long. Callers must treat 0 as "no dimension here".
        return row == null ? 0L : (Long) row.getDynamicObject("layoutdim").getPkValue();
    }

    /** Whether the location has a dimension at this level or deeper. */
    public static boolean isIncludeDimOfLvNum(DynamicObject dataEntity, DimLocation location, int level) {
        for (DynamicObject row : dataEntity.getDynamicObjectCollection("layoutentry")) {
            // Unlike layoutRow, this also counts rows that have no layoutdim set.
            if (Objects.equals(row.getString("dimtype"), location.getNumber()) && row.getInt("dimlevel") >= level) {
                return true;
            }
        }
        return false;
    }

    /**
     * Where the members of the dimension type are kept in the designer: the member property (the
     * pattern filled with level and location, e.g. "lv1rowdimmember", or "pagedimmember") on the
     * left, its entry ("rowentryentity", "colentryentity" or "pagedimentry") on the right.
     */
    public static Pair<String, String> memberOfPosition(DynamicObject dataEntity, String pattern, DimsionEnums dimType) {
        for (DynamicObject row : dataEntity.getDynamicObjectCollection("layoutentry")) {
            DynamicObject dim = row.getDynamicObject("layoutdim");
            if (dim == null || !Objects.equals(dim.getString("basedata"), dimType.getNumber())) {
                continue;
            }
            DimLocation location = DimLocation.getByNumber(row.getString("dimtype"));
            if (location == DimLocation.ROW) {
                // The pattern receives the level first and the location number second. For
                // example, level 1 and "row" give "lv1rowdimmember".
                return Pair.of(String.format(pattern, row.getInt("dimlevel"), location.getNumber()), "rowentryentity");
            } else if (location == DimLocation.COL) {
                return Pair.of(String.format(pattern, row.getInt("dimlevel"), location.getNumber()), "colentryentity");
            }
            // The first row of this type decides. Any location other than row or column falls back
            // to the page names.
            return Pair.of("pagedimmember", "pagedimentry");
        }
        // An absent type also gets the page names, so callers cannot tell "on the page" apart from
        // "not laid out".
        return Pair.of("pagedimmember", "pagedimentry");
    }
}
