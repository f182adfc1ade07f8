/*
 * Marks where checked data comes from; the constants carry no stored code.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 校验数据的来源：编制单、汇总单、计划调整单
 */
public enum ReportDataSourceType {
    REPORT,
    REPORT_SUM,
    REPORT_PLAN_CHANGE
}
