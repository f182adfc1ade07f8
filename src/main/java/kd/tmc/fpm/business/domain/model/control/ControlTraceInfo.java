/*
 * Wraps a list of plan execution records as a bean; the list is held by reference.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.util.List;

/**
 * 控制追溯：一张关联业务单据的执行记录
 */
public class ControlTraceInfo {
    /**
     * No default is assigned, so the getter returns null until a list is set.
     */
    private List<PlanExecuteRecord> executeRecordList;

    public List<PlanExecuteRecord> getExecuteRecordList() {
        return executeRecordList;
    }

    public void setExecuteRecordList(List<PlanExecuteRecord> executeRecordList) {
        this.executeRecordList = executeRecordList;
    }
}
