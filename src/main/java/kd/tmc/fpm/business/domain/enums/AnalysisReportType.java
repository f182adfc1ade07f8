/*
 * Analysis report types with codes 1 to 4; each constant carries its Chinese name and its resource
 * key.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 分析报表的类型：计划执行分析、资金头寸表、综合查询、多维汇总
 */
public enum AnalysisReportType implements ITypeEnum {
    PLANEXECANALYS("1", "计划执行分析", "AnalysisReportType_0"),
    POSITION("2", "资金头寸表", "AnalysisReportType_1"),
    SYNTHESIS("3", "综合查询", "AnalysisReportType_2"),
    MULTI("4", "多维汇总", "AnalysisReportType_3");

    private final String number;
    private final String name;
    private final String resKey;

    AnalysisReportType(String number, String name, String resKey) {
        this.number = number;
        this.name = name;
        this.resKey = resKey;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public String getName() {
        // The stored Chinese name is the default text for the resource key in tmc-fpm-business.
        return ResManager.loadKDString(name, resKey, "tmc-fpm-business");
    }
}
