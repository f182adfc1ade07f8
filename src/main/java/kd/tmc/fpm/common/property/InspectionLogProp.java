/*
 * Holds comma-joined select lists for the inspection log queries: one for execution records, and
 * one each for the business error entry and the chain error entry.
 */
package kd.tmc.fpm.common.property;

/**
 * 巡检日志（fpm_inspection_log）查询用的字段：执行记录（fpm_executeplan）的显示字段、异常业务单据分录与
 * 异常执行记录（链路异常）分录的字段
 */
public class InspectionLogProp {

    /**
     * InspectExecuteRecordDetailProp shares this list, so a field added here also appears there.
     */
    public static final String EXEC_RECORD_SELECT_FIELDS = String.join(",", "id", "billno", "planexecuteop",
            "executeoperatorstatus", "exectuefailreason", "executeinfo", "bizbillcurrency", "bodysys", "reportorg",
            "reporttype", "subjectmem", "executedate", "currencymem", "rate", "billbizetype", "bizbillcode",
            "bizbillid", "billstatus", "realamt", "bizbillamount", "creator", "createtime");

    /**
     * Each field keeps its entry name as a prefix so one query on the log can read entry rows; a_
     * fields belong to this entry and b_ fields to the chain error entry.
     */
    public static final String ENTRY_ERROR_BIZ_INFO_SELECT_PROPS = String.join(",",
            "entry_error_bizinfo.id", "entry_error_bizinfo.a_errorinfo", "entry_error_bizinfo.a_bizbillid",
            "entry_error_bizinfo.a_repairresult", "entry_error_bizinfo.a_bizbillnumber");

    public static final String ENTRY_CHAIN_ERROR_SELECT_PROPS = String.join(",",
            "entry_exec_chainerror.id", "entry_exec_chainerror.b_errorinfo", "entry_exec_chainerror.b_execrecordid",
            "entry_exec_chainerror.b_repairresult", "entry_exec_chainerror.b_execrecordnumber");
}
