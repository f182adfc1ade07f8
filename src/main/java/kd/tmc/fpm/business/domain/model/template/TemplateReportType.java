/*
 * Holds, for one report type a template applies to, its reference-value settings as a serializable
 * bean. These are a referenced report type, lists of reference position types, position ids and
 * auxiliary field ids, a seat type and a period count. No method relates these fields to one
 * another or checks them.
 */
package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.TemplateConsultSeatType;
import kd.tmc.fpm.business.domain.enums.TemplateReferencePosType;

/**
 * 模板适用的编报类型及其期间参考值设置
 */
public class TemplateReportType implements Serializable {
    private Long reportTypeId;
    private Long referenceReportTypeId;
    /**
     * The three lists start empty, not null, and their getters return the stored lists, so callers
     * that add items change this object.
     */
    private List<TemplateReferencePosType> referencePosTypeS = new ArrayList<>();
    private List<Long> referencePosIds = new ArrayList<>();
    private List<Long> auxiliaryFieldIds = new ArrayList<>();
    private TemplateConsultSeatType consultSeatType;
    /**
     * An int that stays 0 until set, with no range enforced.
     */
    private int periodNum;

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    public Long getReferenceReportTypeId() {
        return referenceReportTypeId;
    }

    public void setReferenceReportTypeId(Long referenceReportTypeId) {
        this.referenceReportTypeId = referenceReportTypeId;
    }

    public List<TemplateReferencePosType> getReferencePosTypeS() {
        return referencePosTypeS;
    }

    public void setReferencePosTypeS(List<TemplateReferencePosType> referencePosTypeS) {
        // Stores the caller's list itself; passing null makes the getter return null.
        this.referencePosTypeS = referencePosTypeS;
    }

    public List<Long> getReferencePosIds() {
        return referencePosIds;
    }

    public void setReferencePosIds(List<Long> referencePosIds) {
        this.referencePosIds = referencePosIds;
    }

    public List<Long> getAuxiliaryFieldIds() {
        return auxiliaryFieldIds;
    }

    public void setAuxiliaryFieldIds(List<Long> auxiliaryFieldIds) {
        this.auxiliaryFieldIds = auxiliaryFieldIds;
    }

    public TemplateConsultSeatType getConsultSeatType() {
        return consultSeatType;
    }

    public void setConsultSeatType(TemplateConsultSeatType consultSeatType) {
        this.consultSeatType = consultSeatType;
    }

    public int getPeriodNum() {
        return periodNum;
    }

    public void setPeriodNum(int periodNum) {
        this.periodNum = periodNum;
    }
}
