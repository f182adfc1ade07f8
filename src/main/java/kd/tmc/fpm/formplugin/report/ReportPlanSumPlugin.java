package kd.tmc.fpm.formplugin.report;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.sumplan.EvaluateAmtParam;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecordCount;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.controller.IAnalysisReportManageController;
import kd.tmc.fpm.business.mvc.controller.IReportVerifyController;
import kd.tmc.fpm.business.mvc.controller.ISumPlanManageController;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.SumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckDTO;
import kd.tmc.fpm.business.mvc.view.IAnalysisReportManageView;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.mvc.view.ISumPlanManageView;
import kd.tmc.fpm.common.enums.SumPlanLoadType;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.utils.report.ReportPlanSumShowUtil;

/**
 * Summary plan form plugin. It acts as the view for the summary-plan, report-verify and
 * analysis-report controllers.
 */
public class ReportPlanSumPlugin extends AbstractSpreadPlugin implements ISumPlanManageView, IReportVerifyView, IAnalysisReportManageView {

    private static final Log logger = LogFactory.getLog(ReportPlanSumPlugin.class);

    /**控制器*/
    private ISumPlanManageController sumPlanManageController;

    private static final String INIT_REPORT_FIRST = "INIT_REPORT_FIRST";

    private static final String OLD_REPORT_ID = "OLD_REPORT_ID";

    private static final String OLD_REPORT_TEMPLATE_ID = "OLD_REPORT_TEMPLATE_ID";

    /**主子单据展示工具类*/
    private ReportPlanSumShowUtil reportPlanSumShowUtil = new ReportPlanSumShowUtil();
    private ITemplateRepository templateRepository = new TemplateRepository();
    private ISumPlanRepository sumPlanRepository = new SumPlanRepository();
    private IReportRepository repository = new ReportRepository();

    private IAnalysisReportManageController analysisReportManageController;
    private IReportVerifyController verifyController;
    private static final String OFFSETRECORD = "offsetrecord";
    private static final String RECORDS = "records";


    private static final String FROM_REFRESH = "FROM_REFRESH";

    private boolean loadSumReportSuccess = false;

    private CellDataSource cellDS;


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("refreshreport", "refreshimg", "openfilter",
                "noreportplanbillcnt", "noreportllsumbillcnt", "reportplanbillcnt", "reportllsumbillcnt");
        // Registers the submit toolbar item for item-click events.
        this.addItemClickListeners("bar_submit");
        addCardEntryListener();
        initPageDimF7();
        filterControlInit();


    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Nothing is done after a failed operation or one with no result.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        Object id = this.getModel().getDataEntity().getPkValue();
        Object[] pkId = {id};
        switch (operateKey) {
            case "upsearch":
                reportPlanSumShowUtil.showReport(this.getView(), pkId);
                break;
            case "interioroffset":
                // An unsaved record has no primary key, so the offset runs with id 0.
                Long sumId = Optional.ofNullable(this.getModel().getDataEntity().getPkValue()).map(o -> Long.valueOf(o.toString())).orElseGet(() -> 0L);
                getOrCreateReportController().interiorOffset(sumId);
                break;
            case "offsetrecord":
                reportPlanSumShowUtil.showRecord(this.getView(), pkId);
                return;
            case "records":
                reportPlanSumShowUtil.showRecords(this.getView(), pkId);
            case "unaudit":
            case "audit":
            case "unsubmit":
                this.refreshSpreadJsButton();
                break;
            case "submitsumplan":
                submitSumPlan();
                break;
            case "savesumplan":
                this.getView().invokeOperation("save");
                // Runs after a save. The refresh passes through beforeDoOperation, which sets
                // FROM_REFRESH, so the reload uses REFRESH mode.
                this.getView().invokeOperation("refresh");
                break;
            case "exportexcel":
                exportExcel();
                break;
            case "dataverify":
                handleDataVerifyNotify(afterDoOperationEventArgs);
                break;
            case "showemptyrow":
                controlEmptyRow(true, getSpreadCommandInvoker(), getEmptyValRows());
                break;
            case "hideemptyrow":
                controlEmptyRow(false, getSpreadCommandInvoker(), getEmptyValRows());
                break;
            default:
                break;
        }
    }

    private void refreshSpreadJsButton() {
        // Only the first id in the comma-separated originalreportids is used to reinitialise the
        // spreadsheet buttons.
        Optional<Long> reportId = Arrays.stream(Optional.ofNullable(
                        this.getModel().getDataEntity().getString("originalreportids"))
                .map(ids -> ids.split(","))
                .get()).map(Long::valueOf).findFirst();
        if (reportId.isPresent()) {
            String selectFields = String.join(",", "templatebak", "name", "id", "planstatus");
            DynamicObject report = TmcDataServiceHelper.loadSingle(reportId.get(), "fpm_report", selectFields);
            initSpreadJSComponent(report);
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //初始化报表参数信息
        initSumPlanParamInfo();
        boolean innerstatus = this.getModel().getDataEntity().getBoolean("offsetornot");
        // The innerstatus combo is derived from offsetornot: true gives "2" and false gives "1".
        // It is written without a property-change event, so the innerstatus branch of
        // propertyChanged, which switches the report, does not fire during bind.
        String innerStatusStr = innerstatus ? "2" : "1";
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "innerstatus", innerStatusStr);
        this.selectReport();
        //加载从对应的分析报表下的分析分析卡片
        initAnalysisReportCard();

        // refreshPageDim stores under "org_field_name" the page control that holds the org
        // dimension. That control is then set to the report org id, which requires reportorg to be
        // set.
        String sign = (String) this.getCache().get("org_field_name");
        if (EmptyUtil.isNoEmpty(sign)) {
            DynamicObject reportOrg = (DynamicObject) this.getModel().getValue("reportorg");
            this.getView().getModel().setValue(sign, reportOrg.getLong("id"));
        }
        // Reset after bind, so only a real user change to innerstatus sets this to "true".
        this.getView().getPageCache().put("innerStatusChange", "false");
    }

    private void selectReport() {
        // An unsaved record loads with id 0.
        Long sumPlanId = Optional.ofNullable(this.getModel().getDataEntity().getPkValue()).map(o -> Long.valueOf(o.toString())).orElse(0L);
        SumPlanLoadType sumPlanLoadType = SumPlanLoadType.LOAD;
        // FROM_REFRESH is put into the page cache by the "refresh" branch of beforeDoOperation. It
        // is read once here and removed, so only the bind that follows a refresh loads with
        // REFRESH, and any later bind falls back to LOAD.
        if (Objects.equals(FROM_REFRESH, this.getCache().get(FROM_REFRESH))) {
            sumPlanLoadType = SumPlanLoadType.REFRESH;
            this.getCache().remove(FROM_REFRESH);
        }
        this.getOrCreateReportController().load(sumPlanId, this.getSystemId(), sumPlanLoadType);
        //选择报表不成功，直接返回，等待选择合适的报表
        if (!loadSumReportSuccess) {
            return;
        }
        //预览审批金额列是否可见
        showOrNotApprovalAmtColBySummaryConfig();
        this.rowAndColVisible(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        switch (key) {
            case "submitsumplan":
                // Only rules that loadRule accepts for these args are checked. If none are
                // accepted, submit goes ahead with no rule check.
                List<ReportRuleCheckDTO> dataVerifySubmitRuleFilter = this.initRuleCheckDTO(true).stream()
                        .filter(item -> this.getReportVerifyController().loadRule(item, args))
                        .collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(dataVerifySubmitRuleFilter)) {
                    for (ReportRuleCheckDTO checkDTO : dataVerifySubmitRuleFilter) {
                        this.getReportVerifyController().ruleCheck(checkDTO, args);
                        // On submit, checking stops at the first rule that cancels the operation.
                        if (args.isCancel()) {
                            break;
                        }
                    }
                }
                break;
            case "dataverify":
                // The dataverify operation is always cancelled, so it never runs as a normal
                // operation. The rules are checked here instead, and the form is saved first when
                // checkRequire() passes.
                args.setCancel(true);
                List<ReportRuleCheckDTO> dataVerifyRuleFilter = this.initRuleCheckDTO(false).stream()
                        .filter(item -> this.getReportVerifyController().loadRule(item, args))
                        .collect(Collectors.toList());
                if (CollectionUtils.isEmpty(dataVerifyRuleFilter)) {
                    break;
                }
                if(checkRequire()) {
                    this.getView().invokeOperation("savesumplan");
                }
                for (ReportRuleCheckDTO checkDTO : dataVerifyRuleFilter) {
                    // Unlike submit, every loaded rule is checked even if an earlier one cancels.
                    this.getReportVerifyController().ruleCheck(checkDTO, args);
                }
                break;
            case "refresh":
                this.getCache().put(FROM_REFRESH, FROM_REFRESH);
                break;
            default:
                break;
        }
    }


    @Override
    public String getPageId() {
        return getView().getPageId();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        //去掉数据未保存的提示框
        e.setCheckDataChange(false);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "refreshreport": {
                this.refreshReport();
                break;
            }
            case "refreshimg": {
                this.refreshReport();
                break;
            }
            case "openfilter": {
                this.openFilter();
                break;
            }
            case "noreportplanbillcnt": {
                // Each count label opens the cards whose ids refreshCnt stored in the matching
                // *ids field.
                this.openReportPlanCardLink("noreportplanbillids");
                break;
            }
            case "noreportllsumbillcnt": {
                this.openReportPlanSumCardLink("noreportllsumbillids");
                break;
            }
            case "reportplanbillcnt": {
                this.openReportPlanCardLink("reportplanbillids");
                break;
            }
            case "reportllsumbillcnt": {
                this.openReportPlanSumCardLink("reportllsumbillids");
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String changeKey = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change entry is read, so a change is treated as a single-row change.
        Object newValue = changeData[0].getNewValue();
        switch (changeKey) {
            case "custompagemember1":
            case "custompagemember2":
            case "custompagemember3":
            case "innerstatus":
                //维度发生改变后，重新选择合适的维度报表进行预览
                this.switchReportIfTemplateIdEmpty();
                if (changeKey.equals("innerstatus")) {
                    Object oldValue = changeData[0].getOldValue();
                    if (!Objects.equals(newValue, oldValue)) {
                        // Recorded only when the value actually differs.
                        this.getView().getPageCache().put("innerStatusChange", "true");
                    }
                }
                break;
            case "detailperiod":
            case "amountunit":
            case "cardreportname":
            case "cardreportnumber":
            case "cardreportid":
                break;
            case "offsetornot":
                int count = this.getModel().getEntryRowCount("card_entryentity");
                for (int i = 0; i < count; i++) {
                    // Mirrors the header flag onto every card row as "1" for true and "0" for
                    // false. The new value must be a non-null Boolean.
                    this.getModel().setValue("cardreportinnerstatus", (Boolean) newValue ? "1" : "0", i);
                }
                return;
            case "showlimit":
                // Caches the current showlimit value as text after each change.
                this.getView().getPageCache().put("showLimitChange", String.valueOf(this.getModel().getValue("showlimit")));
                return;
            default:
                return;
        }
        // Only the branches that break reach this line: the page-dimension and innerstatus
        // changes, plus the ignored card and unit fields. Switching a page dimension therefore
        // does not count as an unsaved edit. Branches that return keep the data-changed state.
        this.getModel().setDataChanged(false);

    }

    public void refreshPageDim(List<ReportCalcVal> reportCalcVals, boolean isChange, ReportTemplate reportTemplate) {
        //先隐藏所有维度
        Map<String, TemplateDim> mapper = getPropToTemplateDimMap(reportTemplate);
        // All three page controls are hidden first. A control is shown again only when a calc
        // value's member falls inside that dimension's member scope. The break below means each
        // calc value fills at most one control.
        this.getView().setVisible(false, new String[]{"custompagemember1", "custompagemember2", "custompagemember3"});
        for (ReportCalcVal reportCalcVal : reportCalcVals) {
            Long dimensionId = reportCalcVal.getDimensionId();
            // The value's text must parse as a long member id.
            Long memberId = Long.valueOf(reportCalcVal.getValue().toString());
            Set<java.util.Map.Entry<String, TemplateDim>> entrySet = mapper.entrySet();
            for (Map.Entry<String, TemplateDim> entry : entrySet) {
                String sign = entry.getKey();
                TemplateDim templateDim = entry.getValue();
                List<Long> memberScope = templateDim.getMemberScope();
                if (!memberScope.contains(memberId)) {
                    continue;
                }
                //显示对应的模板维度
                this.getView().setVisible(true, new String[]{sign});
                BasedataEdit control = this.getControl(sign);
                control.setCaption(new LocaleString(templateDim.getDimensionName()));
                if (templateDim.getDimType() == DimensionType.ORG && Objects.equals(dimensionId, templateDim.getDimensionId())) {
                    this.getCache().put("org_field_name", sign);
                }
                // When isChange is true the value is written without an event, so propertyChanged
                // does not call switchReportIfTemplateIdEmpty again.
                if (isChange) {
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), sign, memberId);
                } else {
                    this.getView().getModel().setValue(sign, memberId);
                }
                this.getModel().setDataChanged(false);
                break;
            }
        }
        // The dimension mapping and system id are stored in the page cache so that later requests
        // on this page can read them.
        this.getView().getPageCache().put("page_dim_mapping_cache", FpmSerializeUtil.serialize(mapper));
        this.getView().getPageCache().put("system_id_cache", reportTemplate.getSystemId().toString());
    }





    public SumPlanHeader getReferIndex(boolean needApprovedAmt) {
        SumPlanHeader sumPlanHeader = new SumPlanHeader();
        String innerStatus = (String) this.getModel().getValue("innerstatus");
        if (EmptyUtil.isNoEmpty(innerStatus)) {
            // innerstatus holds "1" or "2" as set in afterBindData, and it is parsed to the
            // numeric data status. When it is empty, no status is set.
            sumPlanHeader.setDataStatus(Integer.parseInt(innerStatus));
        }
        if (needApprovedAmt) {
            // The value must be a non-null Boolean when approved amounts are requested.
            sumPlanHeader.setShowApprovedAmt((Boolean) this.getModel().getValue("showlimit"));
        }
        List<Long> pageDimMemberIds = this.getPageDimMemberIds();
        sumPlanHeader.setPageDimMemberIds(pageDimMemberIds);
        return sumPlanHeader;
    }

    public IPageCache getCache() {
        return this.getView().getPageCache();
    }

    public void initAnalysisTpl(ReportTemplate reportTemplate) {
        if (EmptyUtil.isEmpty(reportTemplate)) {
            String msg = ResManager.loadKDString("当前模板没有数据，无法进行加载预览。", "ReportPlanSumPlugin_15", "tmc-fpm-formplugin");
            this.showErrMessage(Collections.singletonList(msg));
            return;
        }
        this.initFilterVisibleFalse();
        // The filter panel is opened here, so the label and the cached "open_filter" value both
        // carry the collapse text.
        this.getView().setVisible(true, new String[]{"flexpanelap8"});
        Label label = this.getView().getControl("openfilter");
        String close = ResManager.loadKDString("收起过滤", "ReportPlanSumPlugin_5", "tmc-fpm-formplugin");
        label.setText(close);
        this.getView().getPageCache().put("open_filter", close);
        Long systemId = reportTemplate.getSystemId();
        List<TemplateDim> filterDimList = reportTemplate.getAllTemplateDim().stream()
                .filter(TemplateDim::isFilterDim)
                .filter(item -> !item.isViDim())
                .sorted(Comparator.comparingInt(TemplateDim::getLevel))
                .collect(Collectors.toList());
        // Filter dimensions take the controls in the list below in ascending level order. Only
        // seven controls exist, so the filtered list must hold at most seven dimensions.
        Map<String, TemplateDim> mapperInfo = new HashMap<>(16);
        List<String> list = Arrays.asList("filter_row_01", "filter_row_02",
                "filter_col_01", "filter_col_02", "filter_col_03",
                "filter_01", "filter_02");
        Integer index = 0;
        for (TemplateDim templateDim : filterDimList) {
            String controlKey = list.get(index);
            mapperInfo.put(controlKey, templateDim);
            this.getView().setVisible(true, new String[]{controlKey});
            BasedataEdit filterDim = this.getControl(controlKey);
            filterDim.setCaption(new LocaleString(templateDim.getDimensionName() + "："));
            filterDim.addBeforeF7SelectListener(this.getFilterBeforeF7SelectListener(systemId, templateDim));
            index++;
        }
        this.getPageCache().put("filter", FpmSerializeUtil.serialize(mapperInfo));
    }

    public void approvedAmount(Set<String> reportIds, String cells) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fpm_fixamtevaluate");
        showParameter.setAppId("fpm");
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        StringBuilder sb = new StringBuilder();
        // The caption takes the form "<label>(<org name>-<period name>)". Both reportorg and
        // reportperiod must be set.
        sb.append(ResManager.loadKDString("核定下级", "ReportPlanSumPlugin_40", "tmc-fpm-formplugin"))
                .append('(')
                .append(((DynamicObject) this.getModel().getValue("reportorg")).getString("name"))
                .append('-')
                .append(((DynamicObject) this.getModel().getValue("reportperiod")).getString("name"))
                .append(')');

        showParameter.setCaption(sb.toString());

        EvaluateAmtParam evaluateAmtParam = new EvaluateAmtParam();
        evaluateAmtParam.setEvaluateCell(cells);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("card_entryentity");
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("card_entryentity");
        // Uses the current card row. A card row must be selected before approval.
        DynamicObject cardEntry = (DynamicObject) entryEntity.get(entryCurrentRowIndex);
        evaluateAmtParam.setEvaluateReport(cardEntry.getString("cardreportname"));
        evaluateAmtParam.setEvaluateReportId(cardEntry.getLong("cardreportid"));

        DynamicObject dataEntity = this.getModel().getDataEntity();
        evaluateAmtParam.setNumber(this.getValue(String.class, "billno"));
        evaluateAmtParam.setAmtUnit(this.getValue(String.class, "amountunit"));
        evaluateAmtParam.setRateDate(this.getValue(Date.class, "exchangeratedate"));
        evaluateAmtParam.setRateTableId(this.getValue(Long.class, "exratetable"));
        evaluateAmtParam.setReportDataIdList(new ArrayList<>(reportIds));
        evaluateAmtParam.setReportPeriodId(this.getValue(Long.class, "reportperiod"));
        // The primary key, report type, report org and body system are cast to Long and must all
        // be present.
        evaluateAmtParam.setSumRecordId((Long) dataEntity.getPkValue());
        evaluateAmtParam.setReportTypeId((Long) dataEntity.getDynamicObject("reporttype").getPkValue());
        evaluateAmtParam.setSumType(dataEntity.getString("summarytype"));
        evaluateAmtParam.setSumReportOrgId((Long) dataEntity.getDynamicObject("reportorg").getPkValue());
        evaluateAmtParam.setSystemId((Long) dataEntity.getDynamicObject("bodysys").getPkValue());

        showParameter.setCustomParam(EvaluateAmtParam.class.getName(), SerializationUtils.toJsonString(evaluateAmtParam));

        // Marks in the page cache that approved amounts may change while the evaluation tab is
        // open.
        this.getPageCache().put("possible:approved:amount:flag", Boolean.TRUE.toString());

        this.getView().showForm(showParameter);
    }

    public void refreshCnt(SumPlanRecordCount sumPlanRecordCount) {
        this.getModel().setValue("reportnum", sumPlanRecordCount.getNoSumPlanOrgCnt());
        this.getModel().setValue("plannum", sumPlanRecordCount.getNoReportPlanBillCnt());
        this.getModel().setValue("nextnum", sumPlanRecordCount.getNoReportLLSumBillCnt());
        // The *ids fields set below are what the count-label click handlers read when opening the
        // plan and summary card links.
        this.getModel().setValue("sbplannum", sumPlanRecordCount.getReportPlanBillCnt());
        this.getModel().setValue("sbnextnum", sumPlanRecordCount.getReportLLSumBillCnt());
        this.getModel().setValue("subplannum", sumPlanRecordCount.getSubPlanNum());
        this.getModel().setValue("subsumplannum", sumPlanRecordCount.getSubSumPlanNum());
        this.getModel().setValue("reportedplannum", sumPlanRecordCount.getReportedPlanNum());
        this.getModel().setValue("unreportedplannum", sumPlanRecordCount.getUnReportedPlanNum());

        this.getModel().setValue("noreportplanbillids", sumPlanRecordCount.getNoReportPlanBillIds());
        this.getModel().setValue("noreportllsumbillids", sumPlanRecordCount.getNoReportLLSumBillIds());
        this.getModel().setValue("reportplanbillids", sumPlanRecordCount.getReportPlanBillIds());
        this.getModel().setValue("reportllsumbillids", sumPlanRecordCount.getReportLLSumBillIds());
    }


}
