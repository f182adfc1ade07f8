/*
 * Fills each control parameter's period strategy and subject-level control settings from the first
 * control-way config of its system that passes the enable filter and fits the parameter's report
 * type and org. findConfig derives the report type from the parameter's period member and tests
 * each config in turn. process copies the config's strategy, then scans the config's subject rows
 * for the parameter's subject.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;

/**
 * 补全管控方式：体系中启用的管控方式配置里，适用于参数期间的编报类型与编报主体的那条，取其期间控制策略，
 * 及其科目行的控制强度、控制系数与明细控制依据
 */
public class ControlExecuteParamPostProcessorImpl implements IControlExecuteParamPostProcessor {
    @Override
    public void process(ControlContext context, List<ControlExcuteServiceLogParamDTO> params) {
        for (ControlExcuteServiceLogParamDTO param : params) {
            DynamicObject config = findConfig(param);
            // With no fitting config the parameter is left as it was and keeps any settings it
            // already carried.
            if (config == null) {
                continue;
            }
            param.setPeriodControlStrategy(config.getString("periodstrategy"));
            Long subject = param.getMember(DimensionType.SUBJECTS);
            for (DynamicObject row : config.getDynamicObjectCollection("treeentryentity")) {
                // Every row with the parameter's subject is applied in turn, so if several match
                // the last one wins; if none match, the intensity, coefficient and basis stay
                // unchanged.
                if (Objects.equals(subject, row.getLong("entry_subjectnumber.id"))) {
                    param.setControlIntensity(row.getString("entry_controlintensity"));
                    param.setControlCoefficient(row.getBigDecimal("entry_controlcoefficient"));
                    // The basis is taken only when detail control is ticked on the row; otherwise
                    // it is cleared to null.
                    param.setDetailControlBasis(row.getBoolean("entry_detailcontrol") ? row.getString("entry_detailcontrolbasis") : null);
                }
            }
        }
    }

    private DynamicObject findConfig(ControlExcuteServiceLogParamDTO param) {
        Long period = param.getMember(DimensionType.PERIOD);
        DynamicObject periodMember = period == null ? null : BusinessDataServiceHelper.loadSingle(period, "fpm_member");
        // A missing period, period member or report type leaves reportType null, which then fits
        // only configs that list no report types.
        Object reportType = periodMember == null || periodMember.getDynamicObject("reporttype") == null ? null
                : periodMember.getDynamicObject("reporttype").getPkValue();
        Long org = param.getMember(DimensionType.ORG);
        QFilter filter = new QFilter("bodysys", "=", param.getSystemId()).and(new QFilter("enable", "=", "1"));
        for (DynamicObject config : BusinessDataServiceHelper.load("fpm_controlwayconfig", "id,periodstrategy,reporttype,entryentity,treeentryentity",
                new QFilter[]{filter})) {
            // An empty report type list or org list fits anything; for example, a config with no
            // types and orgs {A, B} fits a parameter of org A but not one of org C.
            boolean typeFits = config.getDynamicObjectCollection("reporttype").isEmpty() || config.getDynamicObjectCollection("reporttype").stream()
                    .anyMatch(row -> Objects.equals(row.getDynamicObject("fbasedataid").getPkValue(), reportType));
            boolean orgFits = config.getDynamicObjectCollection("entryentity").isEmpty() || config.getDynamicObjectCollection("entryentity").stream()
                    .anyMatch(row -> Objects.equals(row.getLong("entry_reportorg.id"), org));
            // The first fitting config in load order wins; the load gives no sort order.
            if (typeFits && orgFits) {
                return config;
            }
        }
        return null;
    }
}
