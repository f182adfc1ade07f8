/*
 * Drives the list page of fund summary plan bills (fpm_reportplansum): it checks and dispatches
 * list operations, builds the filter panel from the user's authorized body systems and reporting
 * orgs, and fills per-row counts of subordinate bills. The row data provider counts, for each row
 * in status A, the subordinate plan reports and summary plans, and writes their ids as JSON into
 * the page cache key number_link. The submit confirmation and the count hyperlinks read that key,
 * and fall back to fresh queries when it has no entry. The chosen body system is shared through
 * the currModelId field and the page cache key of the same name, which filter init, search click
 * and F7 selection all read or write. Excel export builds a SumPlanHeader and one AnalysisHeader
 * per attached template for each selected bill, filling empty dimensions in a fixed order of
 * sources.
 */
package kd.tmc.fpm.formplugin.report;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListCache;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.CheckSubLimitType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportDataSourceType;
import kd.tmc.fpm.business.domain.enums.SumPlanSumType;
import kd.tmc.fpm.business.domain.enums.TemplateDimMemScopeType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.controller.IReportVerifyController;
import kd.tmc.fpm.business.mvc.controller.impl.ReportVerifyControllerImpl;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.SumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;
import kd.tmc.fpm.business.mvc.service.ISumPlanManageService;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckDTO;
import kd.tmc.fpm.business.mvc.service.impl.SumPlanManageServiceImpl;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.business.spread.export.excel.impl.AbsReportFormsExportExcel;
import kd.tmc.fpm.business.spread.export.excel.impl.SumPlanFormsExportImpl;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;
import kd.tmc.fpm.common.enums.SummaryConfigCheckSubLimitEnum;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.utils.report.ReportPlanSumShowUtil;

import org.apache.commons.collections.MapUtils;

/**
 * 资金汇总编制列表界面
 *
 */
public class ReportPlanSumList extends AbstractListPlugin implements IReportVerifyView {

    /**
     * Helper that opens the linked report, record, list and plan forms for the drill-down
     * operations.
     */
    private ReportPlanSumShowUtil reportPlanSumShowUtil = new ReportPlanSumShowUtil();
    private static final Log logger = LogFactory.getLog(ReportPlanSumList.class);
    /**
     * Saved by filterContainerInit so that filterContainerSearchClick can rebuild the filter items
     * later; it stays null until the filter container has been initialised once.
     */
    private FilterContainerInitArgs initArgs;
    /**
     * Id of the body system the filters are scoped to. It is held as Object because it is set from
     * a loaded id, from a search value string, or from the page cache string.
     */
    Object currModelId = null;
    /**
     * Operation keys handled in afterDoOperation; each opens a different follow-up form for the
     * selected rows.
     */
    private static final String CHANGEDEADLINE = "changedeadline";
    private static final String UPSEARCH = "upsearch";
    private static final String OFFSETRECORD = "offsetrecord";
    private static final String RECORDS = "records";
    private ITemplateRepository templateRepository = new TemplateRepository();
    private ISumPlanManageService service = new SumPlanManageServiceImpl();
    /**
     * Created lazily by getReportVerifyController, with this plugin as the view that receives
     * verification results.
     */
    private IReportVerifyController verifyController;
    private ISumPlanRepository sumPlanRepository = new SumPlanRepository();
    private IReportRepository repository = new ReportRepository();
    /**
     * Created lazily by getCacheService and then kept, so every later call reuses the page id
     * passed on the first call.
     */
    private IFpmPageCacheService cacheService;

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Dispatch on the operation key runs only when the operation returned a result that
        // reports success; failed or cancelled operations skip the switch but still reach the
        // audit and delete handling below.
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if (operationResult != null && operationResult.isSuccess()) {
            switch (operateKey) {
                case CHANGEDEADLINE:
                    // Opens the deadline-change dialog; its result is handled in closedCallBack.
                    showParameter();
                    break;
                case UPSEARCH:
                    // getPkId returns null and shows a tip when more than one row is selected, so
                    // the linked view receives at most one key.
                    Object[] pkId = getPkId();
                    reportPlanSumShowUtil.showReport(this.getView(), pkId);
                    break;
                case OFFSETRECORD:
                    Object[] ids = getPkId();
                    reportPlanSumShowUtil.showRecord(this.getView(), ids);
                    break;
                case RECORDS:
                    Object[] pkIds = getPkId();
                    reportPlanSumShowUtil.showRecords(this.getView(), pkIds);
                    break;
                case "submitsumplan":
                    // number_link is written by the row data provider's getData; when it is absent
                    // or empty no confirmation data exists and the submit is not started here.
                    String numberLink = this.getPageCache().get("number_link");
                    if (EmptyUtil.isEmpty(numberLink)) {
                        // This return leaves afterDoOperation entirely, so the audit and delete
                        // handling after the switch is skipped for this case.
                        return;
                    }
                    // Parsed to a plain map first and wrapped, so nested per-row objects can be
                    // read with getJSONObject by sum plan id.
                    JSONObject jsonObject = new JSONObject(JSONObject.parseObject(numberLink, HashMap.class));
                    this.submitSumPlan(jsonObject);
                    break;
                case "exportexcel":
                    this.exportSumPlanData();
                    break;
                case "execbiasanalys":
                case "execbiasrecord":
                    // Each bill-number value is parsed as a Long primary key, and one analysis tab
                    // is opened per entry.
                    Map<Object, String> billNos = operationResult.getBillNos();
                    for (String pkVal : billNos.values()) {
                        this.showExecBiasAnalysForm(Long.parseLong(pkVal));
                    }
                    break;
                default:
                    break;
            }
        }
        // After audit or unaudit with any error or validation message, the failed ids are removed
        // from the success set before the list is refreshed, whether or not the operation as a
        // whole succeeded.
        if (("audit".equals(operateKey) || "unaudit".equals(operateKey)) && operationResult != null && !CollectionUtils.isEmpty(operationResult.getAllErrorOrValidateInfo())) {

            // Each error's primary key is turned into a Long through its string form so it matches
            // the ids in the success list.
            List<Long> errIdList = operationResult.getAllErrorOrValidateInfo().stream().map(item -> Long.valueOf(item.getPkValue().toString())).collect(Collectors.toList());
            operationResult.getSuccessPkIds().removeAll(errIdList);

            IListView view = (IListView) this.getView();
            view.refresh();
        }
        // Runs after every operation; it acts only for a deletesumplan operation that deleted at
        // least one bill.
        afterDeleteSumPlan(operateKey, operationResult);
    }

    /**
     * Opens the execution-bias analysis bill for one primary key in edit mode in a new main tab.
     */
    private void showExecBiasAnalysForm(Object pkId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setFormId("fpm_execbiasanalys");
        parameter.setPkId(pkId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }

    /**
     * Walks the selected rows and reads each row's unreported count from the number_link JSON; a
     * row with no entry counts as 0. The first row with a count above 0 shows a Yes/No
     * confirmation with callback id submit, and the loop stops there; confirmCallBack then invokes
     * submit on Yes. Only when no such row was found is submit invoked directly. Example: counts 0
     * then 3 show the confirmation naming the second bill, and the direct submit is skipped.
     */
    private void submitSumPlan(JSONObject jsonObject) {
        ListSelectedRowCollection collection = this.getSelectedRows();
        int sbnextnum = 0;
        for (ListSelectedRow selectedRow : collection) {
            Object focusRowPkId = selectedRow.getPrimaryKeyValue();
            JSONObject js = jsonObject.getJSONObject(String.valueOf(focusRowPkId));
            // The count is overwritten on each row, so after the loop it holds 0 unless the loop
            // broke on a positive value.
            sbnextnum = js == null ? 0 : js.getIntValue("unreportedplannum");
            if (sbnextnum > 0) {
                String notifyMessage = String.format(ResManager.loadKDString("汇总处理单【%1$s】当前未上报单据数量为%2$s张，且提交后下级编制主体将无法继续报送本期计划额度，请确认是否继续提交？", "ReportPlanSumPlugin_2", "tmc-fpm-formplugin", new Object[0]), selectedRow.getBillNo(), sbnextnum);
                this.getView().showConfirm("", notifyMessage, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("submit", this));
                break;
            }
        }
        if (sbnextnum <= 0) {
            this.getView().invokeOperation("submit");
        }
    }

    /**
     * For each selected bill it loads the report data manager, collects page dimension members,
     * and builds a SumPlanHeader plus one AnalysisHeader per attached template. All maps are keyed
     * by the sum plan id and handed to SumPlanFormsExportImpl. A successful export downloads the
     * returned item; otherwise its message is shown as an error.
     */
    private void exportSumPlanData() {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // Primary keys are cast straight to Long, so the list's keys are expected to be Long
        // values.
        List<Long> selectedIdList = selectedRows.stream().map(c -> (Long) c.getPrimaryKeyValue()).collect(Collectors.toList());
        DynamicObject[] load = TmcDataServiceHelper.load(selectedIdList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_reportplansum"));
        Map<Long, Map<Long, AnalysisHeader>> headerMap = new HashMap<>(1);
        Map<Long, SumPlanHeader> reportHeaderMap = new HashMap<>(1);
        Map<Long, List<Long>> pageDimMemberIdMap = new HashMap<>(1);
        for (DynamicObject sumPlan : load) {
            Long reportId = sumPlan.getLong("id");
            Long systemId = (Long) sumPlan.getDynamicObject("bodysys").getPkValue();
            Long reportOrgId = (Long) sumPlan.getDynamicObject("reportorg").getPkValue();
            SumPlanHeader sumPlanHeader = getSumPlanHeader(sumPlan);
            // Uses the same page-scoped cache service for every bill in the loop.
            FpmOperateResult<IReportDataManagerV2> result = service.load(reportId, systemId, sumPlanHeader, this.getCacheService(this.getView().getPageId()));
            IReportDataManagerV2 manager = result.getData();
            ReportCalcModel currCalcModel = manager.getCurrCalcModel();
            ReportTemplate reportTemplate = manager.getReportTemplate();
            // Turns the current calc model's page dimension values into member ids, with the
            // reporting org standing in for the reporting-org dimension.
            List<Long> pageDimS = refreshPageDim(currCalcModel.getPageDimValList(), reportOrgId, reportTemplate);
            pageDimMemberIdMap.put(reportId, pageDimS);

            DynamicObjectCollection templates = sumPlan.getDynamicObjectCollection("attachtpl");
            Map<Long, AnalysisHeader> templateMap = new HashMap<>(templates.size());
            for (DynamicObject template : templates) {
                DynamicObject templateDy = template.getDynamicObject("fbasedataid");
                Long templateId = templateDy.getLong("id");
                AnalysisHeader header = new AnalysisHeader();
                boolean isSuccess = this.getAnalysisHeader(header, reportTemplate, templateId, sumPlan);
                // Templates whose header cannot be built, or that would exceed the org-by-subject
                // size limit, are left out of this bill's export.
                if (!isSuccess) {
                    continue;
                }
                templateMap.put(templateId, header);
            }
            headerMap.put(reportId, templateMap);
            reportHeaderMap.put(reportId, sumPlanHeader);
        }
        try {
            AbsReportFormsExportExcel exportExcel = new SumPlanFormsExportImpl(new HashSet<>(selectedIdList), reportHeaderMap, headerMap, pageDimMemberIdMap);
            Tuple<Boolean, String> exportResult = exportExcel.export();
            // item1 is the success flag and item2 holds either the download target or the error
            // message.
            if (exportResult.item1) {
                this.getView().download(exportResult.item2);
            } else {
                this.getView().showErrorNotification(exportResult.item2);
            }
            return;
        } catch (Exception e) {
            // The error is logged with its stack trace and rethrown, so the operation still fails
            // for the caller.
            logger.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Builds the export header for one sum plan. Data status is 2 when the plan has internal
     * offset and 1 otherwise. Approved amounts are shown only when the first enabled summary
     * config of the plan's body system (and report type, when set) has, for the plan's reporting
     * org, the check type SUM_AND_CHECK_MAIN_LIMIT, and the plan status is not EFFECTIVE. Example:
     * matching config with that type and plan status REPORTING gives true; the same with status
     * EFFECTIVE gives false.
     */
    private SumPlanHeader getSumPlanHeader(DynamicObject sumPlan) {
        Long systemId = (Long) sumPlan.getDynamicObject("bodysys").getPkValue();
        Long reportOrgId = (Long) sumPlan.getDynamicObject("reportorg").getPkValue();
        SumPlanHeader sumPlanHeader = new SumPlanHeader();
        boolean offsetOrNot = sumPlan.getBoolean("offsetornot");
        sumPlanHeader.setDataStatus(offsetOrNot ? 2 : 1);
        Long reportTypeId = (Long) sumPlan.getDynamicObject("reporttype").getPkValue();
        String reportTypeProp = String.join(".", "sumreporttype", "fbasedataid", "id");
        QFilter qFilter = new QFilter("bodysys", "=", systemId);
        // With no report type on the plan the config query is not narrowed by type, so configs of
        // every type in the system qualify.
        if (EmptyUtil.isNoEmpty(reportTypeId)) {
            qFilter = qFilter.and(reportTypeProp, "=", reportTypeId);
        }
        qFilter = qFilter.and("enable", "=", "1");
        DynamicObject[] loads = TmcDataServiceHelper.load("fpm_summaryconfig", "id", new QFilter[]{qFilter});
        List<SumPlanParamConfig> sumPlanParamConfigList = ConverterUtils.convert(SumPlanParamConfig.class, Arrays.asList(loads), true);
        boolean showlimit = false;
        if (!EmptyUtil.isEmpty(sumPlanParamConfigList)) {
            // Only the first converted config is considered, even when the query returns several.
            SumPlanParamConfig sumPlanParamConfig = sumPlanParamConfigList.get(0);
            List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
            for (SumPlanParamConfigInfo sumPlanParamConfigInfo : configInfoList) {
                // Only config rows of the plan's own reporting org can switch the flag on; the
                // first matching row with that check type ends the scan.
                if (!reportOrgId.equals(sumPlanParamConfigInfo.getOrgMemberId())) {
                    continue;
                }
                CheckSubLimitType checkSubLimitType = sumPlanParamConfigInfo.getCheckSubLimitType();
                if (checkSubLimitType != null && SummaryConfigCheckSubLimitEnum.SUM_AND_CHECK_MAIN_LIMIT.getValue().equals(checkSubLimitType.getNumber())) {
                    showlimit = true;
                    break;
                }
            }
            // An effective plan never shows approved amounts, whatever the config says; this check
            // runs only when some config was found.
            String planStatus = sumPlan.getString("planstatus");
            if (ReportPlanStatusEnum.EFFECTIVE.getValue().equals(planStatus)) {
                showlimit = false;
            }
        }
        sumPlanHeader.setShowApprovedAmt(showlimit);
        return sumPlanHeader;
    }


    /**
     * Maps the calc model's page dimension values to member ids for export. Each template page
     * dimension is keyed custompagemember1, custompagemember2 and so on; only whether some
     * dimension's member scope contains a value's id matters, so the map's iteration order does
     * not change the result. A value whose dimension name equals the localized reporting-org label
     * is replaced by reportOrgId. Values in no scope are dropped. Example: values 101
     * (reporting-org dimension) and 205 with scopes [101] and [205] and reportOrgId 9 give [9,
     * 205].
     */
    public List<Long> refreshPageDim(List<ReportCalcVal> reportCalcVals, Long reportOrgId, ReportTemplate reportTemplate) {

        Map<String, TemplateDim> mapper = new HashMap<>(16);
        List<Long> pageDimS = new ArrayList<>(2);
        List<TemplateDim> pageDimList = reportTemplate.getPageDimList();
        int count = 1;
        for (int i = 0; i < pageDimList.size(); i++) {
            TemplateDim templateDim = pageDimList.get(i);
            String pageDimSign = String.format("custompagemember%s", count++);
            mapper.put(pageDimSign, templateDim);
        }
        for (ReportCalcVal reportCalcVal : reportCalcVals) {
            // The value's string form must parse as a Long; otherwise Long.valueOf throws
            // NumberFormatException.
            Long id = Long.valueOf(reportCalcVal.getValue().toString());
            Set<Map.Entry<String, TemplateDim>> entrys = mapper.entrySet();
            for (Map.Entry<String, TemplateDim> entry : entrys) {
                List<Long> ids = entry.getValue().getMemberScope();
                if (ids.contains(id)) {
                    // The name check decides between the reporting org and the value's own id;
                    // either way the first matching scope ends the inner loop, so each value adds
                    // at most one id.
                    if (ResManager.loadKDString("编报主体", "ReportPlanSumList_6", "tmc-fpm-formplugin", new Object[0]).equals(reportCalcVal.getDimensionName())) {
                        pageDimS.add(reportOrgId);
                        break;
                    }
                    pageDimS.add(id);
                    break;
                }
            }
        }
        return pageDimS;
    }

    /**
     * Returns the selected primary keys for the single-record drill-downs. With more than one
     * selection it shows a tip and returns null; with none it returns an empty array.
     */
    private Object[] getPkId() {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        Object[] primaryKeys = selectedRows.getBillListSelectedRowCollection().getPrimaryKeyValues();
        if (primaryKeys.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("仅支持选择一条记录进行联查", "ReportPlanSumList_1", "tmc-fpm-formplugin", new Object[0]));
            return null;
        }
        return primaryKeys;
    }


    /**
     * Opens the modal deadline-change form for the selected sum plans. All selected bills must
     * share the first bill's reporting-period number, otherwise a tip is shown and nothing opens.
     * The keys and the source form id are passed as custom parameters, and closing the form calls
     * closedCallBack with action id closecallback_decalre_time.
     */
    private void showParameter() {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        Object[] primaryKeys = selectedRows.getBillListSelectedRowCollection().getPrimaryKeyValues();

        DynamicObject[] load = TmcDataServiceHelper.load(primaryKeys, MetadataServiceHelper.getDataEntityType("fpm_reportplansum"));

        String number = load[0].getString("reportperiod.number");
        // Each bill's reporting-period number is compared with the first loaded bill's.
        if (!Arrays.stream(load).allMatch(e -> number.equals(e.getString("reportperiod.number")))) {
            this.getView().showTipNotification(ResManager.loadKDString("请勾选同一个编报类型以及同一个编报期间下的资金计划单据做批量变更处理", "ReportPlanSumList_0", "tmc-fpm-formplugin", new Object[0]));
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setAppId("fpm");
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("fpm_modifydeclaretime");
        showParameter.setCustomParam("modify_declare_time", primaryKeys);
        showParameter.setCustomParam("theForm", "fpm_reportplansum");
        showParameter.setCloseCallBack(new CloseCallBack(this, "closecallback_decalre_time"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Only the deadline-change dialog is handled here; a null return value means the dialog
        // closed without a new deadline, and nothing is written.
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if (actionId.equals("closecallback_decalre_time")) {
            Object returnData = event.getReturnData();
            if (null != returnData) {
                // The selection is read again at close time, so the deadline is applied to the
                // rows selected when the dialog closes.
                ListSelectedRowCollection selectedRows = this.getSelectedRows();
                Object[] primaryKeys = selectedRows.getBillListSelectedRowCollection().getPrimaryKeyValues();
                DynamicObject[] load = TmcDataServiceHelper.load(primaryKeys, MetadataServiceHelper.getDataEntityType("fpm_reportplansum"));

                // Each loaded sum plan's originalreportids are split on commas and parsed. The
                // returned deadline is written to those fpm_report bills.
                Set<Long> collect = Arrays.stream(load).flatMap(e -> Arrays.stream(e.getString("originalreportids").split(","))).map(e -> Long.valueOf(e)).collect(Collectors.toSet());
                DynamicObject[] dy = TmcDataServiceHelper.load(collect.toArray(), MetadataServiceHelper.getDataEntityType("fpm_report"));
                Arrays.stream(dy).forEach(o ->
                        o.set("declaredeadline", returnData));
                TmcDataServiceHelper.save(dy);
                // The list is refreshed after saving so the rows show the updated data.
                this.getView().invokeOperation("refresh");
                this.getView().showSuccessNotification(ResManager.loadKDString("更新成功", "ReportPlanSumList_2", "tmc-fpm-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Three confirmation ids are handled, and each acts only on a Yes answer; any other answer
        // leaves the operation not started.
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        if (Objects.equals(callBackId, "submit") && MessageBoxResult.Yes.equals(result)) {
            this.getView().invokeOperation("submit");
        }
        if (Objects.equals(callBackId, "audit") && MessageBoxResult.Yes.equals(result)) {
            // The confirmAudit flag is put into the page cache before the audit is invoked, so it
            // is already set when that operation runs.
            this.getView().getPageCache().put("confirmAudit", "1");
            this.getView().invokeOperation("audit");
        }

        if (Objects.equals(callBackId, "beforedeletesumplan") && Objects.equals(result, MessageBoxResult.Yes)) {
            // Second half of the delete flow: beforeDeleteSumPlan cancelled the original operation
            // and asked for confirmation, and the actual delete runs only here.
            getView().invokeOperation("deletesumplan");
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Saved for later rebuilds triggered by filterContainerSearchClick.
        initArgs = args;
        String filterMode = this.getFilterMode();
        // A change of filter mode clears the init flag, so the filter items are rebuilt once for
        // each filter mode; the same mode on later calls skips the rebuild.
        if (!Objects.equals(this.getPageCache().get("filterMode"), filterMode)) {
            this.getPageCache().remove("init");
        }
        this.getPageCache().put("filterMode", filterMode);
        if (this.getPageCache().get("init") == null) {
            this.getPageCache().put("init","true");
            initFilterItem(args);
        }
    }

    /**
     * Returns the list cache's filter mode as text, or "-1" when the cache holds none.
     */
    protected String getFilterMode() {
        ListCache listCache = new ListCache(this.getPageCache());
        Integer filterMode = (Integer) listCache.getFilterMode().orElse(-1);
        return String.valueOf(filterMode);
    }

    /**
     * Builds the common filter columns. Org members of the user's authorized orgs in enabled body
     * systems decide which body systems are offered. The body-system column lists those systems
     * sorted by number and defaults to currModelId, which falls back to the first one. The
     * reporting-org column lists enabled org members of the current system within the authorized
     * orgs. The early returns stop the whole method, so columns after them are left unchanged.
     */
    private void initFilterItem(FilterContainerInitArgs args) {
        List<Long> orgIds = ModelHelper.getAuthorizedOrgAndViewType(RequestContext.get().getCurrUserId(), "fpm", "fpm_reportplansum", "47150e89000000ac");
        QFilter qFilter = new QFilter("sourceid", "in", orgIds);
        qFilter.and("bodysystem.enable", "=", "1");
        qFilter.and("dimtype","=", DimsionEnums.ORG.getNumber());
        DynamicObjectCollection orgMemberColl = QueryServiceHelper.query("fpm_member", "id,bodysystem", new QFilter[]{qFilter});


        List<Object> authReportOrgIds = ModelHelper.getAuthOrgAndViewTypeIdS("fpm", "fpm_reportplansum");
        List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : filterColumns) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // 体系
            if (fieldName.startsWith("bodysys")) {
                // Distinct body systems of the authorized org members, used as the body-system
                // options.
                List<Object> bodySystemIdList = orgMemberColl.stream().map(item -> item.getLong("bodysystem")).distinct().collect(Collectors.toList());
                DynamicObject[] authModelData = TmcDataServiceHelper.load(bodySystemIdList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_bodysysmanage"));

                if (authModelData.length > 0) {
                    // Systems are sorted by number so the fallback default is the system with the
                    // lowest number.
                    authModelData = Arrays.stream(authModelData).sorted(Comparator.comparing(item -> item.getString("number"))).toArray(DynamicObject[]::new);
                    if (currModelId==null || StringUtils.isEmpty(currModelId.toString())) {
                        currModelId = authModelData[0].get("id");
                    }
                    // Stored in the page cache so filterContainerBeforeF7Select reads the same
                    // system.
                    this.getPageCache().put("currModelId", currModelId.toString());

                    if (Objects.equals(this.getView().getFormShowParameter().getCustomParam("viewtype"), "f7")) {
                        // When opened with view type f7 the column keeps no default and no combo
                        // items, and the remaining columns are not processed.
                        return;
                    }
                    commonFilterColumn.setDefaultValue(currModelId.toString());
                }
                // Combo items are set even when no system was loaded, in which case the list is
                // empty.
                commonFilterColumn.setComboItems(this.initModelItemsList(authModelData));
            }

            //编报主体
            if (fieldName.startsWith("reportorg")) {
                // The reporting-org default is cleared on every rebuild, so switching systems does
                // not keep an org from another system.
                commonFilterColumn.setDefaultValue("");
                List<QFilter> qFilterList = new ArrayList<>(2);
                qFilterList.add(new QFilter("enable", "=", "1"));
                qFilterList.add(new QFilter("id", "in", authReportOrgIds));
                if (currModelId==null || StringUtils.isEmpty(currModelId.toString())) {
                    commonFilterColumn.setComboItems(new ArrayList<>());
                    // With no current system the reporting-org list is empty and the method
                    // returns.
                    return;
                }
                qFilterList.add(new QFilter("bodysystem.id", "=", Long.valueOf(currModelId.toString())));
                qFilterList.add(new QFilter("dimtype", "=", DimsionEnums.ORG.getNumber()));
                commonFilterColumn.setComboItems(this.initMemberItemsList(qFilterList.toArray(new QFilter[0])));
            }
        }
    }

    /**
     * Reads the custom filter values from a search; for fields starting with model or bodysys the
     * first value becomes the current system, stored in the field and the page cache. The filter
     * items are then rebuilt with the arguments saved at init. An empty value list stores an empty
     * string, which initFilterItem treats as unset and so falls back to the first sorted system.
     */
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        Map<String, List<Map<String, List<Object>>>> filterValue = args.getFilterValues();
        List<Map<String, List<Object>>> customFilterList = filterValue.get("customfilter");
        if (customFilterList != null) {
            for (Map<String, List<Object>> map : customFilterList) {
                // Only the first entry of each field-name and value list is used.
                String fieldName = map.get("FieldName").size() > 0 ? map.get("FieldName").get(0).toString() : "";
                String value = map.get("Value").size() > 0 ? map.get("Value").get(0).toString() : "";
                if (fieldName.startsWith("model") || fieldName.startsWith("bodysys") || fieldName.startsWith("bodysysmanage")) {
                    currModelId = value;
                    this.getPageCache().put("currModelId", currModelId.toString());
                }
            }
        }
        initFilterItem(initArgs);
    }


    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        List<Long> orgIds = ModelHelper.getAuthorizedOrgAndViewType(RequestContext.get().getCurrUserId(), "fpm", "fpm_reportplansum", "47150e89000000ac");
        QFilter qFilter = new QFilter("sourceid", "in", orgIds);
        qFilter.and("bodysystem.enable", "=", "1");
        qFilter.and("dimtype","=", DimsionEnums.ORG.getNumber());
        DynamicObjectCollection orgMemberColl = QueryServiceHelper.query("fpm_member", "id,bodysystem", new QFilter[]{qFilter});
        List<Object> orgIdList = orgMemberColl.stream().map(item -> item.getLong("id")).distinct().collect(Collectors.toList());

        // Read from the page cache, which initFilterItem and filterContainerSearchClick write, so
        // the picker follows the system last chosen there.
        currModelId = this.getPageCache().get("currModelId");
        String fieldName = args.getFieldName();
        if (fieldName.startsWith("model") || fieldName.startsWith("bodysys") || fieldName.startsWith("bodysysmanage")) {
            List<Object> bodySystemIdList = orgMemberColl.stream().map(item -> item.getLong("bodysystem")).distinct().collect(Collectors.toList());
            // Added to the existing filters, so filters already present for the picker are kept.
            args.getQfilters().addAll(Collections.singleton(new QFilter("id", "in", bodySystemIdList)));
        }
        //编报主体
        if (fieldName.startsWith("reportorg")) {
            List<QFilter> qFilterList = new ArrayList<>(2);
            qFilterList.add(new QFilter("id", "in", orgIdList));
            qFilterList.add(new QFilter("enable", "=", "1"));
            if (currModelId==null || StringUtils.isEmpty(currModelId.toString())) {
                qFilterList.add(new QFilter("bodysystem", "=", -1));
            } else {
                qFilterList.add(new QFilter("bodysystem", "=", Long.valueOf(currModelId.toString())));
            }
            qFilterList.add(new QFilter("dimtype", "=", DimsionEnums.ORG.getNumber()));
            // The existing filters are cleared first, so only the four conditions below apply to
            // the reporting-org picker.
            args.getQfilters().clear();
            args.getQfilters().addAll(qFilterList);
        }
    }


    /**
     * One combo item per body system, with the name as caption and the id text as value; null or
     * empty input gives an empty list.
     */
    private List<ComboItem> initModelItemsList(DynamicObject[] authModelData) {
        List<ComboItem> items = new ArrayList<>(10);
        if (authModelData != null && authModelData.length > 0) {
            for (DynamicObject model : authModelData) {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(model.getString("name")));
                item.setValue(model.getString("id"));
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Loads fpm_member rows with the given filters and turns each into a combo item of name and
     * id; no rows give an empty list.
     */
    private List<ComboItem> initMemberItemsList(QFilter[] qFilterArr) {
        List<ComboItem> items = new ArrayList<>(10);
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_member", "id,name", qFilterArr);
        if (load != null && load.length > 0) {
            for (DynamicObject dim : load) {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(dim.getString("name")));
                item.setValue(dim.getString("id"));
                items.add(item);
            }
        }
        return items;
    }

    /**
     * 根据数据权限智能过滤类型数据
     *
     * @param e
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        // Rows are always limited to reporting orgs the user is authorized for.
        qFilters.add(new QFilter("reportorg", "in", ModelHelper.getAuthOrgAndViewTypeIdS()));
        // With tipFlag set to "true" a filter of 1 not equal to 1 is added, so the list shows no
        // rows.
        if (this.getPageCache().get("tipFlag") != null && "true".equals(this.getPageCache().get("tipFlag"))) {
            qFilters.add(new QFilter("1", "!=", 1));
        }

        //联查子页面打开时，仅保留列表过滤参数中已有字段的过滤条件
        ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        Boolean isFormLinkSearchChild = (Boolean) (formShowParameter.getCustomParam("param_from_link_search_child"));
        if (Objects.nonNull(isFormLinkSearchChild) && isFormLinkSearchChild) {
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            // Only the property names of the link parameter's filters are kept. Example: if that
            // parameter filters only on id, the reportorg filter added above is removed.
            Set<String> collect = listFilterParameter.getQFilters().stream().map(filter -> filter.getProperty()).collect(Collectors.toSet());
            Iterator<QFilter> iterator = qFilters.iterator();
            while (iterator.hasNext()) {
                QFilter next = iterator.next();
                if (!collect.contains(next.getProperty())) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * 联查子页面打开时隐藏过滤区、提交与审核按钮及左侧面板
     *
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        Boolean isFormLinkSearchChild = (Boolean) (this.getView().getFormShowParameter().getCustomParam("param_from_link_search_child"));
        if (Objects.nonNull(isFormLinkSearchChild) && isFormLinkSearchChild) {
            this.getView().setVisible(Boolean.FALSE, "filtercontainerap", "submit", "audit", "baritemap");
            // The left panel of the split container is hidden as well, leaving only the bill list.
            SplitContainer splitContainer = (SplitContainer) getControl("splitcontainerap");
            splitContainer.hidePanel(SplitDirection.left, true);
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Wraps the default provider so each page of rows is loaded and then given subordinate
        // counts, and the id lists are cached for the hyperlinks and the submit check.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                // An empty page returns before number_link is touched, so the previous page's
                // entries stay cached.
                if (rows.isEmpty()) {
                    return rows;
                }
                // Cleared before rebuilding, then overwritten at the end with this page's entries,
                // so only rows of the last loaded page are cached.
                ReportPlanSumList.this.getView().getPageCache().put("number_link", null);
                JSONObject jsonObject = new JSONObject();
                for (DynamicObject sumPlan : rows) {
                    // Only rows with bill status A get counts; other rows keep the stored values
                    // and have no JSON entry, so the hyperlinks fall back to a query.
                    if (!"A".equals(sumPlan.getString("billstatus"))) {
                        continue;
                    }
                    // Rows of an entity type without the count properties are left untouched.
                    if (sumPlan.getDataEntityType().getProperties().containsKey("subplannum")) {
                        List<SumPlanParamConfig> sumPlanParamConfigList = getSumPlanParamConfigs(sumPlan);
                        if (EmptyUtil.isEmpty(sumPlanParamConfigList)) {
                            continue;
                        }
                        SumPlanParamConfig sumPlanParamConfig = sumPlanParamConfigList.get(0);
                        Long reportOrgId = (Long) sumPlan.getDynamicObject("reportorg").getPkValue();
                        List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
                        Set<Long> orgSubPlan = new HashSet<>(2);
                        Set<Long> orgSubSumPlan = new HashSet<>(2);
                        // Only the config row of this plan's reporting org is expanded. Its
                        // children that are sum-audit nodes contribute summary plans; the others
                        // contribute plan reports.
                        for (SumPlanParamConfigInfo sumPlanParamConfigInfo : configInfoList) {
                            if (!reportOrgId.equals(sumPlanParamConfigInfo.getOrgMemberId())) {
                                continue;
                            }
                            List<SumPlanParamConfigInfo> paramConfigInfos = sumPlanParamConfigInfo.getAllChildren();
                            for (SumPlanParamConfigInfo paramConfigInfo : paramConfigInfos) {
                                if (paramConfigInfo.isSumAuditNode()) {
                                    orgSubSumPlan.add(paramConfigInfo.getOrgMemberId());
                                } else {
                                    orgSubPlan.add(paramConfigInfo.getOrgMemberId());
                                }
                            }
                        }
                        // Subordinate summary plans are those of the child summary orgs in the
                        // same reporting period and body system as this row.
                        QFilter sumQFilter = new QFilter("reportorg", "in", orgSubSumPlan);

                        sumQFilter.and("reportperiod", "=", sumPlan.getDynamicObject("reportperiod").getLong("id"));
                        sumQFilter.and("bodysys", "=", sumPlan.getDynamicObject("bodysys").getLong("id"));

                        DynamicObject[] subSumPlans = TmcDataServiceHelper.load("fpm_reportplansum", "id,planstatus,billno", new QFilter[]{sumQFilter});

                        // Plan report ids for the non-summary children are resolved by the show
                        // helper from this sum plan.
                        List<Long> reportIds = reportPlanSumShowUtil.getReportId(sumPlan, orgSubPlan);
                        DynamicObject[] reports = TmcDataServiceHelper.load(reportIds.toArray(), MetadataServiceHelper.getDataEntityType("fpm_report"));
                        List<String> subReportBillNos = Arrays.stream(reports).map(b -> b.getString("billno")).collect(Collectors.toList());
                        List<String> subSumPlanBillNos = Arrays.stream(subSumPlans).map(b -> b.getString("billno")).collect(Collectors.toList());
                        logger.info("汇总编制列表{}，下级计划编制单据：{}，下级汇总编制单据：{}", sumPlan.getString("billno"), subReportBillNos, subSumPlanBillNos);
                        List<String> reportPlanBillIds = Arrays.stream(reports).map(b -> b.getString("id")).collect(Collectors.toList());
                        List<String> reportLLSumBillIds = Arrays.stream(subSumPlans).map(b -> b.getString("id")).collect(Collectors.toList());
                        // A subordinate bill counts as reported when its plan status is REPORTING
                        // or EFFECTIVE.
                        long reportPlanCount = Arrays.stream(reports).filter(c -> ReportPlanStatusEnum.REPORTING.getValue().equals(c.getString("planstatus"))
                                || ReportPlanStatusEnum.EFFECTIVE.getValue().equals(c.getString("planstatus"))).count();
                        long reportLLSumCount = Arrays.stream(subSumPlans).filter(c -> ReportPlanStatusEnum.REPORTING.getValue().equals(c.getString("planstatus"))
                                || ReportPlanStatusEnum.EFFECTIVE.getValue().equals(c.getString("planstatus"))).count();
                        int totalReport = (int) reportPlanCount + (int) reportLLSumCount;
                        // Unreported is all subordinates minus reported. Example: 3 reports with 2
                        // reporting plus 2 summary plans with 1 effective give subplannum 3,
                        // subsumplannum 2, reported 3 and unreported 2.
                        int totalUnReport = reportPlanBillIds.size() + reportLLSumBillIds.size() - totalReport;
                        sumPlan.set("subplannum", reportPlanBillIds.size());
                        sumPlan.set("subsumplannum", reportLLSumBillIds.size());
                        sumPlan.set("reportedplannum", totalReport);
                        sumPlan.set("unreportedplannum", totalUnReport);

                        // Stores the id lists under the same field names as the hyperlink columns,
                        // so billListHyperLinkClick can look them up by field name.
                        JSONObject js = new JSONObject();
                        js.put("subplannum", reportPlanBillIds);
                        js.put("subsumplannum", reportLLSumBillIds);
                        js.put("unreportedplannum", totalUnReport);

                        // Keyed by the sum plan id as text, the same key that submitSumPlan and
                        // billListHyperLinkClick build from the row primary key.
                        jsonObject.put(sumPlan.getString("id"), js);
                    }
                }
                ReportPlanSumList.this.getPageCache().put("number_link", JSONObject.toJSONString(jsonObject));
                return rows;
            }
        });
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        BillList list = this.getControl("billlistap");
        Object focusRowPkId = list.getFocusRowPkId();
        List<String> reportBillIds = new ArrayList<>(2);
        String numberLink = this.getPageCache().get("number_link");
        if ("subplannum".equals(fieldName)) {

            args.setCancel(true);
            if (EmptyUtil.isEmpty(numberLink)) {
                reportBillIds = findSubPlanIds(reportBillIds, focusRowPkId);
            } else {
                JSONObject jsonObject = new JSONObject(JSONObject.parseObject(numberLink, HashMap.class));
                JSONObject js = jsonObject.getJSONObject(String.valueOf(focusRowPkId));
                if (EmptyUtil.isEmpty(js)) {
                    reportBillIds = findSubPlanIds(reportBillIds, focusRowPkId);
                } else {
                    // The cached entry holds a JSON array of id strings, used here as a List.
                    reportBillIds = (List) js.get(fieldName);
                }
            }

            // An empty id list opens nothing, while the default link action stays cancelled.
            if (EmptyUtil.isNoEmpty(reportBillIds)) {
                // Ids are cached as strings and parsed back to Long before the list opens.
                List<Long> reportIds = reportBillIds.stream().map(Long::parseLong).collect(Collectors.toList());
                reportPlanSumShowUtil.showHyperList(this.getView(), reportIds);
            }
        } else if ("subsumplannum".equals(fieldName)) {
            args.setCancel(true);
            if (EmptyUtil.isEmpty(numberLink)) {
                reportBillIds = finsSubSumPlanIds(focusRowPkId, reportBillIds);
            } else {
                JSONObject jsonObject = new JSONObject(JSONObject.parseObject(numberLink, HashMap.class));
                JSONObject js = jsonObject.getJSONObject(String.valueOf(focusRowPkId));
                if (EmptyUtil.isEmpty(js)) {
                    reportBillIds = finsSubSumPlanIds(focusRowPkId, reportBillIds);
                } else {
                    reportBillIds = (List) js.get(fieldName);
                }
            }

            if (EmptyUtil.isNoEmpty(reportBillIds)) {
                Set<Long> reportSumIds = reportBillIds.stream().map(Long::parseLong).collect(Collectors.toSet());
                reportPlanSumShowUtil.showReportPlan(this.getView(), reportSumIds);
            }
        } else if ("billno".equals(fieldName)) {
            // Opening the bill is blocked, with an error, when its body system has no enabled
            // summary config.
            if (!checkIfSumPlanParamConfigExist(focusRowPkId)) {
                 args.setCancel(true);
            }
        }

    }

    /**
     * Loads the sum plan and shows an error naming its body system when no enabled summary config
     * matches; returns whether one exists.
     */
    private boolean checkIfSumPlanParamConfigExist(Object focusRowPkId) {
        DynamicObject sumPlan = TmcDataServiceHelper.loadSingle(focusRowPkId, "fpm_reportplansum");
        DynamicObject system = sumPlan.getDynamicObject("bodysys");
        List<SumPlanParamConfig> sumPlanParamConfigList = this.getSumPlanParamConfigs(sumPlan);
        if (EmptyUtil.isEmpty(sumPlanParamConfigList)) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("【%s】体系未存在可用的汇总参数配置记录，请确认。", "ReportPlanList_15", "tmc-fpm-formplugin", new Object[0]), system.getString("name")));
            return false;
        }
        return true;
    }


    /**
     * Query fallback for the summary-plan count column: it repeats the data provider's sum-audit
     * branch for one row. The passed list is returned unchanged when no config exists, and
     * replaced with the subordinate summary plan ids otherwise.
     */
    private List<String> finsSubSumPlanIds(Object focusRowPkId, List<String> reportBillIds) {
        DynamicObject sumPlan = TmcDataServiceHelper.loadSingle(focusRowPkId, "fpm_reportplansum");
        List<SumPlanParamConfig> sumPlanParamConfigList = this.getSumPlanParamConfigs(sumPlan);
        if (!EmptyUtil.isEmpty(sumPlanParamConfigList)) {
            SumPlanParamConfig sumPlanParamConfig = sumPlanParamConfigList.get(0);
            Long reportOrgId = (Long) sumPlan.getDynamicObject("reportorg").getPkValue();
            List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
            Set<Long> orgSubSumPlan = new HashSet<>(2);
            for (SumPlanParamConfigInfo sumPlanParamConfigInfo : configInfoList) {
                if (!reportOrgId.equals(sumPlanParamConfigInfo.getOrgMemberId())) {
                    continue;
                }
                List<SumPlanParamConfigInfo> paramConfigInfos = sumPlanParamConfigInfo.getAllChildren();
                for (SumPlanParamConfigInfo paramConfigInfo : paramConfigInfos) {
                    if (paramConfigInfo.isSumAuditNode()) {
                        orgSubSumPlan.add(paramConfigInfo.getOrgMemberId());
                    }
                }
            }
            QFilter sumQFilter = new QFilter("reportorg", "in", orgSubSumPlan);
            sumQFilter.and("reportperiod", "=", sumPlan.getDynamicObject("reportperiod").getLong("id"));
            sumQFilter.and("bodysys", "=", sumPlan.getDynamicObject("bodysys").getLong("id"));
            DynamicObject[] subSumPlans = TmcDataServiceHelper.load("fpm_reportplansum", "id,planstatus,billno", new QFilter[]{sumQFilter});
            reportBillIds = Arrays.stream(subSumPlans).map(b -> b.getString("id")).collect(Collectors.toList());
        }
        return reportBillIds;
    }


    /**
     * Query fallback for the plan count column: it collects the non-summary children of the
     * reporting org's config row and resolves their report ids. The passed list is returned
     * unchanged when no config exists.
     */
    private List<String> findSubPlanIds(List<String> reportPlanBillIds, Object focusRowPkId) {
        DynamicObject sumPlan = TmcDataServiceHelper.loadSingle(focusRowPkId, "fpm_reportplansum");
        List<SumPlanParamConfig> sumPlanParamConfigList = this.getSumPlanParamConfigs(sumPlan);
        if (!EmptyUtil.isEmpty(sumPlanParamConfigList)) {
            SumPlanParamConfig sumPlanParamConfig = sumPlanParamConfigList.get(0);
            Long reportOrgId = (Long) sumPlan.getDynamicObject("reportorg").getPkValue();
            List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
            Set<Long> orgSubPlan = new HashSet<>(2);
            for (SumPlanParamConfigInfo sumPlanParamConfigInfo : configInfoList) {
                if (!reportOrgId.equals(sumPlanParamConfigInfo.getOrgMemberId())) {
                    continue;
                }
                List<SumPlanParamConfigInfo> paramConfigInfos = sumPlanParamConfigInfo.getAllChildren();
                for (SumPlanParamConfigInfo paramConfigInfo : paramConfigInfos) {
                    if (!paramConfigInfo.isSumAuditNode()) {
                        orgSubPlan.add(paramConfigInfo.getOrgMemberId());
                    }
                }
            }
            List<Long> reportIds = reportPlanSumShowUtil.getReportId(sumPlan, orgSubPlan);
            DynamicObject[] reports = TmcDataServiceHelper.load(reportIds.toArray(), MetadataServiceHelper.getDataEntityType("fpm_report"));
            // Ids are returned as strings to match the cached form the caller parses.
            reportPlanBillIds = Arrays.stream(reports).map(b -> b.getString("id")).collect(Collectors.toList());
        }
        return reportPlanBillIds;
    }

    /**
     * Loads the enabled summary configs of the plan's body system, narrowed to its report type
     * when one is set, and converts them to domain objects.
     */
    private List<SumPlanParamConfig> getSumPlanParamConfigs(DynamicObject sumPlan) {
        Long systemId = (Long) sumPlan.getDynamicObject("bodysys").getPkValue();
        Long reportTypeId = (Long) sumPlan.getDynamicObject("reporttype").getPkValue();
        String reportTypeProp = String.join(".", "sumreporttype", "fbasedataid", "id");
        QFilter qFilter = new QFilter("bodysys", "=", systemId);
        if (EmptyUtil.isNoEmpty(reportTypeId)) {
            qFilter = qFilter.and(reportTypeProp, "=", reportTypeId);
        }
        qFilter = qFilter.and("enable", "=", "1");
        DynamicObject[] loads = TmcDataServiceHelper.load("fpm_summaryconfig", "id", new QFilter[]{qFilter});
        return ConverterUtils.convert(SumPlanParamConfig.class, Arrays.asList(loads), true);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // Checks operations before they run; any path that sets cancel stops the operation before
        // afterDoOperation does its work.
        switch (operateKey) {
            case "exportexcel":
                this.beforeExportSumPlanData(args);
                break;
            case "submitsumplan":
                // One check DTO per selected bill that has original report ids; only DTOs for
                // which the controller loads a rule are kept.
                List<ReportRuleCheckDTO> dataVerifySubmitRuleFilter = this.initRuleCheckDTO().stream().filter(item -> {
                    return this.getReportVerifyController().loadRule(item, args);
                }).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(dataVerifySubmitRuleFilter)) {
                    Iterator iterator = dataVerifySubmitRuleFilter.iterator();
                    while (iterator.hasNext()) {
                        ReportRuleCheckDTO checkDTO = (ReportRuleCheckDTO) iterator.next();
                        this.getReportVerifyController().ruleCheck(checkDTO, args);
                        // Checking stops at the first rule that cancels, so later bills are not
                        // checked.
                        if (args.isCancel()) {
                            return;
                        }
                    }
                }
                break;
            case "execbiasanalys":
                // Execution-bias analysis accepts one selected row; more rows cancel with a tip.
                if (this.getSelectedRows().size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("仅支持选择一笔记录发起执行偏差分析。", "ReportPlanList_4", "tmc-fpm-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            case "beforedeletesumplan":
                // Always cancels this operation and asks for confirmation; the real delete follows
                // in confirmCallBack.
                this.beforeDeleteSumPlan(args);
                break;
            default:
                break;
        }
    }

    /**
     * Builds rule-check input for batch submit. Each selected sum plan with non-empty
     * originalreportids gives one DTO whose report id is the first listed id, with the plan itself
     * as record. Org, period and report type come from the plan, the type being read from its
     * reporting period. Example: originalreportids "12,34" gives report id 12.
     */
    private List<ReportRuleCheckDTO> initRuleCheckDTO() {
        List<ReportRuleCheckDTO> reportRuleCheckDTOS = new ArrayList<>();
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        List<Long> selectedIdList = selectedRows.stream().map(c -> (Long) c.getPrimaryKeyValue()).collect(Collectors.toList());
        DynamicObject[] reports = TmcDataServiceHelper.load(selectedIdList.toArray(new Object[0]), EntityMetadataCache.getDataEntityType("fpm_reportplansum"));

        for (DynamicObject report : reports) {
            String reportIds = report.getString("originalreportids");
            List<Long> originalReportIdList = kd.bos.dataentity.utils.StringUtils.isEmpty(reportIds) ? Collections.emptyList() : Arrays.stream(reportIds.split(",")).map(Long::parseLong).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(originalReportIdList)) {
                DynamicObject reportOrg = report.getDynamicObject("reportorg");
                DynamicObject reportPeriod = report.getDynamicObject("reportperiod");
                DynamicObject reportType = reportPeriod.getDynamicObject("reporttype");
                ReportRuleCheckDTO checkDTO = new ReportRuleCheckDTO();
                checkDTO.setReportId(originalReportIdList.get(0));
                checkDTO.setRecordId((Long) report.getPkValue());
                checkDTO.setDataSourceType(ReportDataSourceType.REPORT_SUM);
                checkDTO.setOrgId((Long) reportOrg.getPkValue());
                checkDTO.setOrgName(reportOrg.getString("name"));
                checkDTO.setReportTypeId((Long) reportType.getPkValue());
                checkDTO.setReportPeriodId((Long) reportPeriod.getPkValue());
                checkDTO.setReportPeriodName(reportPeriod.getString("name"));
                checkDTO.setBatchCommit(true);
                reportRuleCheckDTOS.add(checkDTO);
            }
        }
        return reportRuleCheckDTOS;
    }


    /**
     * Validates export: more than 300 rows, more than one reporting period, or mixed summary types
     * or any change-plan summary each set an error. A later failing check overwrites the earlier
     * message, so only the last one is shown. Example: 301 rows across two periods shows the
     * period message. Any error cancels the export.
     */
    private void beforeExportSumPlanData(BeforeDoOperationEventArgs args){
        String errMsg = null;
        if (args.getListSelectedData().size() > 300) {
            errMsg = ResManager.loadKDString("当前仅支持小于 300 条的编制数据进行导出。", "ReportPlanSumList_3", "tmc-fpm-formplugin", new Object[0]);
        }
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        List<Long> selectedIdList = selectedRows.stream().map(c -> (Long) c.getPrimaryKeyValue()).collect(Collectors.toList());
        DynamicObject[] reports = TmcDataServiceHelper.load(selectedIdList.toArray(new Object[0]), EntityMetadataCache.getDataEntityType("fpm_reportplansum"));
        // A bill without a reporting period counts as period 0, so mixing it with a dated bill
        // counts as two periods.
        Set<Long> periodIds = Arrays.stream(reports).filter(Objects::nonNull).map(report -> Optional.ofNullable(report.getDynamicObject("reportperiod")).map(period -> period.getLong("id")).orElseGet(() -> 0L)).collect(Collectors.toSet());
        if (periodIds.size() > 1) {
            errMsg = ResManager.loadKDString("操作失败，仅支持批量引出同一个编报期间的汇总编制表，请再次确认需要引出的资金汇总编制表范围。", "ReportPlanSumList_4", "tmc-fpm-formplugin", new Object[0]);
        }
        Set<String> summarytypes = Arrays.stream(reports).filter(Objects::nonNull).map(report -> report.getString("summarytype")).collect(Collectors.toSet());
        if (summarytypes.size() > 1 || summarytypes.contains(SumPlanSumType.CHANGEPLAN.getNumber())) {
            errMsg = ResManager.loadKDString("操作失败，请选择汇总类型=计划编制汇总的单据进行批量引出，请确认单据范围。", "ReportPlanSumList_5", "tmc-fpm-formplugin", new Object[0]);
        }
        if (EmptyUtil.isNoEmpty(errMsg)) {
            args.setCancel(true);
            this.getView().showErrorNotification(errMsg);
        }
    }

    /**
     * Created on first use with this plugin as the view.
     */
    protected IReportVerifyController getReportVerifyController() {
        if (null == verifyController) {
            verifyController = new ReportVerifyControllerImpl(this);
        }
        return verifyController;
    }


    /**
     * Fills one AnalysisHeader for a template. It returns false when the plan lacks its body
     * system, report type, period or reporting org, or when org count times subject count exceeds
     * 10000. The subject count comes from the header's subjects or, when those are empty, from the
     * system's subject members, and defaults to 1. Example: 200 orgs with 60 subjects gives 12000,
     * so the template is skipped.
     */
    private boolean getAnalysisHeader(AnalysisHeader header, ReportTemplate reportTemplate, Long templateId, DynamicObject sumPlan) {
        DynamicObject bodysystem = sumPlan.getDynamicObject("bodysys");
        DynamicObject reporttype = sumPlan.getDynamicObject("reporttype");
        DynamicObject period = sumPlan.getDynamicObject("reportperiod");
        DynamicObject mainReport = sumPlan.getDynamicObject("reportorg");
        if (bodysystem != null && reporttype != null && period != null && mainReport != null) {
            boolean offsetOrNot = sumPlan.getBoolean("offsetornot");
            // Uses the same mapping as getSumPlanHeader, with offset as "2" and none as "1", here
            // as text.
            header.setInternalOffsetState(offsetOrNot ? "2" : "1");
            header.setBodySystemId(bodysystem.getLong("id"));
            header.setReportTypeId(reporttype.getLong("id"));
            DynamicObjectCollection filterConditions = getFilterConditions(sumPlan);
            this.fillHeader(filterConditions, header, reportTemplate, templateId, sumPlan);
            int tSubjects = 1;
            if (header.getSubjects() != null && header.getSubjects().size() >= 1){
                tSubjects = header.getSubjects().size();
            }else{
                // When the header holds no subjects, every subject member of the body system is
                // counted instead.
                QFilter tQFilter = new QFilter("bodysystem", "=",bodysystem.getPkValue());
                tQFilter.and("dimtype","=", DimensionType.SUBJECTS.getNumber());
                DynamicObjectCollection tSubjectIds = QueryServiceHelper.query("fpm_membersubject", "id", new QFilter[]{tQFilter});

                if (Objects.nonNull(tSubjectIds)){
                    tSubjects = tSubjectIds.size();
                }
            }

            if(header.getOrg().size() * tSubjects > 10000){
                return  false;
            }
            String originalReportId = sumPlan.getString("originalreportids");
            // originalreportids is read here as a single Long id.
            header.setReportSumId(Long.valueOf(originalReportId));
            header.setSumReportOrg(sumPlan.getLong("reportorg.id"));
            //资金汇总编制
            header.setContainDetailReportType(true);
            String amountunit = sumPlan.getString("amountunit");
            header.setAmountUnit(AmountUnit.getByNumber(amountunit));
            return true;
        }
        return false;
    }

    /**
     * Merges the plan's seven filter collections into one; their order does not matter because
     * fillHeader groups members by dimension.
     */
    private DynamicObjectCollection getFilterConditions(DynamicObject sumPlan) {
        DynamicObjectCollection firstColIdList = sumPlan.getDynamicObjectCollection("filter_col_01");
        DynamicObjectCollection secondColIdList = sumPlan.getDynamicObjectCollection("filter_col_02");
        DynamicObjectCollection thirdColIdList = sumPlan.getDynamicObjectCollection("filter_col_03");
        DynamicObjectCollection firstRowIdList = sumPlan.getDynamicObjectCollection("filter_row_01");
        DynamicObjectCollection secondRowIdList = sumPlan.getDynamicObjectCollection("filter_row_02");
        DynamicObjectCollection filterList1 = sumPlan.getDynamicObjectCollection("filter_01");
        DynamicObjectCollection filterList2 = sumPlan.getDynamicObjectCollection("filter_02");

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
     * Fills the header's dimensions for one analysis template. Members picked in the plan's
     * filters are grouped by dimension id and assigned by the template's dimension type. Empty
     * fields are then filled in order from the sum plan defaults, the analysis template scopes,
     * the report template scopes, the reporting org, and finally the report process periods. Each
     * step fills only empty fields, so earlier sources win.
     */
    private void fillHeader(DynamicObjectCollection firstColIdList, AnalysisHeader header,
                            ReportTemplate reportTemplate, Long templateId, DynamicObject sumPlan) {
        List<ReportTemplate> templateList = this.templateRepository.loadTemplateBak(Collections.singletonList(templateId));
        ReportTemplate analysisTemplate = templateList.get(0);
        List<Long> dimIds = analysisTemplate.getAllTemplateDim().stream().map(TemplateDim::getDimensionId).collect(Collectors.toList());
        // Collectors.toMap throws IllegalStateException if the template lists the same dimension
        // id twice.
        Map<Long, DimensionType> dimTypeMap = analysisTemplate.getAllTemplateDim().stream().collect(Collectors.toMap(TemplateDim::getDimensionId, TemplateDim::getDimType));
        DynamicObject[] dimMembers = this.getDimMembers(firstColIdList);

        // 按维度分组成员，期间成员按开始日期排序
        Map<Long, List<Long>> dimMap = Arrays.stream(dimMembers).collect(Collectors.groupingBy(dy -> Long.valueOf(dy.getDynamicObject("dimension").getPkValue().toString()), Collectors.collectingAndThen(Collectors.toList(), (list) -> {
            // Compares by start date only when the first member is a period with a start date; all
            // other pairs compare equal and keep their order.
            return list.stream().sorted((o1, o2) -> {
                if ("Period".equals(o1.getString("dimtype")) && Objects.nonNull(o1.get("startdate"))) {
                    Date d1 = (Date) o1.get("startdate");
                    Date d2 = (Date) o2.get("startdate");
                    return d1.compareTo(d2);
                }
                return 0;
            }).map((dy) -> {
                return (Long) dy.getPkValue();
            }).collect(Collectors.toList());
        })));
        // Template dimensions with no picked members are skipped here and left for the fill steps
        // below.
        for (Long dimId : dimIds) {
            List<Long> memberIds = dimMap.get(dimId);
            if (EmptyUtil.isEmpty(memberIds)) {
                continue;
            }
            DimensionType dimensionType = dimTypeMap.get(dimId);
            if (DimensionType.ORG == dimensionType) {
                header.setOrg(memberIds);
            } else if (DimensionType.PERIOD == dimensionType) {
                header.setPeriodId(memberIds);
            } else if (DimensionType.COMPANY == dimensionType) {
                header.setCompany(memberIds);
            } else if (DimensionType.CURRENCY == dimensionType) {
                header.setCurrency(memberIds);
            } else if (DimensionType.SUBJECTS == dimensionType) {
                header.setSubjects(memberIds);
            } else if (DimensionType.SETTLEMENT_TYPE == dimensionType) {
                header.setSettlementMethod(memberIds);
            } else if (DimensionType.CUSTOM == dimensionType) {
                // Custom dimensions are stored under the dimension id as text.
                if (!CollectionUtils.isEmpty(memberIds)) {
                    header.getCustomDimension().put(String.valueOf(dimId), memberIds);
                }
            }
        }
        addSumPlanDefaultMemberScopeIfEmpty(analysisTemplate, header, sumPlan);
        addTemplateMemberScopeIfEmpty(analysisTemplate, header, sumPlan);
        addTemplateMemberScopeIfEmpty(reportTemplate, header, sumPlan);
        DynamicObject org = sumPlan.getDynamicObject("reportorg");
        // Last fallback for the org: the plan's own reporting org.
        if (CollectionUtils.isEmpty(header.getOrg())) {
            header.setOrg(Collections.singletonList(org.getLong("id")));
        }
        if (CollectionUtils.isEmpty(header.getPeriodId())) {
            // Periods still empty come from the report process record: its period list plus its
            // reference period, merged through a set so duplicates collapse.
            Long reportId = sumPlan.getLong("originalreportids");
            DynamicObject reportProcess = TmcDataServiceHelper.loadSingle(reportId, EntityMetadataCache.getDataEntityType("fpm_report_process"));
            DynamicObjectCollection periodList = reportProcess.getDynamicObjectCollection("periodlist");
            Set<Long> reportIds = periodList.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toSet());
            if (null != reportProcess.getDynamicObject("referenceperiod")) {
                reportIds.add(reportProcess.getLong("referenceperiod.id"));
            }
            header.setPeriodId(new ArrayList<>(reportIds));
        }
    }

    /**
     * Sets periods from the original report's current reporting-period details when empty. The
     * org, when empty, comes from the template's org dimension filter, or from the plan's
     * reporting org when that filter is empty. The template must have an ORG dimension, because
     * Optional.get throws NoSuchElementException otherwise.
     */
    private void addSumPlanDefaultMemberScopeIfEmpty(ReportTemplate analysisTemplate, AnalysisHeader header, DynamicObject sumPlan) {
        List<Long> periodId = header.getPeriodId();
        if (EmptyUtil.isEmpty(periodId)) {
            Report report = this.getReport(sumPlan);
            header.setPeriodId(report.getCurrentReportPeriodDetailIfHasDetail().stream().map(DimMember::getId).collect(Collectors.toList()));
        }
        List<Long> org = header.getOrg();
        if (EmptyUtil.isEmpty(org)) {
            TemplateDim orgDim = analysisTemplate.getAllTemplateDim().stream().filter((dim) -> {
                return dim.getDimType() == DimensionType.ORG;
            }).findFirst().get();
            List<Long> filterMember = this.getFilterMember(orgDim, sumPlan);
            if (CollectionUtils.isEmpty(filterMember)) {
                DynamicObject reportOrgDy = sumPlan.getDynamicObject("reportorg");
                Long reportOrgId = (Long) reportOrgDy.getPkValue();
                header.setOrg(Collections.singletonList(reportOrgId));
            } else {
                header.setOrg(filterMember);
            }
        }
    }


    /**
     * Loads the plan's original report with template, period members and period type, and returns
     * the first result; an empty result throws from get(0).
     */
    private Report getReport(DynamicObject sumPlan) {
        Long reportId = sumPlan.getLong("originalreportids");
        List<Report> reports = this.repository.loadSimpleReport(Collections.singleton(reportId), (np) -> {
            np.setNeedTemplate(true);
            np.setNeedPeriodMember(true);
            np.setNeedReportPeriodType(true);
        });
        return reports.get(0);
    }


    /**
     * Org members to use for a template dimension. An ORG dimension with scope SELECT_WHEN_VIEWING
     * yields the reporting org plus its config children, intersected with the dimension's default
     * filter when one is set. Other dimensions return the default filter as is, possibly null.
     * Example: children {2, 3}, reporting org 1 and default filter [3, 7] give [3].
     */
    private List<Long> getFilterMember(TemplateDim templateDim, DynamicObject sumPlan) {
        long sysId = sumPlan.getLong("bodysys.id");
        List<Long> defaultFilter;
        if (templateDim.getDimType() == DimensionType.ORG && templateDim.getScopeType() == TemplateDimMemScopeType.SELECT_WHEN_VIEWING) {
            DynamicObject reportOrgDy = sumPlan.getDynamicObject("reportorg");
            Long reportOrgId = (Long) reportOrgDy.getPkValue();
            DynamicObject reportTypeDy = sumPlan.getDynamicObject("reporttype");
            Set<Long> orgChildren = this.getOrgChildren(sysId, reportTypeDy, reportOrgId);
            orgChildren.add(reportOrgId);
            if (CollectionUtils.isEmpty(templateDim.getDefaultFilter())) {
                defaultFilter = new ArrayList<>(orgChildren);
            } else {
                HashSet<Long> defaultFilterSet = new HashSet<>(templateDim.getDefaultFilter());
                defaultFilterSet.retainAll(orgChildren);
                defaultFilter = new ArrayList<>(defaultFilterSet);
            }
        } else {
            defaultFilter = templateDim.getDefaultFilter();
        }
        return defaultFilter;
    }

    /**
     * Returns the org members under the reporting org in the first summary config of the system
     * and report type. It throws when there is no config or no config row for that org.
     */
    private Set<Long> getOrgChildren(Long systemId, DynamicObject reportTypeDy, Long reportOrgId) {
        List<SumPlanParamConfig> sumPlanParamConfigList = this.sumPlanRepository.loadSumConfigBySystem(systemId, Collections.singleton((Long) reportTypeDy.getPkValue()), false);
        SumPlanParamConfig sumPlanParamConfig = sumPlanParamConfigList.get(0);
        SumPlanParamConfigInfo configInfo = sumPlanParamConfig.getConfigInfoList().stream().filter((sumPlanParamConfigInfo) -> {
            return Objects.equals(sumPlanParamConfigInfo.getOrgMemberId(), reportOrgId);
        }).findFirst().get();
        List<SumPlanParamConfigInfo> allChildren = configInfo.getAllChildren();
        return allChildren.stream().map(SumPlanParamConfigInfo::getOrgMemberId).collect(Collectors.toSet());
    }

    /**
     * Loads the fpm_member rows referenced by the collection's fbasedataid_id values, with their
     * dimension, type and start date; an empty collection gives an empty array without a query.
     */
    private DynamicObject[] getDimMembers(DynamicObjectCollection dim) {
        if (dim.size() < 1) {
            return new DynamicObject[0];
        } else {
            List<Long> pkIds = dim.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toList());
            String selectFields = String.join(",", "dimension", "dimtype", "dimtype", "startdate", "id");
            return TmcDataServiceHelper.load("fpm_member", selectFields, new QFilter[]{new QFilter("id", "in", pkIds)});
        }
    }

    /**
     * Fills empty header fields from a template. Custom dimensions are copied only when the header
     * has none, and only those with a non-empty member scope. Then, for each dimension type in the
     * template, an empty org, period, company, subject or settlement field gets the first such
     * dimension's default filter plus member scope. Currency takes only the member scope, and only
     * when that scope is non-empty. Example: org default [5] with scope [5, 6] gives an org list
     * of 5 and 6, in HashSet order.
     */
    private void addTemplateMemberScopeIfEmpty(ReportTemplate reportTemplate, AnalysisHeader header, DynamicObject sumPlan) {
        List<TemplateDim> allTemplateDim = reportTemplate.getAllTemplateDim();
        List<String> listNumber = allTemplateDim.stream().map(e -> e.getDimType().getNumber()).collect(Collectors.toList());
        if (MapUtils.isEmpty(header.getCustomDimension())) {
            Map<String, List<Long>> cusDimMap = allTemplateDim.stream()
                    .filter(item -> item.getDimType() == DimensionType.CUSTOM
                    ).collect(Collectors.toMap(k -> k.getDimensionId().toString(), TemplateDim::getMemberScope));
            if (!MapUtils.isEmpty(cusDimMap)) {
                cusDimMap.forEach((k, v) -> {
                    if (!CollectionUtils.isEmpty(v)) {
                        header.getCustomDimension().put(k, v);
                    }
                });
            }
        }
        listNumber.forEach((dimNumber) -> {
            Set<Long> dfList = new HashSet<>(16);
            Optional<TemplateDim> first = allTemplateDim.stream().filter((e) -> {
                return dimNumber.equals(e.getDimType().getNumber());
            }).findFirst();
            // first is always present because dimNumber was taken from the same dimension list.
            if (null != first.get().getDefaultFilter()) {
                dfList.addAll(first.get().getDefaultFilter());
            }

            if (DimsionEnums.ORG.getNumber().equals(dimNumber) && (header.getOrg() == null || header.getOrg().size() < 1)) {
                dfList.addAll(first.get().getMemberScope());
                header.setOrg(new ArrayList<>(dfList));
            } else if (DimsionEnums.PERIOD.getNumber().equals(dimNumber) && (null == header.getPeriodId() || header.getPeriodId().size() < 1)) {
                dfList.addAll(first.get().getMemberScope());
                header.setPeriodId(new ArrayList<>(dfList));
            } else if (DimsionEnums.COMPANY.getNumber().equals(dimNumber) && (null == header.getCompany() || header.getCompany().size() < 1)) {
                dfList.addAll(first.get().getMemberScope());
                header.setCompany(new ArrayList<>(dfList));
            } else if (DimsionEnums.CURRENCY.getNumber().equals(dimNumber) && (null == header.getCurrency() || header.getCurrency().size() < 1) && !CollectionUtils.isEmpty(first.get().getMemberScope())) {
                header.setCurrency(first.get().getMemberScope());
            } else if (DimsionEnums.SUBJECT.getNumber().equals(dimNumber) && (null == header.getSubjects() || header.getSubjects().size() < 1)) {
                dfList.addAll(first.get().getMemberScope());
                header.setSubjects(new ArrayList<>(dfList));
            } else if (DimsionEnums.SETLTMENT.getNumber().equals(dimNumber) && (null == header.getSettlementMethod() || header.getSettlementMethod().size() < 1)) {
                dfList.addAll(first.get().getMemberScope());
                header.setSettlementMethod(new ArrayList<>(dfList));
            }
        });
    }

    @Override
    public void showVerifyResultDialog(Map<String, String> customShowParameter) {
        // Shows the rule-check result form modally, passing every given parameter as a custom
        // parameter.
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("fpm_reportrulechecknotify");
        parameter.getCustomParams().putAll(customShowParameter);
        this.getView().showForm(parameter);
    }

    @Override
    public void showErrMessage(List<String> list) {

    }

    @Override
    public void showSuccessMessage(String message) {

    }

    /**
     * The page id given on the first call is the one the cache service keeps; later ids are
     * ignored.
     */
    protected IFpmPageCacheService getCacheService(String pageId) {
        if (this.cacheService == null) {
            this.cacheService = new FpmPageCacheService(pageId);
        }

        return this.cacheService;
    }

    /**
     * Shows the delete confirmation with callback id beforedeletesumplan and cancels the current
     * operation, so nothing is deleted until confirmCallBack invokes deletesumplan.
     */
    private void beforeDeleteSumPlan(BeforeDoOperationEventArgs args) {
        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("beforedeletesumplan", this);
        getView().showConfirm(ResManager.loadKDString("本次操作将会联动删除同一编报主体下的主子表关联单据，请确认是否执行删除。",
                "ReportPlanSumList_7", "tmc-fpm-formplugin", new Object[0]),
                MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
        args.setCancel(true);
    }

    /**
     * After a deletesumplan that deleted at least one bill, the selection is cleared before
     * refreshing so no deleted rows stay selected.
     */
    private void afterDeleteSumPlan(String operateKey, OperationResult operationResult) {
        if (Objects.equals("deletesumplan", operateKey) && !Objects.isNull(operationResult) && !CollectionUtils.isEmpty(operationResult.getSuccessPkIds())) {
            IListView view = (IListView) this.getView();
            view.clearSelection();
            view.refresh();
            return;
        }
    }

}
