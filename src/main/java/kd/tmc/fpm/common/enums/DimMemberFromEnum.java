/*
 * getCode returns name(), so the stored codes are "BASE_INFO" and "CUSTOM", and renaming a
 * constant would change what is stored.
 */
package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 维度成员来源（fpm_dimension.memberfrom）：取自基础资料或自定义；下拉项的值即枚举名
 */
public enum DimMemberFromEnum {
    BASE_INFO,
    CUSTOM;

    public String getCode() {
        return name();
    }

    public String getName() {
        if (this == BASE_INFO) {
            return ResManager.loadKDString("基础资料", "DimMemberFromEnum_0", "tmc-fpm-common");
        }
        // Every constant other than BASE_INFO, which today means only CUSTOM, gets the custom
        // caption.
        return ResManager.loadKDString("自定义", "DimMemberFromEnum_1", "tmc-fpm-common");
    }
}
