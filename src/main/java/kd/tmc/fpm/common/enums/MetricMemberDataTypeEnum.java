/*
 * Lists the data types of a metric member. Each type becomes a combo-box item whose caption is the
 * localized name and whose value is the stored code.
 */
package kd.tmc.fpm.common.enums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.ComboItem;

/**
 * 度量成员的数据类型
 */
public enum MetricMemberDataTypeEnum {
    MONEY("1"),
    NUMBER("2"),
    PERCENT("3");

    private final String value;

    MetricMemberDataTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        switch (this) {
            case MONEY:
                return ResManager.loadKDString("金额", "MetricMemberDataTypeEnum_0", "tmc-fpm-common");
            case NUMBER:
                return ResManager.loadKDString("数值", "MetricMemberDataTypeEnum_1", "tmc-fpm-common");
            default:
                return ResManager.loadKDString("百分比", "MetricMemberDataTypeEnum_2", "tmc-fpm-common");
        }
    }

    /**
     * The caption comes from getName, so it follows the current language; a null data type throws
     * a NullPointerException.
     */
    public static ComboItem convertCombo(MetricMemberDataTypeEnum dataType) {
        return new ComboItem(new LocaleString(dataType.getName()), dataType.value);
    }

    /**
     * Builds one item per constant in declaration order, so the list is always money, then number,
     * then percent.
     */
    public static List<ComboItem> convertComboList() {
        List<ComboItem> items = new ArrayList<>();
        for (MetricMemberDataTypeEnum dataType : values()) {
            items.add(convertCombo(dataType));
        }
        return items;
    }
}
