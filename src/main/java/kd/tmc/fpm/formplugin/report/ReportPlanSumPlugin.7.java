package kd.tmc.fpm.formplugin.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodDirection;
import kd.tmc.fpm.business.domain.enums.ReportDataSourceType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckDTO;
import kd.tmc.fpm.business.mvc.view.IAnalysisReportManageView;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.mvc.view.ISumPlanManageView;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.widget.SpreadSelector;

public class ReportPlanSumPlugin extends AbstractSpreadPlugin implements ISumPlanManageView, IReportVerifyView,
        IAnalysisReportManageView {

    /**
     * Matches metric values for the report plan amount and original plan amount columns.
     */
    private Predicate<ReportCalcVal> getApprovalColFilter(Map<TemplateMetricType, MetricMember> metricMemberMap, Long metricDimId) {
        return this.getFilterByTemplateMetricTypes(metricMemberMap, metricDimId,
                TemplateMetricType.REPORTPLANAMT,
                TemplateMetricType.ORIGINALPLANAMT);
    }

    /**
     * Metric types absent from the map are skipped. The predicate matches values of the metric
     * dimension whose member id is in the set. If no type resolves, it matches nothing.
     */
    private Predicate<ReportCalcVal> getFilterByTemplateMetricTypes(Map<TemplateMetricType, MetricMember> metricMemberMap, Long metricDimId, TemplateMetricType... templateMetricTypes) {
        Set<Long> metricIdSet = Arrays.stream(templateMetricTypes)
                .map(metricMemberMap::get)
                .filter(Objects::nonNull)
                .map(DimMember::getId)
                .collect(Collectors.toSet());
        return reportCalcVal -> Objects.equals(metricDimId, reportCalcVal.getDimensionId()) && metricIdSet.contains(reportCalcVal.getValue());
    }

    /**
     * A field holding a DynamicObject yields its primary key, and any other value is returned as
     * is. The cast is unchecked, so a type mismatch surfaces at the caller.
     */
    private <T> T getValue(Class<T> clazz, String prop) {
        Object value = getModel().getValue(prop);
        if (DynamicObject.class.isInstance(value)) {

            DynamicObject dy = (DynamicObject) value;
            return (T) dy.getPkValue();
        }
        return (T) value;
    }

    /**
     * Expands the selected rectangle, with both bounds inclusive, into column to rows. For
     * example, rows 2 to 3 and cols 5 to 6 give {5: {2, 3}, 6: {2, 3}}.
     */
    private Map<Integer, Set<Integer>> getCurrentColRows(SpreadSelector spreadSelector) {
        int startRow = spreadSelector.getStartRow();
        int endRow = spreadSelector.getEndRow();
        int startCol = spreadSelector.getStartCol();
        int endCol = spreadSelector.getEndCol();
        Map<Integer, Set<Integer>> colRows = new HashMap<>(4);
        for (int i = startCol; i <= endCol; i++) {
            //key == col   value == rows  这样就取出了当前选中区域链接的  每个单元格的值
            Set<Integer> rows = colRows.computeIfAbsent(i, key -> new HashSet<>(8));
            for (int j = startRow; j <= endRow; j++) {
                rows.add(j);
            }
        }
        return colRows;
    }

    /**
     * The cell order follows HashMap iteration, so callers must not rely on it.
     */
    private List<CacheCell> getRealCurrentData(Map<Integer, Set<Integer>> colRows, CellDataSource cellDataSource) {
        List<CacheCell> cacheCellList = new ArrayList<>(16);
        for (Map.Entry<Integer, Set<Integer>> entry : colRows.entrySet()) {
            Set<Integer> rows = entry.getValue();
            Integer col = entry.getKey();
            cacheCellList.addAll(rows.stream()
                    .map(row -> cellDataSource.getCell(row, col))
                    .collect(Collectors.toList()));
        }
        return cacheCellList;
    }

    /**
     * Runs three checks in order and stops at the first failure, after showing a tip: no summary
     * cell is selected, every selected cell belongs to the summary report org, and no cell falls
     * on a formula, summary, detail-input or late opening-balance subject.
     */
    private boolean checkCanApproval(List<CacheCell> realCurrentData) {

        //1 存在汇总列的情况
        Optional<CacheCell> first = realCurrentData.stream().filter(CacheCell::isSummary).findFirst();
        // Summary cells are rejected before any template lookup.
        if (first.isPresent()) {
            getView().showTipNotification(ResManager.loadKDString("当前选中数据中的存在汇总列，请确认。", "ReportPlanSumPlugin_18",
                    "tmc-fpm-formplugin", new Object[0]));
            return false;
        }
        //2 选择的单元格不为汇总编报主体的数据
        IReportDataManagerV2 manager = getOrCreateReportController().getManagerFromCache();
        //模板
        ReportTemplate reportTemplate = manager.getReportTemplate();
        CacheCellMeta meta = getCellDataSource().getMeta();
        // Assumes the template always has an ORG dimension; get() throws NoSuchElementException if
        // it does not.
        List<TemplateDim> allTemplateDim = reportTemplate.getAllTemplateDim();
        //1.1 选中的真实数据 是否为汇总编报主体
        //判断组织是否存在模版中 如果存在 位置 -> 判断不同位置的单元格是不是同一个值
        TemplateDim templateDimOrg = allTemplateDim.stream()
                .filter(td -> td.getDimType() == DimensionType.ORG).findFirst().get();
        DimLocation location = templateDimOrg.getLocation();
        //汇总页面主体
        DynamicObject sumReportOrg = (DynamicObject) getModel().getValue("reportorg");
        List<ReportCalcVal> currRowDimValList = meta.getRowDimTree().getRoot().getAllChildren()
                .stream().map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());
        List<ReportCalcVal> currColDimValList = meta.getColDimTree().getRoot().getAllChildren()
                .stream().map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());
        // Where the org dimension sits decides the check. On the page it is one check for the
        // whole sheet. On columns or rows each selected cell is matched through the header span
        // covering it.
        switch (location) {
            case PAGE:
                List<ReportCalcVal> currPageDimValList = meta.getPageCalcValList();
                Set<Object> orgMemberIds = currPageDimValList.stream()
                        .filter(rc -> Objects.equals(rc.getDimensionId(), templateDimOrg.getDimensionId()))
                        .map(ReportCalcVal::getValue).collect(Collectors.toSet());
                if (!orgMemberIds.contains(sumReportOrg.getPkValue())) {
                    FundPlanSystem system = manager.getSystem();
                    List<DimMember> allDimMemberList = system.getMainDimensionByDimType(DimensionType.ORG).getAllDimMemberList();
                    // The tip names whichever org id the set yields first.
                    Object next = orgMemberIds.iterator().next();
                    DimMember dimMember = allDimMemberList.stream().filter(dm -> Objects.equals(next, dm.getId()))
                            .findFirst().get();
                    getView().showTipNotification(ResManager.loadKDString("仅支持对汇总编报主体的数据进行核定，当前页面维【%s】不是汇总编报主体，请切换页面维到汇总编报主体再进行金额核定", "ReportPlanSumPlugin_19",
                            "tmc-fpm-formplugin", new Object[]{dimMember.getName()}));
                    return false;
                }
                break;
            case COL:
                List<ReportCalcVal> colOrgDimList = currColDimValList.stream()
                        .filter(rc -> Objects.equals(rc.getDimensionId(), templateDimOrg.getDimensionId()))
                        .collect(Collectors.toList());
                Map<Integer, Object> colOrgMap = new HashMap<>(colOrgDimList.size());
                for (ReportCalcVal src : colOrgDimList) {
                    int col = src.getCol();
                    // A header spanning several columns covers each of them. For example, col 4
                    // with colSpan 3 maps cols 4, 5 and 6 to that org. A selected cell in an
                    // unmapped column gets null and is rejected.
                    for (int i = col; i < col + src.getColSpan(); i++) {
                        colOrgMap.put(i, src.getValue());
                    }
                }
                for (CacheCell cacheCell : realCurrentData) {
                    int col = cacheCell.getCol();
                    Object memberId = colOrgMap.get(col);
                    if (!Objects.equals(memberId, sumReportOrg.getPkValue())) {
                        getView().showTipNotification(ResManager.loadKDString("仅支持对汇总编报主体的数据进行核定，请选择列维为汇总编报主体【%s】的数据进行金额核定", "ReportPlanSumPlugin_20",
                                "tmc-fpm-formplugin", new Object[]{sumReportOrg.getString("name")}));
                        return false;
                    }
                }
                break;
            case ROW:
                List<ReportCalcVal> rowOrgDimList = currRowDimValList.stream()
                        .filter(rc -> Objects.equals(rc.getDimensionId(), templateDimOrg.getDimensionId()))
                        .collect(Collectors.toList());
                Map<Integer, Object> rowOrgMap = new HashMap<>(rowOrgDimList.size());
                for (ReportCalcVal src : rowOrgDimList) {
                    int row = src.getRow();
                    // Same span expansion as for columns. A header at row 10 with rowSpan 2 covers
                    // rows 10 and 11.
                    for (int i = row; i < row + src.getRowSpan(); i++) {
                        rowOrgMap.put(i, src.getValue());
                    }
                }
                for (CacheCell cacheCell : realCurrentData) {
                    int row = cacheCell.getRow();
                    Object memberId = rowOrgMap.get(row);
                    if (!Objects.equals(memberId, sumReportOrg.getPkValue())) {
                        getView().showTipNotification(ResManager.loadKDString("仅支持对汇总编报主体的数据进行核定，请选择行维为汇总编报主体【%s】的数据进行金额核定", "ReportPlanSumPlugin_21",
                                "tmc-fpm-formplugin", new Object[]{sumReportOrg.getString("name")}));
                        return false;
                    }
                }
                break;
            default:
                break;
        }
        //公式项和汇总项不能核定
        return checkFormulaAndSummary(manager, reportTemplate, currRowDimValList,
                currColDimValList, realCurrentData);
    }

    /**
     * A DETAIL template, or one without account settings, allows approval of any selected cell.
     * Otherwise the subject is read from the row headers and the period from the column headers of
     * each cell.
     */
    private boolean checkFormulaAndSummary(IReportDataManagerV2 manager, ReportTemplate reportTemplate,
                                           List<ReportCalcVal> currRowDimValList, List<ReportCalcVal> currColDimValList,
                                           List<CacheCell> realCurrentData) {
        //判断模版-穿透科目  如果有明细填报 则不允许勾选
        TemplateType templateType = reportTemplate.getTemplateType();
        //明细模版可以核定全部核定
        if (templateType == TemplateType.DETAIL) {
            return true;
        }
        //是否启用科目编辑
        List<TemplateAccountSetting> accountSettings = reportTemplate.getAccountSettings();

        if (EmptyUtil.isEmpty(accountSettings)) {
            return true;
        }

        //科目与填报类型的映射
        Map<Long, ReportInputType> inputTypeMap = new HashMap<>(32);
        // A null predicate excludes nothing, so every setting at every depth is recorded.
        getAllFormulaAndSummarySubject(inputTypeMap, accountSettings, null);

        // Assumes subjects are a row dimension and periods a column dimension; get() throws if
        // either is missing there.
        TemplateDim templateDimSubject = reportTemplate.getRowDimList()
                .stream().filter(td -> td.getDimType() == DimensionType.SUBJECTS).findFirst().get();
        List<ReportCalcVal> subjectDimList = currRowDimValList.stream().filter(cr -> Objects.equals(cr.getDimensionId(), templateDimSubject.getDimensionId())).collect(Collectors.toList());
        Map<Integer, Object> rowSubjectMap = new HashMap<>(subjectDimList.size());
        for (ReportCalcVal src : subjectDimList) {
            int row = src.getRow();
            for (int i = row; i < row + src.getRowSpan(); i++) {
                rowSubjectMap.put(i, src.getValue());
            }
        }

        TemplateDim templateDimPeriod = reportTemplate.getColDimList()
                .stream().filter(td -> td.getDimType() == DimensionType.PERIOD).findFirst().get();
        List<ReportCalcVal> periodDimList = currColDimValList.stream().filter(cr -> Objects.equals(cr.getDimensionId(), templateDimPeriod.getDimensionId())).collect(Collectors.toList());
        Map<Integer, Object> colPeriodMap = new HashMap<>(periodDimList.size());
        for (ReportCalcVal src : periodDimList) {
            int col = src.getCol();
            for (int i = col; i < col + src.getColSpan(); i++) {
                colPeriodMap.put(i, src.getValue());
            }
        }

        FundPlanSystem system = manager.getSystem();
        Dimension dimension = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        // toMap throws IllegalStateException if two subject members share an id.
        Map<Long, DimMember> subjectMemberMap = dimension.getAllDimMemberList()
                .stream().collect(Collectors.toMap(DimMember::getId, Function.identity()));

        //1.3 从科目维中找到所有期初科目  期初科目只允许选择第一期
        Set<Long> beginOfTermMemberSet = dimension.getAllDimMemberList()
                .stream().map(AccountMember.class::cast)
                .filter((accountMember) -> Objects.nonNull(accountMember.getPeriodDirection())
                        && accountMember.getPeriodDirection() == PeriodDirection.BEGINNING)
                .map(DimMember::getId).collect(Collectors.toSet());

        Report report = getReport();
        // Sorted by start date so that index 0 is the earliest period. get(0) throws if the report
        // has no periods.
        List<PeriodMember> sortedPeriodList = report.getCurrentAllPeriodMembers().stream()
                .map(PeriodMember.class::cast)
                .sorted(Comparator.comparing(PeriodMember::getStartDate)).collect(Collectors.toList());
        PeriodMember firstPeriodMember = sortedPeriodList.get(0);
        // Opening-balance subjects may only be approved in the first period. The input-type check
        // comes after, so one cell can fail either rule.
        for (CacheCell cacheCell : realCurrentData) {
            int row = cacheCell.getRow();
            Object subjectId = rowSubjectMap.get(row);
            DimMember dimMember = subjectMemberMap.get(subjectId);
            if (EmptyUtil.isNoEmpty(beginOfTermMemberSet)) {
                if (beginOfTermMemberSet.contains(subjectId)) {
                    Object periodId = colPeriodMap.get(cacheCell.getCol());
                    //1.3判定期初额科目  只允许在第一个期间核定金额
                    if (!Objects.equals(periodId, firstPeriodMember.getId())) {
                        getView().showTipNotification(ResManager.loadKDString("选中的数据科目【%s】为非第一个期间的期初科目，不能进行金额核定", "ReportPlanSumPlugin_22",
                                "tmc-fpm-formplugin", new Object[]{dimMember.getName()}));
                        return false;
                    }
                }
            }

            //1.4 如果选中的本期为汇总项或者公式项。请提示
            ReportInputType reportInputType = inputTypeMap.get(subjectId);
            // Subjects with no account setting have no input type and pass.
            if (EmptyUtil.isNoEmpty(reportInputType)) {
                //1.4.1汇总项或公式项
                if (reportInputType == ReportInputType.SUMMARY ||
                        reportInputType == ReportInputType.FORMULA) {
                    getView().showTipNotification(ResManager.loadKDString("选中的数据科目【%s】为汇总项或公式项，不能进行金额核定", "ReportPlanSumPlugin_23",
                            "tmc-fpm-formplugin", new Object[]{dimMember.getName()}));
                    return false;
                } else if (reportInputType == ReportInputType.DETAIL_INPUT) {
                    //1.4.2 选中了明细填报值直接显示科目名称
                    getView().showTipNotification(ResManager.loadKDString("选中的数据科目【%s】明细填报，请切换到对应子表再进行金额核定", "ReportPlanSumPlugin_24",
                            "tmc-fpm-formplugin", new Object[]{dimMember.getName()}));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Walks the settings depth-first. When the predicate matches an input type, that setting and
     * its whole subtree are skipped. A later setting with the same account id overwrites the
     * earlier one.
     */
    private void getAllFormulaAndSummarySubject(Map<Long, ReportInputType> inputTypeMap, List<TemplateAccountSetting> accountSettings,
                                                Predicate<ReportInputType> predicate) {
        //全部没数据 直接返回
        if (EmptyUtil.isEmpty(accountSettings)) {
            return;
        }
        if (predicate == null) {
            predicate = t -> false;
        }
        for (TemplateAccountSetting as : accountSettings) {
            ReportInputType inputType = as.getInputType();
            if (EmptyUtil.isNoEmpty(predicate)) {
                if (EmptyUtil.isNoEmpty(inputType) && predicate.test(inputType)) {
                    continue;
                }
            }
            inputTypeMap.put(as.getAccountMemId(), inputType);
            List<TemplateAccountSetting> children = as.getChildren();
            getAllFormulaAndSummarySubject(inputTypeMap, children, predicate);
        }
    }

    /**
     * Only list-valued data ids count. The ids are sorted ascending and joined with commas, so the
     * same ids in any order give one key. For example, [30, 10, 20] becomes "10,20,30", and
     * duplicate keys collapse in the set.
     */
    private Set<String> getReportIdStrSet(List<CacheCell> realCurrentData) {
        Set<String> reportDataIdSet = new HashSet<>(16);
        for (CacheCell cacheCell : realCurrentData) {
            Object dataId = cacheCell.getDataId();
            if (List.class.isInstance(dataId)) {
                List<Long> dataIdList = (List<Long>) dataId;
                String reportDataIdStr = dataIdList.stream()
                        .sorted(Comparator.comparing(Long::longValue))
                        .map(String::valueOf)
                        .collect(Collectors.joining(","));
                reportDataIdSet.add(reportDataIdStr);
            }
        }
        return reportDataIdSet;
    }


    /**
     * Builds one check DTO per id in "originalreportids". A null or empty string gives an empty
     * list. An empty segment, as in "1,,2", throws NumberFormatException.
     */
    private List<ReportRuleCheckDTO> initRuleCheckDTO(boolean commit) {
        List<ReportRuleCheckDTO> result = new ArrayList<>(8);
        Long sumReportId = (Long) getModel().getDataEntity().getPkValue();
        String selectFields = String.join(",", "originalreportids");
        DynamicObject sumReport = TmcDataServiceHelper.loadSingle(sumReportId, "fpm_reportplansum", selectFields);
        String reportIds = sumReport.getString("originalreportids");
        List<Long> originalReportIdList = StringUtils.isEmpty(reportIds) ? Collections.emptyList() :
                Arrays.stream(reportIds.split(",")).map(Long::parseLong).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(originalReportIdList)) {
            return result;
        }

        // Org, period and report type come from the summary form, so every DTO shares them and
        // differs only in its report id.
        for (Long reportId : originalReportIdList) {
            //编报对象
            DynamicObject reportOrg = (DynamicObject) getModel().getValue("reportorg");
            // 编报期间
            DynamicObject reportPeriod = (DynamicObject) getModel().getValue("reportperiod");
            // 编报类型
            DynamicObject reportType = reportPeriod.getDynamicObject("reporttype");
            ReportRuleCheckDTO checkDTO = new ReportRuleCheckDTO();
            checkDTO.setReportId(reportId);
            checkDTO.setRecordId(sumReportId);
            checkDTO.setOrgId((Long) reportOrg.getPkValue());
            checkDTO.setOrgName(reportOrg.getString("name"));
            checkDTO.setReportTypeId((Long) reportType.getPkValue());
            checkDTO.setReportPeriodId((Long) reportPeriod.getPkValue());
            checkDTO.setReportPeriodName(reportPeriod.getString("name"));
            checkDTO.setDataSourceType(ReportDataSourceType.REPORT_SUM);
            // Every DTO carries the same cached report-data value stored under this key.
            checkDTO.setReportManagerJson(getCache().get("sumplanbill_reportdata_manager_cache"));
            checkDTO.setFromCommit(commit);
            result.add(checkDTO);
        }
        return result;
    }

    /**
     * A non-empty operation message is shown as success and ends handling. Otherwise the
     * rule-check notify form opens modally, but only if the interaction context carries custom
     * parameters.
     */
    private void handleDataVerifyNotify(AfterDoOperationEventArgs args) {
        OperationResult operationResult = args.getOperationResult();
        if (!StringUtils.isEmpty(operationResult.getMessage())) {
            showSuccessMessage(operationResult.getMessage());
            return;
        }
        InteractionContext interactionContext = operationResult.getInteractionContext();
        if (null == interactionContext) {
            return;
        }
        Map<String, String> customShowParameter = interactionContext.getCustShowParameter();
        if (CollectionUtils.isEmpty(customShowParameter)) {
            return;
        }
        // Overwrites any incoming value before the copy, so the notify form always sees a
        // non-commit source.
        customShowParameter.put("fromCommit", String.valueOf(false));
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("fpm_reportrulechecknotify");
        parameter.getCustomParams().putAll(customShowParameter);
        getView().showForm(parameter);
    }
}
