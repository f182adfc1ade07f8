package kd.tmc.fpm.formplugin.report;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.CheckSubLimitType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateDimMemScopeType;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.controller.IAnalysisReportManageController;
import kd.tmc.fpm.business.mvc.controller.IReportVerifyController;
import kd.tmc.fpm.business.mvc.controller.ISumPlanManageController;
import kd.tmc.fpm.business.mvc.controller.impl.AnalysisReportManageController;
import kd.tmc.fpm.business.mvc.controller.impl.ReportVerifyControllerImpl;
import kd.tmc.fpm.business.mvc.controller.impl.SumPlanManageController;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.impl.SumPlanRepository;
import kd.tmc.fpm.business.mvc.view.IAnalysisReportManageView;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.mvc.view.ISumPlanManageView;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.business.spread.export.excel.impl.AbsReportFormsExportExcel;
import kd.tmc.fpm.business.spread.export.excel.impl.SumPlanFormsExportImpl;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;
import kd.tmc.fpm.common.enums.SumPlanLoadType;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;

/**
 * 上报计划
 */
public class ReportPlanSumPlugin extends AbstractSpreadPlugin implements ISumPlanManageView, IReportVerifyView, IAnalysisReportManageView {

    private static final Log logger = LogFactory.getLog(ReportPlanSumPlugin.class);
    
    private ISumPlanManageController sumPlanManageController;
    private ISumPlanRepository sumPlanRepository = new SumPlanRepository();
    private IAnalysisReportManageController analysisReportManageController;
    private IReportVerifyController verifyController;

    @Override
    public void showVerifyResultDialog(Map<String, String> customShowParameter) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("fpm_reportrulechecknotify");
        parameter.getCustomParams().putAll(customShowParameter);
        // On close the "dataverify" callback key brings control back to this plugin.
        parameter.setCloseCallBack(new CloseCallBack(this, "dataverify"));
        this.getView().showForm(parameter);
    }


    @Override
    protected IAnalysisReportManageController getOrCreateReportManageController() {
        // Created lazily, one per plugin instance, and reused on later calls.
        if (null == analysisReportManageController) {
            analysisReportManageController = new AnalysisReportManageController(this);
        }
        return analysisReportManageController;
    }

    @Override
    protected ISumPlanManageController getOrCreateReportController() {
        // Created lazily and reused, so the cached report data manager stays with one controller.
        if (null == sumPlanManageController) {
            sumPlanManageController = new SumPlanManageController(this);
        }
        return sumPlanManageController;
    }

    @Override
    protected IReportVerifyController getReportVerifyController() {
        // Created lazily, once per plugin instance.
        if (null == verifyController) {
            verifyController = new ReportVerifyControllerImpl(this);
        }
        return verifyController;
    }

    @Override
    protected String getSpreadKey() {
        return "spreadap";
    }

    /**
     * 初始化页面维度f7
     */
    private void initPageDimF7() {
        //模板页面维度缓存
        String mapperInfoStr = this.getView().getPageCache().get("page_dim_mapping_cache");
        String sysId = this.getView().getPageCache().get("system_id_cache");
        //key 控件标识   value 模板维度
        Map<String, TemplateDim> mapperInfo = FpmSerializeUtil.deserialize(mapperInfoStr, Map.class);
        String filters = getPageCache().get("filter");

        //过滤维度
        if (EmptyUtil.isNoEmpty(filters)) {
            // Filter entries overwrite page mappings that have the same control key.
            mapperInfo.putAll(FpmSerializeUtil.deserialize(filters, Map.class));
        }

        if (EmptyUtil.isEmpty(mapperInfo)) {
            return;
        }

        Set<Map.Entry<String, TemplateDim>> entries = mapperInfo.entrySet();
        // Reached only with a non-empty mapping. The cached system id must then be numeric, or
        // parsing throws.
        Long systemId = Long.valueOf(sysId);
        for (Map.Entry<String, TemplateDim> entry : entries) {
            // Every mapped key must name a BasedataEdit control, or the cast fails.
            BasedataEdit pageDim = (BasedataEdit) this.getControl(entry.getKey());
            pageDim.addBeforeF7SelectListener(getPageDimBeforeF7SelectListener(entry.getValue(), systemId));
        }
    }

    /**
     * 构建页面维度前端过滤器
     * 根据 模板-版本 来获取维度成员范围
     *
     * @param templateDim
     * @return
     */
    private BeforeF7SelectListener getPageDimBeforeF7SelectListener(TemplateDim templateDim, Long systemId) {

        // Org and report type are read when the listener is built, not when F7 opens, so later
        // changes to these fields are not seen by it.
        DynamicObject reportOrgDy = (DynamicObject) getModel().getValue("reportorg");
        Long reportOrgId = (Long) reportOrgDy.getPkValue();

        DynamicObject reportTypeDy = (DynamicObject) getModel().getValue("reporttype");

        IReportDataManagerV2 managerFromCache = this.getOrCreateReportController().getManagerFromCache();
        //模板维度信息
        ReportTemplate reportTemplate = managerFromCache.getReportTemplate();
        // Built once, when the listener is created, so later F7 opens see the template as it was
        // then. Collectors.toMap throws IllegalStateException if two template dimensions share a
        // dimension id.
        Map<Long, TemplateDim> templateDimMap = reportTemplate.getAllTemplateDim().stream().collect(
                Collectors.toMap(TemplateDim::getDimensionId, Function.identity()));


        return beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // A null system id is replaced by 0 so the filter still gets a value.
            QFilter filter = new QFilter("bodysystem", "=", Optional.ofNullable(systemId).orElseGet(() -> 0L));
            filter.and("dimtype", "=", templateDim.getDimType().getNumber());

            //模板维度上设置的维度范围
            List<Long> memberScope = new ArrayList<>(templateDim.getMemberScope());
            //页面币别维度设置单选
            if (templateDim.getLocation() == DimLocation.PAGE && templateDim.getDimType() == DimensionType.CURRENCY) {
                showParameter.setMultiSelect(false);
            }
            //查看时选择
            if (templateDim.getScopeType() == TemplateDimMemScopeType.SELECT_WHEN_VIEWING && templateDimMap.containsKey(templateDim.getDimensionId())) {
                memberScope.addAll(templateDimMap.get(templateDim.getDimensionId()).getMemberScope());
            }

            if (templateDim.getDimType() == DimensionType.ORG && templateDim.getScopeType() == TemplateDimMemScopeType.SELECT_WHEN_VIEWING) {
                //汇总填报组织的下级组织
                Set<Long> reportOrgIds = getOrgChildren(systemId, reportTypeDy, reportOrgId);
                //要包含上级组织
                reportOrgIds.add(reportOrgId);
                memberScope.addAll(reportOrgIds);
            }
            //期间
            if (templateDim.getDimType() == DimensionType.PERIOD) {
                // Period members replace the whole scope, dropping anything added above for this
                // dimension.
                memberScope = getPeriodFilterMemberList();
            }

            filter.and("id", "in", memberScope);
            logger.info("维度：{} 过滤成员：{},过滤条件:{}",templateDim.getDimType().getNumber(),memberScope,filter);

            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);

            showParameter.setCaption(String.format(ResManager.loadKDString("%s成员", "DimensionManagerList_3", "tmc-fpm-formplugin"), templateDim.getDimensionName()));
        };
    }

    /**
     * 根据报表类型、汇总填报组织获取其下级组织
     *
     * @param systemId
     * @param reportTypeDy
     * @param reportOrgId
     * @return
     */
    private Set<Long> getOrgChildren(Long systemId, DynamicObject reportTypeDy, Long reportOrgId) {
        List<SumPlanParamConfig> sumPlanParamConfigList = sumPlanRepository.loadSumConfigBySystem(systemId, Collections.singleton((Long) reportTypeDy.getPkValue()), false);
        // Only the first config is used. It throws if no config exists for the report type, or if
        // the report org has no entry in it.
        SumPlanParamConfig sumPlanParamConfig = sumPlanParamConfigList.get(0);
        SumPlanParamConfigInfo configInfo = sumPlanParamConfig.getConfigInfoList().stream().filter(sumPlanParamConfigInfo -> Objects.equals(sumPlanParamConfigInfo.getOrgMemberId(), reportOrgId)).findFirst().get();
        List<SumPlanParamConfigInfo> allChildren = configInfo.getAllChildren();
        //存放下级组织
        return allChildren.stream().map(SumPlanParamConfigInfo::getOrgMemberId).collect(Collectors.toSet());
    }

    private void addCardEntryListener() {
        CardEntry cardEntry = this.getControl("card_entryentity");
        cardEntry.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                int row = evt.getRow();
                int[] selectRows = cardEntry.getSelectRows();
                int length = selectRows.length;
                // Unless exactly one card is selected, the selection is reset to the clicked card
                // and nothing loads.
                if (length != 1) {
                    cardEntry.clearEntryState();
                    cardEntry.selectCard(row);
                    return;
                }
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("card_entryentity");
                Long reportId = entryEntity.get(row).getLong("cardreportid");

                // Id 0 marks a card built from an attached template with no saved report. It then
                // needs a template id; 0 means there is nothing to load.
                if (reportId == 0) {
                    Long templateId = entryEntity.get(row).getLong("cardreporttemplateid");
                    if (templateId == 0) {
                        return;
                    }
                    clearData();

                    DynamicObject template = TmcDataServiceHelper.loadSingle(templateId, EntityMetadataCache.getDataEntityType("fpm_template_bak"));
                    initSpreadComponent(template);
                    // Cleared so the next report-card click does a full reload.
                    getPageCache().put("INIT_REPORT_FIRST", "N");
                    switchParamLoadChange("name", false);
                    return;
                }

                //查询上报计划单据
                String selectFields = String.join(",",
                        "templatebak",
                        "name",
                        "id",
                        "planstatus");

                DynamicObject report = TmcDataServiceHelper.loadSingle(reportId, "fpm_report", selectFields);
                initSpreadJSComponent(report);
                // A "Y" flag means the initial open already loaded this report. Only the flag is
                // reset and the switch reload is skipped.
                if (Objects.equals(ReportPlanSumPlugin.this.getPageCache().get("INIT_REPORT_FIRST"), "Y")) {
                    //初始化打开指定单据时只重置标记
                    getPageCache().put("INIT_REPORT_FIRST", "N");
                    return;
                }
                // Runs only on later clicks. The cached filter is dropped after it so the new
                // report starts unfiltered.
                switchParamLoadChangeReport(SumPlanLoadType.SWITCH, false);

                //移除过滤器
                ReportPlanSumPlugin.this.getPageCache().remove("filter");

                //更新视图
                rowAndColVisible(false);
            }
        });
    }

    /**
     * 提交汇总计划
     */
    private void submitSumPlan() {
        Integer planNum = (Integer) getModel().getValue("plannum");
        Integer nextNum = (Integer) getModel().getValue("nextnum");
        String billNo = (String) getModel().getValue("billno");

        // Both counts are unboxed, so they must not be null. When any subordinate plans are
        // unreported, the user confirms first, and the "submit" callback carries on from there.
        if (planNum + nextNum > 0) {
            String notifyMessage = String.format(ResManager.loadKDString("汇总处理单【%1$s】当前未上报单据数量为%2$s张，且提交后下级编制主体将无法继续报送本期计划额度，请确认是否继续提交？", "ReportPlanSumPlugin_2", "tmc-fpm-formplugin"),
                    billNo, planNum + nextNum);

            this.getView().showConfirm("", notifyMessage, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener("submit", this));
        } else {
            // Submit runs before refresh so the refreshed view shows the submitted state.
            this.getView().invokeOperation("submit");
            this.getView().invokeOperation("refresh");
        }
    }

    private void exportExcel() {
        //导出当前单据
        Long reportId = (Long) this.getModel().getDataEntity().getPkValue();
        DynamicObjectCollection templates = this.getModel().getDataEntity().getDynamicObjectCollection("attachtpl");

        //导出参数重新封装
        Map<Long, Map<Long, AnalysisHeader>> headerMap = new HashMap<>(1);
        Map<Long, AnalysisHeader> templateMap = new HashMap<>(templates.size());
        for (DynamicObject template : templates) {
            DynamicObject templateDy = template.getDynamicObject("fbasedataid");
            Long templateId = templateDy.getLong("id");
            AnalysisHeader header = new AnalysisHeader();
            //获取模板、批次、版本、菜单等
            boolean isSuccess = getAnalysisHeader(header, templateId);
            // A template whose header cannot be built is left out. The report entry is still
            // added, possibly with an empty template map.
            if (!isSuccess) {
                //跳过校验不通过的模板
                continue;
            }
            templateMap.put(templateId, header);
        }
        headerMap.put(reportId, templateMap);

        //统计表需要汇总计划策略
        SumPlanHeader sumPlanHeader = getReferIndex(true);
        Map<Long, SumPlanHeader> reportHeaderMap = new HashMap<>(1);
        reportHeaderMap.put(reportId, sumPlanHeader);

        List<Long> pageDimS = getPageDimMemberIds();
        Map<Long, List<Long>> pageDimMemberIdMap = new HashMap<>(1);
        pageDimMemberIdMap.put(reportId, pageDimS);
        AbsReportFormsExportExcel exportExcel = new SumPlanFormsExportImpl(Collections.singleton(reportId), reportHeaderMap, headerMap, pageDimMemberIdMap);
        Tuple<Boolean, String> exportResult = exportExcel.export();
        if (exportResult.item1) {
            this.getView().download(exportResult.item2);
        } else {
            showErrMessage(Collections.singletonList(exportResult.item2));
        }
    }

    private void openFilter() {
        Label label = this.getView().getControl("openfilter");
        String openFilter = this.getView().getPageCache().get("open_filter");

        String open = ResManager.loadKDString("展开过滤", "ReportPlanSumPlugin_4", "tmc-fpm-formplugin");
        String close = ResManager.loadKDString("收起过滤", "ReportPlanSumPlugin_5", "tmc-fpm-formplugin");
        // The toggle state is the cached label text. An empty cache counts as collapsed, so the
        // first click expands the filter panel.
        if (EmptyUtil.isEmpty(openFilter) || open.equals(openFilter)) {
            openFilter = close;
            this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap8"});
        } else {
            openFilter = open;
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap8"});
        }

        label.setText(openFilter);
        this.getView().getPageCache().put("open_filter", openFilter);
    }


    /**
     * 刷新报表内容
     */
    private void refreshReport() {
        //innerStatusChange 内部单位状态变化标识
        //possible:approved:amount:flag 可调批复额度标识
        boolean innerStatusChangeBoolean = false;
        // Without a cached value the flag stays false.
        String innerStatusChange = this.getView().getPageCache().get("innerStatusChange");
        if (StringUtils.isNotEmpty(innerStatusChange)) {
            innerStatusChangeBoolean = Boolean.parseBoolean(innerStatusChange);
        }

        // An empty template id means a report card is selected. A non-empty one means a
        // statistics-template card.
        String templateId = (String) this.getModel().getValue("cardreporttemplateid");
        if (StringUtils.isEmpty(templateId)) {
            // Boolean.valueOf treats a missing cache entry as false.
            Boolean possibleApprovedAmtFlag = Boolean.valueOf(this.getPageCache().get("possible:approved:amount:flag"));
            if (innerStatusChangeBoolean || possibleApprovedAmtFlag) {
                //内部单位状态或可调批复额度标识变化时，还原显示受限额度并重新选择上报单据刷新报表
                String showLimitChange = this.getView().getPageCache().get("showLimitChange");
                // Restores the user's last show-limit choice before the report is reloaded.
                if (!StringUtils.isEmpty(showLimitChange)) {
                    this.getModel().setValue("showlimit", Boolean.valueOf(showLimitChange));
                }
                selectReport();
                this.getView().getPageCache().put("innerStatusChange", "false");
            } else {
                //仅刷新行列可见性
                rowAndColVisible(true);
                return;
            }
        } else {
            DynamicObject template = TmcDataServiceHelper.loadSingle(Long.valueOf(templateId), EntityMetadataCache.getDataEntityType("fpm_template_bak"));
            initSpreadComponent(template);
            getPageCache().put("INIT_REPORT_FIRST", "N");
            switchParamLoadChange("name", true);
        }

        this.getView().getPageCache().put("innerStatusChange", "false");
    }

    private void initAnalysisReportCard() {
        //按附属模板添加卡片分录
        DynamicObjectCollection templates = this.getModel().getDataEntity().getDynamicObjectCollection("attachtpl");
        DynamicObjectCollection cardEntryEntity = this.getModel().getDataEntity().getDynamicObjectCollection("card_entryentity");


        // Saved before the card rows are added and restored after, so building cards does not mark
        // the form as changed.
        boolean dataChanged = this.getModel().getDataChanged();
        //是否抵销内部单位
        String innerStatus = this.getModel().getDataEntity().getBoolean("offsetornot") ? "1" : "0";
        for (DynamicObject template : templates) {
            DynamicObject templateDy = template.getDynamicObject("fbasedataid");
            DynamicObject dynamicObject = cardEntryEntity.addNew();
            dynamicObject.set("cardreportname", templateDy.getString("name"));
            //是否抵销内部单位 默认看该页面的设置
            dynamicObject.set("cardreportinnerstatus", innerStatus);
            dynamicObject.set("cardreportreporttype", ResManager.loadKDString("统计表", "ReportPlanSumPlugin_43", "tmc-fpm-formplugin"));
            dynamicObject.set("cardreporttemplateid", templateDy.getString("id"));
        }
        //还原数据变更状态
        this.getModel().setDataChanged(dataChanged);
        //更新卡片
        this.getView().updateView("card_entryentity");

        //选择第一个
        CardEntry cardEntry = this.getControl("card_entryentity");
        // The first card is selected by default. The count then matches the rows just added.
        cardEntry.selectCard(0);
        this.getModel().setValue("reportcount", this.getModel().getEntryRowCount("card_entryentity"));
    }

    /**
     * 根据汇总配置的显示受限额度选择来选择可调批复可见性
     */
    private void showOrNotApprovalAmtColBySummaryConfig() {
        // A local repository, separate from the field one.
        SumPlanRepository sumPlanRepository = new SumPlanRepository();
        Long systemId = (Long) this.getModel().getDataEntity().getDynamicObject("bodysys").getPkValue();
        Long reportTypeId = (Long) this.getModel().getDataEntity().getDynamicObject("reporttype").getPkValue();
        List<SumPlanParamConfig> sumPlanParamConfigList = sumPlanRepository.loadSumConfigBySystem(systemId, Collections.singleton(reportTypeId), true);

        // With no summary config the show-limit field and cache are left untouched.
        if (EmptyUtil.isEmpty(sumPlanParamConfigList)) {
            return;
        }
        boolean showLimit = false;
        SumPlanParamConfig sumPlanParamConfig = sumPlanParamConfigList.get(0);
        Long reportOrgId = (Long) this.getModel().getDataEntity().getDynamicObject("reportorg").getPkValue();
        List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
        for (SumPlanParamConfigInfo sumPlanParamConfigInfo : configInfoList) {
            if (!Objects.equals(sumPlanParamConfigInfo.getOrgMemberId(), reportOrgId)) {
                continue;
            }
            CheckSubLimitType checkSubLimitType = sumPlanParamConfigInfo.getCheckSubLimitType();
            // Shown only when the report org's own config entry sums and checks the main limit.
            // Entries for other orgs are ignored.
            if (CheckSubLimitType.SUM_AND_CHECK_MAIN_LIMIT == checkSubLimitType) {
                showLimit = true;
                break;
            }
        }
        String planStatus = this.getModel().getDataEntity().getString("planstatus");
        if (ReportPlanStatusEnum.EFFECTIVE.getValue().equals(planStatus)) {
            // In effective status the box defaults to unchecked, but only on the first pass. Once
            // showLimitChange is cached, the user's choice is kept.
            if (StringUtils.isEmpty(this.getView().getPageCache().get("showLimitChange"))) {
                //生效状态下显示受限额度默认不勾选
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "showlimit", "0");
                this.getView().getPageCache().put("showlimit", "0");
                this.getView().getPageCache().put("showLimitChange", String.valueOf(this.getModel().getValue("showlimit")));
            }
        } else {
            // In other statuses the config value is applied when nothing is cached yet, or when
            // the last cached value was "true". A cached "false" from the user is kept.
            if (StringUtils.isEmpty(this.getView().getPageCache().get("showLimitChange"))
                    || Objects.equals("true", this.getView().getPageCache().get("showLimitChange"))) {
                // Set without firing property-change events, so this default does not trigger a
                // reload.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "showlimit", showLimit ? "1" : "0");
                this.getView().getPageCache().put("showlimit", showLimit ? "1" : "0");
                this.getView().getPageCache().put("showLimitChange", String.valueOf(this.getModel().getValue("showlimit")));
            }
        }
        //是否显示受限额度在sumPlanConfig中配置，以此为显示与否的标志
        this.getView().getPageCache().put("visible:showlimit", Boolean.valueOf(showLimit).toString());
        // Field visibility follows the config alone, not the box's current value.
        this.getView().setVisible(showLimit, new String[]{"showlimit"});
    }


}
