/*
 * Maps the stored plan-status letters to constants and gives each a localized name.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 编报单据的计划状态（planstatus）：与 ReportPlanStatusEnum 同一编码
 */
public enum ReportStatus {
    /**
     * The letters do not follow declaration order: ENABLE is "B" and DISABLE is "A", so code that
     * sorts or compares statuses must use getVal and not ordinal.
     */
    ENABLE("B"),
    DISABLE("A"),
    BEBACK("D");

    private final String val;

    ReportStatus(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }

    public static ReportStatus getByVal(String val) {
        // The match is exact, so a null or lowercase value such as "b" returns null.
        for (ReportStatus status : values()) {
            if (status.val.equals(val)) {
                return status;
            }
        }
        return null;
    }

    public String getName() {
        // BEBACK has no case of its own and comes from the default, so a constant added without a
        // case would also be shown as 打回.
        switch (this) {
            case ENABLE:
                return kd.bos.dataentity.resource.ResManager.loadKDString("启用", "ReportStatus_0", "tmc-fpm-business");
            case DISABLE:
                return kd.bos.dataentity.resource.ResManager.loadKDString("禁用", "ReportStatus_1", "tmc-fpm-business");
            default:
                return kd.bos.dataentity.resource.ResManager.loadKDString("打回", "ReportStatus_2", "tmc-fpm-business");
        }
    }
}
