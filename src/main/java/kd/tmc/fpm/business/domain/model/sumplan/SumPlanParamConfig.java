/*
 * Describes one summary configuration: the system and the report types it covers, plus its
 * configuration items, which SumPlanParamConfigInfo links into a tree through parentId and
 * getChildren.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 汇总参数（fpm_summaryconfig）：体系、编报类型与各汇总主体的配置项
 */
public class SumPlanParamConfig implements Serializable {

    private Long id;
    private String name;
    /** 体系 */
    private Long systemId;
    /** 编报类型 */
    private List<Long> reportTypeIds = new ArrayList<>();
    /** 全部配置项（树的每个节点），父子由 getChildren 连接 */
    private List<SumPlanParamConfigInfo> configInfoList = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public List<Long> getReportTypeIds() {
        return reportTypeIds;
    }

    public void setReportTypeIds(List<Long> reportTypeIds) {
        this.reportTypeIds = reportTypeIds;
    }

    public List<SumPlanParamConfigInfo> getConfigInfoList() {
        return configInfoList;
    }

    public void setConfigInfoList(List<SumPlanParamConfigInfo> configInfoList) {
        this.configInfoList = configInfoList;
    }
}
