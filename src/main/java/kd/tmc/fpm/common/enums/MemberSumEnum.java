/*
 * Lists how a member rolls up into its parent, each stored as a one-character code with a
 * localized name.
 */
package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 成员向上级汇总的方式
 */
public enum MemberSumEnum {
    PLUS("+"),
    MINUS("-"),
    IGNORE("~");

    private final String code;

    MemberSumEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        // IGNORE, stored as a tilde, is the default branch, so it would also label any constant
        // added without its own case.
        switch (this) {
            case PLUS:
                return ResManager.loadKDString("加", "MemberSumEnum_0", "tmc-fpm-common");
            case MINUS:
                return ResManager.loadKDString("减", "MemberSumEnum_1", "tmc-fpm-common");
            default:
                return ResManager.loadKDString("不汇总", "MemberSumEnum_2", "tmc-fpm-common");
        }
    }
}
