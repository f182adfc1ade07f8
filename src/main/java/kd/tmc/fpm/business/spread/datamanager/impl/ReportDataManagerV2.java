/*
 * Holds one report's working state: report and system ids, the smart-version flag, the template,
 * the current calculation model and the report data list. The plan system is left out of
 * serialization and JSON. Only its id travels with the object, and getSystem reloads it through
 * DimensionRepository on first use after a restore. The model and data list start out empty rather
 * than null, though their setters accept null.
 */
package kd.tmc.fpm.business.spread.datamanager.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;

/**
 * 报表数据管理器的实现：编制单、其模板、体系标识、是否智能取值版本、当前表页与报表数据；以 JSON 存入页面缓存（reportdatamanager_cache）
 */
public class ReportDataManagerV2 implements IReportDataManagerV2, Serializable {
    /**
     * Id of the report this state belongs to.
     */
    private Long reportId;
    private Long systemId;
    /**
     * Flag kept with the rest of the state; this class does not read it.
     */
    private boolean smartVersion;
    private ReportTemplate reportTemplate;
    /**
     * Starts as an empty model so a fresh manager can be used before one is set.
     */
    private ReportCalcModel currCalcModel = new ReportCalcModel();
    private List<ReportData> reportDataList = new ArrayList<>();
    /**
     * Built from systemId on demand and lost on serialization.
     */
    private transient FundPlanSystem system;

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public boolean isSmartVersion() {
        return smartVersion;
    }

    public void setSmartVersion(boolean smartVersion) {
        this.smartVersion = smartVersion;
    }

    @Override
    public ReportTemplate getReportTemplate() {
        return reportTemplate;
    }

    public void setReportTemplate(ReportTemplate reportTemplate) {
        this.reportTemplate = reportTemplate;
    }

    /** The plan system of the report, read from the store when first asked. */
    @Override
    @JSONField(serialize = false, deserialize = false)
    public FundPlanSystem getSystem() {
        // Loads at most once per instance and then keeps the result. A null systemId gives null,
        // and a later setSystemId does not replace a system that was already loaded.
        if (system == null && systemId != null) {
            system = new DimensionRepository().loadSystem(systemId);
        }
        return system;
    }

    @Override
    public ReportCalcModel getCurrCalcModel() {
        return currCalcModel;
    }

    public void setCurrCalcModel(ReportCalcModel currCalcModel) {
        this.currCalcModel = currCalcModel;
    }

    public List<ReportData> getReportDataList() {
        return reportDataList;
    }

    public void setReportDataList(List<ReportData> reportDataList) {
        this.reportDataList = reportDataList;
    }

    /**
     * Not transient, so it travels with the other fields.
     */
    private boolean stale;

    /** Whether the data must be read from the store again (the page was released). */
    public boolean isStale() {
        return stale;
    }

    public void setStale(boolean stale) {
        this.stale = stale;
    }
}
