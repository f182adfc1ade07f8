/*
 * Charts planned against executed amounts for each reporting period, filtered by body system,
 * report type, subject flow, currency and amount unit. initialize attaches list filters to the
 * lookup fields. On a new form, defaults are filled from the first authorized body system, and
 * each later change to another filter field redraws the chart unless the page-cache flag
 * BODY_SYS_CHANGE holds "Y". A redraw runs getQueryCondition, then queryData over published
 * fpm_report main-dimension rows, then convertDataSumList to roll organizations up to their root
 * members and resolve rolling detail periods, then summaryDataSum and formatData to build
 * index-aligned arrays for one line and two bar series. The nested QueryCondition, DataSum and
 * Period classes carry filter values, running totals and period keys between these steps.
 */
package kd.tmc.fpm.formplugin.index;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterField;
import kd.bos.exception.KDBizException;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.CustomChart;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.utils.DataSetUtil;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.enums.OrgReportTypeCycleEnum;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.common.utils.AmountUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 预算指标跟踪--计划执行趋势分析
 **/
public class PlanExecuteTrendAnalysisPlugin extends AbstractFormPlugin {
    /**
     * 体系
     */
    private static final String SELECT_BODY_SYS = "bodysys";
    /**
     * 报告类型
     */
    private static final String SELECT_REPORT_TYPE = "reporttype";

    /**
     * 编报主体
     */
    private static final String SELECT_REPORT_ORG = "reportorg";
    /**
     * 科目流向
     */
    private static final String SELECT_SUBJECT_FLOW = "subjectflow";
    /**
     * Lookup field for the currency dimension member. Its list is limited to the chosen body
     * system, and initValueByBodySys gives it a default.
     */
    private static final String SELECT_CURRENCY = "currency";
    /**
     * Amount-unit field, read through AmountUnit.getByNumber. It titles the y axis and is the unit
     * every DataSum converts its amounts into.
     */
    private static final String SELECT_AMT_UNIT = "amtunit";
    /**
     * 期间
     */
    private static final String PERIODS = "periods";
    /**
     * Keys of the map built by formatData and read back by initView. The three arrays stored under
     * them share one index per period.
     */
    private static final String PLAN_AMOUNTS = "planAmounts";
    private static final String ACT_AMOUNTS = "actAmounts";
    /**
     * Page-cache key of the flag checked in propertyChanged: while it is "Y", edits to the filter
     * fields do not query or redraw.
     */
    private static final String BODY_SYS_CHANGE = "BODY_SYS_CHANGE";
    /**
     * Control keys of the placeholder panel and the chart panel; initViewAndData toggles them so
     * that one is visible and the other hidden.
     */
    private static final String DEFAULT_PANEL = "defaultpanel";
    private static final String DATA_PANEL = "datapanel";
    private static Log LOGGER = LogFactory.getLog(PlanExecuteTrendAnalysisPlugin.class);


    /**
     * Registers the before-lookup listeners so each lookup list is filtered by the current body
     * system or by permission when it opens.
     */
    @Override
    public void initialize() {
        super.initialize();
        initF7();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Only the first authorized model id becomes the default body system. With an empty list,
        // no default is set and nothing is drawn.
        List<Long> authModelId = ModelHelper.getAuthModelId();
        if (authModelId.isEmpty()) {
            return;
        }
        Long bodySysId = authModelId.get(0);
        // 给体系设置默认值
        initValueByBodySys(bodySysId);
    }

    /**
     * 给体系相关默认值
     */
    private void initValueByBodySys(Long bodySysId) {
        // Sets "Y" first because the setValue calls below raise propertyChanged for report type
        // and currency, and each of those would otherwise start a query while the other fields are
        // still being filled.
        getPageCache().put(BODY_SYS_CHANGE, "Y");
        // The full body system is loaded because its report-type entry rows and its currency are
        // read below.
        DynamicObject bodySys = BusinessDataServiceHelper.loadSingle(bodySysId, "fpm_bodysysmanage");
        if (Objects.isNull(bodySys)) {
            return;
        }
        // 默认体系值
        getModel().setValue(SELECT_BODY_SYS, bodySys.getPkValue());
        // 取启用最高级别的报告类型作为初始值
        Optional<DynamicObject> reportType = bodySys.getDynamicObjectCollection("applyrereportentry").stream()
                .filter(item -> "enable".equals(item.getString("rereporttypestatus")))
                .map(item -> item.getDynamicObject("rerporttype"))
                .sorted(Comparator.comparing(item -> {
                    // Only entries with status "enable" are ranked, and findFirst takes the lowest
                    // score. For example, with a yearly (5) and a monthly (0) type enabled, the
                    // monthly one becomes the default.
                    String orgreportcycle = item.getString("orgreportcycle");
                    return getReportTypeScore(orgreportcycle);
                }))
                .findFirst();
        // With no enabled report type, setValue is not called and the field keeps whatever it
        // held.
        if (reportType.isPresent()) {
            getModel().setValue(SELECT_REPORT_TYPE, reportType.get().getPkValue());
        }

        // 给默认币别，与体系本位币同名的或者第一个
        DynamicObject targetCurrency = QueryServiceHelper.queryOne("fpm_member", "id", new QFilter[]{
                new QFilter("sourceid", "=", bodySys.getDynamicObject("currency").getPkValue()),
                new QFilter("dimtype", "=", DimensionType.CURRENCY.getNumber()),
                new QFilter("bodysystem", "=", bodySys.getPkValue())
        });
        // The preferred currency is the currency member whose sourceid is the body system's own
        // currency. Failing that, the first currency member of the body system in load order is
        // used. With no currency member at all, the field is left unchanged.
        if (Objects.isNull(targetCurrency)) {
            // 给第一个
            QFilter filter = new QFilter("bodysystem", "=", bodySys.getPkValue())
                    .and("dimtype", "=", DimensionType.CURRENCY.getNumber());
            DynamicObject[] dynamicObjects = TmcDataServiceHelper.load("fpm_member", "id", new QFilter[]{filter});
            if (Objects.nonNull(dynamicObjects) && dynamicObjects.length >= 1) {
                getModel().setValue(SELECT_CURRENCY, dynamicObjects[0].getPkValue());
            }
        } else {
            getModel().setValue(SELECT_CURRENCY, targetCurrency.getLong("id"));
        }
        // The flag returns to "N" before the organization is cleared, so later edits redraw again.
        // The explicit initViewAndData then draws with the new defaults, and an empty organization
        // stands for every permitted organization (see getQueryCondition).
        getPageCache().put(BODY_SYS_CHANGE, "N");
        getModel().setValue(SELECT_REPORT_ORG, null);
        initViewAndData();
    }

    /**
     * Each lookup gets its own listener. All except the body-system lookup refuse to open until a
     * body system is chosen.
     */
    private void initF7() {
        initBodySys();
        initReportType();
        initReportOrg();
        initCurrency();
    }

    private void initCurrency() {
        BasedataEdit currencyEdit = (BasedataEdit) this.getControl(SELECT_CURRENCY);
        // Cancels the lookup and shows a tip when no body system is set; otherwise only currency
        // members of that body system are listed.
        currencyEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodySystem = this.getModel().getDataEntity().getDynamicObject(SELECT_BODY_SYS);
            if (Objects.isNull(bodySystem)) {
                showBodySysNotify();
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            QFilter filter = new QFilter("bodysystem", "=", bodySystem.getPkValue());
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });

    }

    private void initReportOrg() {
        BasedataEdit orgEdit = (BasedataEdit) this.getControl(SELECT_REPORT_ORG);
        orgEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodySystem = this.getModel().getDataEntity().getDynamicObject(SELECT_BODY_SYS);
            if (Objects.isNull(bodySystem)) {
                showBodySysNotify();
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // Same body-system restriction as the currency lookup, narrowed further by the
            // organization permission filter from ModelHelper.
            QFilter filter = new QFilter("bodysystem", "=", bodySystem.getPkValue());
            filter.and(ModelHelper.getOrgAuthQFilter());
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });
    }

    private void initReportType() {
        BasedataEdit reportType = (BasedataEdit) this.getControl(SELECT_REPORT_TYPE);
        reportType.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject bodySys = this.getModel().getDataEntity().getDynamicObject(SELECT_BODY_SYS);
            if (Objects.isNull(bodySys)) {
                showBodySysNotify();
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // The body system is reloaded so that its applyrereportentry rows can be read; the
            // object held by the form is only used for its pk.
            bodySys = TmcDataServiceHelper.loadSingle(bodySys.getPkValue(), "fpm_bodysysmanage");
            DynamicObjectCollection dynamicObjectCollection = bodySys.getDynamicObjectCollection("applyrereportentry");
            List<Object> objectList = dynamicObjectCollection.stream()
                    .filter(dynamicObject -> StringUtils.equals("enable", dynamicObject.getString("rereporttypestatus")))
                    .map(dynamicObject -> dynamicObject.getDynamicObject("rerporttype"))
                    .sorted(Comparator.comparing(dy -> getReportTypeScore(dy.getString("orgreportcycle"))))
                    .map(DataEntityBase::getPkValue).collect(Collectors.toList());

            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Lists only report types enabled on this body system that also carry their own enable
            // flag "1". The score sort above does not affect an "in" filter.
            QFilter qFilter = new QFilter("id", "in", objectList).and(new QFilter("enable", "=", "1"));
            showParameter.getListFilterParameter().setFilter(qFilter);
        });

    }

    /**
     * Shared tip for the dependent lookups, loaded from the resource bundle under key
     * PlanExecuteTrendAnalysisPlugin_1.
     */
    private void showBodySysNotify() {
        this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u4f53\u7cfb\u3002", "PlanExecuteTrendAnalysisPlugin_1", "tmc-fpm-formplugin"));
    }

    /**
     * 报告类型分数
     *
     * @param reportCycle
     * @return
     */
    private int getReportTypeScore(String reportCycle) {
        // Sort key for a report cycle: month 0, week 1, day 2, quarter 3, half-year 4, year 5, and
        // any other value, ten-day included, 6. The default report type and the report-type lookup
        // both sort ascending by it.
        if (Objects.equals(OrgReportTypeCycleEnum.MONTH.getValue(), reportCycle)) {
            return 0;
        } else if (Objects.equals(OrgReportTypeCycleEnum.WEEK.getValue(), reportCycle)) {
            return 1;
        } else if (Objects.equals(OrgReportTypeCycleEnum.DAY.getValue(), reportCycle)) {
            return 2;
        } else if (Objects.equals(OrgReportTypeCycleEnum.QUARTER.getValue(), reportCycle)) {
            return 3;
        } else if (Objects.equals(OrgReportTypeCycleEnum.HALFYEAR.getValue(), reportCycle)) {
            return 4;
        } else if (Objects.equals(OrgReportTypeCycleEnum.YEAR.getValue(), reportCycle)) {
            return 5;
        } else {
            return 6;
        }
    }

    private void initBodySys() {
        BasedataEdit bodySystemEdit = (BasedataEdit) this.getControl(SELECT_BODY_SYS);
        bodySystemEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // The body-system lookup is limited by the model permission filter only, with no
            // dependency on other fields.
            showParameter.getListFilterParameter().setFilter(ModelHelper.getModelAuthQFilter());
            showParameter.setShowTitle(false);
        });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // A new body system re-runs the defaults and redraws, and clearing it does nothing here.
        // The other filter fields redraw directly unless initValueByBodySys currently holds the
        // flag at "Y".
        String name = e.getProperty().getName();
        switch (name) {
            case SELECT_BODY_SYS:
                ChangeData[] changeSet = e.getChangeSet();
                if (Objects.isNull(changeSet) || changeSet.length == 0) {
                    return;
                }
                // Only the first change entry is read; its new value is the selected body system
                // object, whose id is passed on.
                ChangeData changeData = changeSet[0];
                Object newValue = changeData.getNewValue();
                if (Objects.isNull(newValue)) {
                    return;
                }
                initValueByBodySys(((DynamicObject) newValue).getLong("id"));
                break;
            case SELECT_REPORT_TYPE:
            case SELECT_REPORT_ORG:
            case SELECT_SUBJECT_FLOW:
            case SELECT_CURRENCY:
            case SELECT_AMT_UNIT:
                if (Objects.equals(getPageCache().get(BODY_SYS_CHANGE), "Y")) {
                    return;
                }
                initViewAndData();
                break;
            default:
                break;
        }
    }

    /**
     * Shows the chart panel first and falls back to the placeholder when a required filter is
     * missing, so no query runs on incomplete input.
     */
    private void initViewAndData() {
        getView().setVisible(Boolean.FALSE, DEFAULT_PANEL);
        getView().setVisible(Boolean.TRUE, DATA_PANEL);
        if (!validateSearchParam()) {
            getView().setVisible(Boolean.TRUE, DEFAULT_PANEL);
            getView().setVisible(Boolean.FALSE, DATA_PANEL);
            return;
        }
        initView();
    }

    /**
     * convertDataSumList reads the whole dataset before it is closed here. The per-key sums are
     * logged before they are merged per period.
     */
    private Map<String, Object> queryDataAndFormat() {
        QueryCondition queryCondition = getQueryCondition();
        DataSet dataSet = queryData(queryCondition);
        List<DataSum> dataSums = convertDataSumList(dataSet, queryCondition);
        DataSetUtil.closeDataSet(dataSet);
        LOGGER.info("\u67e5\u8be2\u7ed3\u679c:{}", dataSums);
        List<DataSum> dataSumList = summaryDataSum(dataSums);
        return formatData(dataSumList, queryCondition.getPeriodList());
    }

    private DataSet queryData(QueryCondition queryCondition) {
        List<QFilter> qFilterList = new ArrayList<>(10);
        convertToFilter(qFilterList, queryCondition);
        LOGGER.info("\u67e5\u8be2\u6761\u4ef6:{}", queryCondition);
        LOGGER.info("\u8fc7\u6ee4\u6761\u4ef6\uff1a{}", qFilterList);
        // Requests every main-dimension entry column that the filter-field metadata of fpm_report
        // exposes, plus the entry id and report id. convertDataSumList and getAllReportPeriodMap
        // read their maindimentry columns from these rows.
        Set<String> entryPropertySet = getEntryPropertyS("fpm_report", "maindimentry");
        String idProp = String.join(".", "maindimentry", "id");
        entryPropertySet.add(idProp);
        entryPropertySet.add("id");
        // No order-by is given, which the later steps tolerate because they group by key and
        // formatData reorders by period.
        DataSet mainEntryDataSet = QueryServiceHelper.queryDataSet("PlanExecuteTrendAnalysisPlugin.queryMainData",
                "fpm_report", String.join(",", entryPropertySet), qFilterList.toArray(new QFilter[0]), "");
        return mainEntryDataSet;
    }

    /**
     * 格式化
     */
    private Map<String, Object> formatData(List<DataSum> summaryDataSumList, List<Period> periodList) {
        // Builds three arrays indexed like periodList, so the x-axis categories line up with both
        // amount series. A period without a sum gets zero: with 12 periods and sums for only 3,
        // nine slots hold BigDecimal.ZERO. The id-keyed map cannot meet a duplicate key because
        // summaryDataSum leaves one sum per period.
        int number = periodList.size();
        Map<Long, DataSum> periodDataSumMap = summaryDataSumList.stream()
                .collect(Collectors.toMap(dataSum1 -> dataSum1.getPeriod().getId(), Function.identity()));

        String[] periods = new String[number];
        Number[] planAmounts = new Number[number];
        Number[] actAmounts = new Number[number];
        for (int i = 0; i < periodList.size(); i++) {
            Period period = periodList.get(i);
            DataSum dataSum = periodDataSumMap.get(period.getId());
            periods[i] = period.getName();
            planAmounts[i] = BigDecimal.ZERO;
            actAmounts[i] = BigDecimal.ZERO;
            if (dataSum != null) {
                planAmounts[i] = dataSum.getPlanAmt();
                actAmounts[i] = dataSum.getActAmt();
            }
        }

        Map<String, Object> objectMap = new HashMap<>(8);
        objectMap.put(PERIODS, periods);
        objectMap.put(PLAN_AMOUNTS, planAmounts);
        objectMap.put(ACT_AMOUNTS, actAmounts);
        return objectMap;
    }

    /**
     * 按期间进行汇总
     *
     * @param sumList
     * @return
     */
    private List<DataSum> summaryDataSum(List<DataSum> sumList) {
        // Collapses all sums of one period, across organizations and subjects, into the first sum
        // of its group, mutating it in place. Each DataSum was built with the query's unit, so the
        // unit passed to the add methods matches and no conversion occurs. Output order follows
        // the grouping map; formatData restores period order.
        Map<Period, List<DataSum>> groupByPeriod = sumList.stream().collect(Collectors.groupingBy(DataSum::getPeriod));
        List<DataSum> summaryDataSumList = new ArrayList<>(groupByPeriod.size());
        for (Map.Entry<Period, List<DataSum>> entry : groupByPeriod.entrySet()) {
            List<DataSum> dataSumList = entry.getValue();
            if (CollectionUtils.isEmpty(dataSumList)) {
                continue;
            }

            DataSum dataSum = dataSumList.get(0);
            for (DataSum data : dataSumList) {
                // Identity check skips the accumulator itself so its own amounts are not added
                // twice.
                if (data == dataSum) {
                    continue;
                }
                dataSum.addPlanAmt(data.getPlanAmt(), data.getAmountUnit());
                dataSum.addActAmt(data.getActAmt(), data.getAmountUnit());
            }
            summaryDataSumList.add(dataSum);
        }
        return summaryDataSumList;
    }

    /**
     * @param reportDataDataSet 报告数据数据集
     * @param queryCondition    查询条件
     * @return
     */
    private List<DataSum> convertDataSumList(DataSet reportDataDataSet, QueryCondition queryCondition) {
        // Accumulates one DataSum per root organization, subject, reporting period and detail
        // period, then decides under which period each sum is charted. Rows whose detail period
        // equals their reporting period are plain data. Rows where they differ are rolling figures
        // for another period and are kept only when that period has no plain data.
        List<Period> periodList = queryCondition.getPeriodList();
        Map<Long, Period> periodMap = periodList.stream().collect(Collectors.toMap(Period::getId, Function.identity()));

        // 所有的编报主体org--top
        Map<Long, Long> orgAllChildWithTopMap = getDimMemberTopMap(DimensionType.ORG, true, true);
        // 期间所有的子孙--top
        Map<Long, Long> reportPeriodMap = getAllReportPeriodMap(reportDataDataSet);
        Map<String, DataSum> dataSumMap = new HashMap<>(16);
        // This loop consumes the dataset through hasNext and next, which is why the parent lookup
        // above runs first on a copy.
        while (reportDataDataSet.hasNext()) {
            Row row = reportDataDataSet.next();
            Long reportOrgId = row.getLong(String.join(".", "maindimentry", "orgmem"));
            Long topSubjectId = row.getLong(String.join(".", "maindimentry", "subjectmem"));
            Long topReportOrgId = orgAllChildWithTopMap.get(reportOrgId);
            // Each reporting organization must resolve to a root member through
            // getDimMemberTopMap. An unmapped one aborts the whole chart with a KDBizException
            // carrying its id.
            if (EmptyUtil.isEmpty(topReportOrgId)) {
                throw new KDBizException(ResManager.loadKDString("\u7f16\u62a5\u4e3b\u4f53\uff1a\u3010%1$s\u3011\uff0c\u9876\u7ea7\u7f16\u62a5\u4e3b\u4f53id\u4e3a\u7a7a", "PlanExecuteTrendAnalysisPlugin_5", "tmc-fpm-formplugin", reportOrgId));
            }
            // 编报期间
            Long reportPeriodId = row.getLong(String.join(".", "maindimentry", "entryreportperiod"));
            // 明细期间
            Long reportDetailId = row.getLong(String.join(".", "maindimentry", "periodmem"));
            // A differing detail period takes one of three routes. If its parent is the reporting
            // period itself, the row is skipped. If it lies outside the queried periods, its
            // parent stands in for it, and the row is skipped if the parent is not queried either.
            // For example, reporting M5 with a child member of M5 is skipped, while reporting M5
            // with detail M6 is kept as rolling data for M6.
            if (!Objects.equals(reportDetailId, reportPeriodId)) {
                Long parentId = reportPeriodMap.get(reportDetailId);
                if (Objects.equals(parentId, reportPeriodId)) {
                    LOGGER.info("\u660e\u7ec6\u671f\u95f4:{},\u5c5e\u4e8e\u7f16\u62a5\u671f\u95f4:{}", reportDetailId, reportPeriodId);
                    continue;
                }
                if (periodMap.get(reportDetailId) == null) {
                    reportDetailId = parentId;
                    if (periodMap.get(reportDetailId) == null) {
                        LOGGER.info("\u671f\u95f4\uff1a{},\u4e0d\u5728\u67e5\u8be2\u671f\u95f4\u8303\u56f4\u5185", reportDetailId);
                        continue;
                    }
                }
            }

            // Including both period ids keeps the same organization and subject apart per
            // reporting and detail period. A row for M5/M5 and one for M5/M6 therefore land in
            // different sums.
            String key = String.join("_", topReportOrgId.toString(), topSubjectId.toString(),
                    reportPeriodId.toString(), reportDetailId.toString());
            Period detailPeriod = periodMap.get(reportDetailId);
            // A new sum starts at zero in the query's unit. Each row's plan and executed amounts
            // are converted from the row's own amountunit before being added.
            DataSum dataSum = dataSumMap.computeIfAbsent(key, k -> {
                Period period = periodMap.get(reportPeriodId);
                return new DataSum(topReportOrgId, topSubjectId, queryCondition.getCurrencyId(), period, detailPeriod,
                        queryCondition.getAmountUnit());
            });

            BigDecimal planAmt = row.getBigDecimal(String.join(".", "maindimentry", "planamt"));
            String amountUnitStr = row.getString(String.join(".", "maindimentry", "amountunit"));
            AmountUnit amountUnit = AmountUnit.getByNumber(amountUnitStr);
            dataSum.addPlanAmt(planAmt, amountUnit);
            BigDecimal actAmt = row.getBigDecimal(String.join(".", "maindimentry", "realamt"));
            dataSum.addActAmt(actAmt, amountUnit);
        }

        //切割成滚动&非滚动数据
        //滚动数据封装成map,key为明细期间,value 为 编报期间与明细期间不同的所有数据
        Map<Period, List<DataSum>> rollingByDetailPeriod = dataSumMap.entrySet().stream()
                .map(Map.Entry::getValue).filter(dataSum -> {
                    //移除非滚动
                    return !Objects.equals(dataSum.getPeriod(), dataSum.getDetailPeriod());
                }).collect(Collectors.groupingBy(DataSum::getDetailPeriod));

        // Period equality is by id. Sums whose two periods match stay as plain data; the others
        // were grouped above by detail period as rolling data.
        List<DataSum> dataSumList = dataSumMap.entrySet().stream()
                .map(Map.Entry::getValue).filter(dataSum -> {
                    //移除滚动
                    return Objects.equals(dataSum.getPeriod(), dataSum.getDetailPeriod());
                }).collect(Collectors.toList());
        // Detail periods already covered by plain data; rolling data for these periods is ignored
        // in the loop below.
        Set<Period> detailPeriodSet = dataSumList.stream().map(DataSum::getDetailPeriod)
                .collect(Collectors.toSet());

        // For each detail period with only rolling data, the latest reporting period wins.
        // Example: detail M6 has rolling sums from M4 for org A and from M5 for orgs A and B,
        // which sort to M4, M5, M5. The last M5 sum becomes final, the other M5 sum is merged into
        // it, and the M4 sum is dropped.
        for (Map.Entry<Period, List<DataSum>> entry : rollingByDetailPeriod.entrySet()) {
            Period detailPeriod = entry.getKey();
            if (detailPeriodSet.contains(detailPeriod)) {
                LOGGER.info("\u671f\u95f4:{},\u7f16\u5236\u4e86\u671f\u95f4\u81ea\u8eab\u7684\u6570\u636e\uff0c\u5ffd\u7565\u5386\u53f2\u6240\u6709\u7684\u6eda\u52a8\u6570\u636e", detailPeriod.getName());
                continue;
            }
            List<DataSum> value = entry.getValue();
            List<DataSum> sumList = value.stream()
                    .sorted(Comparator.comparing(dataSum -> dataSum.getPeriod().getStartDate()))
                    .collect(Collectors.toList());
            // The list is never empty, because groupingBy only creates a group for an existing
            // member.
            DataSum finalDataSum = sumList.get(sumList.size() - 1);
            //合并该期间最新的滚动数据
            for (DataSum dataSum : sumList) {
                if (dataSum == finalDataSum) {
                    continue;
                }
                //期间相等，则更新数据
                if (Objects.equals(dataSum.getPeriod(), finalDataSum.getPeriod())) {
                    finalDataSum.addPlanAmt(dataSum.getPlanAmt(), dataSum.getAmountUnit());
                    finalDataSum.addActAmt(dataSum.getActAmt(), dataSum.getAmountUnit());
                }
            }
            // Relabelled with its detail period so that summaryDataSum totals it under the period
            // it belongs to.
            finalDataSum.setPeriod(finalDataSum.getDetailPeriod());
            dataSumList.add(finalDataSum);
        }
        return dataSumList;
    }

    // 查出所有的期间子期间
    private Map<Long, Long> getAllReportPeriodMap(DataSet reportDataDataSet) {
        // Maps each periodmem id found in the rows to its parent member id from fpm_member. The
        // scan runs on a copy, which is then closed, so the original rows remain for
        // convertDataSumList.
        DataSet copy = reportDataDataSet.copy();
        Set<Long> periodIds = new HashSet<>(32);
        while (copy.hasNext()) {
            Row next = copy.next();
            Long reportDetailId = next.getLong(String.join(".", "maindimentry", "periodmem"));
            periodIds.add(reportDetailId);
        }
        DataSetUtil.closeDataSet(copy);
        String selectFields = String.join(",", "id", "parent");
        DynamicObjectCollection reportPeriodColl = QueryServiceHelper.query("fpm_member", selectFields, new QFilter[]{new QFilter("id", "in", periodIds)});
        return reportPeriodColl.stream()
                .collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"),
                        dynamicObject -> dynamicObject.getLong("parent")));

    }


    /**
     * Adds one filter per condition: body system, optional reporting organizations, reporting
     * period within the computed period list, main-dimension currency, subject among the top
     * subjects of the chosen flow, and plan status "B".
     */
    private void convertToFilter(List<QFilter> qFilterList, QueryCondition queryCondition) {
        Long systemId = queryCondition.getSystemId();
        // 体系
        qFilterList.add(new QFilter(SELECT_BODY_SYS, "=", systemId));
        // 编制主体
        Set<Long> reportOrgIds = queryCondition.getReportOrgIds();
        // getQueryCondition always replaces the organization set, so this filter is left out only
        // when no permitted organization was found.
        if (CollectionUtils.isNotEmpty(reportOrgIds)) {
            qFilterList.add(new QFilter(String.join(".", SELECT_REPORT_ORG, "id"), "in", reportOrgIds));
        }
        // 期间
        Set<Long> reportPeriodIds = queryCondition.getPeriodList().stream()
                .map(Period::getId).collect(Collectors.toSet());
        qFilterList.add(new QFilter(String.join(".", "reportperiod", "id"), "in", reportPeriodIds));
        // 币别
        qFilterList.add(new QFilter(String.join(".", "maindimentry", "currencymem", "id"), "=", queryCondition.getCurrencyId()));
        // 科目流向
        String subjectFlow = queryCondition.getSubjectFlow();
        Set<Long> topSubjectIdByFlow = getTopSubjectIdByFlow(subjectFlow);
        qFilterList.add(new QFilter(String.join(".", "maindimentry", "subjectmem", "id"), "in", topSubjectIdByFlow));

        // 发布状态为已发布
        qFilterList.add(new QFilter("planstatus", "=", "B"));
    }

    /**
     * Returns the highest subjects whose flow equals the chosen one: a root with that flow, or a
     * non-root with that flow whose parent is not already inside a matching branch. flowSubjectIds
     * records every member inside a matching branch, so descendants are recognized. Example: root
     * A matches, so A1 under A is only recorded; root B does not match but B1 under it does,
     * giving A and B1.
     */
    private Set<Long> getTopSubjectIdByFlow(String subjectFlow) {
        Set<Long> topFlowSubjectIdSet = new HashSet<>(16);
        List<DynamicObject> dimensionMember = getDimensionMember(DimensionType.SUBJECTS, "flow", "name");
        Set<Long> flowSubjectIds = new HashSet<>(dimensionMember.size());
        for (DynamicObject dynamicObject : dimensionMember) {
            DynamicObject parent = dynamicObject.getDynamicObject("parent");
            Long id = dynamicObject.getLong("id");
            String flow = dynamicObject.getString("flow");
            String subjectName = dynamicObject.getString("name");
            if (parent == null) {
                // 顶级科目：返回流向与筛选条件一致的一级科目
                if (Objects.equals(flow, subjectFlow)) {
                    LOGGER.info("\u9876\u7ea7\u79d1\u76ee\uff1a{}\uff0c\u6d41\u5411\uff1a{}\u8ddf\u6761\u4ef6\u6d41\u5411:{}\u4e00\u81f4", subjectName, flow, subjectFlow);
                    topFlowSubjectIdSet.add(id);
                    flowSubjectIds.add(id);
                } else {
                    LOGGER.info("\u9876\u7ea7\u79d1\u76ee\uff1a{}\uff0c\u6d41\u5411\uff1a{}\u8ddf\u6761\u4ef6\u6d41\u5411:{}\u4e0d\u4e00\u81f4", subjectName, flow, subjectFlow);
                }
                continue;
            } else {
                Long parentId = (Long) parent.getPkValue();
                // A member below a matching branch never becomes a top subject, whatever its own
                // flow is.
                if (flowSubjectIds.contains(parentId)) {
                    flowSubjectIds.add(id);
                    LOGGER.info("\u79d1\u76ee\uff1a{},\u5df2\u627e\u5230\u6d41\u5411\uff1a{}\u7684\u4e0a\u7ea7\u79d1\u76ee\uff1a{},\u6240\u6709\u5bf9\u5e94\u6d41\u5411\u7684\u4e0a\u7ea7\u79d1\u76ee:{}", subjectName, flow,
                            parent.getString("name"), flowSubjectIds);
                } else {
                    if (Objects.equals(flow, subjectFlow)) {
                        LOGGER.info("\u79d1\u76ee\uff1a{}\u4e3a\u6d41\u5411\uff1a{}\u7684\u9876\u7ea7\u79d1\u76ee", subjectName, subjectFlow);
                        topFlowSubjectIdSet.add(id);
                        flowSubjectIds.add(id);
                    }
                }
            }
        }
        return topFlowSubjectIdSet;
    }


    /**
     * Maps dimension members to the id of their root. With needTop, roots map to themselves.
     * Non-leaf members inherit the root already recorded for their parent, and leaves join their
     * root's leaf set through the parent. Example with both flags true: root R, non-leaf N under R
     * and leaf L under N give R to R, N to R and L to R.
     */
    private Map<Long, Long> getDimMemberTopMap(DimensionType dimensionType, boolean needAllChild, boolean needTop) {
        List<DynamicObject> objectList = getDimensionMember(dimensionType);
        // 顶级节点与其叶子节点分组
        Map<Long, Set<Long>> topWithLeafChildMap = new HashMap<>(16);
        // 不是叶子节点的子孙节点
        Map<Long, Long> notLeafChildWithTopMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : objectList) {
            DynamicObject parent = dynamicObject.getDynamicObject("parent");
            Long id = dynamicObject.getLong("id");
            if (EmptyUtil.isEmpty(parent)) {
                topWithLeafChildMap.computeIfAbsent(id, key -> new HashSet<>(64));
                if (needTop) {
                    notLeafChildWithTopMap.put(id, id);
                }
                continue;
            }
            Long parentId = (Long) parent.getPkValue();
            boolean isLeaf = dynamicObject.getBoolean("isleaf");
            if (isLeaf) {
                Set<Long> leafChildSet = topWithLeafChildMap.get(parentId);
                if (leafChildSet == null) {
                    //找不到直接父节点，判断是否为非叶子节点的孙子节点
                    Long topId = notLeafChildWithTopMap.get(parentId);
                    leafChildSet = topWithLeafChildMap.get(topId);
                    if (leafChildSet != null) {
                        leafChildSet.add(id);
                    }
                } else {
                    leafChildSet.add(id);
                }
            } else {
                // 非叶子节点
                Long topId = notLeafChildWithTopMap.get(parentId);
                // Without needTop, roots are absent from this map, so a child of a root lands here
                // and records its parent directly as its root.
                if (EmptyUtil.isEmpty(topId)) {
                    notLeafChildWithTopMap.put(id, parentId);
                } else {
                    notLeafChildWithTopMap.put(id, topId);
                }
            }
        }

        Map<Long, Long> leafChildWithTopMap = new HashMap<>(128);
        for (Map.Entry<Long, Set<Long>> entry : topWithLeafChildMap.entrySet()) {
            for (Long leafChild : entry.getValue()) {
                leafChildWithTopMap.put(leafChild, entry.getKey());
            }

        }
        if (needAllChild) {
            // With needAllChild, non-leaf members (and roots, when needTop is set) are added, so
            // lookups such as the reporting organization in convertDataSumList also resolve for
            // non-leaf members.
            leafChildWithTopMap.putAll(notLeafChildWithTopMap);
        }
        return leafChildWithTopMap;
    }

    private List<DynamicObject> getDimensionMember(DimensionType dimensionType, String... extendSelectFields) {
        // The body system must already be set, since its pk is read without a check. Callers run
        // only after validateSearchParam.
        Object pkValue = getModel().getDataEntity().getDynamicObject(SELECT_BODY_SYS).getPkValue();
        QFilter qFilter = new QFilter("dimtype", "=", dimensionType.getNumber()).
                and("bodysystem", "=", pkValue);
        String selectFields = String.join(",", "id", "parent", "isleaf", "level");
        if (extendSelectFields != null && extendSelectFields.length != 0) {
            String join = String.join(",", extendSelectFields);
            selectFields = String.join(",", selectFields, join);
        }
        DynamicObject[] dynamicObjects = TmcDataServiceHelper.load("fpm_member",
                selectFields, new QFilter[]{qFilter});
        List<DynamicObject> objectList = Arrays.stream(dynamicObjects)
                .sorted(Comparator.comparing(dy -> dy.getInt("level"))).collect(Collectors.toList());
        return objectList;
    }

    /**
     * Collects selectable paths of one entry from the entity's filter-field metadata. A dotted
     * field name is cut to its first segment, so a field named orgmem.name under maindimentry
     * yields maindimentry.orgmem. The set removes repeats.
     */
    private Set<String> getEntryPropertyS(String entryName, String entry) {
        Set<String> dateFields = new HashSet<>();
        MainEntityType transEntityType = EntityMetadataCache.getDataEntityType(entryName);
        List<FilterField> transFields = new EntityTypeUtil().getFilterFields(transEntityType);
        for (FilterField transField : transFields) {
            if (transField.getFullFieldName().startsWith(entry)) {
                String fieldName = transField.getFieldName();
                dateFields.add(String.format("%s.%s", entry, fieldName.contains(".") ? fieldName.substring(0, fieldName.indexOf(".")) : fieldName));
            }
        }
        return dateFields;
    }

    private void initView() {
        // Queries and draws: a category x axis of period names, a value y axis titled with the
        // unit name, a smoothed plan line, and plan and executed bars over the same arrays.
        // bindData is called after every series is configured.
        CustomChart chart = (CustomChart) this.getControl("chart");
        // 设置图名称
        chart.setName(new LocaleString(ResManager.loadKDString("\u8ba1\u5212\u6267\u884c\u4e0e\u8d8b\u52bf\u5206\u6790", "PlanExecuteTrendAnalysisPlugin_2", "tmc-fpm-formplugin")));
        // 设置是否显示图例
        chart.setShowLegend(true);
        // 设置图例水平、垂直对齐方式，这里是图例在右侧顶部
        chart.setLegendAlign(XAlign.right, YAlign.top);
        // 设置是否显示标题
        chart.setShowTitle(false);
        // The unit is read from the model again to title the y axis. getQueryCondition reads the
        // same field as the conversion target.
        String amtUnit = getModel().getDataEntity().getString(SELECT_AMT_UNIT);
        AmountUnit amountUnit = AmountUnit.getByNumber(amtUnit);

        // 创建一个x轴
        Axis xAxis = chart.createXAxis("", AxisType.category);
        // 创建一个y轴
        chart.createYAxis(amountUnit.getName(), AxisType.value);

        Map<String, Object> dataMap = queryDataAndFormat();
        // 获取x轴数据，并绑定到x轴上
        xAxis.setCategorys((String[]) dataMap.get(PERIODS));
        // 创建一个线形系列，并设置它的名称
        LineSeries line = chart.createLineSeries(ResManager.loadKDString("\u8ba1\u5212\u989d\u5ea6", "PlanExecuteTrendAnalysisPlugin_3", "tmc-fpm-formplugin"));
        // 设置线图颜色
        line.setLineColor("#63CBDB");
        // 设置坐标点颜色
        line.setItemColor("#63CBDB");

        line.setSmooth(true);
        // 绑定线图Y坐标数据
        line.setData((Number[]) dataMap.get(PLAN_AMOUNTS));
        // Sets lineStyle as a raw property map: a dashed stroke in the series color at 0.3
        // opacity.
        Map<String, Object> lineStyle = new HashMap<>();
        lineStyle.put("type", "dashed");
        lineStyle.put("color", "#63CBDB");
        lineStyle.put("opacity", "0.3");

        line.setPropValue("lineStyle", lineStyle);

        // Plan amounts appear twice, as the line and as this bar, both labelled with the same
        // resource key.
        BarSeries planAmtBar = chart.createBarSeries(ResManager.loadKDString("\u8ba1\u5212\u989d\u5ea6", "PlanExecuteTrendAnalysisPlugin_3", "tmc-fpm-formplugin"));
        planAmtBar.setData((Number[]) dataMap.get(PLAN_AMOUNTS));
        planAmtBar.setColor("#63CBDB");

        BarSeries actAmtBar = chart.createBarSeries(ResManager.loadKDString("\u5df2\u6267\u884c\u989d\u5ea6", "PlanExecuteTrendAnalysisPlugin_4", "tmc-fpm-formplugin"));
        actAmtBar.setData((Number[]) dataMap.get(ACT_AMOUNTS));
        actAmtBar.setColor("#68A4FF");

        chart.setShowTooltip(true);

        chart.setLegendPropValue("left", "center");
        chart.setLegendPropValue("top", 0);

        chart.setMargin(Position.top, "34");
        // 把数据绑定到画布上
        chart.bindData(null);
    }

    private boolean validateSearchParam() {
        // The reporting organization is not required, because an empty selection means every
        // permitted organization.
        return Objects.nonNull(getModel().getValue(SELECT_BODY_SYS)) && Objects.nonNull(getModel().getValue(SELECT_REPORT_TYPE))
                && Objects.nonNull(getModel().getValue(SELECT_SUBJECT_FLOW)) && Objects.nonNull(getModel().getValue(SELECT_CURRENCY))
                && Objects.nonNull(getModel().getValue(SELECT_AMT_UNIT));
    }


    /**
     * 从当前开始，根据报告类型从后向前取若干期，按起始日期升序排列
     *
     * @return 报告期列表
     */
    private List<Period> getReportPeriodListByReportTypeFromCurrent() {
        // Loads period members of the report type's cycle that either start at or after the
        // look-back date and end before now, or contain now. The list is sorted by start date and
        // keeps only the last count entries. Example: a monthly cycle gives a 12-month look-back
        // and count 12; if 14 periods match, the two earliest are dropped. Without a body system
        // or report type the result is empty.
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject bodySys = dataEntity.getDynamicObject(SELECT_BODY_SYS);
        DynamicObject reportType = dataEntity.getDynamicObject(SELECT_REPORT_TYPE);
        if (!Objects.isNull(bodySys) && !Objects.isNull(reportType)) {
            reportType = TmcDataServiceHelper.loadSingle(reportType.getPkValue(), "fpm_orgreporttype");
            String reportCycle = reportType.getString("orgreportcycle");
            Date date = new Date();
            AtomicInteger count = new AtomicInteger(0);
            // count works as an out-parameter: getPervEndDate stores in it how many periods to
            // keep, alongside the returned look-back date.
            Date prevEndDate = getPervEndDate(date, reportCycle, count);
            int periodCount = count.get();
            QFilter qFilter = new QFilter("bodysystem", "=", bodySys.getPkValue())
                    .and("reporttype", "=", reportType.getPkValue())
                    // 期间类型等于报告类型
                    .and("periodtype", "=", reportCycle)
                    // 当前期间起始日期在前N个对应单位内
                    .and(new QFilter("startdate", ">=", prevEndDate)
                            .and("enddate", "<", date)
                            .or(new QFilter("startdate", "<=", date)
                                    // 是当前期间
                                    .and("enddate", ">=", date)));
            DynamicObject[] load = TmcDataServiceHelper.load("fpm_member", String.join(",", "id", "startdate",
                    "name"), new QFilter[]{qFilter});
            List<Period> periodList = Arrays.stream(load).sorted(Comparator.comparing(d -> d.getDate("startdate")))
                    .map(dynamicObject -> new Period((Long) dynamicObject.getPkValue(), dynamicObject.getDate("startdate"),
                            dynamicObject.getString("name"))).collect(Collectors.toList());

            // 删除多余的期间
            for (int i = 0; i < periodList.size() - periodCount; i++) {
                periodList.set(i, null);
            }
            return periodList.stream().filter(Objects::nonNull).collect(Collectors.toList());
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * 查询条件封装
     *
     * @return
     */
    private QueryCondition getQueryCondition() {
        // Body system, report type and currency are dereferenced without checks. This method is
        // reached only after validateSearchParam has seen them set.
        QueryCondition queryCondition = new QueryCondition();
        DynamicObject dataEntity = getModel().getDataEntity();
        // 体系
        queryCondition.setSystemId((Long) dataEntity.getDynamicObject(SELECT_BODY_SYS).getPkValue());
        // 报告类型
        queryCondition.setReportTypeId((Long) dataEntity.getDynamicObject(SELECT_REPORT_TYPE).getPkValue());

        // 从当前开始，根据报告类型从后向前取若干期
        queryCondition.setPeriodList(getReportPeriodListByReportTypeFromCurrent());

        // 编报主体
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection(SELECT_REPORT_ORG);
        if (CollectionUtils.isNotEmpty(dynamicObjectCollection)) {
            // Each row of the multi-select field holds the chosen member under fbasedataid.
            Set<Long> reportOrgIds = dynamicObjectCollection.stream()
                    .map(dynamicObject -> dynamicObject.getDynamicObject("fbasedataid"))
                    .map(DataEntityBase::getPkValue)
                    .map(id -> ((Long) id))
                    .collect(Collectors.toSet());
            queryCondition.setReportOrgIds(reportOrgIds);
        } else {
            // 编报主体为空时，取体系下有权限的成员
            QFilter filter = new QFilter("bodysystem", "=", queryCondition.getSystemId());
            // With no organization chosen, every fpm_member record of the body system that passes
            // the organization permission filter is used. No dimension-type condition is added
            // here.
            filter.and(ModelHelper.getOrgAuthQFilter());
            DynamicObject[] load = TmcDataServiceHelper.load("fpm_member", "id", new QFilter[]{filter});
            queryCondition.setReportOrgIds(Arrays.stream(load)
                    .map(DataEntityBase::getPkValue)
                    .map(Long.class::cast)
                    .collect(Collectors.toSet()));
        }
        // 科目流向
        queryCondition.setSubjectFlow(dataEntity.getString(SELECT_SUBJECT_FLOW));
        // 币别
        queryCondition.setCurrencyId((Long) dataEntity.getDynamicObject(SELECT_CURRENCY).getPkValue());
        // 计量单位
        queryCondition.setAmountUnit(AmountUnit.getByNumber(dataEntity.getString(SELECT_AMT_UNIT)));
        return queryCondition;
    }


    /**
     * Returns now moved back by a span that depends on the cycle, and sets count to the number of
     * periods to keep. The field numbers are java.util.Calendar constants: 1 YEAR, 2 MONTH, 4
     * WEEK_OF_MONTH, 5 DATE. The spans are: month 12 months; week 12 weeks; ten-day 120 days;
     * quarter 36 months; half-year 72 months, each with count 12. Day goes back 15 days with count
     * 15, and year goes back 5 years with count 5. An unmatched cycle leaves the date at now and
     * count at 12.
     */
    private Date getPervEndDate(Date date, String reportCycle,
                                AtomicInteger count) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // 月
        count.set(12);
        if (Objects.equals(OrgReportTypeCycleEnum.MONTH.getValue(), reportCycle)) {
            prevTime(calendar, 2, count.get());
        }

        // 周
        if (Objects.equals(OrgReportTypeCycleEnum.WEEK.getValue(), reportCycle)) {
            prevTime(calendar, 4, count.get());
        }
        // 旬报
        if (Objects.equals(OrgReportTypeCycleEnum.TEN.getValue(), reportCycle)) {
            prevTime(calendar, 5, count.get() * 10);
        }

        // 季度
        if (Objects.equals(OrgReportTypeCycleEnum.QUARTER.getValue(), reportCycle)) {
            prevTime(calendar, 2, count.get() * 3);
        }

        // 日
        if (Objects.equals(OrgReportTypeCycleEnum.DAY.getValue(), reportCycle)) {
            count.set(15);
            prevTime(calendar, 5, count.get());
        }

        // 半年
        if (Objects.equals(OrgReportTypeCycleEnum.HALFYEAR.getValue(), reportCycle)) {
            prevTime(calendar, 2, count.get() * 6);
        }

        // 年
        if (Objects.equals(OrgReportTypeCycleEnum.YEAR.getValue(), reportCycle)) {
            count.set(5);
            prevTime(calendar, 1, count.get());
        }
        return calendar.getTime();
    }

    /**
     * Negates the amount so Calendar.add moves backwards. Calendar.add adjusts larger fields, so
     * going 36 months back crosses years.
     */
    private void prevTime(Calendar calendar, int field, int periods) {
        calendar.add(field, -periods);
    }

    /**
     * Carries filter values from getQueryCondition to convertToFilter and convertDataSumList, and
     * toString feeds the query log. reportOrgIds starts as an empty set and is replaced, not
     * filled, by its setter.
     */
    static class QueryCondition {
        // 体系
        private Long systemId;
        // 报告类型
        private Long reportTypeId;
        // 编制主体
        private Set<Long> reportOrgIds = new HashSet<>(16);
        // 科目流向
        private String subjectFlow;
        // 币别
        private Long currencyId;
        /**
         * Target unit in which every DataSum of a query is created.
         */
        private AmountUnit amountUnit;
        // 期间
        private List<Period> periodList;

        @Override
        public String toString() {
            return "QueryCondition{" +
                    "systemId=" + systemId +
                    ", reportTypeId=" + reportTypeId +
                    ", reportOrgIds=" + reportOrgIds +
                    ", subjectFlow='" + subjectFlow + '\'' +
                    ", currencyId=" + currencyId +
                    ", amountUnit=" + amountUnit +
                    ", periodList=" + periodList +
                    '}';
        }

        public Long getSystemId() {
            return systemId;
        }

        public void setSystemId(Long systemId) {
            this.systemId = systemId;
        }

        public Long getReportTypeId() {
            return reportTypeId;
        }

        public void setReportTypeId(Long reportTypeId) {
            this.reportTypeId = reportTypeId;
        }

        public Set<Long> getReportOrgIds() {
            return reportOrgIds;
        }

        public void setReportOrgIds(Set<Long> reportOrgIds) {
            this.reportOrgIds = reportOrgIds;
        }

        public String getSubjectFlow() {
            return subjectFlow;
        }

        public void setSubjectFlow(String subjectFlow) {
            this.subjectFlow = subjectFlow;
        }

        public Long getCurrencyId() {
            return currencyId;
        }

        public void setCurrencyId(Long currencyId) {
            this.currencyId = currencyId;
        }

        public List<Period> getPeriodList() {
            return periodList;
        }

        public void setPeriodList(List<Period> periodList) {
            this.periodList = periodList;
        }

        public AmountUnit getAmountUnit() {
            return amountUnit;
        }

        public void setAmountUnit(AmountUnit amountUnit) {
            this.amountUnit = amountUnit;
        }
    }

    /**
     * Running plan and executed totals for one key, held in amountUnit, with the add methods
     * converting incoming amounts into it. period is the reporting period and detailPeriod is the
     * period the figures belong to. They differ for rolling data until convertDataSumList relabels
     * the surviving sum.
     */
    static class DataSum {
        private Long topReportOrgId;
        private Long topSubjectId;
        /**
         * 币别
         */
        private Long currencyId;
        private Period period;
        private Period detailPeriod;
        /**
         * 计量单位
         */
        private AmountUnit amountUnit;
        private BigDecimal planAmt;
        private BigDecimal actAmt;

        public DataSum(Long topReportOrgId, Long topSubjectId, Long currencyId, Period period, Period detailPeriod, AmountUnit amountUnit) {
            this.topReportOrgId = topReportOrgId;
            this.topSubjectId = topSubjectId;
            this.currencyId = currencyId;
            this.amountUnit = amountUnit;
            this.period = period;
            this.detailPeriod = detailPeriod;
            // Both totals start at zero, so adding to a fresh sum needs no null handling.
            this.planAmt = BigDecimal.ZERO;
            this.actAmt = BigDecimal.ZERO;
        }

        public Long getTopReportOrgId() {
            return topReportOrgId;
        }

        public void setTopReportOrgId(Long topReportOrgId) {
            this.topReportOrgId = topReportOrgId;
        }

        public Long getTopSubjectId() {
            return topSubjectId;
        }

        public void setTopSubjectId(Long topSubjectId) {
            this.topSubjectId = topSubjectId;
        }

        public Long getCurrencyId() {
            return currencyId;
        }

        public void setCurrencyId(Long currencyId) {
            this.currencyId = currencyId;
        }

        public AmountUnit getAmountUnit() {
            return amountUnit;
        }

        public void setAmountUnit(AmountUnit amountUnit) {
            this.amountUnit = amountUnit;
        }

        public BigDecimal getPlanAmt() {
            return planAmt;
        }

        public void setPlanAmt(BigDecimal planAmt) {
            this.planAmt = planAmt;
        }

        public BigDecimal getActAmt() {
            return actAmt;
        }

        public void setActAmt(BigDecimal actAmt) {
            this.actAmt = actAmt;
        }

        public Period getPeriod() {
            return period;
        }

        public void setPeriod(Period period) {
            this.period = period;
        }

        public Period getDetailPeriod() {
            return detailPeriod;
        }

        public void setDetailPeriod(Period detailPeriod) {
            this.detailPeriod = detailPeriod;
        }

        /**
         * Converts from the caller's unit into this sum's unit before adding, so the stored total
         * never mixes units.
         */
        public void addPlanAmt(BigDecimal planAmt, AmountUnit amountUnit) {
            planAmt = convertAmountUnit(planAmt, amountUnit);
            this.planAmt = this.planAmt.add(planAmt);
        }

        public void addActAmt(BigDecimal actAmt, AmountUnit amountUnit) {
            actAmt = convertAmountUnit(actAmt, amountUnit);
            this.actAmt = this.actAmt.add(actAmt);
        }

        /**
         * A matching unit returns the amount untouched. Otherwise both AmountUnit values are
         * mapped by constant name to AmountUnitEnum for AmountUtil.convert, and Enum.valueOf
         * throws IllegalArgumentException for a name with no counterpart.
         */
        private BigDecimal convertAmountUnit(BigDecimal amount, AmountUnit amountUnit) {
            if (this.amountUnit == amountUnit) {
                return amount;
            }
            return AmountUtil.convert(AmountUnitEnum.valueOf(AmountUnitEnum.class, amountUnit.name()),
                    AmountUnitEnum.valueOf(AmountUnitEnum.class, this.amountUnit.name()), amount);
        }

        //根据顶级主体和顶级科目判断两行记录是否“一样”
        @Override
        public boolean equals(Object o) {
            // Equality ignores periods, currency and amounts: two sums are equal when root
            // organization and subject match, and hashCode uses the same two fields.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DataSum dataSum = (DataSum) o;
            return Objects.equals(topReportOrgId, dataSum.topReportOrgId) && Objects.equals(topSubjectId, dataSum.topSubjectId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(topReportOrgId, topSubjectId);
        }

        @Override
        public String toString() {
            return "DataSum{" +
                    "topReportOrgId=" + topReportOrgId +
                    ", topSubjectId=" + topSubjectId +
                    ", currencyId=" + currencyId +
                    ", period=" + period +
                    ", detailPeriod=" + detailPeriod +
                    ", amountUnit=" + amountUnit +
                    ", planAmt=" + planAmt +
                    ", actAmt=" + actAmt +
                    '}';
        }
    }

    /**
     * Identity of one period member. Equality and hashing use only the id, so Period objects built
     * separately for the same member group together in convertDataSumList and summaryDataSum.
     * startDate orders rolling data, and name labels the x axis.
     */
    static class Period {
        private Long id;
        /**
         * 起始日期
         */
        private Date startDate;
        /**
         * 名称
         */
        private String name;

        public Period(Long id, Date startDate, String name) {
            this.id = id;
            this.startDate = startDate;
            this.name = name;
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public Date getStartDate() {
            return startDate;
        }

        public void setStartDate(Date startDate) {
            this.startDate = startDate;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return "Period{" +
                    "id=" + id +
                    ", startDate=" + startDate +
                    ", name='" + name + '\'' +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Period period = (Period) o;
            return Objects.equals(id, period.id);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id);
        }
    }


}
