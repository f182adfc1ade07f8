/*
 * Returns localized prompts asking the user to choose a plan system, a report type, or a report
 * org and period first. Each call loads its text again through ResManager.
 */
package kd.tmc.fpm.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * 业务提示文本
 */
public class FpmBizResource {

    public String getTipBodySysShort() {
        return ResManager.loadKDString("请先选择资金计划体系。", "FpmBizResource_0", "tmc-fpm-common");
    }

    public String getTipReportTypeShort() {
        return ResManager.loadKDString("请先选择编报类型。", "FpmBizResource_1", "tmc-fpm-common");
    }

    public String getTipReportOrgPeriodShort() {
        return ResManager.loadKDString("请先选择编报主体和编报期间。", "FpmBizResource_2", "tmc-fpm-common");
    }
}
