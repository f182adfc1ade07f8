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
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateDimMemScopeType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.view.IAnalysisReportManageView;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.mvc.view.ISumPlanManageView;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.common.enums.SumPlanLoadType;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;

public class ReportPlanSumPlugin extends AbstractSpreadPlugin implements ISumPlanManageView, IReportVerifyView,
        IAnalysisReportManageView {

    private void updateApprovalButton() {
        // 重新加载当前选中卡片对应的报表
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("card_entryentity");
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("card_entryentity");
        DynamicObject dynamicObject = entryEntity.get(entryCurrentRowIndex);
        Long reportId = dynamicObject.getLong("cardreportid");
        // These fields match those loaded in initSumPlanParamInfo, so initSpreadJSComponent
        // receives the same shape either way.
        String selectFields = String.join(",", "templatebak", "name", "id", "planstatus");
        DynamicObject report = TmcDataServiceHelper.loadSingle(reportId, "fpm_report", selectFields);
        initSpreadJSComponent(report);
    }

    private void openReportPlanSumCardLink(String prop) {
        String noReportSumIdStr = (String) this.getModel().getValue(prop);
        // The value is a comma-separated id list. Duplicates collapse in the set, and any blank or
        // non-numeric item throws NumberFormatException.
        Set<Long> reportSumIds = StringUtils.isEmpty(noReportSumIdStr) ? Collections.emptySet() : Arrays.stream(noReportSumIdStr.split(",")).map(Long::parseLong).collect(Collectors.toSet());
        this.showReportPlan(reportSumIds);
    }

    private void openReportPlanCardLink(String prop) {
        String reportIdStr = (String) this.getModel().getValue(prop);
        // Same parsing, but as a list, so order and duplicates are kept.
        List<Long> reportIds = StringUtils.isEmpty(reportIdStr) ? Collections.emptyList() : Arrays.stream(reportIdStr.split(",")).map(Long::parseLong).collect(Collectors.toList());
        this.showHyperList(reportIds);
    }

    private void switchReport() {
        String reportId = (String) this.getModel().getValue("cardreportid");
        // Nothing is reloaded when the current card has no report id.
        if (EmptyUtil.isEmpty(reportId))
            return;
        switchParamLoadChangeReport(SumPlanLoadType.LOAD, true);
    }

    private boolean checkRequire() {
        String status = this.getModel().getDataEntity().getString("billstatus");
        // This returns true only when billstatus equals the STAGE number.
        if (!Objects.equals(status, BillStatus.STAGE.getNumber())) {
            return false;
        }
        return true;
    }

    private void switchReportIfTemplateIdEmpty() {
        String templateId = (String) this.getModel().getValue("cardreporttemplateid");
        // When the card has no template id, the report is switched and row and column settings are
        // hidden.
        if (StringUtils.isEmpty(templateId)) {
            this.switchReport();
            this.rowAndColVisible(false);
        }
    }

    private Map<String, TemplateDim> getPropToTemplateDimMap(ReportTemplate reportTemplate) {
        // 构造新维度属性名与模板维度关系
        Map<String, TemplateDim> mapper = new HashMap<>(16);
        List<TemplateDim> pageDimList = reportTemplate.getPageDimList();
        // Keys start at 1, so the i-th page dimension maps to custompagemember(i+1). For example,
        // three page dimensions give custompagemember1 to custompagemember3.
        int count = 1;
        for (int i = 0; i < pageDimList.size(); i++) {
            TemplateDim templateDim = pageDimList.get(i);
            String pageDimSign = String.format("custompagemember%s", count++);
            mapper.put(pageDimSign, templateDim);
        }
        return mapper;
    }

    private BeforeF7SelectListener getFilterBeforeF7SelectListener(Long systemId, TemplateDim templateDim) {
        // The F7 list is limited to members of the given body system and to the dimension type of
        // templateDim.
        return beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter filter = new QFilter("bodysystem", "=", systemId);
            filter.and("dimtype", "=", templateDim.getDimType().getNumber());
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
            showParameter.setCaption(String.format(ResManager.loadKDString("%s成员", "DimensionManagerList_3", "tmc-fpm-formplugin"), templateDim.getDimensionName()));
        };
    }

    private void initFilterVisibleFalse() {
        // This hides the three page-member fields and every filter field until a report defines
        // them.
        this.getView().setVisible(Boolean.FALSE, "custompagemember1", "custompagemember2", "custompagemember3");
        this.getView().setVisible(Boolean.FALSE, "filter_col_01", "filter_col_02", "filter_col_03", "filter_row_01", "filter_row_02", "filter_01", "filter_02", "showlimit");
    }

    private void initSumPlanParamInfo() {
        // 获取数据体子表ID
        Optional<String> originReportIdsOP = Optional.ofNullable(this.getModel().getDataEntity().getString("originalreportids"));
        if (!originReportIdsOP.isPresent()) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有默认的主表", "ReportPlanSumPlugin_1", "tmc-fpm-formplugin"));
            return;
        }
        String reportIds = originReportIdsOP.get();
        List<Long> originalReportIdList = StringUtils.isEmpty(reportIds) ? Collections.emptyList() : Arrays.stream(reportIds.split(",")).map(Long::parseLong).collect(Collectors.toList());
        String selectFields = String.join(",", "templatebak", "name", "id", "planstatus");
        DynamicObject[] reports = TmcDataServiceHelper.load("fpm_report", selectFields, new QFilter[]{new QFilter("id", "in", originalReportIdList)});
        // 填充子表且返回默认显示的报表.
        DynamicObject defaultReportDy = initCardEntryEntityAndGetDefaultReport(reports);
        // 存储老报表ID
        this.getPageCache().put("OLD_REPORT_ID", defaultReportDy.getPkValue().toString());
        this.getView().setVisible(Boolean.FALSE, "detailperiod", "flexpanelap8");
        DynamicObject reportType = (DynamicObject) this.getModel().getValue("reporttype");
        String detailReportType = reportType.getString("orgreporttype");
        // The detail period is shown only when orgreporttype is non-blank after trimming.
        if (EmptyUtil.isNoEmpty(detailReportType.trim()))
            this.getView().setVisible(Boolean.TRUE, "detailperiod");
        DynamicObject template = defaultReportDy.getDynamicObject("templatebak");
        String amount = template.getString("amountunit");
        // The amount unit is taken from the default report's template, locked, and set without
        // firing a data-changed event.
        this.getView().setEnable(Boolean.FALSE, "amountunit");
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "amountunit", amount);
        // countSumPlan is skipped when billstatus is "C".
        if (!"C".equals(this.getModel().getDataEntity().getString("billstatus"))) {
            this.getOrCreateReportController().countSumPlan((Long) getModel().getDataEntity().getPkValue());
        }
        this.getView().setVisible(Boolean.FALSE, "flexpanelap10");

        // 对默认表的初始化
        initSpreadJSComponent(defaultReportDy);
    }

    private DynamicObject initCardEntryEntityAndGetDefaultReport(DynamicObject[] reports) {
        DynamicObjectCollection cardEntryEntity = this.getModel().getDataEntity().getDynamicObjectCollection("card_entryentity");
        cardEntryEntity.clear();
        // A stable sort on the score puts the main report (score 0) first and keeps the load order
        // for the rest, so index 0 below is always the default report when the main report was
        // loaded.
        List<DynamicObject> reportList = Arrays.stream(reports).sorted(Comparator.comparing(this::getReportScore)).collect(Collectors.toList());
        // The flag is captured before the card rows are rebuilt and restored afterwards, so
        // filling the cards does not mark the bill as modified.
        boolean dataChanged = this.getModel().getDataChanged();
        // One inner status, derived from offsetornot, is shared by every card.
        String innerStatus = this.getModel().getDataEntity().getBoolean("offsetornot") ? "1" : "0";
        for (int i = 0; i < reportList.size(); i++) {
            DynamicObject report = reportList.get(i);
            DynamicObject templateDy = report.getDynamicObject("templatebak");
            boolean isMainTable = templateDy.getBoolean("ismaintable");
            // This is called for every row, so the visibility that remains is the one for the last
            // report in sorted order.
            getView().setVisible(isMainTable, "linksearchchild");
            // 报表类型名称
            String reportType = isMainTable ? ResManager.loadKDString("主表", "ReportPlanSumPlugin_8", "tmc-fpm-formplugin") : ResManager.loadKDString("子表", "ReportPlanSumPlugin_9", "tmc-fpm-formplugin");
            // 设置卡片里的值.
            DynamicObject dynamicObject = cardEntryEntity.addNew();
            dynamicObject.set("cardreportname", report.getString("name"));
            dynamicObject.set("cardreportinnerstatus", innerStatus);
            dynamicObject.set("cardreportreporttype", reportType);
            dynamicObject.set("cardreportid", report.getString("id"));
        }
        // 防止标注为 数据有改变
        this.getModel().setDataChanged(dataChanged);

        // 获取默认报表.
        DynamicObject defaultReportDy = reportList.get(0);
        // 刷新视图
        this.getView().updateView("card_entryentity");
        CardEntry cardEntry = (CardEntry) this.getControl("card_entryentity");
        // 标注为第一次选择纳管报表
        this.getPageCache().put("INIT_REPORT_FIRST", "Y");
        cardEntry.selectCard(0);
        // 填充报表数量
        this.getModel().setValue("reportcount", this.getModel().getEntryRowCount("card_entryentity"));
        return defaultReportDy;
    }

    private int getReportScore(DynamicObject report) {
        // The ids are compared as strings, so the formats of id and mainreportid must match.
        if (Objects.equals(report.getString("id"), this.getModel().getDataEntity().getString("mainreportid"))) {
            return 0;
        }
        return 1;
    }



    private void clearData() {
        // 清除过滤行维度
        this.getModel().setValue("filter_col_01", null);
        this.getModel().setValue("filter_col_02", null);
        this.getModel().setValue("filter_col_03", null);
        this.getModel().setValue("filter_row_01", null);
        this.getModel().setValue("filter_row_02", null);
        this.getModel().setValue("filter_01", null);
        this.getModel().setValue("filter_02", null);
    }

    private void setDefFilter() {
        String filters = this.getPageCache().get("filter");
        Map<String, TemplateDim> deserialize = FpmSerializeUtil.deserialize(filters, Map.class);
        String org = this.getPageCache().get("org");
        // Dimensions that have default members are filled first. The cached org is read once
        // before the loop, so every ORG dimension here gets it. It is then dropped from the cache
        // so a later call falls back to the defaults.
        deserialize.entrySet().stream().filter(e -> EmptyUtil.isNoEmpty(e.getValue().getDefaultFilter().size())).forEach(e -> {
            if (StringUtils.isNotEmpty(org) && e.getValue().getDimType() == DimensionType.ORG) {
                this.getModel().setValue(e.getKey(), Long.valueOf(org));
                this.getPageCache().remove("org");
            } else {
                TemplateDim templateDim = e.getValue();
                List<Long> defaultFilter = getFilterMember(templateDim);
                defaultFilter = Objects.isNull(defaultFilter) ? Collections.emptyList() : defaultFilter;
                this.getModel().setValue(e.getKey(), defaultFilter.toArray());
            }
        });
        // 默认选当前组织  如果没匹配到设置默认组织下内部权限内的所有可管理主体
        deserialize.entrySet().stream().filter(e -> e.getValue().getDimType() == DimensionType.ORG).filter(e -> EmptyUtil.isEmpty(e.getValue().getDefaultFilter())).forEach(e -> {
            List<Long> defaultFilter = getFilterMember(e.getValue());
            this.getModel().setValue(e.getKey(), defaultFilter.toArray());
        });
        // 如果期间维度在列上，设置默认期间为当前包含的期间 如果期间维度在行上，设置默认期间为所有子级期间，如有
        Report report = this.getReport();
        TemplateType templateType = report.getTemplate().getTemplateType();
        // For a detail template, every period dimension gets the current period's detail members.
        // Otherwise a column period gets getPeriodFilterMemberList and a row period gets the
        // detail members.
        for (Map.Entry<String, TemplateDim> entry : deserialize.entrySet()) {
            TemplateDim value = entry.getValue();
            if (value.getDimType() == DimensionType.PERIOD) {
                if (templateType.isDetail()) {
                    this.getModel().setValue(entry.getKey(), report.getCurrentReportPeriodDetailIfHasDetail().stream().map(DimMember::getId).toArray());
                } else {
                    DimLocation location = value.getLocation();
                    if (DimLocation.COL == location) {
                        this.getModel().setValue(entry.getKey(), getPeriodFilterMemberList().toArray());
                    } else {
                        this.getModel().setValue(entry.getKey(), report.getCurrentReportPeriodDetailIfHasDetail().stream().map(DimMember::getId).toArray());
                    }
                }
            }
        }
        this.getView().updateView("splitpanelap1");
    }

    private List<Long> getFilterMember(TemplateDim templateDim) {
        List<Long> defaultFilter;
        // For a non-ORG dimension, or one not selected when viewing, the template default is
        // returned as is and may be null; the caller at the first pass guards against that.
        if (templateDim.getDimType() != DimensionType.ORG || templateDim.getScopeType() != TemplateDimMemScopeType.SELECT_WHEN_VIEWING) {
            defaultFilter = templateDim.getDefaultFilter();
        } else {
            DynamicObject reportOrgDy = (DynamicObject) getModel().getValue("reportorg");
            Long reportOrgId = (Long) reportOrgDy.getPkValue();
            DynamicObject reportTypeDy = (DynamicObject) getModel().getValue("reporttype");
            Set<Long> orgChildren = getOrgChildren(getSystemId(), reportTypeDy, reportOrgId);

            DynamicObject[] ids = BusinessDataServiceHelper.load("fpm_member", "id",
                    new QFilter[]{new QFilter("id", "in", orgChildren), new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue())});
            // The report org is always kept, even when it is not among the enabled children. For
            // example, org 10 with children 11 and 12, where 12 is disabled, gives {10, 11}. A
            // template default of {11, 13} then narrows this to {11}. The order of the result is
            // unspecified because it comes from a HashSet.
            Set<Long> orgList = new HashSet<>(orgChildren.size());
            orgList.add(reportOrgId);
            if (ids.length > 0) {
                orgList.addAll(Arrays.stream(ids).map(item -> item.getLong("id")).collect(Collectors.toSet()));
            }
            if (CollectionUtils.isEmpty(templateDim.getDefaultFilter())) {
                defaultFilter = new ArrayList<>(orgList);
            } else {
                HashSet<Long> defaultFilterSet = new HashSet<>(templateDim.getDefaultFilter());
                defaultFilterSet.retainAll(orgList);
                defaultFilter = new ArrayList<>(defaultFilterSet);
            }
        }
        return defaultFilter;
    }

    private boolean getAnalysisHeader(AnalysisHeader header, Long templateId) {
        DynamicObject bodySystem = this.getModel().getDataEntity().getDynamicObject("bodysys");
        DynamicObject reportType = this.getModel().getDataEntity().getDynamicObject("reporttype");
        DynamicObject period = this.getModel().getDataEntity().getDynamicObject("reportperiod");
        DynamicObject mainReport = this.getModel().getDataEntity().getDynamicObject("reportorg");
        if (!EmptyUtil.isEmpty(bodySystem) && !EmptyUtil.isEmpty(reportType) && !EmptyUtil.isEmpty(period) && !EmptyUtil.isEmpty(mainReport)) {
            String status = this.getModel().getDataEntity().getString("innerstatus");
            header.setInternalOffsetState(status);
            header.setBodySystemId(bodySystem.getLong("id"));
            header.setReportTypeId(reportType.getLong("id"));
            Object value = this.getModel().getValue("originalreportids");
            // Long.valueOf requires this field to hold one numeric id; a comma-separated list
            // would not parse.
            header.setReportSumId(Long.valueOf(value.toString()));
            Object recordId = this.getModel().getValue("id");
            header.setReportSumRecordId(Long.valueOf(recordId.toString()));
            DynamicObjectCollection filterConditions = getFilterConditions();
            // 从页面缓存取报表数据管理器
            String managerJson = this.getView().getPageCache().get("sumplanbill_reportdata_manager_cache");
            ReportDataManagerV2 reportDataManager = FpmSerializeUtil.deserialize(managerJson, ReportDataManagerV2.class);
            ReportTemplate reportTemplate = reportDataManager.getReportTemplate();

            // The empty custom-dimension map is attached before fillHeader runs.
            Map<String, List<Long>> stringListMap = new HashMap<>(8);
            header.setCustomDimension(stringListMap);
            fillHeader(filterConditions, header, reportTemplate, templateId);

            //校验预计查询行数是否大于50000行
            int tSubjects = 1;
            if (header.getSubjects() != null && header.getSubjects().size() >= 1) {
                tSubjects = header.getSubjects().size();
            } else {
                QFilter tQFilter = new QFilter("bodysystem", "=", bodySystem.getPkValue());
                tQFilter.and("dimtype", "=", DimensionType.SUBJECTS.getNumber());
                DynamicObjectCollection tSubjectIds = QueryServiceHelper.query("fpm_membersubject", "id", new QFilter[]{tQFilter});
                if (Objects.nonNull(tSubjectIds)) {
                    tSubjects = tSubjectIds.size();
                }
            }
            if (header.getOrg().size()*tSubjects > 50000){
                String err = ResManager.loadKDString("所需查询数据量行数（编报主体成员数*计划科目成员数）不可大于%s行；请检查“编报主体”或“计划科目”过滤条件，减少需查询的维度成员范围。", "FundPositionTableReportPlugin_6", "tmc-fpm-formplugin");
                showErrMessage(Collections.singletonList(String.format(err, 50000)));
                return false;
            }
            header.setContainDetailReportType(true);
            String amountunit = (String) this.getModel().getValue("amountunit");
            header.setAmountUnit(AmountUnit.getByNumber(amountunit));
            // 当前的主体
            header.setSumReportOrg(mainReport.getLong("id"));
            return true;
        } else {
            String err = ResManager.loadKDString("必录项不能为空", "FundPositionTableReportPlugin_3", "tmc-fpm-formplugin");
            showErrMessage(Collections.singletonList(err));
            return false;
        }
    }

    private DynamicObjectCollection getFilterConditions() {
        // The merge order is the three column filters, first row, filter_01, filter_02, then
        // second row.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection firstColIdList = dataEntity.getDynamicObjectCollection("filter_col_01");
        DynamicObjectCollection secondColIdList = dataEntity.getDynamicObjectCollection("filter_col_02");
        DynamicObjectCollection thirdColIdList = dataEntity.getDynamicObjectCollection("filter_col_03");

        DynamicObjectCollection firstRowIdList = dataEntity.getDynamicObjectCollection("filter_row_01");
        DynamicObjectCollection secondRowIdList = dataEntity.getDynamicObjectCollection("filter_row_02");
        DynamicObjectCollection filterList1 = dataEntity.getDynamicObjectCollection("filter_01");
        DynamicObjectCollection filterList2 = dataEntity.getDynamicObjectCollection("filter_02");
        // 把所有的数据合并
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        dynamicObjects.addAll(firstColIdList);
        dynamicObjects.addAll(secondColIdList);
        dynamicObjects.addAll(thirdColIdList);
        dynamicObjects.addAll(firstRowIdList);
        dynamicObjects.addAll(filterList1);
        dynamicObjects.addAll(filterList2);
        dynamicObjects.addAll(secondRowIdList);
        return dynamicObjects;
    }

    private DynamicObject[] getDimMembers(DynamicObjectCollection dim) {
        // An empty selection returns an empty array without querying.
        if (dim.size() < 1) {
            return new DynamicObject[]{};
        }
        List<Long> pkIds = (List) dim.stream().map((e) -> {
            // fbasedataid_id holds the referenced member id of each multi-select row.
            return e.getLong("fbasedataid_id");
        }).collect(Collectors.toList());
        String selectFields = String.join(",", "dimension", "dimtype", "dimtype", "startdate", "id");
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_member", selectFields, new QFilter[]{new QFilter("id", "in", pkIds)});
        return load;
    }
}
