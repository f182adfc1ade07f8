package kd.tmc.fpm.business.domain.enums;

/**
 * 报表模板用途；编号即模板上的 templateuses
 */
public enum TemplateUseType {
    PLANING("planing"),
    SUMMARY("summary"),
    STATISTIC("statistic"),
    ANALYSIS("analysis");

    private final String number;

    TemplateUseType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
