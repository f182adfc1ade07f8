/*
 * Groups the bills to repair for one inspection target type and one entity type, tied to one
 * result-detail entry id. Each bill is a LogBillInfo pair of log entry id and bill id, collected
 * in an owned list that addLogBillInfo appends to. RepairHeader carries a list of these.
 */
package kd.tmc.fpm.business.domain.model.inspection;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.InspectionTargetType;

/**
 * 业务单据巡检的一组待修复单据：同一单据类型、同一检查对象，来自巡检结果明细的一行
 */
public class ControlRepairInfo {
    private InspectionTargetType inspectionTargetType;
    private String entityType;
    private Long logDetailEntryId;
    /**
     * Starts as an empty list. setLogBillInfoList replaces it outright, so addLogBillInfo then
     * appends to whatever list was passed in; a null or unmodifiable list makes it throw.
     */
    private List<LogBillInfo> logBillInfoList = new ArrayList<>();

    public ControlRepairInfo() {
    }

    /**
     * Sets only the target type; entityType and logDetailEntryId stay null until their setters
     * run.
     */
    public ControlRepairInfo(InspectionTargetType inspectionTargetType) {
        this.inspectionTargetType = inspectionTargetType;
    }

    public InspectionTargetType getInspectionTargetType() {
        return inspectionTargetType;
    }

    public void setInspectionTargetType(InspectionTargetType inspectionTargetType) {
        this.inspectionTargetType = inspectionTargetType;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public Long getLogDetailEntryId() {
        return logDetailEntryId;
    }

    public void setLogDetailEntryId(Long logDetailEntryId) {
        this.logDetailEntryId = logDetailEntryId;
    }

    public List<LogBillInfo> getLogBillInfoList() {
        return logBillInfoList;
    }

    public void setLogBillInfoList(List<LogBillInfo> logBillInfoList) {
        this.logBillInfoList = logBillInfoList;
    }

    public void addLogBillInfo(LogBillInfo logBillInfo) {
        // Appends without checking for duplicates, so adding the same entry id twice yields two
        // items.
        logBillInfoList.add(logBillInfo);
    }

    /**
     * 一张待修复单据：日志中异常业务单据分录的 id 与业务单据 id
     */
    public static class LogBillInfo {
        /**
         * Both ids are boxed Longs and can be null, since the no-argument constructor sets
         * neither.
         */
        private Long entryId;
        private Long billId;

        public LogBillInfo() {
        }

        public LogBillInfo(Long entryId, Long billId) {
            this.entryId = entryId;
            this.billId = billId;
        }

        public Long getEntryId() {
            return entryId;
        }

        public void setEntryId(Long entryId) {
            this.entryId = entryId;
        }

        public Long getBillId() {
            return billId;
        }

        public void setBillId(Long billId) {
            this.billId = billId;
        }
    }
}
