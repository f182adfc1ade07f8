/*
 * Lists the two ways an immediate inspection run is bounded; each stored value equals the
 * constant's own name.
 */
package kd.tmc.fpm.common.enums;

/**
 * 立即执行巡检的执行方式（fpm_exec_inspection.exectype）：按日期范围或按期间范围
 */
public enum InspectionExecTypeEnum {
    BY_DATE("BY_DATE"),
    BY_PERIOD("BY_PERIOD");

    private final String value;

    InspectionExecTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
