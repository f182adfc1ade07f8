/*
 * Extends the inspection request with the log being repaired, its scope and type, and two kinds of
 * repair targets: ControlRepairInfo groups and execution record ids. Both target lists start empty
 * and belong to this object. Only the ControlRepairInfo list has an add method; execution record
 * ids go in through getExecRecordIdList().add or the setter.
 */
package kd.tmc.fpm.business.domain.model.inspection.header;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.InspectionScope;
import kd.tmc.fpm.business.domain.enums.InspectionType;
import kd.tmc.fpm.business.domain.model.inspection.ControlRepairInfo;

/**
 * 一次修复的请求：巡检日志与配置、巡检类型与范围，及按范围不同的修复对象（业务单据巡检的单据、
 * 单据不存在巡检的执行记录）
 */
public class RepairHeader extends InspectHeader {
    private Long inspectionLogId;
    private InspectionScope inspectionScope;
    private InspectionType inspectionType;
    /**
     * Initialized here so addControlRepairInfo works on a fresh header. After
     * setControlRepairInfoList(null) it would throw NullPointerException.
     */
    private List<ControlRepairInfo> controlRepairInfoList = new ArrayList<>();
    /**
     * Empty rather than null by default, so callers can iterate it even when no execution records
     * were chosen.
     */
    private List<Long> execRecordIdList = new ArrayList<>();

    public Long getInspectionLogId() {
        return inspectionLogId;
    }

    public void setInspectionLogId(Long inspectionLogId) {
        this.inspectionLogId = inspectionLogId;
    }

    public InspectionScope getInspectionScope() {
        return inspectionScope;
    }

    public void setInspectionScope(InspectionScope inspectionScope) {
        this.inspectionScope = inspectionScope;
    }

    public InspectionType getInspectionType() {
        return inspectionType;
    }

    public void setInspectionType(InspectionType inspectionType) {
        this.inspectionType = inspectionType;
    }

    public List<ControlRepairInfo> getControlRepairInfoList() {
        return controlRepairInfoList;
    }

    public void setControlRepairInfoList(List<ControlRepairInfo> controlRepairInfoList) {
        this.controlRepairInfoList = controlRepairInfoList;
    }

    public void addControlRepairInfo(ControlRepairInfo controlRepairInfo) {
        controlRepairInfoList.add(controlRepairInfo);
    }

    public List<Long> getExecRecordIdList() {
        return execRecordIdList;
    }

    public void setExecRecordIdList(List<Long> execRecordIdList) {
        this.execRecordIdList = execRecordIdList;
    }
}
