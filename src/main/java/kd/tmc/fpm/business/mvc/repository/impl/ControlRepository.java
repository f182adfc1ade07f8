/*
 * Answers execution control queries against fpm_report and fpm_member. loadPlanData filters
 * effective report plans by system, by the given periods, and by each org, subject or currency
 * value in the parameter. loadControlPeriods widens one period to its earlier siblings under the
 * accumulate strategy. mainField and detailField only build field names, from the same MAIN_FIELDS
 * map and the d_ prefix.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.model.query.BalanceResultInfo.DimensionAndDetailType;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;
import kd.tmc.fpm.common.enums.PeriodControlStrategyEnum;

public class ControlRepository implements IControlRepository {
    private static final String ENTRY = "maindimentry";
    /** 生效（已发布）的编制表的计划状态 */
    private static final String PLAN_EFFECTIVE = "B";
    /**
     * An EnumMap iterates in enum declaration order, so the select list built from it follows that
     * order rather than the order of the puts.
     */
    private static final Map<DimensionType, String> MAIN_FIELDS = new EnumMap<>(DimensionType.class);

    static {
        MAIN_FIELDS.put(DimensionType.ORG, "orgmem");
        MAIN_FIELDS.put(DimensionType.PERIOD, "periodmem");
        MAIN_FIELDS.put(DimensionType.SUBJECTS, "subjectmem");
        MAIN_FIELDS.put(DimensionType.CURRENCY, "currencymem");
    }

    @Override
    public List<DynamicObject> loadPlanData(ControlExcuteServiceLogParamDTO param, List<Long> periodIds) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("bodysys", "=", param.getSystemId()));
        filters.add(new QFilter("planstatus", "=", PLAN_EFFECTIVE));
        filters.add(new QFilter("reportplantype", "=", ReportPlanType.REPORTPLAN.getNumber()));
        // Periods are filtered by the list passed in, which is why the loop below skips the period
        // value carried by the parameter.
        filters.add(new QFilter(ENTRY + ".periodmem", "in", periodIds));
        for (Map.Entry<DimensionType, Long> dim : param.getDimensionValueMap().entrySet()) {
            // Dimension values not mapped here, such as detail dimensions, add no filter.
            if (MAIN_FIELDS.containsKey(dim.getKey()) && dim.getKey() != DimensionType.PERIOD) {
                filters.add(new QFilter(ENTRY + "." + MAIN_FIELDS.get(dim.getKey()), "=", dim.getValue()));
            }
        }
        String fields = MAIN_FIELDS.values().stream().map(field -> ENTRY + "." + field).collect(Collectors.joining(","));
        // Each row holds the report id and one matching main-dimension entry row's fields. It is
        // copied into an ArrayList so callers can change it.
        return new ArrayList<>(QueryServiceHelper.query("fpm_report", "id," + ENTRY + ".id," + fields + "," + ENTRY + ".planamt,"
                + ENTRY + ".lockamt," + ENTRY + ".realamt," + ENTRY + ".amountunit", filters.toArray(new QFilter[0])));
    }

    @Override
    public List<Long> loadControlPeriods(Long periodId, String periodControlStrategy) {
        if (periodId == null) {
            return Collections.emptyList();
        }
        DynamicObject period = BusinessDataServiceHelper.loadSingle(periodId, "fpm_member");
        // For any other strategy, or for a top-level period, only the period itself is controlled.
        if (!PeriodControlStrategyEnum.ACCUMULATE_CONTROL.getValue().equals(periodControlStrategy) || period.getDynamicObject("parent") == null) {
            return Collections.singletonList(periodId);
        }
        // Accumulate example: for the third month under a year, siblings starting on or before it
        // match, giving the first three months' ids. The query sets no sort order.
        QFilter filter = new QFilter("parent", "=", period.getDynamicObject("parent").getPkValue())
                .and(new QFilter("startdate", "<=", period.getDate("startdate")));
        return QueryServiceHelper.query("fpm_member", "id", new QFilter[]{filter}).stream().map(row -> row.getLong("id")).collect(Collectors.toList());
    }

    @Override
    public String mainField(DimensionAndDetailType type) {
        // ORG gives maindimentry.orgmem.
        return ENTRY + "." + MAIN_FIELDS.get(type.getDimensionType());
    }

    @Override
    public String detailField(DimensionAndDetailType type) {
        // Uses the detail dimension type's number when one is set, otherwise the dimension type's
        // number in lower case, prefixed with d_.
        return "d_" + (type.getDetailDimType() != null ? type.getDetailDimType().getNumber() : type.getDimensionType().getNumber().toLowerCase());
    }

    @Override
    public DynamicObject loadReport(Long reportId) {
        return BusinessDataServiceHelper.loadSingle(reportId, "fpm_report");
    }

    @Override
    public String loadDetailDimensionName(Object systemId, DetailDimType detailDimType) {
        QFilter filter = new QFilter("bodysys", "=", systemId).and(new QFilter("detaildimtype", "=", detailDimType.getNumber()));
        DynamicObject field = QueryServiceHelper.queryOne("fpm_detailplanfields", "name", new QFilter[]{filter});
        // Null when the system has no detail plan field of that type.
        return field == null ? null : field.getString("name");
    }
}
