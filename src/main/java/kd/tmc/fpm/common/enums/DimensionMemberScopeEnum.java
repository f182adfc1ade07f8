/*
 * Lists how a template layout picks dimension members, each with the code stored in the layout and
 * a localized name. getDimensionMemberScopeEnumByValue turns a stored code back into a constant.
 * getBridge wraps a constant in a Bridge, whose loadKDString gives the same caption as getName and
 * whose getDescription gives the text shown for that scope.
 */
package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 维度成员范围：编码存于模板布局（layoutentry.memberscope）
 */
public enum DimensionMemberScopeEnum {
    FIXED_MEMBER("1"),
    SELECT_WHEN_VIEWING("2"),
    DIRECT_SUB_LEVEL("3"),
    SUM_NODE_THIS_LEVEL("4");

    private final String value;

    DimensionMemberScopeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        switch (this) {
            case FIXED_MEMBER:
                return ResManager.loadKDString("固定成员", "DimensionMemberScopeEnum_0", "tmc-fpm-common");
            case SELECT_WHEN_VIEWING:
                return ResManager.loadKDString("编报时选择", "DimensionMemberScopeEnum_1", "tmc-fpm-common");
            case DIRECT_SUB_LEVEL:
                return ResManager.loadKDString("直接下级", "DimensionMemberScopeEnum_2", "tmc-fpm-common");
            case SUM_NODE_THIS_LEVEL:
                return ResManager.loadKDString("汇总节点本级", "DimensionMemberScopeEnum_3", "tmc-fpm-common");
            default:
                return value;
        }
    }

    /** The constant with this value; null for an unknown value. */
    public static DimensionMemberScopeEnum getDimensionMemberScopeEnumByValue(String value) {
        // Exact, case-sensitive match on the code; a null value never matches because every
        // constant has a non-null code.
        for (DimensionMemberScopeEnum item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }

    /** The scope's caption and the text a member field shows for it when no member is fixed. */
    public Bridge getBridge() {
        // Builds a new Bridge on each call; it keeps only the scope and loads its text when asked.
        return new Bridge(this);
    }

    /**
     * 成员范围的显示文字
     */
    public static class Bridge {
        private final DimensionMemberScopeEnum scope;

        Bridge(DimensionMemberScopeEnum scope) {
            this.scope = scope;
        }

        /**
         * Loads no text itself; it hands over to the scope's getName.
         */
        public String loadKDString() {
            return scope.getName();
        }

        /**
         * FIXED_MEMBER has no case and gets an empty string. Each of the other three loads its own
         * resource key, and SUM_NODE_THIS_LEVEL reuses its caption text under a separate key.
         */
        public String getDescription() {
            switch (scope) {
                case DIRECT_SUB_LEVEL:
                    return ResManager.loadKDString("汇总节点的直接下级", "DimensionMemberScopeEnum_4", "tmc-fpm-common");
                case SUM_NODE_THIS_LEVEL:
                    return ResManager.loadKDString("汇总节点本级", "DimensionMemberScopeEnum_5", "tmc-fpm-common");
                case SELECT_WHEN_VIEWING:
                    return ResManager.loadKDString("编报时确认", "DimensionMemberScopeEnum_6", "tmc-fpm-common");
                default:
                    return "";
            }
        }
    }
}
