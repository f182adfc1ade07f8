package kd.tmc.fpm.business.domain.enums;

/**
 * 编报类型在体系中的状态（rereporttypestatus）
 */
public enum ReportStatus {
    ENABLE("enable"),
    DISABLE("disable"),
    BEBACK("beback");

    private final String val;

    ReportStatus(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
