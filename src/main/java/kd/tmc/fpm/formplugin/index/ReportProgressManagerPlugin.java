/*
 * Drives a report-progress dashboard. The user picks a body system and a report period, and the
 * form loads that pair's plan reports, counts them by bill status and plan status, and shows the
 * totals, percentages and a pie chart. On new data it preselects the first authorized model and a
 * period that covers today. Changing the system clears the period and derives a new default, and
 * changing the period redraws the dashboard. beforeF7Select narrows both pickers, and the nested
 * Percent class turns counts into shares whose nonzero values add up to exactly one.
 */
package kd.tmc.fpm.formplugin.index;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.OrgReportTypeCycleEnum;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.common.utils.CollectionBuildUtil;

/**
 * 报表上报进度管理
 *
 */
public class ReportProgressManagerPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Each key names both a model property and a control, so the propertyChanged and
     * beforeF7Select switches can match on these same strings.
     */
    private static final String SEARCH_BODY_SYS = "bodysys";
    private static final String SEARCH_REPORT_PERIOD = "reportperiod";

    /**
     * Label control keys filled by setCount; each percent key also serves as an item key inside
     * Percent.
     */
    private static final String LABEL_TOTAL_COUNT = "totalcount";
    private static final String LABEL_STAGE_PERCENT = "stagepercent";
    private static final String LABEL_STAGE_COUNT = "stagecount";
    private static final String LABEL_COMMITTED_PERCENT = "committedpercent";
    private static final String LABEL_COMMITTED_COUNT = "committedcount";
    private static final String LABEL_AUDITED_PERCENT = "auditedpercent";
    private static final String LABEL_AUDITED_COUNT = "auditedcount";
    private static final String LABEL_EFFECTED_PERCENT = "effectedpercent";
    private static final String LABEL_EFFECTED_COUNT = "effectedcount";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Registering on both fields routes both pickers into beforeF7Select, which tells them
        // apart by the source control's key.
        BasedataEdit modelBE = this.getControl(SEARCH_BODY_SYS);
        modelBE.addBeforeF7SelectListener(this);
        BasedataEdit period = this.getControl(SEARCH_REPORT_PERIOD);
        period.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // If no model is authorized, both search fields stay empty, so afterBindData leaves only
        // the default panel visible.
        List<Long> authModelId = ModelHelper.getAuthModelId();
        if (authModelId.isEmpty()) {
            return;
        }

        // The first authorized id is used directly as the body system id; setReportPeriod writes
        // both the system and, when one is found, the period.
        setReportPeriod(authModelId.get(0));
    }



    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Runs after each bind, so a system/period pair preselected in afterCreateNewData shows
        // the data panel as soon as the form opens.
        initViewAndData();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

        String appId = getView().getFormShowParameter().getAppId();
        // Org ids the current user may see for this app and the fpm_report_process form; they
        // select the org-type members below.
        List<Long> orgIds = ModelHelper.getAuthorizedOrgAndViewType(RequestContext.get().getCurrUserId(), appId,
                "fpm_report_process", "47150e89000000ac");
        QFilter qFilter = new QFilter("sourceid", "in", orgIds);
        qFilter.and(new QFilter("dimtype", "=", DimsionEnums.ORG.getNumber()));
        // Org members whose source org is authorized; their bodysystem column holds the systems
        // this user is allowed to pick.
        DynamicObjectCollection orgMemberColl = QueryServiceHelper.query("fpm_member", "id,bodysystem", new QFilter[]{qFilter});

        switch (key) {
            case SEARCH_BODY_SYS:
                // distinct keeps each system id once in the in-filter, and the extra condition
                // lists only enabled systems.
                List<Object> bodySystemIdList = orgMemberColl.stream().map(item -> item.getLong("bodysystem")).distinct().collect(Collectors.toList());
                QFilter bodySysQFilter = new QFilter("id", "in", bodySystemIdList);
                bodySysQFilter.and(new QFilter("enable", "=", "1"));
                param.getListFilterParameter().setFilter(bodySysQFilter);
                break;
            case SEARCH_REPORT_PERIOD:
                // Period members belong to a system, so the period picker is cancelled with a tip
                // until a system is chosen.
                Object value = getModel().getValue(SEARCH_BODY_SYS);
                if (Objects.isNull(value)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "ReportProgressManagerPlugin_1", "tmc-fpm-formplugin"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                DynamicObject system = getModel().getDataEntity().getDynamicObject(SEARCH_BODY_SYS);
                // filter1 limits the list to period members of the chosen system; the id list
                // built below is added to it at the end.
                QFilter filter1 = new QFilter("bodysystem", "=", system.getPkValue())
                        .and("dimtype", "=", DimsionEnums.PERIOD.getNumber());

                // The full system record is loaded to read its applyrereportentry rows. With no
                // rows, or no report types in them, the method returns before any list filter is
                // set. Unlike setReportPeriod, these rows are not filtered by rereporttypestatus.
                system = TmcDataServiceHelper.loadSingle(system.getPkValue(), "fpm_bodysysmanage");
                DynamicObjectCollection dynamicObjectCollection = system.getDynamicObjectCollection("applyrereportentry");
                if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
                    return;
                }

                List<Object> reportTypeIdList = dynamicObjectCollection.stream()
                        .map(dy -> dy.getDynamicObject("rerporttype"))
                        .map(DataEntityBase::getPkValue)
                        .collect(Collectors.toList());

                if (CollectionUtils.isEmpty(reportTypeIdList)) {
                    return;
                }

                DynamicObject[] load = TmcDataServiceHelper.load(reportTypeIdList.toArray(), EntityMetadataCache.getDataEntityType("fpm_orgreporttype"));
                // Report types keyed by primary key, so each period member can look up the type it
                // belongs to.
                Map<Object, DynamicObject> reportTypeMap = Arrays.stream(load).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));

                String selectFields = String.join(",", "id", "reporttype.id", "periodtype");
                DynamicObject[] periodArr = TmcDataServiceHelper.load("fpm_member", selectFields, new QFilter[]{filter1});
                // 过滤掉不符合的期间
                List<Object> periodMemberIdList = Arrays.stream(periodArr)
                        .filter(dy -> {
                            // 获取对应的任务类型
                            Long reportTypeId = dy.getLong("reporttype.id");
                            DynamicObject dynamicObject = reportTypeMap.get(reportTypeId);
                            // Three rules decide visibility: the period's report type must be one
                            // of the system's; a year ("Y") period shows only for a year-cycle
                            // type; and a period whose type equals the type's orgreporttype is
                            // hidden. Any other period is kept.
                            if (Objects.isNull(dynamicObject)) {
                                // 不在体系任务类型中的，不可见
                                return false;
                            }
                            // 非年汇编
                            if (!Objects.equals(dynamicObject.getString("orgreportcycle"), OrgReportTypeCycleEnum.YEAR.getValue()) && Objects.equals(dy.getString("periodtype"), "Y")) {
                                return false;
                            }

                            // 有明细类型
                            String detailType = dynamicObject.getString("orgreporttype");
                            if (Objects.nonNull(detailType)) {
                                String periodType = dy.getString("periodtype");
                                // 期间类型与明细类型相同的，不可见
                                if (Objects.equals(periodType, detailType)) {
                                    return false;
                                }
                            }

                            return true;
                        })
                        .map(DataEntityBase::getPkValue)
                        .collect(Collectors.toList());

                // The picker shows only members that pass both the system/period-dimension filter
                // and the per-member checks above.
                param.getListFilterParameter().setFilter(filter1.and("id", "in", periodMemberIdList));
                break;

            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        IDataEntityProperty property = e.getProperty();
        String name = property.getName();

        switch (name) {
            // Clearing the period first means a period from the previous system does not survive
            // when setReportPeriod finds no current period for the new one.
            case SEARCH_BODY_SYS:
                // 体系 需要清空报告期间的值
                getModel().setValue(SEARCH_REPORT_PERIOD, null);
                // 更新报告期间为默认当前体系
                DynamicObject bodySys = (DynamicObject) getModel().getValue(SEARCH_BODY_SYS);
                if (bodySys != null) {
                    setReportPeriod(bodySys.getLong("id"));
                }
                break;
            case SEARCH_REPORT_PERIOD:
                // A changed period redraws the dashboard; when the period was cleared,
                // validateSearchParam fails and only the default panel shows.
                initViewAndData();
            default:
                break;
        }
    }

    /**
     * Keeps the system's entries whose rereporttypestatus is "enable", ranks their report types
     * with reportTypeScore and takes the lowest score. It then picks the earliest-starting period
     * member of that system and type that covers the current time. Example: enabled types with
     * week and quarter cycles score 1 and 4, so the week type is used.
     */
    private void setReportPeriod(Long authModelId) {
        getModel().setValue(SEARCH_BODY_SYS, authModelId);

        DynamicObject authModelDatum = TmcDataServiceHelper.loadSingle(authModelId, "fpm_bodysysmanage");
        DynamicObjectCollection dynamicObjectCollection = authModelDatum.getDynamicObjectCollection("applyrereportentry");
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            return;
        }

        List<Object> reportTypeIdList = dynamicObjectCollection.stream()
                .filter(dy -> Objects.equals(dy.getString("rereporttypestatus"), "enable"))
                .map(dy -> dy.getDynamicObject("rerporttype"))
                .map(DataEntityBase::getPkValue)
                .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(reportTypeIdList)) {
            return;
        }

        DynamicObject[] load = TmcDataServiceHelper.load(reportTypeIdList.toArray(), EntityMetadataCache.getDataEntityType("fpm_orgreporttype"));

        List<DynamicObject> dynamicObjectList = Arrays.stream(load)
                .sorted(Comparator.comparing(dy -> reportTypeScore(dy.getString("orgreportcycle"))))
                .collect(Collectors.toList());

        Date currentDate = new Date();
        // The sort is ascending and stable, so index 0 holds the preferred cycle, and report types
        // with equal scores keep their load order.
        DynamicObject reportTypeDy = dynamicObjectList.get(0);
        // The range is half-open. A period from Jan 1 to Feb 1 matches at any time on Jan 31, but
        // not at Feb 1 00:00, because enddate must be strictly later than now.
        QFilter qFilter = new QFilter("dimtype", "=", DimsionEnums.PERIOD.getNumber())
                .and("bodysystem", "=", authModelDatum.getPkValue())
                .and("reporttype", "=", reportTypeDy.getPkValue())
                .and("startdate", "<=", currentDate)
                .and("enddate", ">", currentDate);

        // Year-type periods are left out unless the chosen report type itself has a year cycle, in
        // line with the year rule in the period picker.
        if (!Objects.equals(reportTypeDy.getString("orgreportcycle"), OrgReportTypeCycleEnum.YEAR.getValue())) {
            qFilter.and("periodtype", "!=", OrgReportTypeCycleEnum.YEAR.getValue());
        }

        DynamicObject[] dynamicObjects = TmcDataServiceHelper.load("fpm_member", "id", new QFilter[]{qFilter}, "startdate");

        // If no period covers now, the period field keeps its current value. When called from
        // propertyChanged, that value has just been cleared.
        if (Objects.isNull(dynamicObjects) || dynamicObjects.length == 0) {
            return;
        }
        // 取开始日期最早的那条记录
        getModel().setValue(SEARCH_REPORT_PERIOD, dynamicObjects[0].getPkValue());
    }

    /**
     * Lower scores win when choosing the default report type: month 0, week 1, day 3, quarter 4,
     * half-year 5, year 6, and any other cycle 100.
     */
    private int reportTypeScore(String reportCycle) {
        if (Objects.equals(OrgReportTypeCycleEnum.MONTH.getValue(), reportCycle)) {
            return 0;
        }

        if (Objects.equals(OrgReportTypeCycleEnum.WEEK.getValue(), reportCycle)) {
            return 1;
        }

        if (Objects.equals(OrgReportTypeCycleEnum.DAY.getValue(), reportCycle)) {
            return 3;
        }

        if (Objects.equals(OrgReportTypeCycleEnum.QUARTER.getValue(), reportCycle)) {
            return 4;
        }

        if (Objects.equals(OrgReportTypeCycleEnum.HALFYEAR.getValue(), reportCycle)) {
            return 5;
        }

        if (Objects.equals(OrgReportTypeCycleEnum.YEAR.getValue(), reportCycle)) {
            return 6;
        }

        return 100;
    }

    private void initViewAndData() {
        // The default panel is shown first, and the data panel only once both fields hold values,
        // so clearing either field hides the previous chart.
        getView().setVisible(Boolean.FALSE, "datapanel");
        getView().setVisible(Boolean.TRUE, "defaultpanel");
        // 校验查询参数
        if (validateSearchParam()) {
            initializeReportProgressPieChart();
            getView().setVisible(Boolean.TRUE, "datapanel");
            getView().setVisible(Boolean.FALSE, "defaultpanel");
        }
    }

    private void initializeReportProgressPieChart() {
        DynamicObject bodySys = (DynamicObject) getModel().getValue(SEARCH_BODY_SYS);
        DynamicObject reportPeriod = (DynamicObject) getModel().getValue(SEARCH_REPORT_PERIOD);

        // 按单据状态分组的报表
        Map<String, List<DynamicObject>> groupByStatusByCondition = getReportProgressGroupByStatusByCondition(bodySys.getPkValue(), reportPeriod.getPkValue());
        // Bill status A feeds the staged slice, B the committed slice and C the audited group. A
        // report with any other bill status counts in the total but in no slice.
        List<DynamicObject> stageList = groupByStatusByCondition.getOrDefault("A", Collections.emptyList());
        List<DynamicObject> committedList = groupByStatusByCondition.getOrDefault("B", Collections.emptyList());
        List<DynamicObject> auditedList = groupByStatusByCondition.getOrDefault("C", Collections.emptyList());

        List<DynamicObject> auditedNotEffectiveList = Collections.emptyList();
        List<DynamicObject> auditedAndEffectiveList = Collections.emptyList();
        // Audited reports are split by planstatus: A and C together form the
        // audited-but-not-effective slice, and B forms the effective slice.
        Map<String, List<DynamicObject>> listMap = auditedList.stream().collect(Collectors.groupingBy(dy -> dy.getString("planstatus")));
        if (Objects.nonNull(listMap)) {
            auditedNotEffectiveList = listMap.getOrDefault("A", new ArrayList<>(1));
            auditedNotEffectiveList.addAll(listMap.getOrDefault("C", new ArrayList<>(1)));
            auditedAndEffectiveList = listMap.getOrDefault("B", new ArrayList<>(1));
        }

        // The total counts every loaded report across all bill-status groups. For example, with 2
        // A, 3 B, 4 C and 1 report of another status, the total is 10 while the slices add up to
        // 9.
        List<DynamicObject> collect = groupByStatusByCondition.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
        int totalCount = collect.size();
        int stageCount = stageList.size();
        int committedCount = committedList.size();
        int auditNotEffectiveCount = auditedNotEffectiveList.size();
        int auditedAndEffectiveCount = auditedAndEffectiveList.size();

        setCount(totalCount, stageCount, committedCount, auditNotEffectiveCount, auditedAndEffectiveCount);

        // The chart is rebuilt each time: initPieChart clears the old data, a new series is
        // created and styled, the data is set, and updateView sends it to the client.
        PieChart chart = this.getControl("piechartap");
        initPieChart(chart);
        PieSeries pieSeries = chart.createPieSeries("reportProgress");
        initPieSeries(pieSeries);

        // Slice order matches the order of the color list in initPieSeries, so the first color
        // always marks the staged slice.
        pieSeries.setData(new ItemValue[] {
                new ItemValue(ResManager.loadKDString("暂存", "ReportProgressManagerPlugin_2", "tmc-fpm-formplugin"), stageCount),
                new ItemValue(ResManager.loadKDString("已提交", "ReportProgressManagerPlugin_3", "tmc-fpm-formplugin"), committedCount),
                new ItemValue(ResManager.loadKDString("审核未生效", "ReportProgressManagerPlugin_4", "tmc-fpm-formplugin"), auditNotEffectiveCount),
                new ItemValue(ResManager.loadKDString("已生效", "ReportProgressManagerPlugin_5", "tmc-fpm-formplugin"), auditedAndEffectiveCount),
        });

        getView().updateView("piechartap");
    }

    private void setCount(int totalCount, int stageCount, int committedCount, int auditNotEffectiveCount, int auditedAndEffectiveCount) {
        // Example: total 3 with counts 1, 1, 1 and 0. The zero count is stored as 0, two of the
        // nonzero items get 0.3333 each, and whichever comes last in HashMap order gets the
        // remainder, 0.3334.
        Percent percent = new Percent(totalCount)
                .addItemPortion(LABEL_STAGE_PERCENT, stageCount)
                .addItemPortion(LABEL_COMMITTED_PERCENT, committedCount)
                .addItemPortion(LABEL_AUDITED_PERCENT, auditNotEffectiveCount)
                .addItemPortion(LABEL_EFFECTED_PERCENT, auditedAndEffectiveCount);
        // calculate must run before getPercent; without it every lookup falls back to zero.
        percent.calculate();

        setLabelText(LABEL_TOTAL_COUNT, String.valueOf(totalCount));
        setLabelText(LABEL_STAGE_PERCENT, getPercentStringValueFormat(percent.getPercent(LABEL_STAGE_PERCENT)));
        setLabelText(LABEL_STAGE_COUNT, String.valueOf(stageCount));
        setLabelText(LABEL_COMMITTED_PERCENT, getPercentStringValueFormat(percent.getPercent(LABEL_COMMITTED_PERCENT)));
        setLabelText(LABEL_COMMITTED_COUNT, String.valueOf(committedCount));
        setLabelText(LABEL_AUDITED_PERCENT, getPercentStringValueFormat(percent.getPercent(LABEL_AUDITED_PERCENT)));
        setLabelText(LABEL_AUDITED_COUNT, String.valueOf(auditNotEffectiveCount));
        setLabelText(LABEL_EFFECTED_PERCENT, getPercentStringValueFormat(percent.getPercent(LABEL_EFFECTED_PERCENT)));
        setLabelText(LABEL_EFFECTED_COUNT, String.valueOf(auditedAndEffectiveCount));
    }

    private String getPercentStringValueFormat(BigDecimal value) {
        // Exactly 0 and 1 print as whole percentages. Other values are multiplied by 100 and
        // printed with two decimals, so 0.3334 becomes "33.34%". At scale 4 this conversion loses
        // no digits.
        if (BigDecimal.ZERO.compareTo(value) == 0) {
            return "0%";
        } else if (BigDecimal.ONE.compareTo(value) == 0) {
            return "100%";
        } else {
            return String.format("%.2f", value.multiply(new BigDecimal("100"))) + "%";
        }
    }

    /**
     * 返回按指定小数位数计算的比例值
     *
     * @param total 总数
     * @param value 值
     * @param scale 小数位数
     */
    private static BigDecimal getDoubleProportionForScale(int total, int value, int scale) {
        // A total of zero returns zero instead of dividing. Otherwise the result is rounded
        // HALF_UP to scale digits: 1/3 at scale 4 gives 0.3333 and 2/3 gives 0.6667.
        BigDecimal totalCount = new BigDecimal(total + "");
        if (BigDecimal.ZERO.compareTo(totalCount) == 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal count = new BigDecimal(value + "");
        return count.divide(totalCount, scale, RoundingMode.HALF_UP);
    }

    /**
     * Collects a portion per key against one total and computes shares. Zero portions are set to
     * exactly zero. Among the nonzero portions, every one except the last gets its own rounded
     * ratio, and the last gets one minus the others, so the nonzero shares add up to exactly one.
     */
    static class Percent {
        /**
         * Denominator shared by every item's ratio.
         */
        private Integer total;
        private Map<String, Integer> itemPortion;
        private Map<String, BigDecimal> itemPercent;
        /** 取值为0，无需计算比例，单独处理 **/
        private Set<String> zeroItem;

        public Percent(Integer total) {
            this.total = total;
            itemPortion = new HashMap<>(8);
            itemPercent = new HashMap<>(8);
            zeroItem = new HashSet<>(8);
        }

        public Percent addItemPortion(String key, Integer portion) {
            // Zero portions go to zeroItem so they never take part in the remainder step. For a
            // repeated key, putIfAbsent keeps the first portion given.
            if (portion == 0) {
                zeroItem.add(key);
                return this;
            }
            itemPortion.putIfAbsent(key, portion);
            return this;
        }

        public void calculate() {
            // 0值单独处理
            zeroItem.forEach(k -> {
                // Zero items are written first, and putIfAbsent in the loop below keeps these
                // zeros if the same key also has a nonzero portion.
                BigDecimal decimal = itemPercent.putIfAbsent(k, BigDecimal.ZERO);
            });

            // 比例加起来等于1
            BigDecimal remain = BigDecimal.ONE;
            // count tracks the position in iteration order; the entry reached at size - 1 takes
            // the remainder instead of its own ratio. Example: portions 1 and 2 of 3 give 0.3333
            // and 0.6667, in either order.
            int count = 0;
            for (Map.Entry<String, Integer> entry : itemPortion.entrySet()) {
                String key = entry.getKey();
                Integer portion = entry.getValue();

                if (count == itemPortion.size() - 1) {
                    itemPercent.putIfAbsent(key, remain);
                    break;
                }

                BigDecimal percent = getDoubleProportionForScale(total, portion,4);
                itemPercent.putIfAbsent(key, percent);
                remain = remain.subtract(percent);

                count++;
            }
        }

        public BigDecimal getPercent(String key) {
            // Keys that were never added read as zero, the same as zero portions.
            return itemPercent.getOrDefault(key, BigDecimal.ZERO);
        }
    }

    private void setLabelText(String labelName, String labelValue) {
        Label label = this.getControl(labelName);
        label.setText(labelValue);
    }

    private void initPieSeries(PieSeries pieSeries) {
        // Four colors, one per slice in setData order. The two radius values draw the pie as a
        // ring, centered in the control, with 5px white borders between slices and no slice
        // labels.
        pieSeries.setPropValue("color", CollectionBuildUtil.arraylist(
                "#276ff5","#3dccc0","#99d92b","#45cdff"
        ));

        pieSeries.setPropValue("radius", CollectionBuildUtil.arraylist(
                "75%","55%"
        ));

        pieSeries.setPropValue("center", CollectionBuildUtil.arraylist(
                "50%","50%"
        ));

        pieSeries.setPropValue("itemStyle",
                CollectionBuildUtil.map("normal", CollectionBuildUtil.map()
                        .kv("borderColor", "#fff")
                        .kv("borderWidth", 5)
                )
        );
        // 不显示标签文本
        pieSeries.setPropValue("label",
                CollectionBuildUtil.map("normal",
                        CollectionBuildUtil.map("show",false))
        );
    }

    private void initPieChart(PieChart chart) {
        // Tooltip and legend are off, and old data is cleared before a new series is added. The
        // centered title uses the rich-text style "val", which is 16px, bolder and black.
        chart.setShowTooltip(false);
        chart.setShowLegend(false);
        chart.clearData();

        chart.setTitlePropValue("text","{val|}");
        chart.setTitlePropValue("top","center");
        chart.setTitlePropValue("left","center");
        chart.setTitlePropValue("textStyle",
                CollectionBuildUtil.map()
                        .kv("rich",
                                CollectionBuildUtil.map()
                                        .kv("val",
                                                CollectionBuildUtil.map()
                                                        .kv("fontSize",16)
                                                        .kv("fontWeight","bolder")
                                                        .kv("color","#000")
                                        )
                        )
        );
    }

    /**
     * Loads id, billstatus and planstatus of the plan-type reports for the given system and period
     * through the cache helper, then groups them by billstatus. With no reports an empty map comes
     * back, so every count and percentage shows zero.
     */
    private Map<String, List<DynamicObject>> getReportProgressGroupByStatusByCondition(Object bodySys, Object reportPeriod) {
        QFilter qFilter = new QFilter("bodysys", "=", bodySys)
                .and(new QFilter("reportperiod", "=", reportPeriod))
                .and(new QFilter("reportplantype", "=", ReportPlanType.REPORTPLAN.getNumber()));
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("fpm_report",
                String.join(",", "id", "billstatus", "planstatus"), new QFilter[]{qFilter});
        if (CollectionUtils.isEmpty(dynamicObjectMap)) {
            return Collections.emptyMap();
        }

        return dynamicObjectMap.values().stream().collect(Collectors.groupingBy(dy -> dy.getString("billstatus")));
    }

    private boolean validateSearchParam() {
        // Both search fields must hold values before the dashboard queries reports.
        return Objects.nonNull(getModel().getValue(SEARCH_BODY_SYS))
                && Objects.nonNull(getModel().getValue(SEARCH_REPORT_PERIOD));
    }
}
