/*
 * Reuses the execution record field list from InspectionLogProp, so both screens select the same
 * fields.
 */
package kd.tmc.fpm.common.property;

/**
 * 修复详情（fpm_executeplaninfo）列出的执行记录（fpm_executeplan）字段
 */
public class InspectExecuteRecordDetailProp {

    public static final String EXEC_RECORD_SELECT_FIELDS = InspectionLogProp.EXEC_RECORD_SELECT_FIELDS;
}
