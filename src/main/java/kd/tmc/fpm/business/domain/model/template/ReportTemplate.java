/*
 * Describes a report template: the base information inherited from TemplateBaseInfo, the
 * dimensions placed on page, row and column, and the account settings, metrics and remark options.
 * Several getters are derived rather than stored: getAllTemplateDim joins the three location
 * lists, getMetricTplDim searches that result, getReportPeriods reads the inherited report type
 * rows and getTotalRow counts row dimensions. Getters marked with fastjson's JSONField(serialize =
 * false) are left out when the template is written to JSON.
 */
package kd.tmc.fpm.business.domain.model.template;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import java.io.Serializable;

/**
 * 报表模板：基础信息、维度布局、各位置的维度与成员、科目属性设置及分配的编报主体
 */
public class ReportTemplate extends TemplateBaseInfo {
    private Long id;
    private Long creatorId;
    private boolean release;
    private List<Long> userIdList = new ArrayList<>();
    private List<Long> currencyMemberIdList = new ArrayList<>();
    private List<TemplateAccountSetting> accountSettings = new ArrayList<>();
    private List<TemplateDim> pageDimList = new ArrayList<>();
    private List<TemplateDim> rowDimList = new ArrayList<>();
    private List<TemplateDim> colDimList = new ArrayList<>();
    /**
     * Created empty, so getDimLayout never returns null unless null is set.
     */
    private TemplateLayout dimLayout = new TemplateLayout();
    private boolean showcombine;
    private boolean distinguish;
    private boolean remarkVisible;
    private String remarkName;
    private List<Long> remarkFieldList = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Returns the same value as getName() from TemplateBaseInfo, and is excluded from fastjson
     * output, so the name is not written under a second key.
     */
    @JSONField(serialize = false)
    public String getMultiLanguageName() {
        return getName();
    }


    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public boolean isRelease() {
        return release;
    }

    public void setRelease(boolean release) {
        this.release = release;
    }

    public List<Long> getUserIdList() {
        return userIdList;
    }

    public void setUserIdList(List<Long> userIdList) {
        this.userIdList = userIdList;
    }

    public List<Long> getCurrencyMemberIdList() {
        return currencyMemberIdList;
    }

    public void setCurrencyMemberIdList(List<Long> currencyMemberIdList) {
        this.currencyMemberIdList = currencyMemberIdList;
    }

    public List<TemplateAccountSetting> getAccountSettings() {
        return accountSettings;
    }

    public void setAccountSettings(List<TemplateAccountSetting> accountSettings) {
        this.accountSettings = accountSettings;
    }

    public List<TemplateDim> getPageDimList() {
        return pageDimList;
    }

    public void setPageDimList(List<TemplateDim> pageDimList) {
        this.pageDimList = pageDimList;
    }

    public List<TemplateDim> getRowDimList() {
        return rowDimList;
    }

    public void setRowDimList(List<TemplateDim> rowDimList) {
        this.rowDimList = rowDimList;
    }

    public List<TemplateDim> getColDimList() {
        return colDimList;
    }

    public void setColDimList(List<TemplateDim> colDimList) {
        this.colDimList = colDimList;
    }


    public TemplateLayout getDimLayout() {
        return dimLayout;
    }

    public void setDimLayout(TemplateLayout dimLayout) {
        this.dimLayout = dimLayout;
    }

    /** Multi-level column headers are shown combined. */
    public boolean isShowcombine() {
        return showcombine;
    }

    public void setShowcombine(boolean showcombine) {
        this.showcombine = showcombine;
    }

    /** Combined headers keep internal and external members apart. */
    public boolean isDistinguish() {
        return distinguish;
    }

    public void setDistinguish(boolean distinguish) {
        this.distinguish = distinguish;
    }

    public boolean isRemarkVisible() {
        return remarkVisible;
    }

    public void setRemarkVisible(boolean remarkVisible) {
        this.remarkVisible = remarkVisible;
    }

    public String getRemarkName() {
        return remarkName;
    }

    public void setRemarkName(String remarkName) {
        this.remarkName = remarkName;
    }

    public List<Long> getRemarkFieldList() {
        return remarkFieldList;
    }

    public void setRemarkFieldList(List<Long> remarkFieldList) {
        this.remarkFieldList = remarkFieldList;
    }


    /**
     * allTemplateDim and reportPeriods are fallbacks only: their getters return them just when the
     * derived source is empty.
     */
    private Long systemId;
    private List<TemplateDim> allTemplateDim = new ArrayList<>();
    private List<Long> reportPeriods = new ArrayList<>();

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    /** The use of the template (the same as getTemplateUses). */
    @JSONField(serialize = false)
    public TemplateUseType getTemplateUse() {
        return getTemplateUses();
    }

    /**
     * Has no JSONField mark, so a templateUse key in incoming JSON still reaches setTemplateUses;
     * only writing is suppressed.
     */
    public void setTemplateUse(TemplateUseType templateUse) {
        setTemplateUses(templateUse);
    }

    /** The metric members of the template's metric dimension with their preset types. */
    private List<TemplateMetric> metrics = new ArrayList<>();

    public List<TemplateMetric> getMetrics() {
        return metrics;
    }

    public void setMetrics(List<TemplateMetric> metrics) {
        this.metrics = metrics;
    }

    /** The template's metric dimension; null when it has none. */
    @JSONField(serialize = false)
    public TemplateDim getMetricTplDim() {
        // Scans page, then row, then column dimensions and returns the first of type METRIC, so
        // with two metric dimensions the earlier one wins. When all location lists are empty, it
        // scans the stored allTemplateDim instead.
        for (TemplateDim dim : getAllTemplateDim()) {
            if (dim.getDimType() == kd.tmc.fpm.business.domain.enums.DimensionType.METRIC) {
                return dim;
            }
        }
        return null;
    }

    /** The dimensions of all locations (page, then row, then column), else the ones given. */
    @JSONField(serialize = false)
    public List<TemplateDim> getAllTemplateDim() {
        // Copies into a new list, so adding to the result does not change the template;
        // setPageDimList and its siblings are the way to change it.
        List<TemplateDim> all = new ArrayList<>(pageDimList);
        all.addAll(rowDimList);
        all.addAll(colDimList);
        // Falls back only when all three location lists are empty, and then returns the stored
        // list itself, not a copy. With 1 page, 2 row and 0 column dimensions, the result is a new
        // three-element list, and setAllTemplateDim has no effect.
        return all.isEmpty() ? allTemplateDim : all;
    }

    public void setAllTemplateDim(List<TemplateDim> allTemplateDim) {
        this.allTemplateDim = allTemplateDim;
    }

    /** The ids of the report types the template applies to: those of its report type rows, else the ones given. */
    public List<Long> getReportPeriods() {
        // When the inherited report type rows exist, the stored reportPeriods is ignored: rows
        // with report type ids 10 and 20 give [10, 20] whatever setReportPeriods stored. Otherwise
        // the stored list itself is returned.
        if (getReportTypeList().isEmpty()) {
            return reportPeriods;
        }
        // Builds a new list on each call, in row order; duplicate ids in the rows stay duplicated.
        List<Long> ids = new ArrayList<>();
        for (TemplateReportType reportType : getReportTypeList()) {
            ids.add(reportType.getReportTypeId());
        }
        return ids;
    }

    public void setReportPeriods(List<Long> reportPeriods) {
        this.reportPeriods = reportPeriods;
    }

    /** The total lines the template adds below the column headers: one a row dimension that sums its members. */
    @JSONField(serialize = false)
    public int getTotalRow() {
        // Counts the row dimensions whose isTotalRow is true and ignores page and column ones:
        // three row dimensions with two flagged give 2. The stream count is a long, cast to int.
        return (int) rowDimList.stream().filter(TemplateDim::isTotalRow).count();
    }
}
