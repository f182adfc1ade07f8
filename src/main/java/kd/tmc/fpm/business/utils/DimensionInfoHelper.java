package kd.tmc.fpm.business.utils;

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
        return type == null ? DimensionType.values().length : type.ordinal();
    }
}
