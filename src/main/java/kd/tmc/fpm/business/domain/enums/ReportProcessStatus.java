package kd.tmc.fpm.business.domain.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 编制单的处理状态（billstatus）：暂存、已提交、已审核
 */
public enum ReportProcessStatus {
    /**
     * Names are resolved once, when the enum class initializes, not on every call as in the other
     * enums' getName.
     */
    SAVE("A", ResManager.loadKDString("暂存", "ReportProcessStatus_0", "tmc-fpm-business")),
    SUBMIT("B", ResManager.loadKDString("已提交", "ReportProcessStatus_1", "tmc-fpm-business")),
    AUDIT("C", ResManager.loadKDString("已审核", "ReportProcessStatus_2", "tmc-fpm-business"));

    private final String val;
    private final String name;

    ReportProcessStatus(String val, String name) {
        this.val = val;
        this.name = name;
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return name;
    }

    /** The status stored as this value; null for an unknown value. */
    public static ReportProcessStatus getStatusByVal(String val) {
        for (ReportProcessStatus status : values()) {
            // A null val returns null because the constant's value is the receiver. Lowercase "a"
            // does not match "A".
            if (status.val.equals(val)) {
                return status;
            }
        }
        return null;
    }

    /** The shown name of the status stored as this value; null for an unknown value. */
    public static String getNameByVal(String val) {
        ReportProcessStatus status = getStatusByVal(val);
        return status == null ? null : status.name;
    }
}
