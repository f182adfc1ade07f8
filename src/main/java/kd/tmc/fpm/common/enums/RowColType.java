/*
 * Lists the page, row and column roles a dimension can take in a template layout, with stored
 * codes, localized names and a reverse lookup.
 */
package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 布局行列类型：编码存于模板布局（layoutentry.dimtype、dimsettingentry.type）
 */
public enum RowColType {
    PAGE("page"),
    ROW("row"),
    COL("col");

    private final String value;

    RowColType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        // All three constants have cases, so the raw value is returned only for a constant added
        // without one.
        switch (this) {
            case PAGE:
                return ResManager.loadKDString("页面维", "RowColType_0", "tmc-fpm-common");
            case ROW:
                return ResManager.loadKDString("行维", "RowColType_1", "tmc-fpm-common");
            case COL:
                return ResManager.loadKDString("列维", "RowColType_2", "tmc-fpm-common");
            default:
                return value;
        }
    }

    /** The constant with this value; null for an unknown value. */
    public static RowColType get(String value) {
        // A null or unknown code returns null, since each constant's value is the receiver of
        // equals.
        for (RowColType item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }
}
