package kd.tmc.fpm.formplugin.report;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;
import kd.tmc.fpm.business.mvc.view.IAnalysisReportManageView;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.mvc.view.ISumPlanManageView;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.generator.InitialToolbarAndRightKeyItemGenerator;
import kd.tmc.fpm.common.enums.BillStatusEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.LinkSearchSubTypeEnum;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;
import kd.tmc.fpm.common.enums.SummaryConfigCheckSubLimitEnum;
import kd.tmc.fpm.common.enums.TemplateTypeEnum;
import kd.tmc.fpm.formplugin.helper.LinkSearchSubFormHelper;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.widget.ContextMenuItemsEnum;

import org.apache.commons.collections.MapUtils;

/**
 * Spreadsheet form plugin for the summary plan. It builds analysis headers from selected members
 * and template scopes, opens linked lists, and sets up spreadsheet menus.
 */
public class ReportPlanSumPlugin extends AbstractSpreadPlugin implements ISumPlanManageView, IReportVerifyView, IAnalysisReportManageView {

    /**
     * 模板仓库服务
     */
    private ITemplateRepository templateRepository = new TemplateRepository();

    /**
     * 填充厂头数据
     *
     * @param firstColIdList
     * @param header
     */
    private void fillHeader(DynamicObjectCollection firstColIdList, AnalysisHeader header, ReportTemplate reportTemplate,Long templateId) {
        //2.1 查询模板
        List<ReportTemplate> reportTemplateList = templateRepository.loadTemplateBak(Collections.singletonList(templateId));
        // Expects the repository to return the template for templateId. An empty list throws
        // IndexOutOfBoundsException here.
        ReportTemplate analysisTemplate = reportTemplateList.get(0);


        List<Long> dimIds = analysisTemplate.getAllTemplateDim().stream().map(TemplateDim::getDimensionId).collect(Collectors.toList());
        // toMap throws IllegalStateException if the template lists the same dimension id twice, so
        // each dimension may appear only once.
        Map<Long, DimensionType> dimTypeMap = analysisTemplate.getAllTemplateDim().stream().collect(Collectors.toMap(TemplateDim::getDimensionId, TemplateDim::getDimType));

        DynamicObject[] dimMembers = getDimMembers(firstColIdList);

        // Groups member ids by dimension id. Period members with a start date are sorted by start
        // date, earliest first. Other members keep their query order, because the comparator
        // returns 0 and sorted() on an ordered stream is stable.
        Map<Long, List<Long>> dimMap = Arrays.stream(dimMembers).collect(Collectors.groupingBy(dy -> Long.valueOf(dy.getDynamicObject("dimension").getPkValue().toString()),
                Collectors.collectingAndThen(
                        Collectors.toList(),
                        list -> list.stream().sorted((o1, o2) -> {
                            if ("Period".equals(o1.getString("dimtype")) && Objects.nonNull(o1.get("startdate"))) {
                                Date d1 = (Date) o1.get("startdate");
                                Date d2 = (Date) o2.get("startdate");
                                return d1.compareTo(d2);
                            }
                            return 0;
                        }).map(dy -> (Long) dy.getPkValue()).collect(Collectors.toList())
                )));

        // Walks dimensions in template order. Selected members of dimensions that are not in the
        // template are ignored, and so are dimension types with no branch below.
        for (Long dimId : dimIds) {
            List<Long> memberIds = dimMap.get(dimId);
            if (EmptyUtil.isEmpty(memberIds)) {
                continue;
            }
            DimensionType dimensionType = dimTypeMap.get(dimId);
            if (DimensionType.ORG == dimensionType) {
                header.setOrg(memberIds);
                continue;
            }

            if (DimensionType.PERIOD == dimensionType) {
                header.setPeriodId(memberIds);
                continue;
            }

            if (DimensionType.COMPANY == dimensionType) {
                header.setCompany(memberIds);
                continue;
            }

            if (DimensionType.CURRENCY == dimensionType) {
                header.setCurrency(memberIds);
                continue;
            }

            if (DimensionType.SUBJECTS == dimensionType) {
                header.setSubjects(memberIds);
                continue;
            }

            if (DimensionType.SETTLEMENT_TYPE == dimensionType) {
                header.setSettlementMethod(memberIds);
                continue;
            }

            if (DimensionType.CUSTOM == dimensionType && !CollectionUtils.isEmpty(memberIds)) {
                header.getCustomDimension().put(String.valueOf(dimId),memberIds);
                continue;
            }
        }
        // Order matters here: each step only fills header fields that are still empty, so values
        // from the selected members win, then the sum-plan defaults for period and org, then the
        // analysis template scope, and the report template only supplies what is left.
        addSumPlanDefaultMemberScopeIfEmpty(analysisTemplate, header);
        addTemplateMemberScopeIfEmpty(analysisTemplate, header);

        addTemplateMemberScopeIfEmpty(reportTemplate, header);

        //当前机构处理
        DynamicObject org = getModel().getDataEntity().getDynamicObject("reportorg");
        // Falls back to the report org. Only in this case is its id also stored in the page cache
        // under "org".
        if(CollectionUtils.isEmpty(header.getOrg())){
            getPageCache().put("org",String.valueOf(org.getLong("id")));
            header.setOrg(Collections.singletonList(org.getLong("id")));
        }

    }

    /**
     * 适配组织间汇总指标
     *
     * @param analysisTemplate
     * @param header
     */
    private void addSumPlanDefaultMemberScopeIfEmpty(ReportTemplate analysisTemplate, AnalysisHeader header) {
        //适配期间
        List<Long> periodId = header.getPeriodId();
        if (EmptyUtil.isEmpty(periodId)) {
            // The template must contain a period dimension whenever the header has no period,
            // otherwise get() throws NoSuchElementException.
            TemplateDim periodDim = analysisTemplate.getAllTemplateDim().stream().filter(templateDim -> templateDim.getDimType().isPeriodDim()).findFirst().get();
            Report report = getReport();
            // Detail templates, and summary templates with the period on columns, use the period
            // filter members. Otherwise the header takes the detail members of the current report
            // period.
            if (analysisTemplate.getTemplateType().isDetail()) {
                header.setPeriodId(getPeriodFilterMemberList());
            } else {
                DimLocation location = periodDim.getLocation();
                if (DimLocation.COL == location) {
                    header.setPeriodId(getPeriodFilterMemberList());
                } else {
                    header.setPeriodId(report.getCurrentReportPeriodDetailIfHasDetail().stream().map(DimMember::getId).collect(Collectors.toList()));
                }
            }
        }

        //适配汇总组织
        List<Long> org = header.getOrg();
        if (EmptyUtil.isEmpty(org)) {
            // As with the period, an ORG dimension must exist in the template when the header has
            // no org.
            TemplateDim orgDim = analysisTemplate.getAllTemplateDim().stream().filter(dim -> dim.getDimType() == DimensionType.ORG).findFirst().get();

            List<Long> filterMember = getFilterMember(orgDim);

            // With no org filter member, the report org from the model becomes the only org.
            if (CollectionUtils.isEmpty(filterMember)) {
                DynamicObject reportOrgDy = (DynamicObject) getModel().getValue("reportorg");
                Long reportOrgId = (Long) reportOrgDy.getPkValue();
                header.setOrg(Collections.singletonList(reportOrgId));
            } else {
                header.setOrg(filterMember);
            }

        }
    }

    /**
     * 适配模板
     *
     * @param reportTemplate
     * @param header
     */
    private void addTemplateMemberScopeIfEmpty(ReportTemplate reportTemplate, AnalysisHeader header) {
        List<TemplateDim> allTemplateDim = reportTemplate.getAllTemplateDim();

        List<String> listNumber = allTemplateDim.stream().map(e -> e.getDimType().getNumber()).collect(Collectors.toList());

        // Template custom dimensions are copied only when the header has no custom dimension at
        // all. If even one custom dimension came from the selected members, no other template
        // custom dimensions are added. Scopes that are empty are skipped.
        if (MapUtils.isEmpty(header.getCustomDimension())) {
            Map<String, List<Long>> cusDimMap = allTemplateDim.stream().filter(item -> item.getDimType() == DimensionType.CUSTOM)
                    .collect(Collectors.toMap(k -> k.getDimensionId().toString(), TemplateDim::getMemberScope));
            if(!MapUtils.isEmpty(cusDimMap)){
                cusDimMap.forEach((k,v)->{
                    if(!CollectionUtils.isEmpty(v)){
                        header.getCustomDimension().put(k,v);
                    }
                });

            }

        }

        listNumber.forEach(dimNumber -> {
            // A new set for each dimension merges the default filter and the member scope and
            // drops duplicates. For example, a default filter {1, 2} and a scope {2, 3} give the
            // three ids 1, 2 and 3. Their order in the resulting list comes from the HashSet, not
            // from the template.
            Set<Long> dfList = new HashSet<>(16);
            // The match is always present, because dimNumber was taken from this same
            // allTemplateDim list. When several dimensions share a type, only the first one is
            // used.
            Optional<TemplateDim> first = allTemplateDim.stream().filter(e -> dimNumber.equals(e.getDimType().getNumber())).findFirst();
            if (null != first.get().getDefaultFilter()) {
                dfList.addAll(first.get().getDefaultFilter());
            }
            if (DimsionEnums.ORG.getNumber().equals(dimNumber) &&
                    (header.getOrg() == null || header.getOrg().size() < 1)) {
                dfList.addAll(first.get().getMemberScope());
                header.setOrg(new ArrayList<>(dfList));
            } else if (DimsionEnums.PERIOD.getNumber().equals(dimNumber) &&
                    (null == header.getPeriodId() || header.getPeriodId().size() < 1)
            ) {
                dfList.addAll(first.get().getMemberScope());
                header.setPeriodId(new ArrayList<>(dfList));
            } else if (DimsionEnums.COMPANY.getNumber().equals(dimNumber) &&
                    (null == header.getCompany() || header.getCompany().size() < 1)
            ) {
                dfList.addAll(first.get().getMemberScope());
                header.setCompany(new ArrayList<>(dfList));
            } else if (DimsionEnums.CURRENCY.getNumber().equals(dimNumber) &&
                    (null == header.getCurrency() || header.getCurrency().size() < 1) &&
                    !CollectionUtils.isEmpty(first.get().getMemberScope())
            ) {
                // Currency is the one case that skips the merge. It takes the member scope alone,
                // and only when that scope is non-empty. A default filter of [5] with an empty
                // scope leaves currency unset.
                header.setCurrency(first.get().getMemberScope());
            } else if (DimsionEnums.SUBJECT.getNumber().equals(dimNumber) &&
                    (null == header.getSubjects() || header.getSubjects().size() < 1)
            ) {
                dfList.addAll(first.get().getMemberScope());
                header.setSubjects(new ArrayList<>(dfList));
            } else if (DimsionEnums.SETLTMENT.getNumber().equals(dimNumber) &&
                    (null == header.getSettlementMethod() || header.getSettlementMethod().size() < 1)
            ) {
                dfList.addAll(first.get().getMemberScope());
                header.setSettlementMethod(new ArrayList<>(dfList));
            }
        });

    }

    private void search() {
        //0.1 获取当前点中行的模板ID
        String templateId = (String) getModel().getValue("cardreporttemplateid");
        // No template id on the model means there is nothing to search.
        if (EmptyUtil.isEmpty(templateId)) {
            return;
        }
        //2 获取厂头数据,不为空直接赋值
        AnalysisHeader header = new AnalysisHeader();
        // A false result stops here, so the report is never loaded with an incomplete header.
        boolean isSuccess = getAnalysisHeader(header, Long.parseLong(templateId));
        //3 校验厂头参数
        if (!isSuccess) {
            return;
        }
        getOrCreateReportManageController().loadSumPlanAnalysisReport(Long.parseLong(templateId), header);
    }

    /**
     * 获取选中行报表选型Id
     */
    private String getReportTemplateId() {
        CardEntry cardEntry = this.getControl("card_entryentity");
        int[] selectRows = cardEntry.getSelectRows();
        // Only the first selected row counts. With no selection this returns "0", so callers
        // always get a numeric string. The page cache keeps the last id returned.
        if (selectRows != null && selectRows.length != 0) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("card_entryentity");
            String reportTemplateId = ((DynamicObject) entryEntity.get(selectRows[0])).getString("cardreporttemplateid");
            String currentTemplateId = getPageCache().get("OLD_REPORT_TEMPLATE_ID");
            if (!Objects.equals(reportTemplateId, currentTemplateId)) {
                getPageCache().put("OLD_REPORT_TEMPLATE_ID", reportTemplateId);
            }
            return reportTemplateId;
        } else {
            return "0";
        }
    }


    /**
     * 获取选中行的reportId
     */
    private String getReportId() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("card_entryentity");
        CardEntry cardEntry = this.getControl("card_entryentity");
        int[] selectRows = cardEntry.getSelectRows();
        // Same rule as the template id: first selected row, "0" when nothing is selected, and the
        // last id is cached under OLD_REPORT_ID.
        if (selectRows != null && selectRows.length != 0) {
            String reportId = ((DynamicObject) entryEntity.get(selectRows[0])).getString("cardreportid");
            String currentReportId = getPageCache().get("OLD_REPORT_ID");
            if (!Objects.equals(reportId, currentReportId)) {
                getPageCache().put("OLD_REPORT_ID", reportId);
            }

            return reportId;
        } else {
            return "0";
        }
    }

    private Long getSystemId() {
        DynamicObject systemDyObj = (DynamicObject) getModel().getValue("bodysys");
        // Requires bodysys to be set on the model.
        return systemDyObj.getLong("id");
    }

    /**
     * 自定义维度上的过滤成员
     */
    private List<Long> getPageDimMemberIds() {

        // Holds up to three ids in slot order, with empty slots skipped, so positions shift. If
        // only slots 1 and 3 are set, the result is [member1, member3].
        List<Long> pageDimS = new ArrayList<>(2);

        // The primary key is converted through its string form. A missing member yields null and
        // is not added.
        Long pageMember1 = Optional.ofNullable(getModel().getDataEntity().getDynamicObject("custompagemember1"))
                .map(o -> Long.valueOf(o.getPkValue().toString()))
                .orElseGet(() -> null);
        if (EmptyUtil.isNoEmpty(pageMember1)) {
            pageDimS.add(pageMember1);
        }

        Long pageMember2 = Optional.ofNullable(getModel().getDataEntity().getDynamicObject("custompagemember2"))
                .map(o -> Long.valueOf(o.getPkValue().toString()))
                .orElseGet(() -> null);
        if (EmptyUtil.isNoEmpty(pageMember2)) {
            pageDimS.add(pageMember2);
        }

        Long pageMember3 = Optional.ofNullable(getModel().getDataEntity().getDynamicObject("custompagemember3"))
                .map(o -> Long.valueOf(o.getPkValue().toString()))
                .orElseGet(() -> null);
        if (EmptyUtil.isNoEmpty(pageMember3)) {
            pageDimS.add(pageMember3);
        }

        return pageDimS;
    }


    private void showReportPlan(Set<Long> reportSumIds) {

        // A null or empty id set opens nothing.
        if (EmptyUtil.isEmpty(reportSumIds)) {
            return;
        }

        this.getView().showForm(LinkSearchSubFormHelper.createLinkSearchFormShow(
                LinkSearchSubFormHelper.LinkSearchFormParam.builder()
                        .formId("fpm_reportplansum")
                        .searchFormNumber("fpm_reportplansum")
                        .listFormId("bos_treelist")
                        .searchIds(new ArrayList<>(reportSumIds))
                        .listForm("fpm_reportplansum")
                        .linkSearchSubTypeEnum(LinkSearchSubTypeEnum.LINK_SEARCH_SUM_PLAN_RECORD)
                        .linkSearch(true)
                        .caption(ResManager.loadKDString("联查下级汇总单据", "ReportPlanSumPlugin_44", "tmc-fpm-formplugin", new Object[0]))
                        .build()));
    }


    private void showHyperList(List<Long> reportIds) {
        if (EmptyUtil.isEmpty(reportIds)) {
            return;
        }
        this.getView().showForm(LinkSearchSubFormHelper.createLinkSearchFormShow(
                LinkSearchSubFormHelper.LinkSearchFormParam.builder()
                        .formId("fpm_report_process")
                        .searchFormNumber("fpm_report_process")
                        .listFormId("bos_treelist")
                        .searchIds(new ArrayList<>(reportIds))
                        .listForm("fpm_report_process")
                        .linkSearchSubTypeEnum(LinkSearchSubTypeEnum.LINK_SEARCH_SUM_PLAN_RECORD)
                        .linkSearch(true)
                        .caption(ResManager.loadKDString("联查计划编制单据", "ReportPlanSumPlugin_3", "tmc-fpm-formplugin", new Object[0]))
                        .build()));

    }

    private void initSpreadJSComponent(DynamicObject report) {
        // Hides the filter fields and then clears their values, so no earlier filter carries over
        // into the new report.
        this.getView().setVisible(Boolean.FALSE, new String[]{"filter_col_01", "filter_col_02", "filter_col_03", "filter_row_01", "filter_row_02", "filter_01", "filter_02"});

        this.getModel().setValue("filter_col_01", null);
        this.getModel().setValue("filter_col_02", null);
        this.getModel().setValue("filter_col_03", null);
        this.getModel().setValue("filter_row_01", null);
        this.getModel().setValue("filter_row_02", null);
        this.getModel().setValue("filter_01", null);
        this.getModel().setValue("filter_02", null);

        //判断是否展示showlimit
        String visibleShowLimit = this.getView().getPageCache().get("visible:showlimit");
        // Showlimit is only ever made visible here. A missing or non-"true" cache value leaves its
        // visibility unchanged.
        if (Boolean.parseBoolean(visibleShowLimit)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"showlimit"});
        }

        List<ContextMenuItemsEnum> extraMenuItems = new ArrayList<>(1);
        DynamicObject templateDy = (DynamicObject) report.getDynamicObject("templatebak");

        String templateType = templateDy.getString("templatetype");
        if (EmptyUtil.isNoEmpty(templateType) && templateType.equals(TemplateTypeEnum.DETAIL.getValue())) {
            extraMenuItems.add(ContextMenuItemsEnum.DELETEROWS);
        }

        String planStatus = report.getString("planstatus");
        // isMainTable is checked for emptiness before it is unboxed in the conditions below.
        Boolean isMainTable = templateDy.getBoolean("ismaintable");
        if (EmptyUtil.isNoEmpty(templateType) && templateType.equals(TemplateTypeEnum.DETAIL.getValue())) {
            extraMenuItems.add(ContextMenuItemsEnum.DELETECOMMENT);
            extraMenuItems.add(ContextMenuItemsEnum.EDITCOMMENT);
        }
        //按需加入核定金额菜单
        initApprovedAmountButtonIfNeed(extraMenuItems);
        // Added for every report, whatever its template type or status.
        extraMenuItems.add(ContextMenuItemsEnum.QUERYSUBREPORTRECORD);
        // The execution-record link is offered only on the main table of an effective plan.
        if (EmptyUtil.isNoEmpty(planStatus) && ReportPlanStatusEnum.EFFECTIVE.getValue().equals(planStatus) && EmptyUtil.isNoEmpty(isMainTable) && isMainTable) {
            extraMenuItems.add(ContextMenuItemsEnum.LINKSEARCHEXECRECORD);

        }

        //主表加入联查收支汇总菜单
        if (EmptyUtil.isNoEmpty(isMainTable) && isMainTable) {
            extraMenuItems.add(ContextMenuItemsEnum.LINKSEARCHINOUTCOLLECT);
        }

        ISpreadCommand spreadCommand = (new InitialToolbarAndRightKeyItemGenerator(extraMenuItems)).generatorChain(this.getSpreadCommandInvoker());
        spreadCommand.execCommand();
    }

    /**
     * @Description: 给sprd组件设置菜单
     */
    private void initSpreadComponent(DynamicObject template) {

        // This variant adds only the detail-template row and comment items. It has no query or
        // link entries.
        List<ContextMenuItemsEnum> extraMenuItems = new ArrayList<>(1);

        String templateType = template.getString("templatetype");
        if (EmptyUtil.isNoEmpty(templateType) && templateType.equals(TemplateTypeEnum.DETAIL.getValue())) {
            extraMenuItems.add(ContextMenuItemsEnum.DELETEROWS);
            extraMenuItems.add(ContextMenuItemsEnum.DELETECOMMENT);
            extraMenuItems.add(ContextMenuItemsEnum.EDITCOMMENT);
        }
        ISpreadCommand spreadCommand = (new InitialToolbarAndRightKeyItemGenerator(extraMenuItems)).generatorChain(this.getSpreadCommandInvoker());
        spreadCommand.execCommand();
    }


    /**
     * 暂存且非查看状态、汇总参数配置不是仅汇总审核时加入核定金额菜单
     */
    private void initApprovedAmountButtonIfNeed(List<ContextMenuItemsEnum> extraMenuItems) {
        // Only bills in staged status qualify. The comparison uses Objects.equals, so the value
        // types must match exactly.
        if (!Objects.equals(getModel().getValue("billstatus"), BillStatusEnum.STAGE.getCode())) {
            return;
        }
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // A missing show parameter does not block. Only an explicit VIEW status does.
        if (Objects.nonNull(formShowParameter) && formShowParameter.getStatus() == OperationStatus.VIEW) {
            return;
        }
        DynamicObject reportOrg = (DynamicObject) getModel().getValue("reportorg");
        DynamicObject bodySys = (DynamicObject) getModel().getValue("bodysys");
        DynamicObject reportType = (DynamicObject) getModel().getValue("reporttype");
        String reportTypeProp = String.join(".", "sumreporttype", "fbasedataid");
        String selectFields = String.join(",", "name", String.join(".", "treeentryentity", "sum_reportorg"),
                String.join(".", "treeentryentity", "sum_ischecksublimit"));
        // The configuration must match the body system, include this report type in its
        // multi-valued report types, and be enabled ("1").
        DynamicObject summaryConfig = TmcDataServiceHelper.loadSingle("fpm_summaryconfig", selectFields, new QFilter[]{
                new QFilter("bodysys", "=", bodySys.getPkValue()).and(reportTypeProp, "in", Collections.singletonList(reportType.getPkValue()))
                        .and("enable", "=", "1")
        });
        // Without a configuration the user is told why, and no approved amount item is added.
        if (EmptyUtil.isEmpty(summaryConfig)) {
            getView().showTipNotification(String.format(ResManager.loadKDString("体系【%1$s】编报类型【%2$s】没有可用的汇总参数配置，请确认。",
                    "ReportPlanSumPlugin_16", "tmc-fpm-formplugin", new Object[0]), bodySys.getString("name"), reportType.getString("name")));
            return;
        }
        DynamicObjectCollection sumTreeEntity = summaryConfig.getDynamicObjectCollection("treeentryentity");
        // Uses the first tree entry whose summary org is the report org.
        Optional<DynamicObject> first = sumTreeEntity.stream().filter(dy -> Objects.equals(dy.getDynamicObject
                ("sum_reportorg").getPkValue(), reportOrg.getPkValue())).findFirst();
        if (!first.isPresent()) {

            getView().showTipNotification(String.format(ResManager.loadKDString("体系【%1$s】编报类型【%2$s】的汇总参数配置【%3$s】中没有汇总编报主体【%4$s】的配置项，请确认。",
                    "ReportPlanSumPlugin_17", "tmc-fpm-formplugin", new Object[0]), bodySys.getString("name"),
                    reportType.getString("name"), summaryConfig.getString("name"), reportOrg.getString("name")));
            return;
        }
        DynamicObject dynamicObject = first.get();
        String checkSubLimit = dynamicObject.getString("sum_ischecksublimit");
        // Configurations set to check only at summary audit get no approved amount item.
        if (Objects.equals(checkSubLimit, SummaryConfigCheckSubLimitEnum.ONLY_SUM_AUDIT.getValue())) {
            return;
        }
        //以上条件都满足则加入核定金额菜单
        extraMenuItems.add(ContextMenuItemsEnum.APPROVEDAMOUNT);
    }

}
