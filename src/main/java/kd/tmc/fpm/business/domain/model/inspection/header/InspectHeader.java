/*
 * Carries the inputs of one inspection run: the config id, the execution type, a date range and a
 * list of period member ids, and the org member ids in scope. Every field is null until set, and
 * nothing here enforces that the dates or the period list match the chosen execType. RepairHeader
 * extends it with repair targets.
 */
package kd.tmc.fpm.business.domain.model.inspection.header;

import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.InspectionExecType;

/**
 * 一次立即执行巡检的请求：巡检配置、执行方式，按日期时的起止日期或按期间时的期间成员，及组织成员范围
 */
public class InspectHeader {
    private Long inspectionConfigId;
    private InspectionExecType execType;
    private Date startDate;
    private Date endDate;
    /**
     * Unlike the lists in RepairHeader, both scope lists start null, so readers must null-check
     * them before iterating.
     */
    private List<Long> periodScope;
    private List<Long> orgScope;

    public Long getInspectionConfigId() {
        return inspectionConfigId;
    }

    public void setInspectionConfigId(Long inspectionConfigId) {
        this.inspectionConfigId = inspectionConfigId;
    }

    public InspectionExecType getExecType() {
        return execType;
    }

    public void setExecType(InspectionExecType execType) {
        this.execType = execType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public List<Long> getPeriodScope() {
        return periodScope;
    }

    public void setPeriodScope(List<Long> periodScope) {
        this.periodScope = periodScope;
    }

    public List<Long> getOrgScope() {
        return orgScope;
    }

    public void setOrgScope(List<Long> orgScope) {
        this.orgScope = orgScope;
    }
}
