/*
 * Answers balance queries for control by reading plan data through one ControlRepository.
 * queryBalance walks each parameter: it asks the repository for control periods from the
 * parameter's period member and strategy, then for plan rows with those periods. It turns each row
 * into a main info that carries the amounts, the parameter's control settings and the configured
 * dimension values. queryBalanceDetail loads one report and turns its detail entries under a given
 * main row into infos, unwrapping member objects to ids and attaching names for extension detail
 * dimensions.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.query.BalanceResult;
import kd.tmc.fpm.business.domain.model.query.BalanceResultInfo;
import kd.tmc.fpm.business.domain.model.query.BalanceResultInfo.DimensionAndDetailType;
import kd.tmc.fpm.business.domain.model.query.BalanceResultMainInfo;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ControlRepository;
import kd.tmc.fpm.business.mvc.service.IControlBizService;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.QueryDetailParam;

public class ControlBizService implements IControlBizService {
    /**
     * Created with the service and used by both queries; every read of plan data goes through it.
     */
    private final IControlRepository repository = new ControlRepository();

    @Override
    public BalanceResult queryBalance(ControlContext context, List<ControlExcuteServiceLogParamDTO> params, Map<String, DimensionAndDetailType> configMap) {
        List<BalanceResultInfo> infos = new ArrayList<>();
        for (ControlExcuteServiceLogParamDTO param : params) {
            // The repository is given the parameter's period member and its strategy, and the
            // periods it returns are then passed to the plan row load.
            List<Long> periods = repository.loadControlPeriods(param.getMember(DimensionType.PERIOD), param.getPeriodControlStrategy());
            for (DynamicObject row : repository.loadPlanData(param, periods)) {
                BalanceResultMainInfo info = new BalanceResultMainInfo();
                // id is the report and maindimentry.id is the main entry row, so one report can
                // yield several infos, one for each row returned.
                info.setReportId(row.getLong("id"));
                info.setReportDataId(row.getLong("maindimentry.id"));
                info.setSystemId(param.getSystemId());
                info.setPlanAmt(row.getBigDecimal("maindimentry.planamt"));
                info.setLockAmt(row.getBigDecimal("maindimentry.lockamt"));
                info.setFactAmt(row.getBigDecimal("maindimentry.realamt"));
                info.setAmtUnit(row.getString("maindimentry.amountunit"));
                info.setPeriodControlStrategy(param.getPeriodControlStrategy());
                info.setControlIntensity(param.getControlIntensity());
                info.setControlCoefficient(param.getControlCoefficient());
                info.setDetailControlBasis(param.getDetailControlBasis());
                // Each configured field gets the raw value of the row's main field for that type;
                // unlike in queryBalanceDetail, it is not unwrapped to a primary key.
                configMap.forEach((field, type) -> info.getDimensionValueMap().put(field, row.get(repository.mainField(type))));
                infos.add(info);
            }
        }
        // Finding no rows for any parameter, including when the parameter list is empty, is
        // reported as a failure rather than as an empty success.
        if (infos.isEmpty()) {
            return BalanceResult.fail(ResManager.loadKDString("单据对应的维度上没有已生效的资金计划，查不到余额。", "ControlBizService_0", "tmc-fpm-business"));
        }
        return BalanceResult.success(infos);
    }

    @Override
    public BalanceResult queryBalanceDetail(QueryDetailParam param) {
        DynamicObject report = repository.loadReport(param.getReportId());
        if (report == null) {
            return BalanceResult.fail(ResManager.loadKDString("资金计划编制已不存在。", "ControlBizService_1", "tmc-fpm-business"));
        }
        List<BalanceResultInfo> infos = new ArrayList<>();
        for (DynamicObject row : report.getDynamicObjectCollection("detailentry")) {
            // Only detail rows whose maindataid equals the requested data row are kept; the
            // report's other detail rows are skipped.
            if (!Objects.equals(row.getLong("maindataid"), param.getReportDataId())) {
                continue;
            }
            BalanceResultInfo info = new BalanceResultInfo();
            info.setReportId(param.getReportId());
            info.setReportDataId(row.getLong("id"));
            info.setPlanAmt(row.getBigDecimal("d_planamt"));
            info.setLockAmt(row.getBigDecimal("d_lockamt"));
            info.setFactAmt(row.getBigDecimal("d_realamt"));
            for (Map.Entry<String, DimensionAndDetailType> config : param.getConfigMap().entrySet()) {
                Object value = row.get(repository.detailField(config.getValue()));
                info.getDimensionValueMap().put(config.getKey(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                DetailDimType detailType = config.getValue().getDetailDimType();
                // Only detail types whose number starts with detailext get a display name, and
                // that name is loaded anew for every matching row and field.
                if (detailType != null && detailType.getNumber().startsWith("detailext")) {
                    info.getDimensionNameMap().put(config.getKey(), repository.loadDetailDimensionName(param.getSystemId(), detailType));
                }
            }
            infos.add(info);
        }
        // Unlike queryBalance, an empty result here is still a success.
        return BalanceResult.success(infos);
    }
}
