/*
 * Drives the summary-plan bill form as the view for three controllers. The sum-plan controller
 * loads managed reports into the spreadsheet, the analysis controller loads statistics tables from
 * attached templates, and the verify controller runs data rules. afterBindData fills a card list
 * with report cards first, the main report leading, then one card per attached template. A card
 * click either reloads that report or rebuilds an analysis header and searches. Values that must
 * outlive one request sit in the page cache, and registerListener rebuilds F7 filters from them.
 * Spreadsheet menu actions validate the selection before opening approval, sub-record or linked
 * forms.
 */
package kd.tmc.fpm.formplugin.report;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.CheckSubLimitType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodDirection;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.ReportDataSourceType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.ReportVerifyCheckEffectEnum;
import kd.tmc.fpm.business.domain.enums.TemplateDimMemScopeType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SourceIdQueryParam;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.sumplan.EvaluateAmtParam;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecordCount;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.controller.IAnalysisReportManageController;
import kd.tmc.fpm.business.mvc.controller.IReportVerifyController;
import kd.tmc.fpm.business.mvc.controller.ISumPlanManageController;
import kd.tmc.fpm.business.mvc.controller.impl.AnalysisReportManageController;
import kd.tmc.fpm.business.mvc.controller.impl.ReportManageController;
import kd.tmc.fpm.business.mvc.controller.impl.ReportVerifyControllerImpl;
import kd.tmc.fpm.business.mvc.controller.impl.SumPlanManageController;
import kd.tmc.fpm.business.mvc.enums.PlanChangeReferIndex;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.SumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;
import kd.tmc.fpm.business.mvc.service.IReportDataBizService;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportVerifyRuleNotifyDTO;
import kd.tmc.fpm.business.mvc.view.IAnalysisReportManageView;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.mvc.view.ISumPlanManageView;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.chain.LockSheetCmdChain;
import kd.tmc.fpm.business.spread.command.chain.RowAndColVisibleCmdChain;
import kd.tmc.fpm.business.spread.command.generator.InitialToolbarAndRightKeyItemGenerator;
import kd.tmc.fpm.business.spread.command.generator.ReportInitializationGenerator;
import kd.tmc.fpm.business.spread.command.generator.UpdateCellInfoGenerator;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.business.spread.export.excel.impl.AbsReportFormsExportExcel;
import kd.tmc.fpm.business.spread.export.excel.impl.SumPlanFormsExportImpl;
import kd.tmc.fpm.business.spread.update.CellValueUpdateFactory;
import kd.tmc.fpm.business.spread.update.bean.CellUpdateResult;
import kd.tmc.fpm.cache.impl.PageBookCacheImpl;
import kd.tmc.fpm.common.enums.BillStatusEnum;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.LinkSearchSubTypeEnum;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;
import kd.tmc.fpm.common.enums.SumPlanLoadType;
import kd.tmc.fpm.common.enums.SummaryConfigCheckSubLimitEnum;
import kd.tmc.fpm.common.enums.TemplateTypeEnum;
import kd.tmc.fpm.common.helper.FpmPageCacheHelper;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.formplugin.helper.LinkSearchSubFormHelper;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.command.event.CellValueEvent;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.utils.ExcelUtils;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.ContextMenuItemsEnum;
import kd.tmc.fpm.spread.widget.SpreadSelector;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;
import kd.tmc.fpm.utils.report.ReportPlanSumShowUtil;
import org.apache.commons.collections.MapUtils;

/**
 * Summary plan form plugin. It acts as the view for the summary-plan, report-verify and
 * analysis-report controllers.
 * 汇总编报受托编制
 * 上报计划
 * 计划表
 * Spreadsheet form plugin for the summary plan. It builds analysis headers from selected members
 * and template scopes, opens linked lists, and sets up spreadsheet menus.
 * Spread plugin for the summary plan report. It styles amount cells, sets up the row and column
 * filter controls, and hides the rows and columns those filters exclude.
 */
public class ReportPlanSumPlugin extends AbstractSpreadPlugin implements ISumPlanManageView, IReportVerifyView, IAnalysisReportManageView {

    private static final Log logger = LogFactory.getLog(ReportPlanSumPlugin.class);

    /**控制器*/
    private ISumPlanManageController sumPlanManageController;

    /**
     * Names the page-cache key for the first card selection after load. It holds "Y" right after
     * initCardEntryEntityAndGetDefaultReport selects the default report card and "N" afterwards,
     * so the row-click listener skips exactly one reload.
     */
    private static final String INIT_REPORT_FIRST = "INIT_REPORT_FIRST";

    /**
     * Names the page-cache key holding the id of the report card last shown. getReportId rewrites
     * it, and switchParamLoadChangeReport compares against it to skip reloading an unchanged
     * report. switchParamLoadChange clears it, so a later return to a report card counts as a
     * change.
     */
    private static final String OLD_REPORT_ID = "OLD_REPORT_ID";

    /**
     * Names the page-cache key holding the template id of the analysis card last shown.
     * getReportTemplateId keeps it and switchParamLoadChange compares against it.
     * switchParamLoadChangeReport clears it, so a later return to an analysis card counts as a
     * change.
     */
    private static final String OLD_REPORT_TEMPLATE_ID = "OLD_REPORT_TEMPLATE_ID";

    /**主子单据展示工具类*/
    private ReportPlanSumShowUtil reportPlanSumShowUtil = new ReportPlanSumShowUtil();

    /**
     * 模板仓库服务
     */
    private ITemplateRepository templateRepository = new TemplateRepository();
    /**
     * Reads summary parameter configurations; getOrgChildren uses them to find the reporting
     * organisation's child organisations.
     */
    private ISumPlanRepository sumPlanRepository = new SumPlanRepository();
    /**
     * Loads the lightweight Report model that getReport returns for period and template lookups.
     */
    private IReportRepository repository = new ReportRepository();

    /**
     * Created lazily by getOrCreateReportManageController and kept for this plugin instance. It
     * loads analysis templates and statistics data for template cards.
     */
    private IAnalysisReportManageController analysisReportManageController;
    /**
     * Created lazily by getReportVerifyController. beforeDoOperation asks it which data rules
     * apply and then runs them.
     */
    private IReportVerifyController verifyController;
    private static final String OFFSETRECORD = "offsetrecord";
    private static final String RECORDS = "records";


    /**
     * Page-cache flag set by beforeDoOperation for the refresh operation. selectReport consumes it
     * once and then loads with SumPlanLoadType.REFRESH instead of LOAD.
     */
    private static final String FROM_REFRESH = "FROM_REFRESH";

    /**
     * Written only through loadCallback. selectReport reads it right after the controller's load
     * call and stops before any visibility change while it is false.
     */
    private boolean loadSumReportSuccess = false;

    /**
     * Built lazily by getCellDS over this page's cache service. The link-search checks and queries
     * read cells through it.
     */
    private CellDataSource cellDS;


    /**
     * Registers listeners for the refresh, filter-toggle and four count links, the submit toolbar
     * item and card row clicks, then reattaches F7 filters. The F7 listeners are rebuilt from
     * page-cache entries and the managed report template. What each F7 list offers therefore
     * depends on what refreshPageDim, initAnalysisTpl and the last load stored.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("refreshreport", "refreshimg", "openfilter",
                "noreportplanbillcnt", "noreportllsumbillcnt", "reportplanbillcnt", "reportllsumbillcnt");
        this.addItemClickListeners("bar_submit");
        addCardEntryListener();
        initPageDimF7();
        filterControlInit();


    }

    /**
     * Does follow-up work only for operations that succeeded; a null or failed result returns
     * before any branch runs.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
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
                // Falls back to 0 when the bill has no primary key yet, so interiorOffset always
                // receives a number.
                Long sumId = Optional.ofNullable(this.getModel().getDataEntity().getPkValue()).map(o -> Long.valueOf(o.toString())).orElseGet(() -> 0L);
                getOrCreateReportController().interiorOffset(sumId);
                break;
            case "offsetrecord":
                reportPlanSumShowUtil.showRecord(this.getView(), pkId);
                return;
            case "records":
                reportPlanSumShowUtil.showRecords(this.getView(), pkId);
            // Status changes re-read the first original report and rebuild the spreadsheet menu.
            // initApprovedAmountButtonIfNeed only offers the approved-amount item in STAGE status
            // and outside view mode, so the menu must follow the new status.
            case "unaudit":
            case "audit":
            case "unsubmit":
                this.refreshSpreadJsButton();
                break;
            case "submitsumplan":
                submitSumPlan();
                break;
            case "savesumplan":
                // Saves through the standard save operation and then refreshes, so the form
                // rebinds from the stored bill.
                this.getView().invokeOperation("save");
                this.getView().invokeOperation("refresh");
                break;
            case "exportexcel":
                exportExcel();
                break;
            case "dataverify":
                handleDataVerifyNotify(afterDoOperationEventArgs);
                break;
            case "showemptyrow":
                // Shows or hides rows whose data cells are all empty. getEmptyValRows chooses the
                // row source by card type.
                controlEmptyRow(true, getSpreadCommandInvoker(), getEmptyValRows());
                break;
            case "hideemptyrow":
                controlEmptyRow(false, getSpreadCommandInvoker(), getEmptyValRows());
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the spreadsheet menu for the first id in the comma-separated originalreportids. For
     * example, "101,102" loads report 101 with only its template backup, name, id and plan-status
     * fields. The field must be set, because Optional.get throws on an absent value.
     */
    private void refreshSpreadJsButton() {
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

    /**
     * Binds in a fixed order. initSumPlanParamInfo first fills the report cards and picks the
     * default report, then selectReport loads it. Analysis cards are appended only afterwards, so
     * report cards keep the leading positions.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //初始化报表参数信息
        initSumPlanParamInfo();
        boolean innerstatus = this.getModel().getDataEntity().getBoolean("offsetornot");
        // innerstatus is "2" when internal units are offset and "1" otherwise. It is written
        // through setValWithoutPropChgEvt, so the innerstatus branch of propertyChanged stays out
        // of binding.
        String innerStatusStr = innerstatus ? "2" : "1";
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "innerstatus", innerStatusStr);
        this.selectReport();
        //加载从对应的分析报表下的分析分析卡片
        initAnalysisReportCard();

        // refreshPageDim caches "org_field_name" when a page dimension of type ORG matches the
        // loaded value's dimension. The bill's reporting organisation is then copied into that
        // page-member field.
        String sign = this.getCache().get("org_field_name");
        if (EmptyUtil.isNoEmpty(sign)) {
            DynamicObject reportOrg = (DynamicObject) this.getModel().getValue("reportorg");
            this.getView().getModel().setValue(sign, reportOrg.getLong("id"));
        }
        // Resets the marker, so refreshReport only reapplies filters until innerstatus really
        // changes again.
        this.getView().getPageCache().put("innerStatusChange", "false");
    }

    /**
     * Loads the bill's report through the sum-plan controller. The primary key is used, or 0 for a
     * bill without one.
     */
    private void selectReport() {
        Long sumPlanId = Optional.ofNullable(this.getModel().getDataEntity().getPkValue()).map(o -> Long.valueOf(o.toString())).orElse(0L);
        SumPlanLoadType sumPlanLoadType = SumPlanLoadType.LOAD;
        // A refresh operation leaves FROM_REFRESH in the cache. It is removed here, so only the
        // first bind after that refresh loads in REFRESH mode.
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
        // Runs after the show-limit setup above because getMetricFilterByShowOrNotApproval reads
        // showlimit to choose which metric columns to hide. Passing false suppresses the success
        // toast.
        this.rowAndColVisible(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        switch (key) {
            case "submitsumplan":
                // For submit, builds one check per original report with fromCommit true and keeps
                // those the verify controller accepts through loadRule. The checks run in order
                // and stop at the first one that cancels the operation.
                List<ReportRuleCheckDTO> dataVerifySubmitRuleFilter = this.initRuleCheckDTO(true).stream()
                        .filter(item -> this.getReportVerifyController().loadRule(item, args))
                        .collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(dataVerifySubmitRuleFilter)) {
                    for (ReportRuleCheckDTO checkDTO : dataVerifySubmitRuleFilter) {
                        this.getReportVerifyController().ruleCheck(checkDTO, args);
                        if (args.isCancel()) {
                            break;
                        }
                    }
                }
                break;
            case "dataverify":
                // dataverify never reaches the platform operation. It is cancelled up front and
                // the rules run here instead.
                args.setCancel(true);
                List<ReportRuleCheckDTO> dataVerifyRuleFilter = this.initRuleCheckDTO(false).stream()
                        .filter(item -> this.getReportVerifyController().loadRule(item, args))
                        .collect(Collectors.toList());
                if (CollectionUtils.isEmpty(dataVerifyRuleFilter)) {
                    break;
                }
                // In STAGE status the bill is saved through savesumplan before any rule runs.
                if(checkRequire()) {
                    this.getView().invokeOperation("savesumplan");
                }
                // Unlike submit, every applicable rule runs here even after one of them cancels.
                for (ReportRuleCheckDTO checkDTO : dataVerifyRuleFilter) {
                    this.getReportVerifyController().ruleCheck(checkDTO, args);
                }
                break;
            case "refresh":
                // Marks the coming rebind as a refresh for selectReport.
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

    /**
     * The plugin writes many model fields itself, such as filters, counts and card rows. For that
     * reason the unsaved-data check on close is switched off.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        //去掉数据未保存的提示框
        e.setCheckDataChange(false);
    }

    /**
     * Both refresh controls share refreshReport. The count links read comma-separated bill ids
     * that refreshCnt stored in hidden fields. Plan-bill links open the report-process list, and
     * summary links open the lower-level summary list.
     */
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

    /**
     * Reacts to header-field edits. The change set must hold at least one entry, since only its
     * first entry is read.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String changeKey = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        switch (changeKey) {
            // Page-member and innerstatus changes reload the report only while a report card is
            // current, through switchReportIfTemplateIdEmpty. Analysis cards refresh through
            // refreshReport instead.
            case "custompagemember1":
            case "custompagemember2":
            case "custompagemember3":
            case "innerstatus":
                //维度发生改变后，重新选择合适的维度报表进行预览
                this.switchReportIfTemplateIdEmpty();
                if (changeKey.equals("innerstatus")) {
                    Object oldValue = changeData[0].getOldValue();
                    // A real innerstatus change is remembered, so the next refreshReport reloads
                    // data instead of only reapplying filters.
                    if (!Objects.equals(newValue, oldValue)) {
                        this.getView().getPageCache().put("innerStatusChange", "true");
                    }
                }
                break;
            // These fields only display card or header values. They skip reloading but still reach
            // the dirty-flag reset after the switch.
            case "detailperiod":
            case "amountunit":
            case "cardreportname":
            case "cardreportnumber":
            case "cardreportid":
                break;
            case "offsetornot":
                // offsetornot is copied to every card as "1" when offsetting and "0" otherwise.
                // The branch returns without clearing the dirty flag, so the edit stays marked as
                // a bill change.
                int count = this.getModel().getEntryRowCount("card_entryentity");
                for (int i = 0; i < count; i++) {
                    this.getModel().setValue("cardreportinnerstatus", (Boolean) newValue ? "1" : "0", i);
                }
                return;
            case "showlimit":
                // Keeps the user's show-limit choice as "true" or "false" text.
                // showOrNotApprovalAmtColBySummaryConfig and refreshReport read it back instead of
                // resetting the box.
                this.getView().getPageCache().put("showLimitChange", String.valueOf(this.getModel().getValue("showlimit")));
                return;
            default:
                return;
        }
        // Edits to page members, innerstatus and display-only fields do not mark the bill as
        // modified.
        this.getModel().setDataChanged(false);

    }

    /**
     * Shows one page-member control per loaded page value and fills it. getPropToTemplateDimMap
     * maps the controls to the template's page dimensions. Each member id goes into the first
     * control, in the map's iteration order, whose template scope contains it. For example, page
     * dimensions [Org, Currency] give custompagemember1 = Org and custompagemember2 = Currency,
     * and member 5001 found only in the Org scope fills custompagemember1. With isChange the value
     * is written without a change event; otherwise setValue runs.
     */
    public void refreshPageDim(List<ReportCalcVal> reportCalcVals, boolean isChange, ReportTemplate reportTemplate) {
        //先隐藏所有维度
        Map<String, TemplateDim> mapper = getPropToTemplateDimMap(reportTemplate);
        // All three controls are hidden first, so a control whose dimension gets no loaded value
        // stays hidden.
        this.getView().setVisible(false, new String[]{"custompagemember1", "custompagemember2", "custompagemember3"});
        for (ReportCalcVal reportCalcVal : reportCalcVals) {
            Long dimensionId = reportCalcVal.getDimensionId();
            // The calc value must hold a member id. Its text is parsed to the Long that is looked
            // up in each scope.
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
                // Records which control shows the organisation. afterBindData reads this to put
                // the reporting organisation there.
                if (templateDim.getDimType() == DimensionType.ORG && Objects.equals(dimensionId, templateDim.getDimensionId())) {
                    this.getCache().put("org_field_name", sign);
                }
                if (isChange) {
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), sign, memberId);
                } else {
                    this.getView().getModel().setValue(sign, memberId);
                }
                this.getModel().setDataChanged(false);
                break;
            }
        }
        // Cached so initPageDimF7 can reattach scope-limited F7 listeners on later requests. The
        // system id is stored with it because that method parses it without a check.
        this.getView().getPageCache().put("page_dim_mapping_cache", FpmSerializeUtil.serialize(mapper));
        this.getView().getPageCache().put("system_id_cache", reportTemplate.getSystemId().toString());
    }





    /**
     * Builds a SumPlanHeader from the form. It holds the data status parsed from innerstatus ("1"
     * or "2"), the show-limit flag only when needApprovedAmt is true, and the current page-member
     * ids. exportExcel passes true.
     */
    public SumPlanHeader getReferIndex(boolean needApprovedAmt) {
        SumPlanHeader sumPlanHeader = new SumPlanHeader();
        String innerStatus = (String) this.getModel().getValue("innerstatus");
        if (EmptyUtil.isNoEmpty(innerStatus)) {
            sumPlanHeader.setDataStatus(Integer.parseInt(innerStatus));
        }
        if (needApprovedAmt) {
            sumPlanHeader.setShowApprovedAmt((Boolean) this.getModel().getValue("showlimit"));
        }
        List<Long> pageDimMemberIds = this.getPageDimMemberIds();
        sumPlanHeader.setPageDimMemberIds(pageDimMemberIds);
        return sumPlanHeader;
    }

    public IPageCache getCache() {
        return this.getView().getPageCache();
    }

    /**
     * Sets up the filter panel for an analysis-template card; a null template shows an error and
     * changes nothing. Page members, filters and the show-limit box are hidden first. The panel is
     * then opened with the collapse label, which is also cached so openFilter keeps toggling
     * correctly.
     */
    public void initAnalysisTpl(ReportTemplate reportTemplate) {
        if (EmptyUtil.isEmpty(reportTemplate)) {
            String msg = ResManager.loadKDString("当前模板没有数据，无法进行加载预览。", "ReportPlanSumPlugin_15", "tmc-fpm-formplugin");
            this.showErrMessage(Collections.singletonList(msg));
            return;
        }
        this.initFilterVisibleFalse();
        this.getView().setVisible(true, new String[]{"flexpanelap8"});
        Label label = this.getView().getControl("openfilter");
        String close = ResManager.loadKDString("收起过滤", "ReportPlanSumPlugin_5", "tmc-fpm-formplugin");
        label.setText(close);
        this.getView().getPageCache().put("open_filter", close);
        Long systemId = reportTemplate.getSystemId();
        // Filter dimensions other than VI dimensions are sorted by level and assigned to the seven
        // keys in list order, whatever their location. The first goes to filter_row_01, the third
        // to filter_col_01 and the sixth to filter_01. At most seven filter dimensions fit the key
        // list.
        List<TemplateDim> filterDimList = reportTemplate.getAllTemplateDim().stream()
                .filter(TemplateDim::isFilterDim)
                .filter(item -> !item.isViDim())
                .sorted(Comparator.comparingInt(TemplateDim::getLevel))
                .collect(Collectors.toList());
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
        // The key-to-dimension map is stored under "filter". initPageDimF7 merges it on later
        // requests, and setDefFilter fills default values from it.
        this.getPageCache().put("filter", FpmSerializeUtil.serialize(mapperInfo));
    }

    /**
     * Opens the amount-evaluation form in a new tab for the selected cells. reportIds holds the
     * comma-joined data-id groups from getReportIdStrSet, and cells holds the position text built
     * by approvedAmount(SpreadEvent). The caption is the fixed label followed by
     * "(organisation-period)".
     */
    public void approvedAmount(Set<String> reportIds, String cells) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fpm_fixamtevaluate");
        showParameter.setAppId("fpm");
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("核定下级", "ReportPlanSumPlugin_40", "tmc-fpm-formplugin"))
                .append('(')
                .append(((DynamicObject) this.getModel().getValue("reportorg")).getString("name"))
                .append('-')
                .append(((DynamicObject) this.getModel().getValue("reportperiod")).getString("name"))
                .append(')');

        showParameter.setCaption(sb.toString());

        EvaluateAmtParam evaluateAmtParam = new EvaluateAmtParam();
        evaluateAmtParam.setEvaluateCell(cells);
        // Report name and id come from the current card, so the dialog works on the report being
        // shown.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("card_entryentity");
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("card_entryentity");
        DynamicObject cardEntry = entryEntity.get(entryCurrentRowIndex);
        evaluateAmtParam.setEvaluateReport(cardEntry.getString("cardreportname"));
        evaluateAmtParam.setEvaluateReportId(cardEntry.getLong("cardreportid"));

        DynamicObject dataEntity = this.getModel().getDataEntity();
        // getValue unwraps base-data fields to their primary keys, so the rate table and the
        // period arrive as ids.
        evaluateAmtParam.setNumber(this.getValue(String.class, "billno"));
        evaluateAmtParam.setAmtUnit(this.getValue(String.class, "amountunit"));
        evaluateAmtParam.setRateDate(this.getValue(Date.class, "exchangeratedate"));
        evaluateAmtParam.setRateTableId(this.getValue(Long.class, "exratetable"));
        evaluateAmtParam.setReportDataIdList(new ArrayList<>(reportIds));
        evaluateAmtParam.setReportPeriodId(this.getValue(Long.class, "reportperiod"));
        evaluateAmtParam.setSumRecordId((Long) dataEntity.getPkValue());
        evaluateAmtParam.setReportTypeId((Long) dataEntity.getDynamicObject("reporttype").getPkValue());
        evaluateAmtParam.setSumType(dataEntity.getString("summarytype"));
        evaluateAmtParam.setSumReportOrgId((Long) dataEntity.getDynamicObject("reportorg").getPkValue());
        evaluateAmtParam.setSystemId((Long) dataEntity.getDynamicObject("bodysys").getPkValue());

        // The whole parameter object travels as JSON under the class's full name.
        showParameter.setCustomParam(EvaluateAmtParam.class.getName(), SerializationUtils.toJsonString(evaluateAmtParam));

        // Makes the next refreshReport on a report card do a full reload instead of only
        // reapplying filters.
        this.getPageCache().put("possible:approved:amount:flag", Boolean.TRUE.toString());

        this.getView().showForm(showParameter);
    }

    /**
     * Copies the record counts into display fields and the bill-id lists into hidden fields. The
     * count-link handlers later read those hidden fields as comma-separated text.
     */
    public void refreshCnt(SumPlanRecordCount sumPlanRecordCount) {
        this.getModel().setValue("reportnum", sumPlanRecordCount.getNoSumPlanOrgCnt());
        this.getModel().setValue("plannum", sumPlanRecordCount.getNoReportPlanBillCnt());
        this.getModel().setValue("nextnum", sumPlanRecordCount.getNoReportLLSumBillCnt());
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

    /**
     * 查询数据后的回调。如: 刷新表格data值
     *
     * @param book the book
     */
    @SuppressWarnings("unchecked")
    public void refreshBook(Book book) {
        //如果book为null则加载空的book
        if (null == book) {
            // A null book shows an error and leaves the sheet as it was.
            String msg = ResManager.loadKDString("当前计划调节表没有数据，无法进行加载预览。", "ReportPlanSumPlugin_0",
                    "tmc-fpm-formplugin", new Object[0]);
            this.showErrMessage(Collections.singletonList(msg));
            return;
        }
        //标注col对应的cellType
        markFlagOfCol(book);

        //初始化之前获取当前表格的最大行最大列，并对多余行列处理
        int maxRow = Optional.ofNullable(FpmPageCacheHelper.getCacheData(getView(), "currenttable_maxrow_cache", Integer.class)).orElse(0);
        int maxCol = Optional.ofNullable(FpmPageCacheHelper.getCacheData(getView(), "currenttable_maxcol_cache", Integer.class)).orElse(0);
        List<Integer> maxRows = Sheet.generateIntegerNumByScope(maxRow);
        List<Integer> maxCols = Sheet.generateIntegerNumByScope(maxCol);
        // dealCellStyle reads the column marks back from the cache, so markFlagOfCol(book) must
        // stay before it.
        this.dealCellStyle(book.getSheet().getCellList());
        ISpreadCommand spreadCommand = new ReportInitializationGenerator(maxRows, maxCols).generatorChain(getSpreadCommandInvoker(), book);
        spreadCommand.execCommand();
        SpreadCommandInvoker invoker = getSpreadCommandInvoker();

        //加载完成后将当前最大 行、列更新到缓存中
        FpmPageCacheHelper.setCacheData(getView(), "currenttable_maxrow_cache", book.getSheet().getRows().stream().max(Integer::compareTo).get());
        FpmPageCacheHelper.setCacheData(getView(), "currenttable_maxcol_cache", book.getSheet().getCols().stream().max(Integer::compareTo).get());

        // Lists the rows of data cells where no cell has a value; for example, a row whose data
        // cells all hold null is listed. getEmptyValRows uses this list for analysis cards.
        Map<Integer, List<Cell>> rowCellMap = book.getSheet().getCellList().stream()
                .filter(o -> o.getCellDimType() == CellDimTypeEnum.DATADIMS).collect(Collectors.groupingBy(cell -> cell.getRow()));
        List<Integer> rows = rowCellMap.entrySet().stream().filter(o -> !o.getValue().stream()
                .filter(cell -> EmptyUtil.isNoEmpty(cell.getValue())).findAny().isPresent()).map(Map.Entry::getKey).collect(Collectors.toList());
        FpmPageCacheHelper.setCacheData(getView(), "emptyRows", rows);
        //加载样表后锁定页面
        String templateId = (String) this.getModel().getValue("cardreporttemplateid");
        // Sheet1 is locked only when an analysis-template card is current.
        if (StringUtils.isNotEmpty(templateId)) {
            spreadCommand.appendTailCommand(new LockSheetCmdChain(invoker, Collections.singletonList("Sheet1"), true));
            spreadCommand.execCommand();
        }
    }

    /**
     * 更新表格数据
     *
     * @param cells 单元格
     */
    public void updateCell(List<Cell> cells) {
        // Each incoming cell takes its cell type from the cached book, which dealCellStyle needs
        // to recognise amount cells. Every cell must exist in the cache, since originCell is used
        // without a null check.
        PageBookCacheImpl bookCache = createBookCache("updateCell");

        for (Cell cell : cells) {
            Cell originCell = bookCache.getCellByRowAndCol(cell.getRow(), cell.getCol());
            cell.setCellType(originCell.getCellType());
        }

        //将表格数据更新到缓存
        bookCache.updateBook(cells);
        // Styling runs after the cache update and before the cells are pushed to the spreadsheet.
        this.dealCellStyle(cells);
        ISpreadCommand spreadCommand = new UpdateCellInfoGenerator(false, true, 0, 0,
                true).generatorChain(getSpreadCommandInvoker(), cells);
        spreadCommand.execCommand();
    }

    /**
     * 单元格变化事件
     *
     * @param events 单元格修改事件
     */
    @Override
    public void cellValueUpdate(List<CellValueEvent> events) {
        // Dispatches edited cells to value updaters. The cached extents must already exist, since
        // refreshBook sets them and the casts to int need non-null values.
        super.cellValueUpdate(events);
        PageBookCacheImpl bookCache = createBookCache("cellValueUpdate");
        int maxRow = (int) FpmPageCacheHelper.getCacheData(getView(), "currenttable_maxrow_cache", Integer.class);
        int maxCol = (int) FpmPageCacheHelper.getCacheData(getView(), "currenttable_maxcol_cache", Integer.class);

        // 对cellValueUpdate事件进行分发处理
        List<CellUpdateResult> cellUpdateResults = new ArrayList<>(events.size());
        for (CellValueEvent event : events) {
            Cell originCell = bookCache.getCellByRowAndCol(event.getCell().getRow(), event.getCell().getCol());
            // A cell unknown to the cache only widens the tracked extent. For example, an edit at
            // row 40 when the cached maximum is 35 makes the new maximum 40.
            if (EmptyUtil.isEmpty(originCell)) {
                maxRow = event.getCell().getRow() < maxRow ? maxRow : event.getCell().getRow();
                maxCol = event.getCell().getCol() < maxCol ? maxCol : event.getCell().getCol();
                continue;
            }
            // F7, drop-down, multi-type and summary cells are left out of the update.
            CellTypeEnum cellType = originCell.getCellType();
            //过滤掉非数值类型 F7 类型、汇总单元格
            if (cellType == CellTypeEnum.F7WIDGET || CellTypeEnum.DOWNBOXWIDGET == cellType ||
                    CellTypeEnum.MUTITYPEWIDGET == cellType || originCell.isSummary()) {
                continue;
            }

            try {
                CellUpdateResult updateCellInfo = CellValueUpdateFactory.createCellValueUpdateInstance(event, originCell).update();
                cellUpdateResults.add(updateCellInfo);
            } catch (Exception e) {
                // Any updater exception is rethrown as a business exception carrying its message,
                // which aborts the remaining events.
                throw new KDBizException(e.getMessage());
            }
        }

        // Error messages from all results are shown together after the loop: one as a
        // notification, several in one dialog.
        List<String> failureMsgs = cellUpdateResults.stream().filter(Objects::nonNull).filter(o -> EmptyUtil.isNoEmpty(o.getErrMsg())).map(CellUpdateResult::getErrMsg)
                .collect(Collectors.toList());

        this.showErrMessage(failureMsgs);
        //将当前最大 行、列更新到缓存中
        FpmPageCacheHelper.setCacheData(getView(), "currenttable_maxrow_cache", maxRow);
        FpmPageCacheHelper.setCacheData(getView(), "currenttable_maxcol_cache", maxCol);
    }

    /**
     * 页面关闭释放
     *
     * @param e 事件
     */
    @Override
    public void pageRelease(EventObject e) {
        // Releases the controller's report state when the page is released.
        super.pageRelease(e);
        getOrCreateReportController().release();
    }

    /**
     * 界面关闭后返回
     *
     * @param event 回调事件
     */
    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent event) {
        // Handles two returns: the rule-check notify dialog opened by showVerifyResultDialog, and
        // the close of the embedded in/out collection list.
        super.closedCallBack(event);
        String key = event.getActionId();
        if("dataverify".equals(key)) {
            Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
            if(CollectionUtils.isEmpty(returnData)) {
                return;
            }
            // dataVerifyResult is a JSON array of notify entries. The flow continues only when at
            // least one entry came from a submit and none has a DISABLE effect.
            String dataVerifyResult = returnData.get("dataVerifyResult").toString();
            List<ReportVerifyRuleNotifyDTO> notifyDTOList = JSONArray.parseArray(dataVerifyResult, ReportVerifyRuleNotifyDTO.class);
            if(CollectionUtils.isEmpty(notifyDTOList)) {
                return;
            }
            boolean commit = notifyDTOList.stream().anyMatch(ReportVerifyRuleNotifyDTO::getFromCommit);
            if(!commit) {
                return;
            }
            boolean anyMatch = notifyDTOList
                    .stream().anyMatch(item -> ReportVerifyCheckEffectEnum.DISABLE.getCode()
                    .equals(item.getCheckEffect().getCode()));
            // 规则校验全部通过或仅仅预警
            if(!anyMatch) {
                // 汇总处理单未上报的处理中与未处理的单据总数
                Integer plannum = (Integer) this.getModel().getValue("plannum");
                Integer nextnum = (Integer) this.getModel().getValue("nextnum");
                String billno = (String) this.getModel().getValue("billno");
                // Uses the same rule as submitSumPlan. Unreported bills require a confirmation
                // through the "submit" callback, e.g. plannum 2 plus nextnum 1 asks about 3.
                // Otherwise submit and refresh run at once.
                if (plannum + nextnum > 0) {
                    String notifyMessage = String.format(ResManager.loadKDString("汇总处理单【%1$s】当前未上报单据数量为%2$s张，且提交后下级编制主体将无法继续报送本期计划额度，请确认是否继续提交？", "ReportPlanSumPlugin_2", "tmc-fpm-formplugin", new Object[0]), billno, plannum + nextnum);
                    this.getView().showConfirm("", notifyMessage, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("submit", this));
                } else {
                    this.getView().invokeOperation("submit");
                    this.getView().invokeOperation("refresh");
                }
            }
        } else if("closeInOutCollectPanel".equals(key)) {
            // Hides the panel that linkSearchInOutCollect showed, once its embedded list closes.
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap10"});
        }
    }

    /**
     * Delete rows
     *
     * @param event 删除操作
     */
    @Override
    @SuppressWarnings("all")
    public void deleteRows(AskExecuteEvent event) {
        // Asks before deleting rows. Indices are zero-based, so rows [0, 4] are shown to the user
        // as "1,5".
        super.deleteRows(event);

        List<Integer> rows = (List<Integer>) event.getParams();
        String rowsStr = rows.stream().map(o -> String.format("%s", (o + 1))).collect(Collectors.joining(","));
        //展示给用户的行号
        StringBuilder showRowCountStr = new StringBuilder(rowsStr);
        // The event is cached under "deleteRows" for the confirmation round trip. confirmCallBack
        // here handles only "submit", and every confirmation first passes through
        // super.confirmCallBack.
        this.getView().getPageCache().put("deleteRows", FpmSerializeUtil.serialize(event));
        this.getView().showConfirm("", String.format(ResManager.loadKDString("确定删除%s行(表头行不删除)吗?", "ReportPlanPlugin_7",
                "tmc-fpm-formplugin", new Object[0]), showRowCountStr.toString()), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("deleteRows", this));
    }

    /**
     * 确认后回调
     *
     * @param event 回调事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // A Yes on the "submit" confirmation submits the bill and then refreshes it.
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        if (Objects.equals(callBackId, "submit") && MessageBoxResult.Yes.equals(result)) {
            this.getView().invokeOperation("submit");
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 单元格F7查询
     * @param args 单元格查询事件 参数
     */
    @SuppressWarnings("unchecked")
    public void spreadF7LookUpData(LookUpDataArgs args) {
        // Feeds the spreadsheet's lookup list for the cell at (r, c). F7 cells hold an entity name
        // as widget value and are queried with the controller's filters for the typed text.
        // Drop-down and multi-type cells list their map entries. Each row is [id, number, name];
        // combo entries use the value as both id and number and the key as name. Other cell types
        // send a null list.
        Cell cell = this.createBookCache("spreadF7LookUpData").getCellByRowAndCol(args.getR(), args.getC());
        if (cell == null) {
            return;
        }

        CellTypeEnum cellType = cell.getCellType();
        List<Object> params = null;

        if (cellType == CellTypeEnum.F7WIDGET) {
            Object billSign = cell.getWidgetValue();
            if (billSign == null || billSign.toString().isEmpty()) {
                return;
            }
            // 这样子反馈数据
            List<QFilter> f7Filters = ((ReportManageController) this.getOrCreateReportController()).getF7Filter(args.getR(), args.getC(), args.getValue().trim());
            DynamicObjectCollection elements = QueryServiceHelper.query(billSign.toString(), "id,number,name",
                    f7Filters.toArray(new QFilter[0]));

            params = new ArrayList<>(elements.size());

            for (DynamicObject element : elements) {
                List<Object> param = new ArrayList<>();
                param.add(element.getString("id"));
                param.add(element.getString("number"));
                param.add(element.getString("name"));
                params.add(param);
            }
        } else if (cellType == CellTypeEnum.DOWNBOXWIDGET || cellType == CellTypeEnum.MUTITYPEWIDGET) {
            Map<String, Object> comboxValues = (Map<String, Object>) cell.getWidgetValue();
            Set<Map.Entry<String, Object>> entries = comboxValues.entrySet();

            params = new ArrayList<>(comboxValues.size());
            for (Map.Entry<String, Object> entry : entries) {
                List<Object> param = new ArrayList<>();
                param.add(entry.getValue());
                param.add(entry.getValue());
                param.add(entry.getKey());
                params.add(param);
            }
        }

        // 反馈数据设置为默认F7类型所需的格式
        Map<String, Object> f7Params =  new HashMap<>();
        f7Params.put("data", params);
        f7Params.put("r", args.getR());
        f7Params.put("c", args.getC());

        // Sent to the client control named by getSpreadKey.
        IClientViewProxy iClientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        iClientViewProxy.invokeControlMethod(this.getSpreadKey(), "setLookupData", new Object[]{f7Params});
    }

    /**
     * 选择F7数据后，处理填充和sheet的数据处理
     * @param arg F7回填参数
     */
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        // F7不选择任何判断
        if (EmptyUtil.isEmpty(arg.getName()) && EmptyUtil.isEmpty(arg.getNumber())) {
            // Nothing is written when the user picked neither a name nor a number.
            return;
        }
        Cell cell = new Cell();
        // sheet中的位置参数不是包含0？？？
        cell.setRowAndCol(arg.getR(), arg.getC());
        cell.setDisplayValue(arg.getName());
        Object value = arg.getId();
        // An id that parses to 0 is replaced by the number; for example, id "0" with number "A01"
        // stores "A01". The id must be numeric text for Long.valueOf.
        value = !Long.valueOf(value.toString()).equals(0L) ? value : arg.getNumber();
        cell.setNewValue(value);
        cell.setValue(value);
        ISpreadCommand spreadCommand = new UpdateCellInfoGenerator(false, true, 0, 0, false).generatorChain(getSpreadCommandInvoker(),Collections.singletonList(cell));
        spreadCommand.execCommand();
    }

    /*==========提示相关==========*/
    public void showErrMessage(List<String> errMessageList){
        // A null or empty list shows nothing. One message becomes an error notification, and
        // several are joined with line breaks into one dialog.
        if (!CollectionUtils.isEmpty(errMessageList)){
            if (errMessageList.size() > 1){
                this.getView().showMessage(ResManager.loadKDString("有多条错误消息需要确认", "ReportPlanPlugin_1", "tmc-fpm-formplugin", new Object[0]),
                        errMessageList.stream().reduce((a, b) -> a + '\n' + b).orElseGet(() -> ""), MessageTypes.Default);
            }else if (errMessageList.size() == 1){
                this.getView().showErrorNotification(errMessageList.get(0));
            }
        }
    }

    public void showSuccessMessage(String successMessage){
        // A null message shows nothing; the same holds for showWarnMessage.
        if (null != successMessage){
            this.getView().showSuccessNotification(successMessage);
        }
    }

    public void showWarnMessage(String warnMessage){
        if (null != warnMessage){
            this.getView().showTipNotification(warnMessage);
        }
    }

    /**
     * Reloads the managed report when the selected report card changed or a refresh is requested.
     * The old id must be read before getReportId, because getReportId overwrites OLD_REPORT_ID
     * with the current card's id.
     */
    public void switchParamLoadChangeReport(SumPlanLoadType sumPlanLoadType, boolean sameReportIdNeedRefresh) {
        Long sumPlanId = Optional.ofNullable(this.getModel().getValue("id"))
                .map(o -> Long.valueOf(o.toString())).orElseGet(() -> 0L);
        // report id 改变才会转换
        String oldReportId = getPageCache().get("OLD_REPORT_ID");
        // Clearing the template key makes a later switch to an analysis card count as a change,
        // even for the same template as before.
        getPageCache().put("OLD_REPORT_TEMPLATE_ID",null);
        Object reportIdStr = this.getReportId();
        //如果两次报表相同，且不需要刷新说明不需要重新加载
        if (!sameReportIdNeedRefresh && Objects.equals(reportIdStr,oldReportId)) {
            return;
        }
        if (EmptyUtil.isEmpty(reportIdStr)) {
            return;
        }

        //报表方案改变，需要重新加载
        if (sumPlanLoadType == SumPlanLoadType.SWITCH) {
            // SWITCH releases the controller's state before loading; LOAD and REFRESH load without
            // that release.
            getOrCreateReportController().release();
        }
        getOrCreateReportController().load(sumPlanId, this.getSystemId(), sumPlanLoadType);
        this.rowAndColVisible(false);


    }

    public void switchParamLoadChange(String option,boolean sameReportIdNeedRefresh) {
        // report id 改变才会转换
        String oldTemplateId = getPageCache().get("OLD_REPORT_TEMPLATE_ID");
        getPageCache().put("OLD_REPORT_ID", null);
        String reportTemplateIdStr = this.getReportTemplateId();
        //如果两次报表相同，且不需要刷新说明不需要重新加载
        if (!sameReportIdNeedRefresh && StringUtils.equals(reportTemplateIdStr, oldTemplateId)) {
            return;
        }
        if (EmptyUtil.isEmpty(reportTemplateIdStr)) {
            return;
        }
        Long templateId = Optional.ofNullable(reportTemplateIdStr)
                .map(o -> Long.valueOf(o)).orElseGet(() -> 0L);
        // 加载分析模版
        getOrCreateReportManageController().loadAnalysisTemplate(templateId);
        // 重置查询过滤条件
        if (!sameReportIdNeedRefresh) {
            // Default filters are set only on a genuine switch, so a refresh keeps the user's
            // current filter values.
            this.setDefFilter();
        }
        //搜索数据塞入报表
        this.search();
    }

    /**
     * Opens this page's book cache under a name built from the caller, for example
     * "ReportPlanPlugin-updateCell", scoped to the current page-dimension members.
     */
    public PageBookCacheImpl createBookCache(String methodName) {
        return new PageBookCacheImpl(this.getView().getPageId(), String.format("%s-%s", "ReportPlanPlugin", methodName), methodName, this.getPageDimMemberIds());
    }

    /**
     * Entry point for the approved-amount menu item. It gathers the selected cells and validates
     * them with checkCanApproval. It then passes their data-id groups and cell positions to
     * approvedAmount(Set, String).
     */
    public void approvedAmount(SpreadEvent spreadEvent) {
        SpreadSelector spreadSelector = this.getSpreadSelector();
        // The map is empty only when the selection's end column lies before its start column.
        Map<Integer, Set<Integer>> currentColRows = getCurrentColRows(spreadSelector);

        // 数据为空提示数据
        if (currentColRows.isEmpty()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("请至少选择一行数据", "ReportPlanSumPlugin_41", "tmc-fpm-formplugin", new Object[0]));
            return;
        }

        CellDataSource cellDataSource = getCellDataSource();
        CacheCellMeta meta = cellDataSource.getMeta();
        List<CacheCell> realCurrentData = getRealCurrentData(currentColRows, cellDataSource);
        // 数据为空提示数据
        if (EmptyUtil.isEmpty(realCurrentData)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("没有选中数据，请至少选择一个单元格", "ReportPlanSumPlugin_42", "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        // 获取列头
        List<ReportCalcVal> currColDimValList = meta.getColDimTree().getRoot().getAllChildren().stream().map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());
        // 不在可批量审批科目范围的不能进行批量审批
        if (!checkCanApproval(realCurrentData)) {
            return;
        }
        // 实际选中数据的ReportDataId
        Set<String> reportDataIdSet = getReportIdStrSet(realCurrentData);
        // 数据区的最小行
        int minRow = currColDimValList.stream().map(ReportCalcVal::getRow).max(Comparator.comparing(Integer::intValue)).get() + 1;
        // 开始行
        int startRow = spreadSelector.getStartRow();
        startRow = startRow > minRow ? startRow : minRow;
        StringBuilder sb;
        sb = new StringBuilder();
        // 开始列 + 结束列
        int startCol = spreadSelector.getStartCol(),
                endCol = spreadSelector.getEndCol();
        // 遍历每一个位置 将位置拼接好
        for (int i = startRow; i <= spreadSelector.getEndRow(); i++) {
            for (int j = startCol; j <= endCol; j++) {
                sb.append(ExcelUtils.xy2Pos(j, i)).append('、');
            }
        }
        //去掉最后一个拼接的，之前拼接的顿号
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        // 执行数据批量审批
        this.approvedAmount(reportDataIdSet, sb.toString());
    }

    @Override
    public SpreadSelector getSpreadSelector() {
        return super.getSpreadSelector();
    }

    /**
     * Writes each entry through setValue, so propertyChanged sees every key.
     */
    public void refreshFields(Map<String, Object> map){
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            this.getModel().setValue(key, value);
        }
    }

    /**
     * Stores the load result for selectReport and returns it unchanged.
     */
    public boolean loadCallback(boolean loadSuccess) {
        this.loadSumReportSuccess = loadSuccess;
        return this.loadSumReportSuccess;
    }

    /**
     * Opens the rule-check notify form modally with a "dataverify" close callback. closedCallBack
     * turns that callback into a submit when the rules allow it.
     */
    @Override
    public void showVerifyResultDialog(Map<String, String> customShowParameter) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("fpm_reportrulechecknotify");
        parameter.getCustomParams().putAll(customShowParameter);
        parameter.setCloseCallBack(new CloseCallBack(this, "dataverify"));
        this.getView().showForm(parameter);
    }


    /**
     * Created on first use and reused for the rest of this plugin instance.
     */
    protected IAnalysisReportManageController getOrCreateReportManageController() {
        if (null == analysisReportManageController) {
            analysisReportManageController = new AnalysisReportManageController(this);
        }
        return analysisReportManageController;
    }

    /**
     * Created on first use. spreadF7LookUpData casts it to ReportManageController.
     */
    protected ISumPlanManageController getOrCreateReportController() {
        if (null == sumPlanManageController) {
            sumPlanManageController = new SumPlanManageController(this);
        }
        return sumPlanManageController;
    }

    /**
     * Created on first use with this plugin as its IReportVerifyView.
     */
    protected IReportVerifyController getReportVerifyController() {
        if (null == verifyController) {
            verifyController = new ReportVerifyControllerImpl(this);
        }
        return verifyController;
    }

    /**
     * Key of the spreadsheet control; the setLookupData call in spreadF7LookUpData targets it.
     */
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
        // refreshPageDim writes both cache entries. The system id must be present whenever a
        // mapping is, since it is parsed without a check.
        String sysId = this.getView().getPageCache().get("system_id_cache");
        //key 控件标识   value 模板维度
        Map<String, TemplateDim> mapperInfo = FpmSerializeUtil.deserialize(mapperInfoStr, Map.class);
        String filters = getPageCache().get("filter");

        //过滤维度
        if (EmptyUtil.isNoEmpty(filters)) {
            // Filter controls from initAnalysisTpl are merged in, so they also get this
            // page-dimension listener besides the one added there.
            mapperInfo.putAll(FpmSerializeUtil.deserialize(filters, Map.class));
        }

        // Nothing is attached before a load has cached a mapping.
        if (EmptyUtil.isEmpty(mapperInfo)) {
            return;
        }

        Set<Map.Entry<String, TemplateDim>> entries = mapperInfo.entrySet();
        Long systemId = Long.valueOf(sysId);
        for (Map.Entry<String, TemplateDim> entry : entries) {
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

        // The reporting organisation, report type and managed template are read when the listener
        // is built, not when the F7 list opens.
        DynamicObject reportOrgDy = (DynamicObject) getModel().getValue("reportorg");
        Long reportOrgId = (Long) reportOrgDy.getPkValue();

        DynamicObject reportTypeDy = (DynamicObject) getModel().getValue("reporttype");

        IReportDataManagerV2 managerFromCache = this.getOrCreateReportController().getManagerFromCache();
        //模板维度信息
        ReportTemplate reportTemplate = managerFromCache.getReportTemplate();
        // Maps the managed template's dimension ids to their template dims. A dimension listed
        // twice would make toMap throw.
        Map<Long, TemplateDim> templateDimMap = reportTemplate.getAllTemplateDim().stream().collect(
                Collectors.toMap(TemplateDim::getDimensionId, Function.identity()));


        // Limits the list to the system and the dimension's type, then to ids in a scope. The
        // scope starts as a copy of the template dim's own scope, so that scope is never changed.
        return beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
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
                // For SELECT_WHEN_VIEWING, the managed template's scope for the same dimension is
                // added. A dim from another template therefore offers the union of both scopes.
                memberScope.addAll(templateDimMap.get(templateDim.getDimensionId()).getMemberScope());
            }

            // Organisation dims chosen at view time also offer the reporting organisation and its
            // child organisations from the summary configuration.
            if (templateDim.getDimType() == DimensionType.ORG && templateDim.getScopeType() == TemplateDimMemScopeType.SELECT_WHEN_VIEWING) {
                //汇总填报组织的下级组织
                Set<Long> reportOrgIds = getOrgChildren(systemId, reportTypeDy, reportOrgId);
                //要包含上级组织
                reportOrgIds.add(reportOrgId);
                memberScope.addAll(reportOrgIds);
            }
            //期间
            if (templateDim.getDimType() == DimensionType.PERIOD) {
                // Period dims drop the template scope and use the report's period list from
                // getPeriodFilterMemberList.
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
        // Uses the first summary configuration for the system and report type, and its entry for
        // the reporting organisation. Both must exist, otherwise get(0) or get() throws. Returns
        // the org member ids of every entry from getAllChildren, without the organisation itself.
        List<SumPlanParamConfig> sumPlanParamConfigList = sumPlanRepository.loadSumConfigBySystem(systemId, Collections.singleton((Long) reportTypeDy.getPkValue()), false);
        SumPlanParamConfig sumPlanParamConfig = sumPlanParamConfigList.get(0);
        SumPlanParamConfigInfo configInfo = sumPlanParamConfig.getConfigInfoList().stream().filter(sumPlanParamConfigInfo -> Objects.equals(sumPlanParamConfigInfo.getOrgMemberId(), reportOrgId)).findFirst().get();
        List<SumPlanParamConfigInfo> allChildren = configInfo.getAllChildren();
        //存放下级组织
        return allChildren.stream().map(SumPlanParamConfigInfo::getOrgMemberId).collect(Collectors.toSet());
    }

    /**
     * Reacts to card clicks. Report cards carry cardreportid, while analysis cards carry only
     * cardreporttemplateid, so a report id of 0 selects the analysis path.
     */
    private void addCardEntryListener() {
        CardEntry cardEntry = this.getControl("card_entryentity");
        cardEntry.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                int row = evt.getRow();
                int[] selectRows = cardEntry.getSelectRows();
                int length = selectRows.length;
                // A click while several cards are selected clears the selection, selects only the
                // clicked card and returns without loading.
                if (length != 1) {
                    cardEntry.clearEntryState();
                    cardEntry.selectCard(row);
                    return;
                }
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("card_entryentity");
                Long reportId = entryEntity.get(row).getLong("cardreportid");

                if (reportId == 0) {
                    Long templateId = entryEntity.get(row).getLong("cardreporttemplateid");
                    if (templateId == 0) {
                        return;
                    }
                    // Old filter values are cleared before the template's filters are built.
                    clearData();

                    DynamicObject template = TmcDataServiceHelper.loadSingle(templateId, EntityMetadataCache.getDataEntityType("fpm_template_bak"));
                    initSpreadComponent(template);
                    // Clears the first-load marker, so the next report-card click reloads
                    // normally.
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
                // While the marker is "Y", the clicked card is the default whose report
                // selectReport loads during binding, so this click only resets the marker.
                if (Objects.equals(ReportPlanSumPlugin.this.getPageCache().get("INIT_REPORT_FIRST"), "Y")) {
                    //初始化打开指定单据时只重置标记
                    getPageCache().put("INIT_REPORT_FIRST", "N");
                    return;
                }
                // A different report loads with SWITCH. The filter mapping of a previous analysis
                // card is dropped afterwards, so initPageDimF7 stops attaching listeners to those
                // controls.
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
        // plannum and nextnum are the unreported plan and lower-level summary counts set by
        // refreshCnt. A sum above 0 requires confirmation through the "submit" callback; for
        // example, 2 plus 0 asks about 2 bills.
        Integer planNum = (Integer) getModel().getValue("plannum");
        Integer nextNum = (Integer) getModel().getValue("nextnum");
        String billNo = (String) getModel().getValue("billno");

        if (planNum + nextNum > 0) {
            String notifyMessage = String.format(ResManager.loadKDString("汇总处理单【%1$s】当前未上报单据数量为%2$s张，且提交后下级编制主体将无法继续报送本期计划额度，请确认是否继续提交？", "ReportPlanSumPlugin_2", "tmc-fpm-formplugin"),
                    billNo, planNum + nextNum);

            this.getView().showConfirm("", notifyMessage, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener("submit", this));
        } else {
            this.getView().invokeOperation("submit");
            this.getView().invokeOperation("refresh");
        }
    }

    private void exportExcel() {
        //导出当前单据
        Long reportId = (Long) this.getModel().getDataEntity().getPkValue();
        // The bill's own primary key keys all four maps handed to the exporter.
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
            // Templates whose header fails are left out, whether a required field is missing or
            // the row limit is exceeded. getAnalysisHeader has already shown the reason.
            if (!isSuccess) {
                //跳过校验不通过的模板
                continue;
            }
            templateMap.put(templateId, header);
        }
        headerMap.put(reportId, templateMap);

        //统计表需要汇总计划策略
        SumPlanHeader sumPlanHeader = getReferIndex(true);
        // The summary header for the export includes the show-limit flag.
        Map<Long, SumPlanHeader> reportHeaderMap = new HashMap<>(1);
        reportHeaderMap.put(reportId, sumPlanHeader);

        List<Long> pageDimS = getPageDimMemberIds();
        Map<Long, List<Long>> pageDimMemberIdMap = new HashMap<>(1);
        pageDimMemberIdMap.put(reportId, pageDimS);
        AbsReportFormsExportExcel exportExcel = new SumPlanFormsExportImpl(Collections.singleton(reportId), reportHeaderMap, headerMap, pageDimMemberIdMap);
        Tuple<Boolean, String> exportResult = exportExcel.export();
        // item1 tells whether the export succeeded. item2 is then the download target, otherwise
        // the error message.
        if (exportResult.item1) {
            this.getView().download(exportResult.item2);
        } else {
            showErrMessage(Collections.singletonList(exportResult.item2));
        }
    }

    /**
     * Toggles the filter panel. An empty cache counts as collapsed, so the first click opens it.
     * Label and cache always hold the text for the next action: opening shows the collapse text,
     * collapsing shows the expand text.
     */
    private void openFilter() {
        Label label = this.getView().getControl("openfilter");
        String openFilter = this.getView().getPageCache().get("open_filter");

        String open = ResManager.loadKDString("展开过滤", "ReportPlanSumPlugin_4", "tmc-fpm-formplugin");
        String close = ResManager.loadKDString("收起过滤", "ReportPlanSumPlugin_5", "tmc-fpm-formplugin");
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
        // Parses the innerstatus marker; an absent marker means no change.
        String innerStatusChange = this.getView().getPageCache().get("innerStatusChange");
        if (StringUtils.isNotEmpty(innerStatusChange)) {
            innerStatusChangeBoolean = Boolean.parseBoolean(innerStatusChange);
        }

        // On report cards, a changed innerstatus or a pending approved-amount flag triggers a full
        // reload, with the cached show-limit choice restored first. Otherwise only filters are
        // reapplied, with a success toast. On analysis cards the menu is rebuilt and the search
        // runs again with refresh set, keeping the user's filters.
        String templateId = (String) this.getModel().getValue("cardreporttemplateid");
        if (StringUtils.isEmpty(templateId)) {
            Boolean possibleApprovedAmtFlag = Boolean.valueOf(this.getPageCache().get("possible:approved:amount:flag"));
            if (innerStatusChangeBoolean || possibleApprovedAmtFlag) {
                //内部单位状态或可调批复额度标识变化时，还原显示受限额度并重新选择上报单据刷新报表
                String showLimitChange = this.getView().getPageCache().get("showLimitChange");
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

    /**
     * Appends one card per attached analysis template after the report cards. Each copies
     * offsetornot as "1" or "0" and leaves cardreportid unset, which the row-click listener reads
     * as an analysis card.
     */
    private void initAnalysisReportCard() {
        //按附属模板添加卡片分录
        DynamicObjectCollection templates = this.getModel().getDataEntity().getDynamicObjectCollection("attachtpl");
        DynamicObjectCollection cardEntryEntity = this.getModel().getDataEntity().getDynamicObjectCollection("card_entryentity");


        // The dirty flag is saved and restored around the additions, so adding cards does not mark
        // the bill modified.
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
        // Selects the first card again and stores the count of report plus analysis cards.
        cardEntry.selectCard(0);
        this.getModel().setValue("reportcount", this.getModel().getEntryRowCount("card_entryentity"));
    }

    /**
     * 根据汇总配置的显示受限额度选择来选择可调批复可见性
     */
    private void showOrNotApprovalAmtColBySummaryConfig() {
        // Decides whether the show-limit box is visible and checked. It is visible only when the
        // reporting organisation's configuration entry uses SUM_AND_CHECK_MAIN_LIMIT. Without any
        // configuration the method changes nothing.
        SumPlanRepository sumPlanRepository = new SumPlanRepository();
        Long systemId = (Long) this.getModel().getDataEntity().getDynamicObject("bodysys").getPkValue();
        Long reportTypeId = (Long) this.getModel().getDataEntity().getDynamicObject("reporttype").getPkValue();
        List<SumPlanParamConfig> sumPlanParamConfigList = sumPlanRepository.loadSumConfigBySystem(systemId, Collections.singleton(reportTypeId), true);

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
            if (CheckSubLimitType.SUM_AND_CHECK_MAIN_LIMIT == checkSubLimitType) {
                showLimit = true;
                break;
            }
        }
        String planStatus = this.getModel().getDataEntity().getString("planstatus");
        // Effective plans start unchecked the first time; afterwards showLimitChange keeps the
        // user's choice.
        if (ReportPlanStatusEnum.EFFECTIVE.getValue().equals(planStatus)) {
            if (StringUtils.isEmpty(this.getView().getPageCache().get("showLimitChange"))) {
                //生效状态下显示受限额度默认不勾选
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "showlimit", "0");
                this.getView().getPageCache().put("showlimit", "0");
                this.getView().getPageCache().put("showLimitChange", String.valueOf(this.getModel().getValue("showlimit")));
            }
        } else {
            // Other plans take the configured value when no choice is cached or the cached choice
            // is "true", and then cache the resulting value. A user's unchecking therefore
            // survives reloads.
            if (StringUtils.isEmpty(this.getView().getPageCache().get("showLimitChange"))
                    || Objects.equals("true", this.getView().getPageCache().get("showLimitChange"))) {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "showlimit", showLimit ? "1" : "0");
                this.getView().getPageCache().put("showlimit", showLimit ? "1" : "0");
                this.getView().getPageCache().put("showLimitChange", String.valueOf(this.getModel().getValue("showlimit")));
            }
        }
        //是否显示受限额度在sumPlanConfig中配置，以此为显示与否的标志
        this.getView().getPageCache().put("visible:showlimit", Boolean.valueOf(showLimit).toString());
        // The visibility flag is also cached, so initSpreadJSComponent can re-show the box on card
        // switches.
        this.getView().setVisible(showLimit, new String[]{"showlimit"});
    }

    private void updateApprovalButton() {
        // 重新加载当前选中卡片对应的报表
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("card_entryentity");
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("card_entryentity");
        DynamicObject dynamicObject = entryEntity.get(entryCurrentRowIndex);
        Long reportId = dynamicObject.getLong("cardreportid");
        String selectFields = String.join(",", "templatebak", "name", "id", "planstatus");
        DynamicObject report = TmcDataServiceHelper.loadSingle(reportId, "fpm_report", selectFields);
        initSpreadJSComponent(report);
    }

    /**
     * Opens the lower-level summary list for the comma-separated ids in prop; for example, "11,12"
     * gives {11, 12}. An empty field opens nothing.
     */
    private void openReportPlanSumCardLink(String prop) {
        String noReportSumIdStr = (String) this.getModel().getValue(prop);
        Set<Long> reportSumIds = StringUtils.isEmpty(noReportSumIdStr) ? Collections.emptySet() : Arrays.stream(noReportSumIdStr.split(",")).map(Long::parseLong).collect(Collectors.toSet());
        this.showReportPlan(reportSumIds);
    }

    /**
     * Same for plan bills, opening the report-process list with the ids in their stored order.
     */
    private void openReportPlanCardLink(String prop) {
        String reportIdStr = (String) this.getModel().getValue(prop);
        List<Long> reportIds = StringUtils.isEmpty(reportIdStr) ? Collections.emptyList() : Arrays.stream(reportIdStr.split(",")).map(Long::parseLong).collect(Collectors.toList());
        this.showHyperList(reportIds);
    }

    /**
     * Reloads the current report card even when its id is unchanged. An empty cardreportid skips
     * the reload.
     */
    private void switchReport() {
        String reportId = (String) this.getModel().getValue("cardreportid");
        if (EmptyUtil.isEmpty(reportId))
            return;
        switchParamLoadChangeReport(SumPlanLoadType.LOAD, true);
    }

    /**
     * True only while the bill is in STAGE status.
     */
    private boolean checkRequire() {
        String status = this.getModel().getDataEntity().getString("billstatus");
        if (!Objects.equals(status, BillStatus.STAGE.getNumber())) {
            return false;
        }
        return true;
    }

    /**
     * Page-member and innerstatus changes reload only report cards, then reapply filters.
     */
    private void switchReportIfTemplateIdEmpty() {
        String templateId = (String) this.getModel().getValue("cardreporttemplateid");
        if (StringUtils.isEmpty(templateId)) {
            this.switchReport();
            this.rowAndColVisible(false);
        }
    }

    /**
     * Maps page dimensions to page-member controls in template order; for example, two page dims
     * give custompagemember1 and custompagemember2.
     */
    private Map<String, TemplateDim> getPropToTemplateDimMap(ReportTemplate reportTemplate) {
        // 构造新维度属性名与模板维度关系
        Map<String, TemplateDim> mapper = new HashMap<>(16);
        List<TemplateDim> pageDimList = reportTemplate.getPageDimList();
        int count = 1;
        for (int i = 0; i < pageDimList.size(); i++) {
            TemplateDim templateDim = pageDimList.get(i);
            String pageDimSign = String.format("custompagemember%s", count++);
            mapper.put(pageDimSign, templateDim);
        }
        return mapper;
    }

    /**
     * Restricts analysis-filter F7 lists to the system and dimension type only. Unlike
     * initMainTableFilter, it does not narrow the list by member ids.
     */
    private BeforeF7SelectListener getFilterBeforeF7SelectListener(Long systemId, TemplateDim templateDim) {
        return beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter filter = new QFilter("bodysystem", "=", systemId);
            filter.and("dimtype", "=", templateDim.getDimType().getNumber());
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
            showParameter.setCaption(String.format(ResManager.loadKDString("%s成员", "DimensionManagerList_3", "tmc-fpm-formplugin"), templateDim.getDimensionName()));
        };
    }

    /**
     * Hides page members, all seven filters and the show-limit box before an analysis card builds
     * its own filter controls.
     */
    private void initFilterVisibleFalse() {
        this.getView().setVisible(Boolean.FALSE, "custompagemember1", "custompagemember2", "custompagemember3");
        this.getView().setVisible(Boolean.FALSE, "filter_col_01", "filter_col_02", "filter_col_03", "filter_row_01", "filter_row_02", "filter_01", "filter_02", "showlimit");
    }

    private void initSumPlanParamInfo() {
        // 获取数据体子表ID
        Optional<String> originReportIdsOP = Optional.ofNullable(this.getModel().getDataEntity().getString("originalreportids"));
        // Without originalreportids an error is shown and no report cards are built.
        if (!originReportIdsOP.isPresent()) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有默认的主表", "ReportPlanSumPlugin_1", "tmc-fpm-formplugin"));
            return;
        }
        String reportIds = originReportIdsOP.get();
        // Ids are comma-separated, for example "7,9". At least one report must load, since the
        // default report is the first after sorting. The default's id is then stored as
        // OLD_REPORT_ID, so switchParamLoadChangeReport treats it as already shown.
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
        // Detail period is shown only when the report type carries a non-blank orgreporttype; that
        // value must be non-null for trim.
        if (EmptyUtil.isNoEmpty(detailReportType.trim()))
            this.getView().setVisible(Boolean.TRUE, "detailperiod");
        DynamicObject template = defaultReportDy.getDynamicObject("templatebak");
        // The amount unit follows the default report's template backup, and the field is locked.
        String amount = template.getString("amountunit");
        this.getView().setEnable(Boolean.FALSE, "amountunit");
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "amountunit", amount);
        // Counts are refreshed unless the bill status is "C".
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
        // Sorting by getReportScore is stable, so the main report moves to the front and the rest
        // keep their load order. For example, ids [7, 9] with mainreportid 9 give [9, 7].
        List<DynamicObject> reportList = Arrays.stream(reports).sorted(Comparator.comparing(this::getReportScore)).collect(Collectors.toList());
        boolean dataChanged = this.getModel().getDataChanged();
        String innerStatus = this.getModel().getDataEntity().getBoolean("offsetornot") ? "1" : "0";
        for (int i = 0; i < reportList.size(); i++) {
            DynamicObject report = reportList.get(i);
            DynamicObject templateDy = report.getDynamicObject("templatebak");
            boolean isMainTable = templateDy.getBoolean("ismaintable");
            // Set once per report, so the last report in sorted order decides whether
            // linksearchchild is visible.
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
        // The "Y" marker is written just before this selection, so the row-click listener only
        // resets it.
        cardEntry.selectCard(0);
        // 填充报表数量
        this.getModel().setValue("reportcount", this.getModel().getEntryRowCount("card_entryentity"));
        return defaultReportDy;
    }

    /**
     * Scores 0 for the bill's main report and 1 for any other, comparing ids as text.
     */
    private int getReportScore(DynamicObject report) {
        if (Objects.equals(report.getString("id"), this.getModel().getDataEntity().getString("mainreportid"))) {
            return 0;
        }
        return 1;
    }



    /**
     * Clears the seven filter fields before a template's filters are rebuilt.
     */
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

    /**
     * Fills default filter values for an analysis card; the "filter" mapping must be cached.
     * Organisation filters take the "org" id cached by fillHeader when present, consuming it once,
     * and otherwise use getFilterMember. A second pass fills organisation filters that have no
     * template defaults.
     */
    private void setDefFilter() {
        String filters = this.getPageCache().get("filter");
        Map<String, TemplateDim> deserialize = FpmSerializeUtil.deserialize(filters, Map.class);
        String org = this.getPageCache().get("org");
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
        // Period filters: detail templates and row-located periods get the current report period's
        // detail members. Column-located periods on other templates get getPeriodFilterMemberList.
        TemplateType templateType = report.getTemplate().getTemplateType();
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

    /**
     * Returns a filter dimension's default members. Only organisation dims chosen at view time are
     * computed: the reporting organisation plus its enabled child organisations, intersected with
     * the template defaults when there are any. For example, report org 1 with children {2, 3},
     * where 3 is disabled, gives {1, 2}; defaults [2, 3] leave [2], and no defaults leave both.
     * Other dims return the template defaults, which may be null.
     */
    private List<Long> getFilterMember(TemplateDim templateDim) {
        List<Long> defaultFilter;
        if (templateDim.getDimType() != DimensionType.ORG || templateDim.getScopeType() != TemplateDimMemScopeType.SELECT_WHEN_VIEWING) {
            defaultFilter = templateDim.getDefaultFilter();
        } else {
            DynamicObject reportOrgDy = (DynamicObject) getModel().getValue("reportorg");
            Long reportOrgId = (Long) reportOrgDy.getPkValue();
            DynamicObject reportTypeDy = (DynamicObject) getModel().getValue("reporttype");
            Set<Long> orgChildren = getOrgChildren(getSystemId(), reportTypeDy, reportOrgId);

            DynamicObject[] ids = BusinessDataServiceHelper.load("fpm_member", "id",
                    new QFilter[]{new QFilter("id", "in", orgChildren), new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue())});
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

    /**
     * Fills an analysis header from the bill and the filters. After showing a message, it returns
     * false when a required header field is missing or the query would be too large.
     */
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
            // originalreportids is parsed as a single id here.
            header.setReportSumId(Long.valueOf(value.toString()));
            Object recordId = this.getModel().getValue("id");
            header.setReportSumRecordId(Long.valueOf(recordId.toString()));
            DynamicObjectCollection filterConditions = getFilterConditions();
            // 从页面缓存取报表数据管理器
            String managerJson = this.getView().getPageCache().get("sumplanbill_reportdata_manager_cache");
            // The managed report's template comes from the report-data manager cached in the page,
            // which must be present.
            ReportDataManagerV2 reportDataManager = FpmSerializeUtil.deserialize(managerJson, ReportDataManagerV2.class);
            ReportTemplate reportTemplate = reportDataManager.getReportTemplate();

            Map<String, List<Long>> stringListMap = new HashMap<>(8);
            header.setCustomDimension(stringListMap);
            // fillHeader runs before the size check, so members added from template defaults count
            // toward the limit.
            fillHeader(filterConditions, header, reportTemplate, templateId);

            //校验预计查询行数是否大于50000行
            int tSubjects = 1;
            // When no subjects are set, every subject member of the system counts.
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
            // Organisation count times subject count above 50000 is rejected; for example, 120 ×
            // 500 = 60000 fails and 100 × 500 passes.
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

    /**
     * Merges the members chosen in all seven filter fields. Their order does not matter, since
     * fillHeader groups them by dimension.
     */
    private DynamicObjectCollection getFilterConditions() {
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

    /**
     * Loads the member records behind a multi-select filter collection by their fbasedataid_id
     * values. An empty collection returns an empty array without a query.
     */
    private DynamicObject[] getDimMembers(DynamicObjectCollection dim) {
        if (dim.size() < 1) {
            return new DynamicObject[]{};
        }
        List<Long> pkIds = (List) dim.stream().map((e) -> {
            return e.getLong("fbasedataid_id");
        }).collect(Collectors.toList());
        String selectFields = String.join(",", "dimension", "dimtype", "dimtype", "startdate", "id");
        return TmcDataServiceHelper.load("fpm_member", selectFields, new QFilter[]{new QFilter("id", "in", pkIds)});
    }

    /**
     * 填充厂头数据
     *
     * @param firstColIdList
     * @param header
     */
    private void fillHeader(DynamicObjectCollection firstColIdList, AnalysisHeader header, ReportTemplate reportTemplate,Long templateId) {
        //2.1 查询模板
        List<ReportTemplate> reportTemplateList = templateRepository.loadTemplateBak(Collections.singletonList(templateId));
        // Fills header slots from the filter members of the analysis template's dimensions, then
        // from fallbacks. Each fallback fills only slots still empty. User filters therefore beat
        // sum-plan defaults, which beat the analysis template's scopes, which beat the managed
        // template's.
        ReportTemplate analysisTemplate = reportTemplateList.get(0);


        List<Long> dimIds = analysisTemplate.getAllTemplateDim().stream().map(TemplateDim::getDimensionId).collect(Collectors.toList());
        // toMap throws if a template lists one dimension twice.
        Map<Long, DimensionType> dimTypeMap = analysisTemplate.getAllTemplateDim().stream().collect(Collectors.toMap(TemplateDim::getDimensionId, TemplateDim::getDimType));

        DynamicObject[] dimMembers = getDimMembers(firstColIdList);

        // Groups chosen members by dimension. Inside a group, period members with start dates are
        // ordered by start date, and others keep their order.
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

        // Metric and other unlisted dimension types have no header slot and are skipped.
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
        addSumPlanDefaultMemberScopeIfEmpty(analysisTemplate, header);
        addTemplateMemberScopeIfEmpty(analysisTemplate, header);

        addTemplateMemberScopeIfEmpty(reportTemplate, header);

        //当前机构处理
        DynamicObject org = getModel().getDataEntity().getDynamicObject("reportorg");
        // As the last fallback, the reporting organisation is used and remembered under "org", so
        // setDefFilter preselects it.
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
        // The period fallback needs a period dimension in the template, since get() throws
        // otherwise. Detail templates and column-located periods use getPeriodFilterMemberList;
        // row-located periods use the current period's detail members.
        if (EmptyUtil.isEmpty(periodId)) {
            TemplateDim periodDim = analysisTemplate.getAllTemplateDim().stream().filter(templateDim -> templateDim.getDimType().isPeriodDim()).findFirst().get();
            Report report = getReport();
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
        // The organisation fallback tries getFilterMember and then the reporting organisation
        // alone, so org is non-empty after this method.
        if (EmptyUtil.isEmpty(org)) {
            TemplateDim orgDim = analysisTemplate.getAllTemplateDim().stream().filter(dim -> dim.getDimType() == DimensionType.ORG).findFirst().get();

            List<Long> filterMember = getFilterMember(orgDim);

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
        // Fills still-empty slots from one template's defaults and scopes.
        List<TemplateDim> allTemplateDim = reportTemplate.getAllTemplateDim();

        List<String> listNumber = allTemplateDim.stream().map(e -> e.getDimType().getNumber()).collect(Collectors.toList());

        // Custom dimensions are copied only when the header has none at all, and empty scopes are
        // skipped.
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

        // Each type uses the first template dim of that type. A still-empty slot gets its default
        // filter plus member scope, deduplicated; for example, subject defaults [10] and scope
        // [10, 11] give {10, 11}. Currency takes only the scope, and only when that scope is
        // non-empty.
        listNumber.forEach(dimNumber -> {
            Set<Long> dfList = new HashSet<>(16);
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

    /**
     * Searches only for analysis cards, and stops when the header fails its checks.
     */
    private void search() {
        //0.1 获取当前点中行的模板ID
        String templateId = (String) getModel().getValue("cardreporttemplateid");
        if (EmptyUtil.isEmpty(templateId)) {
            return;
        }
        //2 获取厂头数据,不为空直接赋值
        AnalysisHeader header = new AnalysisHeader();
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
        // Returns the selected card's template id, or "0" when nothing is selected. It also stores
        // that id as OLD_REPORT_TEMPLATE_ID, so callers that compare must read the old value
        // first.
        CardEntry cardEntry = this.getControl("card_entryentity");
        int[] selectRows = cardEntry.getSelectRows();
        if (selectRows != null && selectRows.length != 0) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("card_entryentity");
            String reportTemplateId = entryEntity.get(selectRows[0]).getString("cardreporttemplateid");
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
        // Returns the selected card's report id, or "0" when nothing is selected. It also stores
        // that id as OLD_REPORT_ID, so callers that compare must read the old value first.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("card_entryentity");
        CardEntry cardEntry = this.getControl("card_entryentity");
        int[] selectRows = cardEntry.getSelectRows();
        if (selectRows != null && selectRows.length != 0) {
            String reportId = entryEntity.get(selectRows[0]).getString("cardreportid");
            String currentReportId = getPageCache().get("OLD_REPORT_ID");
            if (!Objects.equals(reportId, currentReportId)) {
                getPageCache().put("OLD_REPORT_ID", reportId);
            }

            return reportId;
        } else {
            return "0";
        }
    }

    /**
     * The bill's body-system id; bodysys must be set.
     */
    private Long getSystemId() {
        DynamicObject systemDyObj = (DynamicObject) getModel().getValue("bodysys");
        return systemDyObj.getLong("id");
    }

    /**
     * 自定义维度上的过滤成员
     */
    private List<Long> getPageDimMemberIds() {

        // Collects the three page-member ids in order, skipping unset fields; for example, only
        // custompagemember2 = 8 gives [8].
        List<Long> pageDimS = new ArrayList<>(2);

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


    /**
     * Opens the lower-level summary list filtered to the given ids; an empty set opens nothing.
     */
    private void showReportPlan(Set<Long> reportSumIds) {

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


    /**
     * Opens the report-process list for the given plan-bill ids; an empty list opens nothing.
     */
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

    /**
     * Prepares the spreadsheet for a report card. It clears and hides the seven filters and
     * re-shows the show-limit box if the configuration allowed it. It then rebuilds the menu:
     * detail templates get delete-row and comment items, APPROVEDAMOUNT comes when
     * initApprovedAmountButtonIfNeed allows it, and QUERYSUBREPORTRECORD is always added. Main
     * tables add the in/out collection link and, with an effective plan status, the
     * execution-record link.
     */
    private void initSpreadJSComponent(DynamicObject report) {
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
        if (Boolean.parseBoolean(visibleShowLimit)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"showlimit"});
        }

        List<ContextMenuItemsEnum> extraMenuItems = new ArrayList<>(1);
        DynamicObject templateDy = report.getDynamicObject("templatebak");

        String templateType = templateDy.getString("templatetype");
        if (EmptyUtil.isNoEmpty(templateType) && templateType.equals(TemplateTypeEnum.DETAIL.getValue())) {
            extraMenuItems.add(ContextMenuItemsEnum.DELETEROWS);
        }

        String planStatus = report.getString("planstatus");
        Boolean isMainTable = templateDy.getBoolean("ismaintable");
        if (EmptyUtil.isNoEmpty(templateType) && templateType.equals(TemplateTypeEnum.DETAIL.getValue())) {
            extraMenuItems.add(ContextMenuItemsEnum.DELETECOMMENT);
            extraMenuItems.add(ContextMenuItemsEnum.EDITCOMMENT);
        }
        //按需加入核定金额菜单
        initApprovedAmountButtonIfNeed(extraMenuItems);
        extraMenuItems.add(ContextMenuItemsEnum.QUERYSUBREPORTRECORD);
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

        // Menu for analysis cards: only detail templates get the delete-row and comment items.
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
        // Besides the status and view-mode checks, this needs an enabled summary configuration for
        // the system and report type that has an entry for the reporting organisation. A missing
        // configuration or entry shows a tip naming them and leaves the item out.
        if (!Objects.equals(getModel().getValue("billstatus"), BillStatusEnum.STAGE.getCode())) {
            return;
        }
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        if (Objects.nonNull(formShowParameter) && formShowParameter.getStatus() == OperationStatus.VIEW) {
            return;
        }
        DynamicObject reportOrg = (DynamicObject) getModel().getValue("reportorg");
        DynamicObject bodySys = (DynamicObject) getModel().getValue("bodysys");
        DynamicObject reportType = (DynamicObject) getModel().getValue("reporttype");
        String reportTypeProp = String.join(".", "sumreporttype", "fbasedataid");
        String selectFields = String.join(",", "name", String.join(".", "treeentryentity", "sum_reportorg"),
                String.join(".", "treeentryentity", "sum_ischecksublimit"));
        DynamicObject summaryConfig = TmcDataServiceHelper.loadSingle("fpm_summaryconfig", selectFields, new QFilter[]{
                new QFilter("bodysys", "=", bodySys.getPkValue()).and(reportTypeProp, "in", Collections.singletonList(reportType.getPkValue()))
                        .and("enable", "=", "1")
        });
        if (EmptyUtil.isEmpty(summaryConfig)) {
            getView().showTipNotification(String.format(ResManager.loadKDString("体系【%1$s】编报类型【%2$s】没有可用的汇总参数配置，请确认。",
                    "ReportPlanSumPlugin_16", "tmc-fpm-formplugin", new Object[0]), bodySys.getString("name"), reportType.getString("name")));
            return;
        }
        DynamicObjectCollection sumTreeEntity = summaryConfig.getDynamicObjectCollection("treeentryentity");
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
        if (Objects.equals(checkSubLimit, SummaryConfigCheckSubLimitEnum.ONLY_SUM_AUDIT.getValue())) {
            return;
        }
        //以上条件都满足则加入核定金额菜单
        extraMenuItems.add(ContextMenuItemsEnum.APPROVEDAMOUNT);
    }

    /**
     * 设置金额单元格样式：空值或0字体灰色，调整金额列非零时设置底色，调整后可用余额列负数字体红色
     */

    private void dealCellStyle(List<Cell> cells) {

        // Reads the column marks from the cache, so markFlagOfCol(book) must have run at least
        // once. updateCell therefore styles against the marks of the last loaded book.
        Map<String, Set<Integer>> markColMap = markFlagOfCol(null);
        Set<Integer> sumPlanCols = markColMap.get(PlanChangeReferIndex.ADJUSTAMT.getValue());
        Set<Integer> adjustedAvaAmtCols = markColMap.get(PlanChangeReferIndex.ADJUSTEDAVAILABLEAMT.getValue());

        cells = cells.stream().filter(Objects::nonNull)
                .filter(cellItem -> cellItem.getCellDimType() == CellDimTypeEnum.DATADIMS)
                .collect(Collectors.toList());

        for (Cell cell : cells) {
            CellStyleInfo styleInfo = cell.getStyleInfo();
            int col = cell.getCol();
            if (cell.getCellType() != CellTypeEnum.AMOUNT) {
                continue;
            }
            // 空值或0 字体灰色
            Object value = cell.getValue();
            // Empty or zero amounts turn grey and skip the column rules; the value text must parse
            // as a number. For example, -5 in an adjusted-available column turns red, while 0
            // there stays grey.
            if (EmptyUtil.isEmpty(value) || new BigDecimal(value.toString()).compareTo(BigDecimal.ZERO) == 0) {
                styleInfo.setFrc("#999999");
                continue;
            }

            // 调整金额 非零---字体黑色 底色DFE6FA
            if (sumPlanCols.contains(col)) {
                if (EmptyUtil.isNoEmpty(value.toString())) {
                    String color = "#000000";
                    BigDecimal val = new BigDecimal(value.toString());
                    if (val.compareTo(BigDecimal.ZERO) == 0) {
                        color = "#999999";
                    } else {
                        styleInfo.setBkc("#DFE6FA");
                    }
                    styleInfo.setFrc(color);
                }
                continue;
            }
            // 调整后可用余额 负数---字体红色
            if (adjustedAvaAmtCols.contains(col)) {
                if (EmptyUtil.isNoEmpty(value.toString())) {
                    BigDecimal val = new BigDecimal(value.toString());
                    if (val.compareTo(BigDecimal.ZERO) < 0) {
                        styleInfo.setFrc("#ef4136");
                    }
                }
            }
        }
    }

    /**
     * With a book, finds the columns whose trimmed column-header text equals the name of the
     * adjust-amount, adjusted-available and after-adjust indexes, keyed by each index's value, and
     * caches the result. Without a book, it returns the cached map. For example, a header in
     * column 6 captioned with ADJUSTAMT's name maps ADJUSTAMT to {6}. Changing those captions
     * changes which columns get styled.
     */
    private Map<String, Set<Integer>> markFlagOfCol(Book book) {
        if (EmptyUtil.isNoEmpty(book)) {
            Map<String, Set<Integer>> markMap = new HashMap<>(16);
            List<Cell> colDimsLst = book.getSheet().getCellList().stream().filter(Objects::nonNull)
                    .filter(cell -> cell.getCellDimType() == CellDimTypeEnum.COLDIMS)
                    .collect(Collectors.toList());
            // 调整金额所在列
            Set<Integer> adjustAmtCols = colDimsLst.stream()
                    .filter(cell -> cell.getDisplayValue().toString().trim()
                            .equals(PlanChangeReferIndex.ADJUSTAMT.getName())).map(Cell::getCol)
                    .collect(Collectors.toSet());
            markMap.put(PlanChangeReferIndex.ADJUSTAMT.getValue(), adjustAmtCols);
            // 调整后可用余额所在列
            Set<Integer> adjustedAvaAmtCols = colDimsLst.stream()
                    .filter(cell -> cell.getDisplayValue().toString().trim()
                            .equals(PlanChangeReferIndex.ADJUSTEDAVAILABLEAMT.getName())).map(Cell::getCol)
                    .collect(Collectors.toSet());
            markMap.put(PlanChangeReferIndex.ADJUSTEDAVAILABLEAMT.getValue(), adjustedAvaAmtCols);

            // 调整后金额
            Set<Integer> afterAdjAmtCols = colDimsLst.stream()
                    .filter(cell -> cell.getDisplayValue().toString().trim()
                            .equals(PlanChangeReferIndex.AFTERADJUSTAMT.getName())).map(Cell::getCol)
                    .collect(Collectors.toSet());
            markMap.put(PlanChangeReferIndex.AFTERADJUSTAMT.getValue(), afterAdjAmtCols);

            getView().getPageCache().put("cellColMarkInfo", FpmSerializeUtil.serialize(markMap));
            return markMap;
        } else {
            return FpmSerializeUtil.deserialize(getView().getPageCache().get("cellColMarkInfo"), Map.class);
        }
    }

    /**
     * Report-card filters are set up here; analysis cards get theirs from initAnalysisTpl.
     */
    private void filterControlInit() {
        String value = (String) getModel().getValue("cardreporttemplateid");
        if (StringUtils.isNotEmpty(value)) {
            return;
        }
        initMainTableFilter();
    }

    /**
     * Shows and captions filter controls for the managed report template.
     */
    private void initMainTableFilter() {
        IReportDataManagerV2 reportDataManager = getOrCreateReportController().getManagerFromCache();
        ReportTemplate reportTemplate = reportDataManager.getReportTemplate();
        Long systemId = reportTemplate.getSystemId();
        List<TemplateDim> filterDimList = reportTemplate.getAllTemplateDim()
                .stream().filter(item -> !item.isViDim())
                .filter(item -> item.getDimType() != DimensionType.METRIC)
                .sorted(Comparator.comparingInt(TemplateDim::getLevel))
                .collect(Collectors.toList());
        for (TemplateDim templateDim : filterDimList) {
            String controlKey = "";
            // The control key comes from location and level; for example, a column dim at level 2
            // uses filter_col_02. Page dims and non-filter dims get no control.
            if (templateDim.getLocation() == DimLocation.COL) {
                controlKey = String.format("filter_col_0%s", templateDim.getLevel());
            } else if (templateDim.getLocation() == DimLocation.ROW) {
                controlKey = String.format("filter_row_0%s", templateDim.getLevel());
            } else {
                continue;
            }
            boolean isVisible = templateDim.isFilterDim();
            if (!isVisible) {
                continue;
            }

            logger.info("过滤条件字段标识：{}", controlKey);
            getView().setVisible(Boolean.TRUE, controlKey);
            BasedataEdit filterDim = getControl(controlKey);
            if (EmptyUtil.isEmpty(filterDim)) {
                continue;
            }
            filterDim.setCaption(new LocaleString(EmptyUtil.isEmpty(templateDim.getDimensionName()) ? ""
                    : templateDim.getDimensionName() + "："));
            // The F7 list offers the system's members of that type within the template scope, or
            // the report's period list for period dims.
            filterDim.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                QFilter filter = new QFilter("bodysystem", "=", systemId);
                filter.and("dimtype", "=", templateDim.getDimType().getNumber());
                if (templateDim.getDimType() == DimensionType.PERIOD) {
                    List<Long> currenPeriodChildList = getPeriodFilterMemberList();
                    filter.and("id", "in", currenPeriodChildList);
                } else {
                    filter.and("id", "in", templateDim.getMemberScope());
                }
                showParameter.getListFilterParameter().setFilter(filter);
                showParameter.setShowTitle(false);
                showParameter.setCaption(String.format(ResManager.loadKDString("%s成员", "DimensionManagerList_3",
                        "tmc-fpm-formplugin", new Object[]{}), templateDim.getDimensionName()));
            });
        }
    }

    /**
     * Builds the period ids offered by period filters from the report's period list; the first
     * entry is the one expanded.
     */
    private List<Long> getPeriodFilterMemberList() {
        Report report = getReport();
        PeriodType detailPeriodType = report.getReportPeriodType().getDetailPeriodType();
        List<PeriodMember> periodMemberList = report.getPeriodMemberList();
        List<Long> rollPeriodMembers = Collections.emptyList();
        List<PeriodMember> memberList = periodMemberList;
        PeriodMember periodMember = periodMemberList.get(0);
        // 非滚动到明细
        if (!report.isRollContainsDetail()) {
            // Without roll-to-detail, only the first period is expanded and the others are listed
            // as they are.
            memberList = Collections.singletonList(periodMember);
            rollPeriodMembers = periodMemberList.subList(1, periodMemberList.size()).stream()
                    .map(DimMember::getId).collect(Collectors.toList());
        }

        // Without a detail period type, only the first period's id starts the list; otherwise the
        // child members of the expanded periods do. Rolled periods and then all report periods
        // follow. For example, [P1, P2] with P1 children m1 to m3 and no roll-to-detail gives [m1,
        // m2, m3, P2, P1, P2]; the repeated P2 does not change an "in" filter.
        List<Long> currenPeriodChildList = Objects.isNull(detailPeriodType) ? new ArrayList<>(Collections.singletonList(periodMember.getId())) : memberList.stream()
                .map(DimMember::getAllChildMember).flatMap(Collection::stream)
                .map(DimMember::getId).collect(Collectors.toList());
        currenPeriodChildList.addAll(rollPeriodMembers);
        currenPeriodChildList.addAll(periodMemberList.stream().map(DimMember::getId).collect(Collectors.toList()));
        return currenPeriodChildList;
    }

    /**
     * Loads the report named by originalreportids, read as one id, with its template, period
     * members and period type. Each call queries again.
     */
    private Report getReport() {
        Long reportId = getModel().getDataEntity(true).getLong("originalreportids");
        List<Report> reports = repository.loadSimpleReport(Collections.singleton(reportId), np -> {
            np.setNeedTemplate(true);
            np.setNeedPeriodMember(true);
            np.setNeedReportPeriodType(true);
        });
        return reports.get(0);
    }

    /**
     * Reapplies filter-based hiding. Targets are computed first, then previously hidden rows and
     * columns are shown again before the new set is hidden, so widening a filter brings lines
     * back.
     */
    private void rowAndColVisible(boolean showSuccess) {
        IReportDataManagerV2 managerFromCache = getOrCreateReportController().getManagerFromCache();
        ReportTemplate reportTemplate = managerFromCache.getReportTemplate();
        // 明细模板 隐藏空行控件
        if (reportTemplate.getTemplateType() == TemplateType.DETAIL) {
            // Detail templates hide the hide-empty-row control.
            getView().setVisible(false, "hideemptyrow");
        }
        List<Integer> needHideColList = getColNeedHiddenByFilter(managerFromCache);
        List<Integer> needHideRowList = getRowNeedHiddenByFilter(managerFromCache);
        // 先恢复缓存中已隐藏的行列
        this.hiddenByCache();
        hiddenIfNeedAndRefreshCache(needHideColList, needHideRowList);
        if (showSuccess) {
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("查询成功", "ReportPlanSumPlugin_10", "tmc-fpm-formplugin", new Object[0]));
        }
    }

    /**
     * Hides the given rows and columns and caches them as JSON for the next hiddenByCache. When
     * both lists are empty nothing is hidden and the cache keeps its old lists.
     */
    private void hiddenIfNeedAndRefreshCache(List<Integer> needHideColList, List<Integer> needHideRowList) {
        if (CollectionUtils.isEmpty(needHideRowList) && CollectionUtils.isEmpty(needHideColList)) {
            return;
        }
        ISpreadCommand hideSpreadCommand =
                new RowAndColVisibleCmdChain(this.getSpreadCommandInvoker(), needHideRowList, needHideColList, false);
        hideSpreadCommand.execCommand();
        getPageCache().put("HIDECOLS", JSON.toJSONString(needHideColList));
        getPageCache().put("HIDEROWS", JSON.toJSONString(needHideRowList));
    }

    /**
     * Shows the cached hidden rows and columns again. Both entries are written together, so if
     * either is missing nothing is re-shown.
     */
    private void hiddenByCache() {
        String hideColsStr = getPageCache().get("HIDECOLS");
        String hideRowsStr = getPageCache().get("HIDEROWS");
        if (EmptyUtil.isEmpty(hideColsStr) || EmptyUtil.isEmpty(hideRowsStr)) {
            return;
        }
        List<Integer> colS = new ArrayList<>(16);
        if (EmptyUtil.isNotEmpty(hideColsStr)) {
            colS = JSONArray.parseArray(hideColsStr, Integer.class);
        }
        List<Integer> rowS = new ArrayList<>(16);
        if (EmptyUtil.isNotEmpty(hideRowsStr)) {
            rowS = JSONArray.parseArray(hideRowsStr, Integer.class);
        }
        ISpreadCommand showSpreadCommand =
                new RowAndColVisibleCmdChain(this.getSpreadCommandInvoker(), rowS, colS, true);
        showSpreadCommand.execCommand();
    }

    private List<Integer> getRowNeedHiddenByFilter(IReportDataManagerV2 reportDataManager) {
        CacheCellMeta meta = getCellDataSource().getMeta();
        List<ReportCalcVal> currRowDimValList = meta.getRowDimTree().getRoot().getAllChildren().stream()
                .map(ReportCalcValTreeNode::getCalcVal)
                .collect(Collectors.toList());
        ReportTemplate reportTemplate = reportDataManager.getReportTemplate();
        List<TemplateDim> rowDimList = reportTemplate.getRowDimList()
                .stream().filter(item -> !item.isViDim())
                .sorted(Comparator.comparingInt(TemplateDim::getLevel))
                .collect(Collectors.toList());
        DynamicObject dataEntity = getModel().getDataEntity(true);
        Predicate<ReportCalcVal> rowFilter = null;
        for (TemplateDim templateDim : rowDimList) {
            if (!templateDim.isFilterDim()) {
                continue;
            }
            int level = templateDim.getLevel();
            String filterProp = String.format("filter_row_0%s", level);
            // The member ids chosen in filter_row_0<level>; an empty choice puts no restriction on
            // this dimension.
            DynamicObjectCollection filterColDy = dataEntity.getDynamicObjectCollection(filterProp);
            Set<Long> filterRowMemberIdSet = filterColDy.stream()
                    .map(item -> item.getLong("fbasedataid.id"))
                    .collect(Collectors.toSet());
            if (EmptyUtil.isEmpty(filterRowMemberIdSet)) {
                continue;
            }
            Predicate<ReportCalcVal> rowMemberFilter = getFilterMemberIdFilter(calcVal -> true, filterRowMemberIdSet, templateDim);
            // Conditions for several dimensions are combined with OR, so a header value rejected
            // by any filter hides its rows.
            rowFilter = (rowFilter == null ? rowMemberFilter : rowFilter.or(rowMemberFilter));
        }
        if (rowFilter == null) {
            return Collections.emptyList();
        }
        List<ReportCalcVal> needHideList = currRowDimValList.stream()
                .filter(rowFilter::test)
                .collect(Collectors.toList());
        Set<Integer> needHideRowSet = new HashSet<>(needHideList.size());
        for (ReportCalcVal reportCalcVal : needHideList) {
            needHideRowSet.add(reportCalcVal.getRow());
            // A hidden header value hides every row it spans; for example, row 8 with span 3 hides
            // rows 8, 9 and 10.
            for (int i = 1; i < reportCalcVal.getRowSpan(); i++) {
                needHideRowSet.add(reportCalcVal.getRow() + i);
            }
        }
        return new ArrayList<>(needHideRowSet);
    }

    /**
     * Finds columns to hide: metric columns chosen by the show-limit flag, plus column header
     * values rejected by column filters, each expanded by its span.
     */
    private List<Integer> getColNeedHiddenByFilter(IReportDataManagerV2 reportDataManager) {
        CacheCellMeta meta = getCellDataSource().getMeta();
        List<ReportCalcVal> currColDimValList = meta.getColDimTree().getRoot().getAllChildren().stream()
                .map(ReportCalcValTreeNode::getCalcVal)
                .collect(Collectors.toList());
        ReportTemplate reportTemplate = reportDataManager.getReportTemplate();
        List<TemplateDim> colDimList = reportTemplate.getColDimList()
                .stream().filter(item -> !item.isViDim())
                .filter(item -> item.getDimType() != DimensionType.METRIC)
                .sorted(Comparator.comparingInt(TemplateDim::getLevel))
                .collect(Collectors.toList());
        DynamicObject dataEntity = getModel().getDataEntity(true);
        Predicate<ReportCalcVal> metricFilter = getMetricFilterByShowOrNotApproval(reportDataManager, currColDimValList);
        List<ReportCalcVal> needHideList = new ArrayList<>(16);
        for (TemplateDim templateDim : colDimList) {
            if (!templateDim.isFilterDim()) {
                continue;
            }
            int level = templateDim.getLevel();
            String filterProp = String.format("filter_col_0%s", level);

            // Only header values at or above this dimension's deepest header row are considered;
            // the row is 0 when the dimension has no header value.
            Integer maxRow = currColDimValList.stream()
                    .filter(item -> templateDim.getDimensionId().equals(item.getDimensionId()))
                    .map(ReportCalcVal::getRow)
                    .max(Integer::compareTo)
                    .orElse(0);
            DynamicObjectCollection filterColDy = dataEntity.getDynamicObjectCollection(filterProp);
            Set<Long> filterColMemberIdSet = filterColDy.stream()
                    .map(item -> item.getLong("fbasedataid.id"))
                    .collect(Collectors.toSet());
            // For period filters the parents of the chosen members are kept as well, so a parent
            // period header above a chosen child stays visible.
            if (templateDim.getDimType() == DimensionType.PERIOD) {
                Set<Long> filterColPeriodMemberParentIdSet = filterColDy.stream()
                        .map(item -> {
                            DynamicObject member = item.getDynamicObject("fbasedataid");
                            if (Objects.isNull(member)) {
                                return null;
                            }
                            return member.getLong("parent.id");
                        }).filter(Objects::nonNull).filter(item -> item > 0)
                        .collect(Collectors.toSet());
                if (!CollectionUtils.isEmpty(filterColPeriodMemberParentIdSet)) {
                    filterColMemberIdSet.addAll(filterColPeriodMemberParentIdSet);
                }

            }

            if (EmptyUtil.isEmpty(filterColMemberIdSet)) {
                continue;
            }
            metricFilter = metricFilter.or(getFilterMemberIdFilter(calcVal -> calcVal.getRow() <= maxRow, filterColMemberIdSet, templateDim));
        }
        List<ReportCalcVal> hideList = currColDimValList.stream()
                .filter(metricFilter::test)
                .collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(hideList)) {
            needHideList.addAll(hideList);
        }
        Set<Integer> needHideColSet = new HashSet<>(needHideList.size());
        for (ReportCalcVal reportCalcVal : needHideList) {
            needHideColSet.add(reportCalcVal.getCol());
            for (int i = 1; i < reportCalcVal.getColSpan(); i++) {
                needHideColSet.add(reportCalcVal.getCol() + i);
            }
        }

        return new ArrayList<>(needHideColSet);

    }

    /**
     * 根据是否显示额度，获取需隐藏的指标列过滤条件
     */
    private Predicate<ReportCalcVal> getMetricFilterByShowOrNotApproval(IReportDataManagerV2 reportDataManager, List<ReportCalcVal> currColDimValList) {
        // Picks metric members by template metric type; the first member wins when two share a
        // type.
        FundPlanSystem system = reportDataManager.getSystem();
        Dimension metricDimension = system.getMainDimensionByDimType(DimensionType.METRIC);
        Map<TemplateMetricType, MetricMember> metricMemberMap = metricDimension.getAllDimMemberList().stream()
                .map(MetricMember.class::cast)
                .collect(Collectors.toMap(MetricMember::getTemplateMetricType, Function.identity(), (a, b) -> a));
        Boolean showLimit = (Boolean) getModel().getValue("showlimit");

        // With showlimit off, the report-plan and original-plan amount columns are hidden; with it
        // on, the plan-amount columns. The deepest metric header row must exist, since get() is
        // used below.
        Predicate<ReportCalcVal> metricColFilter = !showLimit ? getApprovalColFilter(metricMemberMap, metricDimension.getId()) : getFilterByTemplateMetricTypes(metricMemberMap, metricDimension.getId(), TemplateMetricType.PLANAMT);

        Set<Integer> metricColSet = currColDimValList.stream()
                .filter(metricColFilter::test)
                .map(ReportCalcVal::getCol)
                .collect(Collectors.toSet());

        Integer metricMaxRow = currColDimValList.stream()
                .filter(ReportCalcVal::isMetric)
                .map(ReportCalcVal::getRow)
                .max(Integer::compareTo)
                .get();

        // Matches only the bottom metric header of each chosen column, and never reference cells.
        // For example, with showlimit off and the report-plan metric at column 9, the metric
        // header at column 9 on the last metric row is hidden.
        return reportCalcVal -> (metricColSet.contains(reportCalcVal.getCol())
                && reportCalcVal.getRow() == metricMaxRow
                && !reportCalcVal.isReferenceCell());
    }

    /**
     * 获取需要过滤的值
     */
    private Predicate<ReportCalcVal> getFilterMemberIdFilter(Predicate<ReportCalcVal> predicate, Set<Long> filterColMemberIdSet, TemplateDim templateDim) {
        // Matches header values of the given dimension that pass predicate and are not among the
        // chosen member ids.
        return reportCalcVal -> predicate.test(reportCalcVal)
                && Objects.equals(templateDim.getDimensionId(), reportCalcVal.getDimensionId())
                && !filterColMemberIdSet.contains(reportCalcVal.getValue());
    }

    /**
     * The metric columns hidden while show-limit is off.
     */
    private Predicate<ReportCalcVal> getApprovalColFilter(Map<TemplateMetricType, MetricMember> metricMemberMap, Long metricDimId) {
        return this.getFilterByTemplateMetricTypes(metricMemberMap, metricDimId,
                TemplateMetricType.REPORTPLANAMT,
                TemplateMetricType.ORIGINALPLANAMT);
    }

    /**
     * Turns metric types into a matcher on those members' header values; types without a member
     * are dropped.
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
     * Returns a base-data field's primary key, otherwise the raw value. The cast is unchecked, so
     * a wrong clazz fails only where the result is used.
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
     * Expands the rectangular selection into a column-to-rows map; for example, rows 3-4 by
     * columns 2-3 give {2: {3, 4}, 3: {3, 4}}.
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
     * Looks up the cached cell at every selected position, column by column.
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
     * Validates cells for approval. Summary cells are rejected. Every remaining cell must belong
     * to the reporting organisation, checked according to where the organisation dimension sits,
     * and the template must contain an organisation dimension.
     */
    private boolean checkCanApproval(List<CacheCell> realCurrentData) {

        //1 存在汇总列的情况
        Optional<CacheCell> first = realCurrentData.stream().filter(CacheCell::isSummary).findFirst();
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
        switch (location) {
            // On the page, the organisation dimension's page value must be the reporting
            // organisation; otherwise the tip names the first page organisation found.
            case PAGE:
                List<ReportCalcVal> currPageDimValList = meta.getPageCalcValList();
                Set<Object> orgMemberIds = currPageDimValList.stream()
                        .filter(rc -> Objects.equals(rc.getDimensionId(), templateDimOrg.getDimensionId()))
                        .map(ReportCalcVal::getValue).collect(Collectors.toSet());
                if (!orgMemberIds.contains(sumReportOrg.getPkValue())) {
                    FundPlanSystem system = manager.getSystem();
                    List<DimMember> allDimMemberList = system.getMainDimensionByDimType(DimensionType.ORG).getAllDimMemberList();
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
                // Maps each column to the organisation member of the header spanning it. For
                // example, value 1001 at column 4 with span 2 covers columns 4 and 5; a cell in an
                // unmapped column gets null and fails.
                Map<Integer, Object> colOrgMap = new HashMap<>(colOrgDimList.size());
                for (ReportCalcVal src : colOrgDimList) {
                    int col = src.getCol();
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
                // Same mapping by rows for a row-located organisation dimension.
                Map<Integer, Object> rowOrgMap = new HashMap<>(rowOrgDimList.size());
                for (ReportCalcVal src : rowOrgDimList) {
                    int row = src.getRow();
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
     * Rejects cells whose subject may not be approved. Detail templates and templates without
     * account settings pass at once. Otherwise the template must have subjects on rows and periods
     * on columns, since the lookups below expect both.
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
        // Collects every account setting's input type, nested settings included; the null
        // predicate skips none.
        getAllFormulaAndSummarySubject(inputTypeMap, accountSettings, null);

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
        Map<Long, DimMember> subjectMemberMap = dimension.getAllDimMemberList()
                .stream().collect(Collectors.toMap(DimMember::getId, Function.identity()));

        //1.3 从科目维中找到所有期初科目  期初科目只允许选择第一期
        Set<Long> beginOfTermMemberSet = dimension.getAllDimMemberList()
                .stream().map(AccountMember.class::cast)
                .filter((accountMember) -> Objects.nonNull(accountMember.getPeriodDirection())
                        && accountMember.getPeriodDirection() == PeriodDirection.BEGINNING)
                .map(DimMember::getId).collect(Collectors.toSet());

        Report report = getReport();
        // Beginning-of-term subjects may be approved only in the earliest current period by start
        // date; for example, with periods P1 and P2, a cell under P2 is rejected.
        List<PeriodMember> sortedPeriodList = report.getCurrentAllPeriodMembers().stream()
                .map(PeriodMember.class::cast)
                .sorted(Comparator.comparing(PeriodMember::getStartDate)).collect(Collectors.toList());
        PeriodMember firstPeriodMember = sortedPeriodList.get(0);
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
            // Summary and formula subjects are rejected. Detail-input subjects must be approved on
            // their sub-table.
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
     * Walks account settings depth first into inputTypeMap, keyed by account member id. When
     * predicate matches a non-empty input type, that setting and its children are skipped. Later
     * duplicates overwrite earlier ones.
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
     * Only list-shaped data ids count. Each list is sorted and comma-joined, so [12, 5] and [5,
     * 12] both give "5,12" and collapse into one set entry.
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
     * Builds one rule check per original report id, read from the stored bill rather than the form
     * model. All checks share the bill's organisation and period, and the report type is the
     * period's own reporttype. An empty id list returns no checks.
     */
    private List<ReportRuleCheckDTO> initRuleCheckDTO(boolean commit) {
        List<ReportRuleCheckDTO> result = new ArrayList<>(8);
        Long sumReportId = (Long) getModel().getDataEntity().getPkValue();
        String selectFields = String.join(",", "originalreportids");
        // Reads the saved bill, so the bill needs a primary key here.
        DynamicObject sumReport = TmcDataServiceHelper.loadSingle(sumReportId, "fpm_reportplansum", selectFields);
        String reportIds = sumReport.getString("originalreportids");
        List<Long> originalReportIdList = StringUtils.isEmpty(reportIds) ? Collections.emptyList() :
                Arrays.stream(reportIds.split(",")).map(Long::parseLong).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(originalReportIdList)) {
            return result;
        }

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
            checkDTO.setReportManagerJson(getCache().get("sumplanbill_reportdata_manager_cache"));
            checkDTO.setFromCommit(commit);
            result.add(checkDTO);
        }
        return result;
    }

    /**
     * A message from the operation is shown as a success notification and ends the flow. Otherwise
     * the interaction parameters open the notify form modally with fromCommit false and no close
     * callback, so closing it does not reach closedCallBack.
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
        customShowParameter.put("fromCommit", String.valueOf(false));
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("fpm_reportrulechecknotify");
        parameter.getCustomParams().putAll(customShowParameter);
        getView().showForm(parameter);
    }

    /**
     * Report cards ask the cell data source. Analysis cards, with an empty or "0" report id, use
     * the list cached by refreshBook. The getReportId call also updates OLD_REPORT_ID.
     */
    private List<Integer> getEmptyValRows() {
        final String reportId = this.getReportId();
        List<Integer> rows = new ArrayList<>();
        if (!EmptyUtil.isEmpty(reportId) && !"0".equals(reportId)) {
            rows.addAll(this.getCellDataSource().getAllEmptyValRows());
        } else {
            List<Integer> emptyRows = FpmPageCacheHelper.getCacheDatas(this.getView(), "emptyRows", Integer.class);
            if (EmptyUtil.isNoEmpty(emptyRows)) {
                rows.addAll(emptyRows);
            }
        }
        return rows;
    }

    /**
     * Opens the lower-level record report for the selection once checkSelectedDataBeforeQuery
     * passes.
     */
    public void querySubReportRecord(SpreadEvent spreadEvent) {
        final SpreadSelector spreadSelector = this.getSpreadSelector();

        Map<Integer, Set<Integer>> currentColRows = getCurrentColRows(spreadSelector);
        //没有选择数据
        if (currentColRows.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("没有选中数据，请至少选择一个单元格","ReportPlanSumPlugin_7","tmc-fpm-formplugin",new Object[0]));
            return;
        }

        final CellDataSource cellDataSource = this.getCellDataSource();
        final CacheCellMeta meta = cellDataSource.getMeta();

        if (!checkSelectedDataBeforeQuery(meta))
        {
            return;
        }

        final FormShowParameter formShowParameter = new ReportShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId("fpm_plansumsubreport");

        DynamicObject reportOrgDy = (DynamicObject) this.getModel().getValue("reportorg");
        DynamicObject reportPeriodDy = (DynamicObject) this.getModel().getValue("reportperiod");
        String caption = String.format(ResManager.loadKDString("联查下级记录-%1$s（%2$s）", "ReportPlanSumPlugin_13", "tmc-fpm-formplugin", new Object[0]), reportOrgDy.getString("name")
                , reportPeriodDy.getString("name"));
        formShowParameter.setCaption(caption);

        /**
         * 完整计划表的唯一键
         */
        final DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // Passes header ids, amount unit, inner status, the show-limit flag, the original report
        // id and the bill id; rate table and date go only when set.
        formShowParameter.setCustomParam("pageDimMemberIds", this.getPageDimMemberIds());
        formShowParameter.setCustomParam("bodysys", dataEntity.getDynamicObject("bodysys").getPkValue());
        formShowParameter.setCustomParam("reporttype", dataEntity.getDynamicObject("reporttype").getPkValue());
        formShowParameter.setCustomParam("reportorg", dataEntity.getDynamicObject("reportorg").getPkValue());
        formShowParameter.setCustomParam("reportperiod", dataEntity.getDynamicObject("reportperiod").getPkValue());
        formShowParameter.setCustomParam("amountunit", this.getModel().getValue("amountunit"));
        formShowParameter.setCustomParam("innerstatus", this.getModel().getDataEntity().getString("innerstatus"));
        formShowParameter.setCustomParam("showlimit", this.getModel().getValue("showlimit"));
        formShowParameter.setCustomParam("originalreportids",this.getModel().getDataEntity().getLong("originalreportids"));
        formShowParameter.setCustomParam("reportSumRecordId",this.getModel().getDataEntity().getLong("id"));

        /* 添加汇率相关属性 */
        DynamicObject exRateTableDy = (DynamicObject) getView().getModel().getValue("exratetable");
        Optional.ofNullable(exRateTableDy).ifPresent(dy->formShowParameter.setCustomParam("exratetable", exRateTableDy.getPkValue()));
        Date exchangeRateDate = (Date) getView().getModel().getValue("exchangeratedate");
        Optional.ofNullable(exchangeRateDate).ifPresent(date->formShowParameter.setCustomParam("exchangeratedate",exchangeRateDate));
        /* 添加维度成员树，作为参数传给调查界面 */
        List<Map<Long, ReportCalcVal>> selectedRowDimList = getSelectedDim4SubReport(meta, true,formShowParameter);
        List<Map<Long, ReportCalcVal>> selectedColDimList = getSelectedDim4SubReport(meta, false,formShowParameter);
        formShowParameter.setCustomParam("selectedRowDimList", selectedRowDimList);
        formShowParameter.setCustomParam("selectedColDimList", selectedColDimList);
        //处理币别维度
        DynamicObjectCollection currencyRangeList = dataEntity.getDynamicObjectCollection("currencyrange");
        List<Long> currencyRangePkList = currencyRangeList.stream().map(currency -> (Long) currency.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
        formShowParameter.setCustomParam("currencyrange",currencyRangePkList);
        //处理其他维度
        List<String> otherDimFieldList = Arrays.asList("filter_01","filter_02");
        // Only filled filters add a list, so when only filter_02 is set its list comes first.
        List<List<Long>> otherDimPKList = new ArrayList<>(2);
        for(String otherDimField :otherDimFieldList){
            DynamicObjectCollection otherDimValList = dataEntity.getDynamicObjectCollection(otherDimField);
            if(!CollectionUtils.isEmpty(otherDimValList)){
                otherDimPKList.add(otherDimValList.stream().map(dimVal->(Long)dimVal.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList()));
            }
        }
        formShowParameter.setCustomParam("otherDimMemberIds",otherDimPKList);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 联查填报执行记录
     */
    public void linkSearchExecRecord(SpreadEvent spreadEvent) {

        // Opens the execution-record form for a valid selection. Organisation and period go as
        // one-element lists, together with system, report type, amount unit, selected dimensions
        // and page members.
        if (!checkSelectedDataBeforeLinkSearch()) {
            return;
        }
        final FormShowParameter formShowParameter = new ReportShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId("fpm_linkexecrecord");

        final DynamicObject dataEntity = this.getModel().getDataEntity(true);

        formShowParameter.setCustomParam("bodysystem", dataEntity.getDynamicObject("bodysys").getPkValue());
        formShowParameter.setCustomParam("reporttype", dataEntity.getDynamicObject("reporttype").getPkValue());
        formShowParameter.setCustomParam("org", Collections.singletonList(dataEntity.getDynamicObject("reportorg").getPkValue()));
        formShowParameter.setCustomParam("period", Collections.singletonList(dataEntity.getDynamicObject("reportperiod").getPkValue()));
        formShowParameter.setCustomParam("amountunit", this.getModel().getValue("amountunit"));

        /* 添加维度成员树，作为参数传给调查界面 */
        List<Map<Long, ReportCalcVal>> selectedRowDimList = getSelectedDim4SubReport(getCellDS().getMeta(), true,formShowParameter);
        List<Map<Long, ReportCalcVal>> selectedColDimList = getSelectedDim4SubReport(getCellDS().getMeta(), false,formShowParameter);

        formShowParameter.setCustomParam("selectedRowDimList", selectedRowDimList);
        formShowParameter.setCustomParam("selectedColDimList", selectedColDimList);

        formShowParameter.setCustomParam("pageDimMemberIds", this.getPageDimMemberIds());
        getView().showForm(formShowParameter);

    }

    /**
     * 联查收支计划池采集单
     * */
    public void linkSearchInOutCollect(SpreadEvent spreadEvent) {

        // Finds in/out collection bills behind the selected cells and opens them embedded below
        // the sheet. No ids, or no existing bill, shows a tip instead.
        if (!checkSelectedDataBeforeLinkSearchInOutCollect()) {
            return;
        }

        final List<Long> inOutCollectBillPks = getSourceIdsBySelectedDimCombination();

        if(CollectionUtils.isEmpty(inOutCollectBillPks)){
            getView().showTipNotification(ResManager.loadKDString("无关联数据。","ReportPlanList_19","tmc-fpm-formplugin", new Object[0]));
            return;
        }

        final boolean billExistFlag = TmcDataServiceHelper.exists("fpm_inoutcollect",new QFilter("id","in",inOutCollectBillPks).toArray());

        if (!billExistFlag) {
            getView().showTipNotification(ResManager.loadKDString("对应收支计划池采集单已不存在，请确认。"
                    , "ReportPlanList_20", "tmc-fpm-formplugin", new Object[0]));
            return;
        }

        //设置单元格标签
        this.setReportCellLabel();

        // The panel is shown before the list opens inside it; the list's close callback hides it
        // again.
        this.getView().setVisible(Boolean.TRUE, "flexpanelap10");

        this.getView().showForm(LinkSearchSubFormHelper.createLinkSearchFormShow(LinkSearchSubFormHelper.LinkSearchFormParam.builder()
                .formId("fpm_inoutcollect")
                .searchFormNumber("fpm_inoutcollect")
                .listFormId("bos_list")
                .searchIds(new ArrayList<>(inOutCollectBillPks))
                .listForm("fpm_inoutcollect")
                .linkSearchSubTypeEnum(LinkSearchSubTypeEnum.LINK_SEARCH_IN_OUT_COLLECT)
                .linkSearch(true)
                .extendFunction(formShowParameter -> {
                    // Embeds the list in flexpanelap19 at full height.
                    formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
                    formShowParameter.getOpenStyle().setTargetKey("flexpanelap19");
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "closeInOutCollectPanel"));
                    StyleCss styleCss = Optional.ofNullable(formShowParameter.getOpenStyle().getInlineStyleCss()).orElseGet(() -> new StyleCss());
                    styleCss.setHeight("100%");
                    formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
                    return null;
                }).build()));

    }

    /**
     * 查询下级记录前的数据校验
     * 1.所选单元格须在数值区域内
     * 2.不能选择参考期间下的列
     * 3.不能选择合计列及小计行
     * 4.一次最多可支持选择10行进行查询
     */
    private boolean checkSelectedDataBeforeQuery(CacheCellMeta meta) {

        // Checks, in order, that the selection touches the data block, avoids blocked columns,
        // holds no total column or subtotal row, and spans at most 10 data rows.
        final SpreadSelector spreadSelector = this.getSpreadSelector();
        final int selectedStartCol = spreadSelector.getStartCol();
        final int selectedEndCol = spreadSelector.getEndCol();
        final int selectedStartRow = spreadSelector.getStartRow();
        final int selectedEndRow = spreadSelector.getEndRow();
        final int dataBlockStartCol = meta.getColOffSet();
        final int dataBlockEndCol = meta.getMaxCol();
        final int dataBlockStartRow = meta.getRowOffSet();
        final int dataBlockEndRow = meta.getMaxRow();

        // Rejects selections lying wholly before or wholly after the data block; a selection
        // partly overlapping it passes this step.
        final boolean inDimBlock = selectedEndCol < dataBlockStartCol || selectedEndRow < dataBlockStartRow;
        final boolean outBlock = selectedStartCol > dataBlockEndCol || selectedStartRow > dataBlockEndRow;

        if (inDimBlock || outBlock) {
            getView().showErrorNotification(ResManager.loadKDString("请选择非参考期间下及非小计行的数值单元格进行查询！", "ReportPlanSumPlugin_11", "tmc-fpm-formplugin", new Object[0]));
            return false;
        }

        /* 当前列不能为参考单元格：合并维度区及参考列的列区间 */

        LinkedList<int[]> nonSelectedColIntervalList = new LinkedList<>();
        // Blocked column intervals are half-open; the first covers the dimension columns [0,
        // colOffSet).
        nonSelectedColIntervalList.add(new int[]{0, meta.getColOffSet()});

        // Reference headers give [startCol, col + colSpan), sorted by start and longest first.
        // Intervals that touch or overlap are merged; for example, [0, 2) and [2, 4) become [0,
        // 4).
        List<int[]> referenceColDimIdxList = meta.getColDimTree().getRoot().getAllChildren().stream()
                .map(ReportCalcValTreeNode::getCalcVal)
                .filter(ReportCalcVal::isReferenceCell)
                .map(colDim -> new int[]{colDim.getStartCol(), colDim.getCol() + colDim.getColSpan()})
                .sorted((colDim1, colDim2) -> {
                    if (colDim1[0] == colDim2[0]) {
                        return colDim2[1] - colDim1[1];
                    }
                    return colDim1[0] - colDim2[0];
                }).collect(Collectors.toList());
        if (CollectionUtil.isNotEmpty(referenceColDimIdxList)) {
            for (int[] curr : referenceColDimIdxList) {
                int[] last = nonSelectedColIntervalList.get(nonSelectedColIntervalList.size() - 1);
                if (curr[0] <= last[1]) {
                    last[1] = Math.max(curr[1], last[1]);
                } else {
                    nonSelectedColIntervalList.add(curr);
                }
            }
        }
        for (int[] interval : nonSelectedColIntervalList) {
            // A selection wholly inside one blocked interval is rejected; for example, columns 5-6
            // inside [5, 7) fail and columns 4-6 do not.
            if (selectedStartCol >= interval[0] && selectedEndCol + 1 <= interval[1]) {
                getView().showErrorNotification(ResManager.loadKDString("请选择非参考期间下及非小计行的数值单元格进行查询！", "ReportPlanSumPlugin_11", "tmc-fpm-formplugin", new Object[0]));
                return false;
            }
        }

        // Total columns are summary headers with no value on dimension id 0; subtotal rows are any
        // valueless summary headers.
        final Predicate<ReportCalcValTreeNode> totalColPredicate = treeNode -> Objects.isNull(treeNode.getCalcVal().getValue())
                && treeNode.getCalcVal().isSummary()
                && Objects.equals(treeNode.getCalcVal().getDimensionId(), Long.valueOf(0L));

        /*不能选择合计列对应的值*/
        boolean nonInTotalCol = validateSelectRowOrColValid(DimLocation.COL, meta.getColDimTree().getRoot(), Collections.singletonList(totalColPredicate));

        if (!nonInTotalCol) {
            getView().showErrorNotification(ResManager.loadKDString("【合计】列不支持“查询下级填报记录”，请确认。", "ReportPlanSumPlugin_14", "tmc-fpm-formplugin", new Object[0]));
            return false;
        }

        final Predicate<ReportCalcValTreeNode> subTotalRowPredicate = treeNode -> Objects.isNull(treeNode.getCalcVal().getValue())
                && treeNode.getCalcVal().isSummary();

        /*不能包含小计行*/
        boolean excludeSubTotalRow = validateSelectRowOrColValid(DimLocation.ROW, meta.getRowDimTree().getRoot(), Collections.singletonList(subTotalRowPredicate));

        if (!excludeSubTotalRow) {
            getView().showErrorNotification(ResManager.loadKDString("请选择非参考期间下及非小计行的数值单元格进行查询！", "ReportPlanSumPlugin_11", "tmc-fpm-formplugin", new Object[0]));
            return false;
        }

        //限制只能十行
        if ((selectedStartRow >= dataBlockStartRow && selectedEndRow - selectedStartRow + 1 > 10)
                || (selectedStartRow < dataBlockStartRow && selectedEndRow - dataBlockStartRow + 1 > 10)) {
            // Rows are counted from the data block's first row. With data starting at row 5, rows
            // 2-14 count as 10 and pass, while rows 2-15 count as 11 and fail.
            getView().showErrorNotification(ResManager.loadKDString("一次最多可支持选择10行的计划额度进行查询，请再次确认查询范围", "ReportPlanSumPlugin_12", "tmc-fpm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }


    // 按层级收集所选区域内的维度成员，并记录各维度是否包含合计
    // isRowDim=true  按行维度的起止行索引
    // isRowDim=false  按列维度的起止列索引
    private List<Map<Long, ReportCalcVal>> getSelectedDim4SubReport(CacheCellMeta meta, boolean isRowDim,FormShowParameter formShowParameter) {
        // Collects, level by level, the dimension members whose header spans meet the selected
        // rows or columns.
        final SpreadSelector spreadSelector = this.getSpreadSelector();
        LinkedList<Map<Long, ReportCalcVal>> selectedDimNodeList = new LinkedList<>();
        Map<Long, Integer> selectedDimIdxMap = new HashMap<>(4);
        Map<Long, Boolean> dimIncludeSumMap = new HashMap<>(4);
        boolean containDetailReportType = false;
        Queue<ReportCalcValTreeNode> queue = new LinkedList<>();
        int b1 = isRowDim ? spreadSelector.getStartRow() : spreadSelector.getStartCol();
        int b2 = isRowDim ? spreadSelector.getEndRow() : spreadSelector.getEndCol();
        if (isRowDim) {
            queue.addAll(meta.getRowDimTree().getRoot().getChildren());
        } else {
            queue.addAll(meta.getColDimTree().getRoot().getChildren());
        }
        while (!queue.isEmpty()) {
            int size = queue.size();
            Map<Long, ReportCalcVal> dimMemberMap = new HashMap<>(4);
            Boolean includeSum = Boolean.FALSE;
            // The parent is taken from the first node queued at this level.
            ReportCalcValTreeNode parentNode = queue.peek().getParent();
            for (int i = 0; i < size; i++) {
                ReportCalcValTreeNode curr = queue.poll();
                int a1 = isRowDim ? curr.getCalcVal().getStartRow() : curr.getCalcVal().getStartCol();
                int a2 = isRowDim ? curr.getCalcVal().getEndRow() : curr.getCalcVal().getEndCol();
                // Headers outside the selected range, and reference headers, are skipped together
                // with their subtrees.
                if (b2 < a1 || b1 > a2 || curr.getCalcVal().isReferenceCell()) {
                    continue;
                }
                //该节点在所选单元格区域
                if (!CollectionUtils.isEmpty(curr.getChildren())) {
                    queue.addAll(curr.getChildren());
                }
                if (Objects.isNull(curr.getCalcVal().getValue()) && curr.getCalcVal().isSummary()) {
                    includeSum = Boolean.TRUE;
                } else if (Objects.nonNull(curr.getCalcVal().getValue())) {
                    dimMemberMap.putIfAbsent((Long) curr.getCalcVal().getValue(), curr.getCalcVal());
                }
            }
            //只选中合计节点时，取父节点下的全部成员
            if (CollectionUtils.isEmpty(dimMemberMap) && includeSum) {
                // When a level selected only valueless summary nodes, all valued non-reference
                // children of that parent are used.
                dimMemberMap = parentNode.getChildren().stream()
                        .filter(node -> !node.getCalcVal().isReferenceCell())
                        .filter(node -> Objects.nonNull(node.getCalcVal().getValue()))
                        .collect(Collectors.toMap(key -> (Long) key.getCalcVal().getValue(), val -> val.getCalcVal()));
            }
            if (CollectionUtils.isEmpty(dimMemberMap)) {
                continue;
            }

            Long dimensionId = dimMemberMap.values().stream().findAny().get().getDimensionId();
            // A dimension already met on an upper level is not added again and sets
            // containDetailReportType. Only the keys of selectedDimIdxMap are read.
            if (Objects.nonNull(selectedDimIdxMap.get(dimensionId))) {
                containDetailReportType = true;
            } else {
                selectedDimNodeList.add(dimMemberMap);
                selectedDimIdxMap.forEach((k, v) -> {
                    Integer integer = selectedDimIdxMap.put(k, selectedDimIdxMap.get(k) + 1);
                });
                selectedDimIdxMap.put(dimensionId, 0);
            }
            dimIncludeSumMap.put(dimensionId, includeSum);
        }
        //保存所选是否包含合计
        Map<Long, Boolean> existDimIncludeSumMap = (Map<Long, Boolean>) formShowParameter.getCustomParam("dimIncludeSumMap");
        // Both passes share one dimIncludeSumMap parameter; the second pass adds to the map the
        // first pass stored.
        if(Objects.isNull(existDimIncludeSumMap)){
            formShowParameter.setCustomParam("dimIncludeSumMap", dimIncludeSumMap);
        }else {
            existDimIncludeSumMap.putAll(dimIncludeSumMap);
            formShowParameter.setCustomParam("dimIncludeSumMap", existDimIncludeSumMap);
        }
        if (!isRowDim) {
            formShowParameter.setCustomParam("containdetailreporttype", containDetailReportType);
        }
        return selectedDimNodeList;
    }

    private boolean validateSelectRowOrColValid(DimLocation location, ReportCalcValTreeNode root, List<Predicate<ReportCalcValTreeNode>> filterList) {
        // Walks breadth first over non-reference headers that meet the selection. If any node on a
        // level matches a filter, the walk ends with false after that level.
        SpreadSelector spreadSelector = getSpreadSelector();
        Queue<ReportCalcValTreeNode> queue = new LinkedList<>();
        int b1 = location == DimLocation.ROW ? spreadSelector.getStartRow() : spreadSelector.getStartCol();
        int b2 = location == DimLocation.ROW ? spreadSelector.getEndRow() : spreadSelector.getEndCol();
        queue.addAll(root.getChildren());
        while (!queue.isEmpty()) {
            int size = queue.size();
            boolean result = true;
            for (int i = 0; i < size; i++) {
                ReportCalcValTreeNode curr = queue.poll();
                int a1 = location == DimLocation.ROW ? curr.getCalcVal().getStartRow() : curr.getCalcVal().getStartCol();
                int a2 = location == DimLocation.ROW ? curr.getCalcVal().getEndRow() : curr.getCalcVal().getEndCol();
                if (b2 >= a1 && b1 <= a2 && !curr.getCalcVal().isReferenceCell()) {
                    if (!CollectionUtils.isEmpty(curr.getChildren())) {
                        queue.addAll(curr.getChildren());
                    }
                    Optional<Predicate<ReportCalcValTreeNode>> nonPassFilter = filterList.stream().filter(filter -> filter.test(curr)).findAny();
                    if (nonPassFilter.isPresent()) {
                        result = false;
                    }
                }
            }
            if (!result) {
                return false;
            }
        }
        return true;
    }

    /**
     * Built once per plugin instance over this page's cache service.
     */
    private CellDataSource getCellDS() {
        cellDS = cellDS == null ? new CellDataSource(new FpmPageCacheService(this.getPageId())) : cellDS;
        return cellDS;
    }

    /**
     * 联查前选择数据的校验, 非合计行列的计划额度可以进行联查
     */
    private boolean checkSelectedDataBeforeLinkSearch() {
        // Requires the selection to lie wholly inside the data block, unlike the query check,
        // which allows partial overlap.
        CacheCellMeta meta = getCellDS().getMeta();
        SpreadSelector spreadSelector = getSpreadSelector();

        int selectedStartCol = spreadSelector.getStartCol();
        int selectedEndCol = spreadSelector.getEndCol();
        int selectedStartRow = spreadSelector.getStartRow();
        int selectedEndRow = spreadSelector.getEndRow();

        // 选区必须包含数据单元，且选择单元格必须与数据单元格内容关联（非单独的附注列），展现类型为“合计”的计划单元格不允许操作联查执行记录
        boolean inDataBlock = (selectedStartRow >= meta.getRowOffSet() && selectedEndRow <= meta.getMaxRow()) &&
                (selectedStartCol >= meta.getColOffSet() && selectedEndCol <= meta.getMaxCol());
        if (!inDataBlock) {
            this.showErrMessage(Collections.singletonList(ResManager.loadKDString("联查失败，请选择“非小计”的计划额度单元格操作联查执行记录",
                    "ReportLinkExecRecordPlugin_3", "tmc-fpm-formplugin", new Object[0])));
            return false;
        }
        // 存在单独附注项

        Optional<ReportCalcValTreeNode> remarkColNodeOpt = meta.getColDimTree().getLeafList().stream().filter(calcValTreeNode -> calcValTreeNode.isRemark()).findAny();
        // The first remark leaf's columns are blocked; without one, the interval [-1, -1] blocks
        // no column.
        int[] remarkColInterval = remarkColNodeOpt.isPresent() ? new int[]{remarkColNodeOpt.get().getCol(), remarkColNodeOpt.get().getColEnd()} : new int[]{-1, -1};
        for (int i = selectedStartRow; i <= selectedEndRow; i++) {
            for (int j = selectedStartCol; j <= selectedEndCol; j++) {
                CacheCell cacheCell = getCellDS().getCell(i, j);
                if (cacheCell.isSummary() ||
                        (j >= remarkColInterval[0] && j <= remarkColInterval[1])) {
                    this.showErrMessage(Collections.singletonList(ResManager.loadKDString("联查失败，请选择“非小计”的计划额度单元格操作联查执行记录",
                            "ReportLinkExecRecordPlugin_3", "tmc-fpm-formplugin", new Object[0])));
                    return false;
                }
            }
        }
        // At most 10 cells are allowed; for example, 2 × 5 passes and 3 × 4 = 12 fails.
        int selectedCellSize = (selectedEndRow - selectedStartRow + 1) * (selectedEndCol - selectedStartCol + 1);
        if (selectedCellSize > 10) {
            this.showErrMessage(Collections.singletonList(ResManager.loadKDString("联查失败，一次最多可可支持选择10个单元格数值进行联查执行记录，请确认查询范围。",
                    "ReportLinkExecRecordPlugin_1", "tmc-fpm-formplugin", new Object[0])));
            return false;
        }
        return true;

    }

    /**
     * 设置联查之前的参数
     */
    private void setReportCellLabel() {
        // Writes the selected positions, row by row and comma-separated, to reportcell.
        SpreadSelector spreadSelector = getSpreadSelector();
        StringBuilder builder = new StringBuilder();
        for (int i = spreadSelector.getStartRow(); i <= spreadSelector.getEndRow(); i++) {
            for (int j = spreadSelector.getStartCol(); j <= spreadSelector.getEndCol(); j++) {
                String pos = ExcelUtils.xy2Pos(j, i);
                builder.append(pos);
                builder.append(",");
            }
        }
        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }
        getModel().setValue("reportcell", builder.toString());
    }

    /**
     * 联查前选择数据的校验, 非小计的数据单元格可以进行联查
     */
    private boolean checkSelectedDataBeforeLinkSearchInOutCollect() {
        // Checks run in order: the selection lies inside the data block, every cell is a
        // non-summary data cell, and there are at most 10 cells. The first two checks share one
        // tip.
        Supplier<String> tipSupplier = () -> ResManager.loadKDString("请选择非小计行/列对应维度组合下的计划额度进行联查",
                "ReportPlanList_17", "tmc-fpm-formplugin", new Object[0]);
        if (!validateSelectedDataInDataBlock(tipSupplier)) {
            return false;
        }
        Predicate<CacheCell> nonSummaryAndNonRemark = cacheCell -> !cacheCell.isSummary() && cacheCell.getCellDimType() == CellDimTypeEnum.DATADIMS;
        if (!validateSelectedDataCell(tipSupplier, nonSummaryAndNonRemark)) {
            return false;
        }
        tipSupplier = () -> ResManager.loadKDString("批量联查单元格数量不允许超过10个，请确认联查范围。",
                "ReportPlanList_18", "tmc-fpm-formplugin", new Object[0]);
        if (!validateSelectedDataCellSize(tipSupplier, 10)) {
            return false;
        }
        return true;
    }

    /**
     * 校验选区是否在数据区
     * @param tipSupplier 校验失败提示语
     */
    private boolean validateSelectedDataInDataBlock(Supplier<String> tipSupplier) {
        // Both rows and columns must lie within the data block's offsets and maxima.
        SpreadSelector spreadSelector = getSpreadSelector();
        CacheCellMeta cacheCellMeta = getCellDS().getMeta();
        boolean rowCover = spreadSelector.getStartRow() >= cacheCellMeta.getRowOffSet() && spreadSelector.getEndRow() <= cacheCellMeta.getMaxRow();
        boolean colCover = spreadSelector.getStartCol() >= cacheCellMeta.getColOffSet() && spreadSelector.getEndCol() <= cacheCellMeta.getMaxCol();
        if (!rowCover || !colCover) {
            this.showErrMessage(Collections.singletonList(tipSupplier.get()));
            return false;
        }
        return true;
    }

    /**
     * 校验选区内的单元格是否全部满足指定条件
     * @param tipSupplier 校验失败提示语
     * @param predicate 指定条件，该条件用于过滤选区内符合要求的单元格。
     */
    private boolean validateSelectedDataCell(Supplier<String> tipSupplier, Predicate<CacheCell> predicate) {
        // Fails at the first cell that does not match predicate.
        SpreadSelector spreadSelector = getSpreadSelector();
        for (int i = spreadSelector.getStartRow(); i <= spreadSelector.getEndRow(); i++) {
            for (int j = spreadSelector.getStartCol(); j <= spreadSelector.getEndCol(); j++) {
                CacheCell cacheCell = getCellDS().getCell(i, j);
                if (!predicate.test(cacheCell)) {
                    this.showErrMessage(Collections.singletonList(tipSupplier.get()));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 校验选区单元格数量
     * @param tipSupplier 提示语
     * @param maxSelectedSize 最大可选单元格数量
     */
    private boolean validateSelectedDataCellSize(Supplier<String> tipSupplier, int maxSelectedSize) {
        // The cell count is rows times columns; for example, 3 × 4 = 12.
        SpreadSelector spreadSelector = getSpreadSelector();
        int selectedCellSize = (spreadSelector.getEndRow() - spreadSelector.getStartRow() + 1) * (spreadSelector.getEndCol() - spreadSelector.getStartCol() + 1);
        if (selectedCellSize > maxSelectedSize) {
            this.showErrMessage(Collections.singletonList(tipSupplier.get()));
            return false;
        }
        return true;
    }

    /**
     * 根据选区对应单元格的维度组合，查询维度组合下对应的计划额度id
     * @return 数据单元id
     */
    private List<Long> getSourceIdsBySelectedDimCombination() {
        // Asks the report-data service for source ids of the selected dimension combinations, for
        // summary use and fixed templates. A failed call returns an empty list, which the caller
        // reports as no related data.
        DynamicObject dataEntity = getModel().getDataEntity(true);
        SourceIdQueryParam queryParam = new SourceIdQueryParam();
        Long systemId = dataEntity.getLong(String.join(".", "bodysys", "id"));
        queryParam.setSystemId(systemId);
        queryParam.setReportOrgId(dataEntity.getLong(String.join(".", "reportorg", "id")));
        queryParam.setReportPeriodId(dataEntity.getLong(String.join(".", "reportperiod", "id")));
        queryParam.setReportTypeId(dataEntity.getLong(String.join(".", "reporttype", "id")));
        List<String> pageDimFields = Arrays.asList("custompagemember1", "custompagemember2", "custompagemember3");
        List<ReportData> reportDataList = ReportHelper.getFixReportSelectedDimCombinationData(getCellDS().getMeta(), dataEntity, getSpreadSelector(), pageDimFields);
        queryParam.setReportDataList(reportDataList);
        queryParam.setTemplateUseType(TemplateUseType.SUMMARY);
        queryParam.setTemplateType(TemplateType.FIXED);
        IReportDataBizService iReportDataBizService = FpmServiceFactory.getBizService(IReportDataBizService.class);
        FpmOperateResult<List<Long>> operateResult = iReportDataBizService.getSmartGetSourceIds(queryParam);
        if (operateResult.isSuccess()) {
            return operateResult.getData();
        }
        return new ArrayList<>(0);
    }
}
