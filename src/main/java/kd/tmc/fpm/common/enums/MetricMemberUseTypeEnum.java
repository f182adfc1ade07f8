/*
 * Lists whether a metric member is used for selection or for analysis, and converts a constant
 * into a combo-box item.
 */
package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.ComboItem;

/**
 * 度量成员的用途：筛选、分析
 */
public enum MetricMemberUseTypeEnum {
    SELECT("1"),
    ANALYSE("2");

    private final String value;

    MetricMemberUseTypeEnum(String value) {
        this.value = value;
    }

    public String getName() {
        if (this == SELECT) {
            return ResManager.loadKDString("筛选", "MetricMemberUseTypeEnum_0", "tmc-fpm-common");
        }
        return ResManager.loadKDString("分析", "MetricMemberUseTypeEnum_1", "tmc-fpm-common");
    }

    /**
     * The item shows the localized name and carries the stored code, 1 or 2, as its value; a null
     * argument throws.
     */
    public static ComboItem convertCombo(MetricMemberUseTypeEnum useType) {
        return new ComboItem(new LocaleString(useType.getName()), useType.value);
    }
}
