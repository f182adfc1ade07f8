package kd.tmc.fpm.business.utils;

import java.util.List;

import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;

/**
 * 维度的展示顺序
 */
public class DimensionInfoHelper {

    /**
     * The place of a dimension in lists: the main dimensions first in the order organisation,
     * period, subject, currency, metric, then settlement type, company, custom and the detail
     * fields last.
     */
    public static Integer getScoreByDimensionType(Dimension dimension) {
        DimensionType type = dimension.getDimType();
        // The score is the enum ordinal, so order follows the declaration of DimensionType. A
        // dimension without a type scores one past the last ordinal (N for N types) and sorts
        // after all typed ones.
        return type == null ? DimensionType.values().length : type.ordinal();
    }

    /** The value of the first dimension of this type; the two lists are aligned by position. */
    public static Object getMainDimVal(List<Dimension> dimList, List<Object> dimValList, DimensionType dimType) {
        // Only positions present in both lists are checked. Returns null when no dimension has the
        // type.
        for (int i = 0; i < dimList.size() && i < dimValList.size(); i++) {
            if (dimList.get(i).getDimType() == dimType) {
                return dimValList.get(i);
            }
        }
        return null;
    }

    /** The value of the dimension of this type and detail type (a detail plan field). */
    public static Object getDimVal(List<Dimension> dimList, List<Object> dimValList, DimensionType dimType, DetailDimType detailDimType) {
        for (int i = 0; i < dimList.size() && i < dimValList.size(); i++) {
            // Both the type and the detail type must match. Returns null when none does.
            if (dimList.get(i).getDimType() == dimType && dimList.get(i).getDetailDimType() == detailDimType) {
                return dimValList.get(i);
            }
        }
        return null;
    }

    /** The value of the detail field as text to show; empty when the record has none. */
    public static String getDimValDisplayName(List<Dimension> dimList, List<Object> dimValList, DimensionType dimType, DetailDimType detailDimType) {
        Object value = getDimVal(dimList, dimValList, dimType, detailDimType);
        // A null value also shows as "".
        return value == null ? "" : value.toString();
    }
}
