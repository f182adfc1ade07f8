/*
 * Holds the header settings of a report template as a mutable, serializable bean with a getter and
 * setter for each field. Apart from setName, which turns any object into its text, no method
 * checks or converts a value. The two list fields start as empty lists, and both list getters hand
 * out the stored list itself, so callers that add to it change this object.
 */
package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.TemplateSmartGetValSetType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;

/**
 * 模板基础信息
 */
public class TemplateBaseInfo implements Serializable {
    private Long systemId;
    private String number;
    private String name;
    private TemplateType templateType;
    private boolean mainTable;
    private String startLocation;
    /**
     * Stays 0 until set, and nothing here checks it against a range.
     */
    private int maxLineCount;
    private AmountUnit amountUnit;
    /**
     * Defaults to false, so a freshly built instance reads as not enabled until setEnable(true) is
     * called.
     */
    private boolean enable;
    private String description;
    private boolean detailIncludeSum;
    /**
     * Kept as the given Date reference, so later changes to that Date object show through the
     * getter.
     */
    private Date effectiveDate;
    private TemplateUseType templateUses;
    private TemplateSmartGetValSetType smartGetValSetType;
    /**
     * Both lists start empty rather than null, so a caller may iterate or add without a null check
     * unless a setter has stored null.
     */
    private List<ReportTemplate> statAnalysisTemplateList = new ArrayList<>();
    private List<TemplateReportType> reportTypeList = new ArrayList<>();

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    /** The name as the form holds it: plain text or the text of a multi-language value. */
    public void setName(Object name) {
        // Any object's toString() text is stored, e.g. a StringBuilder holding "T01" becomes
        // "T01", and null stays null rather than becoming the text "null".
        this.name = name == null ? null : name.toString();
    }

    public TemplateType getTemplateType() {
        return templateType;
    }

    public void setTemplateType(TemplateType templateType) {
        this.templateType = templateType;
    }

    public boolean isMainTable() {
        return mainTable;
    }

    public void setMainTable(boolean mainTable) {
        this.mainTable = mainTable;
    }

    public String getStartLocation() {
        return startLocation;
    }

    public void setStartLocation(String startLocation) {
        this.startLocation = startLocation;
    }

    public int getMaxLineCount() {
        return maxLineCount;
    }

    public void setMaxLineCount(int maxLineCount) {
        this.maxLineCount = maxLineCount;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isDetailIncludeSum() {
        return detailIncludeSum;
    }

    public void setDetailIncludeSum(boolean detailIncludeSum) {
        this.detailIncludeSum = detailIncludeSum;
    }

    public Date getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(Date effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public TemplateUseType getTemplateUses() {
        return templateUses;
    }

    public void setTemplateUses(TemplateUseType templateUses) {
        this.templateUses = templateUses;
    }

    public TemplateSmartGetValSetType getSmartGetValSetType() {
        return smartGetValSetType;
    }

    public void setSmartGetValSetType(TemplateSmartGetValSetType smartGetValSetType) {
        this.smartGetValSetType = smartGetValSetType;
    }

    public List<ReportTemplate> getStatAnalysisTemplateList() {
        // Returns the stored list, not a copy, so adding to or removing from it changes this
        // template's own list.
        return statAnalysisTemplateList;
    }

    public void setStatAnalysisTemplateList(List<ReportTemplate> statAnalysisTemplateList) {
        // Stores the reference as given; passing null makes the getter return null from then on.
        this.statAnalysisTemplateList = statAnalysisTemplateList;
    }

    public List<TemplateReportType> getReportTypeList() {
        return reportTypeList;
    }

    public void setReportTypeList(List<TemplateReportType> reportTypeList) {
        // Like the other list setter, keeps the caller's list itself, so later changes the caller
        // makes show through the getter.
        this.reportTypeList = reportTypeList;
    }
}
