/*
 * Removes in place each control-execution parameter whose reporting-org member is missing, not
 * enabled, or enabled after the bill date, logging each removal, so later steps see only the kept
 * parameters.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;

/**
 * 编报主体校验：主体成员须已启用，且单据日期不早于其启用日期（有启用日期时）
 */
public class ReportOrgEnableDatePostProcessor implements IControlExecuteParamPostProcessor {
    private static final Log LOGGER = LogFactory.getLog(ReportOrgEnableDatePostProcessor.class);

    @Override
    public void process(ControlContext context, List<ControlExcuteServiceLogParamDTO> params) {
        params.removeIf(param -> {
            Long org = param.getMember(DimensionType.ORG);
            DynamicObject member = org == null ? null : BusinessDataServiceHelper.loadSingle(org, "fpm_member");
            // Only the exact string "1" counts as enabled; null or any other value drops the
            // parameter, as does having no org id.
            boolean usable = member != null && "1".equals(member.getString("enable"));
            Date enableDate = member == null ? null : member.getDate("enabledate");
            // The date check runs only when both dates exist, and before() is strict: a bill dated
            // on the enable date is kept, one a day earlier is dropped.
            if (usable && enableDate != null && param.getBizDate() != null && param.getBizDate().before(enableDate)) {
                usable = false;
            }
            if (!usable) {
                LOGGER.info("参数{}的编报主体未启用或单据日期早于其启用日期，不参与执行", param);
            }
            return !usable;
        });
    }
}
