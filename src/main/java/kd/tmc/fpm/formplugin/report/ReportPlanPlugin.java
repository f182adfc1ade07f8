package kd.tmc.fpm.formplugin.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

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
import java.util.function.IntPredicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.form.operate.flowchart.AbstractViewFlowchart;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportDataSourceType;
import kd.tmc.fpm.business.domain.enums.ReportImportTypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportOpType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.ReportVerifyCheckEffectEnum;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SourceIdQueryParam;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.controller.IReportManageController;
import kd.tmc.fpm.business.mvc.controller.IReportVerifyController;
import kd.tmc.fpm.business.mvc.controller.impl.ReportManageController;
import kd.tmc.fpm.business.mvc.controller.impl.ReportVerifyControllerImpl;
import kd.tmc.fpm.business.mvc.service.IReportDataBizService;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportVerifyRuleNotifyDTO;
import kd.tmc.fpm.business.mvc.view.IReportManageView;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.chain.CellFormulaCmdChain;
import kd.tmc.fpm.business.spread.command.chain.LockSheetCmdChain;
import kd.tmc.fpm.business.spread.command.chain.RowAndColVisibleCmdChain;
import kd.tmc.fpm.business.spread.command.generator.InitialToolbarAndRightKeyItemGenerator;
import kd.tmc.fpm.business.spread.command.generator.ReportInitializationGenerator;
import kd.tmc.fpm.business.spread.command.generator.ShowBillStatusAndCellAcctInfoOnStatusBarGenerator;
import kd.tmc.fpm.business.spread.command.generator.UpdateCellInfoGenerator;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.business.spread.export.excel.impl.AbsReportFormsExportExcel;
import kd.tmc.fpm.business.spread.export.excel.impl.ReportPlanFormsExportImpl;
import kd.tmc.fpm.business.spread.update.CellValueUpdateFactory;
import kd.tmc.fpm.business.spread.update.bean.CellUpdateResult;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.LinkSearchSubTypeEnum;
import kd.tmc.fpm.common.enums.MatchRuleFetchPurposeEnum;
import kd.tmc.fpm.common.enums.TemplateSmartGetValSetEnum;
import kd.tmc.fpm.common.enums.TemplateTypeEnum;
import kd.tmc.fpm.common.helper.FpmPageCacheHelper;
import kd.tmc.fpm.common.property.ReportProp;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.common.utils.NumberUtils;
import kd.tmc.fpm.formplugin.helper.LinkSearchSubFormHelper;
import kd.tmc.fpm.formplugin.helper.ReportImportJobHelper;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.command.event.CellValueEvent;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.utils.ExcelUtils;
import kd.tmc.fpm.spread.widget.AskExecuteCmdEnum;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.ContextMenuItemsEnum;
import kd.tmc.fpm.spread.widget.FormulaCell;
import kd.tmc.fpm.spread.widget.SpreadSelector;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;

/**
 * Serves as the view for both controllers it creates, each constructed with this instance, and as
 * the hyperlink listener for the change, last-period and this-period entry grids attached in
 * registerListener.
 */
public class ReportPlanPlugin extends AbstractSpreadPlugin implements
        IReportManageView, IReportVerifyView, HyperLinkClickListener {
    /**
     * Never read except through getOrCreateReportController, which creates it on first use.
     */
    private IReportManageController controller;
    /**
     * Created on first use by getReportVerifyController; used for loading and checking rules on
     * submit and data verify.
     */
    private IReportVerifyController verifyController;
    /**
     * Page cache key that checkIfFromView sets to Y when the form was opened with pageType view;
     * once set, every later checkIfFromView call (after unsubmit, refresh or unaudit) keeps the
     * editing buttons hidden.
     */
    private static final String FORM_VIEW = "FORM_VIEW";
    /**
     * Exclusive upper bound for amount cells in cellValueUpdate: an amount that is greater than or
     * equal to this value is rejected, so 9999999999999.99 is kept while 10000000000000 is cleared
     * to null and reported.
     */
    private static final String MAX_AMOUNT_CELL = "10000000000000";

    /**
     * Cell data source over the page cache service for this page id; built on demand by getCellDS
     * and then reused by selection checks, link searches and cell updates of this plugin instance.
     */
    private CellDataSource cellDS;
    /**
     * Marker key for the page cache: beforeDoOperation puts it on refresh and afterDoOperation
     * removes it after refreshReport, and propertyChanged skips page dimension reloads while it is
     * present so values rewritten during the refresh do not start a second reload.
     */
    private static final String REFRESHING = "REFRESHING";


    /**
     * Runs on every request, so listeners for the three side grids and for the page and filter
     * dimension F7 controls are attached again each time.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 变更记录超链接
        EntryGrid entryGrid = this.getView().getControl("changeentry");
        entryGrid.addHyperClickListener(this);

        // 上期超链接
        EntryGrid lastEntry = this.getView().getControl("lastentry");
        lastEntry.addHyperClickListener(this);

        // 本期执行偏差分析超链接
        EntryGrid thisEntry = this.getView().getControl("thisentry");
        thisEntry.addHyperClickListener(this);

        // 加载成员过滤
        String mapperInfoStr = this.getView().getPageCache().get("page_dim_mapping_cache");
        String sysId = this.getView().getPageCache().get("system_id_cache");
        Map<String, TemplateDim> mapperInfo = FpmSerializeUtil.deserialize(mapperInfoStr, Map.class);
        if (Objects.isNull(mapperInfo)) {
            return;
        }
        Set<Map.Entry<String, TemplateDim>> entries = mapperInfo.entrySet();
        for (Map.Entry<String, TemplateDim> entry : entries) {
            // Keys are the control keys pagedim1, pagedim2 and so on assigned in refreshPageDim,
            // so each F7 is bound to the template dimension shown in it.
            BasedataEdit pageDim = this.getControl(entry.getKey());
            pageDim.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                // 公共基础数据成员范围过滤
                TemplateDim templateDim = entry.getValue();
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // A missing cached system id becomes 0 instead of being parsed, so the filter is
                // still built; the F7 list is narrowed to members of this system, of the
                // dimension's type and inside its configured member scope.
                QFilter filter = new QFilter("bodysystem", QCP.equals, Optional.ofNullable(sysId).map(Long::valueOf).orElseGet(() -> 0L));
                filter.and("dimtype", QCP.equals, templateDim.getDimType().getNumber());
                filter.and("id", QCP.in, templateDim.getMemberScope());
                showParameter.getListFilterParameter().setFilter(filter);
                showParameter.setShowTitle(false);
                showParameter.setCaption(String.format(ResManager.loadKDString("%s成员", "DimensionManagerList_3",
                        "tmc-fpm-formplugin", new Object[0]), templateDim.getDimensionName()));
            });
        }
        // Filter controls are configured from the cached data manager after the page dimension
        // listeners; detail templates are skipped inside the method.
        filterControlInit();

        addClickListeners("openfilter");
    }

    /**
     * Builds the page once: resolves report and system ids, copies head fields, loads the
     * spreadsheet through the controller, applies pageType visibility, then builds toolbar,
     * right-click menu and status bar as one command chain executed at the end.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 获取上下文信息
        FormShowParameter sp = this.getView().getFormShowParameter();
        // When report_id was passed as an Integer that EmptyUtil treats as empty, the parameters
        // of the parent view are used instead; the value read next is cast to Long from whichever
        // parameter object was chosen.
        if (sp.getCustomParam("report_id") instanceof Integer){
            if (EmptyUtil.isEmpty((Integer) sp.getCustomParam("report_id"))) {
                sp = this.getView().getParentView().getFormShowParameter();
            }
        }
        Long reportId = (Long) sp.getCustomParam("report_id");
        // ISSMARTVER is optional; absent means the normal version, and true marks the read-only
        // automatic-value version opened by showSmartGetVersion.
        Object isSmartVersionObj = sp.getCustomParam("ISSMARTVER");
        Long systemId = (Long)sp.getCustomParam("system_id");
        // Callers may omit system_id; it is then read from the bodysys of the stored report with
        // that id.
        if(systemId == null){
            DynamicObject reportObj = QueryServiceHelper.queryOne("fpm_report",  "bodysys.id", new QFilter[]{new QFilter("id", QCP.equals, reportId)});
            systemId = reportObj.getLong("bodysys.id");
        }
        // 是否智能版本
        final boolean isSmartVersion = isSmartVersionObj != null && (Boolean)isSmartVersionObj;
        // 初始化单据信息
        DynamicObject reportDy = initBaseInfo(reportId);
        // 加载报表数据
        if (reportId != null) {
            // Loading is skipped when no report id was resolved, though the head initialization
            // above still runs with that id.
            this.getOrCreateReportController().loadReport(reportId, systemId, isSmartVersion);
        }
        // Visibility by pageType is applied here, before afterBindData, where btnRule and the
        // link-child and view checks adjust the same buttons again.
        permissionContr();
        // The report row returned by initBaseInfo decides the extra menu items through its
        // template; initBaseInfo also wrote planstatus into the model, which is read further down.
        DynamicObject templateDy = reportDy.getDynamicObject("template");
        String templateType = templateDy.getString("templatetype");
        // Menu items beyond the default set, collected by template type and plan status and handed
        // to the toolbar generator.
        List<ContextMenuItemsEnum> extraMenuItems = new ArrayList<>(1);
        //模板为明细模式
        if(EmptyUtil.isNoEmpty(templateType) && templateType.equals(TemplateTypeEnum.DETAIL.getValue())){
            // Detail templates gain a delete-rows menu item and have the data verify and
            // hide-empty-row buttons hidden; initRuleCheckDTO and rowAndColVisible likewise skip
            // detail templates.
            extraMenuItems.add(ContextMenuItemsEnum.DELETEROWS);
            this.getView().setVisible(Boolean.FALSE, "dataverify","hideemptyrow");
        }

        Optional<Object> planStatusOpt = Optional.ofNullable(this.getView().getModel().getValue("planstatus"));
        // A missing planstatus, or one ReportStatus cannot resolve, leaves planStatus null, which
        // both blocks the execution-record menu item and shows the abnormal-status text on the
        // status bar.
        ReportStatus planStatus = planStatusOpt.map(o -> ReportStatus.getByVal(o.toString())).orElse(null);
        //计划表是启用状态，并且是固定模式，才添加执行记录右键菜单
        if(Objects.nonNull(planStatus) && planStatus == ReportStatus.ENABLE && EmptyUtil.isNoEmpty(templateType) && templateType.equals(TemplateTypeEnum.FIXED.getValue())){
            extraMenuItems.add(ContextMenuItemsEnum.LINKSEARCHEXECRECORD);
        }
        //收支采集单右键菜单
        extraMenuItems.add(ContextMenuItemsEnum.LINKSEARCHINOUTCOLLECT);
        // Both generators are chained so one execCommand sends toolbar, context menu and status
        // bar setup together; the status bar chain is appended to the tail of the first.
        ISpreadCommand spreadCommand = new InitialToolbarAndRightKeyItemGenerator(extraMenuItems).generatorChain(this.getSpreadCommandInvoker());
        // Fallback label used when billstatus or planstatus is missing or cannot be resolved.
        String expStatus = ResManager.loadKDString("异常状态", "ReportPlanPlugin_5", "tmc-fpm-formplugin");
        String billstatus = Optional.ofNullable(this.getView().getModel().getValue("billstatus"))
                .map(o -> ReportProcessStatus.getNameByVal(o.toString())).orElseGet(() -> expStatus);
        String planStatusName = Optional.ofNullable(planStatus).map(o -> o.getName()).orElse(expStatus);
        spreadCommand.appendTailCommand((AbsSpreadCommand) new ShowBillStatusAndCellAcctInfoOnStatusBarGenerator().generatorChain(this.getSpreadCommandInvoker(), billstatus,planStatusName));
        spreadCommand.execCommand();
        // The filter panel starts collapsed (the openfilter label toggles it), and the bottom
        // panel that hosts the embedded collection list stays hidden until linkSearchInOutCollect
        // shows it.
        this.getView().setVisible(false,"filterflex");
        this.getView().setVisible(Boolean.FALSE, "flexpanelap5");
    }
    /**
     * Order matters: the three side entries are refilled before setViewVisible, which hides each
     * side panel according to whether its entry ended up empty.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 按钮权限
        btnRule();
        //控制从关联子报表过来的查看状态
        visibaleForFromLinkChild();
        // 控制从处理轮次过来的查看的状态
        checkIfFromView();
        // 填充变更记录
        fillChangeRecord();
        // 填充本期执行偏差分析
        fillThePeriodExecBiasAnalys();
        // 填充上期执行偏差分析
        fillLastPeriodExecBiasAnalys();

        //设置面板控制
        setViewVisible();
    }

    /**
     * Hides each side panel whose entry has no rows and collapses the whole right split panel only
     * when all three are empty; panels are never made visible here.
     */
    private void setViewVisible() {
        DynamicObjectCollection lastPeriodReports = this.getModel().getEntryEntity("lastentry");
        DynamicObjectCollection changeReports = this.getModel().getEntryEntity("changeentry");
        DynamicObjectCollection thisPeriodReports = this.getModel().getEntryEntity("thisentry");
        if(EmptyUtil.isEmpty(lastPeriodReports)){
            this.getView().setVisible(Boolean.FALSE, "flexpanelap21");
        }

        if(EmptyUtil.isEmpty(changeReports)){
            this.getView().setVisible(Boolean.FALSE, "flexpanelap2");
        }

        if(EmptyUtil.isEmpty(thisPeriodReports)){
            this.getView().setVisible(Boolean.FALSE, "flexpanelap211");
        }

        if(EmptyUtil.isEmpty(lastPeriodReports) && EmptyUtil.isEmpty(changeReports) && EmptyUtil.isEmpty(thisPeriodReports)){
            SplitContainer splitContainer = this.getControl("splitcontainerap");
            splitContainer.hidePanel(SplitDirection.right, true);
        }
    }

    /**
     * Finds the previous sibling period of the report's period and lists the execution bias
     * analysis bills sourced from reports of that period with the same system, org and plan type.
     * Siblings share parent, period dimension type, report type and enabled state and are sorted
     * by startdate; for siblings ordered P1, P2, P3 and a report in P3 the index is 2 and P2 is
     * used.
     */
    private void fillLastPeriodExecBiasAnalys(){
        FormShowParameter sp = this.getView().getFormShowParameter();
        // 获取当前报表
        Long reportId = (Long) sp.getCustomParam("report_id");
        DynamicObject report = TmcDataServiceHelper.loadSingle(reportId, "fpm_report");
        DynamicObject bodySys = report.getDynamicObject("bodysys");
        DynamicObject reportPeriod = report.getDynamicObject("reportperiod");
        DynamicObject periodParent = reportPeriod.getDynamicObject("parent");
        DynamicObject reportOrgDy = report.getDynamicObject("reportorg");

        //获取同级的期间成员
        Object periodParentPkValue = Objects.isNull(periodParent) ? Long.valueOf(0l) :periodParent.getPkValue();
        DynamicObject reportType = reportPeriod.getDynamicObject("reporttype");
        QFilter qFilter = new QFilter("bodysystem", "=", bodySys.getPkValue())
                .and("parent", "=", periodParentPkValue).and("dimtype", "=", DimsionEnums.PERIOD.getNumber())
                .and("reporttype" ,"=", reportType.getPkValue())
                .and("enable", "=", BaseEnableEnum.ENABLE.getValue());
        DynamicObject[] dimMembers = TmcDataServiceHelper.load("fpm_member", "id",
                new QFilter[] { qFilter }, "startdate");
        // Stays 0 both when the report period is the first sibling and when it is not found among
        // them, and both cases leave the lastentry rows unchanged.
        int index = 0;
        for (int i = 0; i < dimMembers.length; i++) {
            Long pkId = dimMembers[i].getLong("id");
            if(pkId.equals(reportPeriod.getLong("id"))){
                index = i;
            }
        }
        if(index < 1){
            return;
        }
        // 获取上一期间
        DynamicObject lastDimMember = dimMembers[index-1];

        // 获取上期报表
        DynamicObject[] reportRecordArr = TmcDataServiceHelper.load("fpm_report", "id",
                new QFilter[]{new QFilter("bodysys", "=", bodySys.getPkValue())
                        .and("reportorg", "=", reportOrgDy.getPkValue())
                        .and("reportplantype", "=", report.getString("reportplantype"))
                        .and("reportperiod", "=", lastDimMember.getPkValue())});
        // All matching previous-period reports are collected, and bias bills sourced from any of
        // them are listed.
        Set<Long> reportIds = Arrays.stream(reportRecordArr).map(c -> c.getLong("id"))
                .collect(Collectors.toSet());

        // 获取关联的执行偏差分析
        DynamicObject[] biasRecordArr = TmcDataServiceHelper.load("fpm_execbiasanalys",
                "id,billno,creator",new QFilter[]{new QFilter("sourcebill", "in", reportIds)});

        // Existing rows are removed before refilling so that repeated binds do not duplicate them.
        this.getModel().deleteEntryData("lastentry");
        for (int i = 0; i < biasRecordArr.length; i++) {
            DynamicObject biasRecord = biasRecordArr[i];
            int newEntryRow = this.getModel().createNewEntryRow("lastentry");
            // The id column is what hyperLinkClick reads to open the bill when the number cell of
            // the same row is clicked.
            this.getModel().setValue("execbiasanalysid", biasRecord.getLong("id") , newEntryRow);
            this.getModel().setValue("execbiasanalysno", biasRecord.get("billno") , newEntryRow);
            this.getModel().setValue("execbiasanalyscreator", biasRecord.get("creator") , newEntryRow);
        }

        this.getView().updateView("lastentry");
    }

    /**
     * Lists the execution bias analysis bills whose source bill is this report into thisentry,
     * replacing rows already there.
     */
    private void fillThePeriodExecBiasAnalys(){
        FormShowParameter sp = this.getView().getFormShowParameter();
        // 获取当前报表
        Long reportId = (Long) sp.getCustomParam("report_id");

        // 获取本期执行偏差分析
        DynamicObject[] biasRecordArr = TmcDataServiceHelper.load("fpm_execbiasanalys",
                "id,billno,creator",new QFilter[]{new QFilter("sourcebill", "=", reportId)});

        this.getModel().deleteEntryData("thisentry");
        for (int i = 0; i < biasRecordArr.length; i++) {
            DynamicObject biasRecord = biasRecordArr[i];
            int newEntryRow = this.getModel().createNewEntryRow("thisentry");
            // execbiasanalysid1 is read back by the execbiasanalysno1 hyperlink handler.
            this.getModel().setValue("execbiasanalysid1", biasRecord.getLong("id") , newEntryRow);
            this.getModel().setValue("execbiasanalysno1", biasRecord.get("billno") , newEntryRow);
            this.getModel().setValue("execbiasanalyscreator1", biasRecord.get("creator") , newEntryRow);
        }
        this.getView().updateView("thisentry");
    }

    /**
     * Handles what must happen before the platform executes an operation, including rule checks
     * that receive the operation arguments and data verify, which cancels itself after checking.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        switch (key) {
            case "submit":
                // 用于过滤事件
                op.getOption().setVariableValue("ReportOpType", ReportOpType.OP.getNumber());
                // initRuleCheckDTO returns null for detail templates, in which case submit
                // continues without any rule check.
                ReportRuleCheckDTO checkDTO = initRuleCheckDTO(true);
                if(Objects.isNull(checkDTO)){
                    return;
                }
                // The verify controller reports whether any rule applies; only then is the check
                // run, with the same operation arguments handed on.
                Boolean hasRule = getReportVerifyController().loadRule(checkDTO, args);
                if (hasRule) {
                    getReportVerifyController().ruleCheck(checkDTO, args);
                }
                break;
            case "refresh":
                // Set before release so propertyChanged ignores page dimension changes until
                // afterDoOperation clears it after the reload.
                this.getPageCache().put(REFRESHING, REFRESHING);
                // Releases the controller's held state before the reload that follows in
                // afterDoOperation.
                this.getOrCreateReportController().release();
                break;
            case "linksearchchild":
                // Cancels the operation with a tip when no sub report exists; otherwise
                // afterDoOperation opens the child list.
                checkHaveChild(args);
                break;
            case "dataverify":
                // Detail templates get null here and the operation proceeds, so afterDoOperation
                // reaches handleDataVerifyNotify.
                ReportRuleCheckDTO dataVerify = initRuleCheckDTO(false);
                if(Objects.isNull(dataVerify)){
                    return;
                }
                Boolean reportHasRule = this.getReportVerifyController().loadRule(dataVerify, args);
                // Without rules the operation is not cancelled, and afterDoOperation shows its
                // result through handleDataVerifyNotify.
                if(!reportHasRule) {
                    return;
                }
                //被打回单据判断单据状态，如果是暂存的先保存在做校验
                ReportProcessStatus billStatus = ReportProcessStatus.getStatusByVal(String.valueOf(this.getModel().getValue("billstatus")));
                if(ReportProcessStatus.SAVE == billStatus){
                    // A bill still in saved status goes through the save operation before the
                    // check runs.
                    this.getView().invokeOperation("save");
                }
                this.getReportVerifyController().ruleCheck(dataVerify, args);
                // When rules exist the operation is always cancelled after the check, so the data
                // verify operation itself is not carried out.
                args.setCancel(Boolean.TRUE);
                break;
            case "deleterowsext":
                AskExecuteEvent event = new AskExecuteEvent();
                List<Integer> row = new ArrayList<>(10);
                // deleterowsnum holds comma-separated row indexes such as 3,5, which become [3,
                // 5]; each token must parse as an integer. Unlike the confirm path in
                // confirmCallBack, the event is built here from this model field rather than read
                // from the page cache.
                Object deleterowsnum = this.getModel().getValue("deleterowsnum");
                String[] nums = deleterowsnum.toString().split(",");
                for(String num : nums ){
                    row.add(Integer.valueOf(num));
                }
                event.setParams(row);
                event.setAskExecuteCmd(AskExecuteCmdEnum.DELETEROWS);
                getOrCreateReportController().deleteRows(event);
                break;
            default:
                break;
        }
    }

    /**
     * Opens, in view mode in a new main tab, one enabled data-fetch rule for collection bills of
     * this system with the plan-report purpose; when none exists a tip is shown instead.
     */
    private void openSmartMappingRule(){
        Long systemId = this.getModel().getDataEntity(true).getLong("bodysys.id");
        //取第一个可用的业务取数规则进行显示
        DynamicObject dbDataObj = QueryServiceHelper.queryOne("fpm_matchrule", "id,name,number", new QFilter[]{
                new QFilter("businessbill","=","fpm_inoutcollect"),
                new QFilter("bodysys", "=", systemId),
                new QFilter("fetchpurpose","=", MatchRuleFetchPurposeEnum.PLAN_REPORT.getCode()),
                new QFilter("enable","=","1")});
        if(dbDataObj == null){
            this.getView().showTipNotification(ResManager.loadKDString("无可用的智能编报业务取数规则。", "ReportPlanPlugin_9", "tmc-fpm-formplugin"));
            return;
        }

        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setAppId("fpm");
        showParameter.setFormId("fpm_matchrule");
        showParameter.setPkId(dbDataObj.get("id"));
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the collection bill list in a new main tab, taking the list form id from that bill's
     * list form configuration.
     */
    private void showInoutColl(){
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setAppId("fpm");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setBillFormId("fpm_inoutcollect");
        FormConfig formConfig = FormMetadataCache.getListFormConfig("fpm_inoutcollect");
        String listFormId = formConfig.getListFormId();
        showParameter.setFormId(listFormId);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens this same report again as the automatic-value version, but only when it has a main
     * dimension entry with a non-zero plan reference amount; otherwise a tip is shown.
     */
    private void showSmartGetVersion(){
        Long reportId = this.getModel().getDataEntity().getLong("reportid");
        // 检查下是否有关联数据
        boolean exists = QueryServiceHelper.exists("fpm_report", new QFilter[]{new QFilter("maindimentry.planreferenceamt", "!=", BigDecimal.ZERO), new QFilter("id", "=", reportId)});
        if(!exists){
            this.getView().showTipNotification(ResManager.loadKDString("无关联数据。", "ReportPlanList_19", "tmc-fpm-formplugin"));
            return;
        }

        String caption = this.getView().getFormShowParameter().getCaption();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setAppId("fpm");
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("fpm_reportplan");
        showParameter.setCustomParam("report_id", reportId);
        // ISSMARTVER true with pageType view makes the new page read-only: permissionContr hides
        // editing buttons, btnRule returns early and afterCreateNewData loads the smart version.
        showParameter.setCustomParam("ISSMARTVER",true);
        showParameter.setCustomParam("pageType","view");
        showParameter.setCaption(String.format(ResManager.loadKDString("单据（%s）联查自动取值版本", "ReportPlanList_5", "tmc-fpm-formplugin", new Object[0]), caption));
        this.getView().showForm(showParameter);
    }

    /**
     * Finds collection bills whose entries reference this report as their related plan report and
     * opens them in a link-search list; no match gives a tip.
     */
    private void trackUp() {
        Long reportId = this.getModel().getDataEntity().getLong("reportid");
        DynamicObjectCollection inOutColl = QueryServiceHelper.query("fpm_inoutcollect",
                "id",
                new QFilter[]{new QFilter("entryentity.entry_relateplanreportid", QCP.equals, reportId)});
        if (CollectionUtils.isEmpty(inOutColl)) {
            this.getView().showTipNotification(ResManager.loadKDString("无关联数据。", "ReportPlanList_19", "tmc-fpm-formplugin"));
            return;
        }

        String appId = "fpm";
        this.getView().showForm(LinkSearchSubFormHelper.createLinkSearchFormShow(LinkSearchSubFormHelper.LinkSearchFormParam.builder()
                .formId("fpm_inoutcollect")
                .searchFormNumber("fpm_inoutcollect")
                .listFormId("bos_list")
                // 业务id
                .searchIds((List) inOutColl.stream().map(item -> item.get("id")).collect(Collectors.toList()))
                // 业务编码
                .listForm("fpm_inoutcollect")
                .linkSearchSubTypeEnum(LinkSearchSubTypeEnum.DEFAULT_BILL_IMPL)
                .linkSearch(true)
                .caption(ResManager.loadKDString("上查采集单", "ReportPlanList_6", "tmc-fpm-formplugin", new Object[0]))
                .extendFunction(formShowParameter -> {
                    formShowParameter.setAppId(appId);
                    formShowParameter.getCustomParams().put("checkRightAppId", appId);
                    return null;
                })
                .build()));
    }

    /**
     * Reads the automatic-value setting from the report's template copy and asks for confirmation
     * in a way that depends on the mode; the fill itself happens in confirmCallBack. An empty
     * setting gives a tip, and a value other than the two handled modes shows nothing.
     */
    private void smartGetVal(){
        Long reportId = this.getModel().getDataEntity().getLong("reportid");
        DynamicObject dbData = TmcDataServiceHelper.loadSingle( "fpm_report", "templatebak", new QFilter[]{new QFilter("id", "=", reportId)});
        String smartValSetStr = dbData.getDynamicObject("templatebak").getString("smartgetvalset");
        if(StringUtils.isEmpty(smartValSetStr)){
            this.getView().showTipNotification(ResManager.loadKDString("模板未配置智能编制取值设置", "ReportPlanPlugin_11", "tmc-fpm-formplugin"));
            return;
        }

        TemplateSmartGetValSetEnum templateSmartGetValSetEnum = TemplateSmartGetValSetEnum.get(smartValSetStr);

        //两个模式填充计划数和填充计划参考
        String msg = "";
        //fillplan 填充计划数   referenceval 填充计划参考
        if(templateSmartGetValSetEnum == TemplateSmartGetValSetEnum.FILLPLANAMT){
            msg =  ResManager.loadKDString("本次操作将会覆盖更新计划表中已填报的计划额度数据信息，请确认是否继续执行", "ReportPlanPlugin_12", "tmc-fpm-formplugin");
            // The callback id joins the operation key and the mode, and confirmCallBack matches
            // the same string to choose the controller call.
            this.getView().showConfirm("", msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("smartplangetval." + TemplateSmartGetValSetEnum.FILLPLANAMT, this));
        }else if(templateSmartGetValSetEnum == TemplateSmartGetValSetEnum.REFERENCEVAL){
            msg =  ResManager.loadKDString("请确认本次取值后是否联动更新填报计划数？若不需要，则本次仅更新计划参考值", "ReportPlanPlugin_13", "tmc-fpm-formplugin");
            // Here both answers proceed: confirmCallBack calls smartGetVal(true) on Yes and
            // smartGetVal(false) on No, while the plan-amount mode acts only on Yes, with false.
            this.getView().showConfirm("", msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("smartplangetval." + TemplateSmartGetValSetEnum.REFERENCEVAL, this));
        }
    }

    /**
     * Dispatches confirm answers by callback id; answers not listed, such as No on a delete or
     * plan-amount confirmation, do nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();

        if ("deleterows".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(result)) {
                // The event was serialized into the page cache by deleteRows before the
                // confirmation was shown, because the answer arrives in a later request.
                AskExecuteEvent event =
                        FpmSerializeUtil.deserialize(this.getView().getPageCache().get("deleterows"), AskExecuteEvent.class);
                getOrCreateReportController().deleteRows(event);
            }
        }else if(("smartplangetval."+TemplateSmartGetValSetEnum.FILLPLANAMT).equals(callBackId)){
            if (MessageBoxResult.Yes.equals(result)) {
                getOrCreateReportController().smartGetVal(false);
            }
        }else if(("smartplangetval."+TemplateSmartGetValSetEnum.REFERENCEVAL).equals(callBackId)){
            if (MessageBoxResult.Yes.equals(result)) {
                getOrCreateReportController().smartGetVal(true);
            }else if (MessageBoxResult.No.equals(result)) {
                getOrCreateReportController().smartGetVal(false);
            }
        }
    }

    /**
     * Runs the controller side of each operation after the platform has finished it, and opens
     * follow-up dialogs or forms.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();

        Object isSmartVersionObj = this.getView().getFormShowParameter().getCustomParam("ISSMARTVER");
        // Save, submit and refresh reload with this page's smart-version flag, while unsubmit and
        // unaudit always reload as the normal version.
        final boolean isSmartVersion = isSmartVersionObj != null && (Boolean)isSmartVersionObj;

        switch (opKey) {
            case "save":
                this.getOrCreateReportController().saveReport();
                // Only detail templates are reloaded after save, keeping the current org and page
                // dimension members; fixed templates keep the sheet as edited.
                if(isDetail()) {
                    this.getOrCreateReportController().refreshReport(this.getPageDimMemberIds(),this.getModel().getDataEntity().getDynamicObject("bodysys").getLong("id"),isSmartVersion);
                }
                break;
            case "submit":
                getOrCreateReportController().submitReport();
                if(isDetail()) {
                    this.getOrCreateReportController().refreshReport(this.getPageDimMemberIds(),this.getModel().getDataEntity().getDynamicObject("bodysys").getLong("id"), isSmartVersion);
                }
                break;
            case "unsubmit":
                this.getOrCreateReportController().unSubmit();
                // Passes null instead of the current page dimension ids, unlike the save and
                // submit reloads.
                this.getOrCreateReportController().refreshReport(null,this.getModel().getDataEntity().getDynamicObject("bodysys").getLong("id"), false);
                // The link-child and view restrictions are applied again after the reload, as in
                // afterBindData.
                visibaleForFromLinkChild();
                // 控制从处理轮次过来的查看的状态
                checkIfFromView();
                break;
            case "refresh":
                this.getOrCreateReportController().refreshReport(null,this.getModel().getDataEntity().getDynamicObject("bodysys").getLong("id"), isSmartVersion);
                visibaleForFromLinkChild();
                // 控制从处理轮次过来的查看的状态
                checkIfFromView();
                // 刷新页面缓存
                this.getPageCache().remove(REFRESHING);
                break;
            case "audit":
                this.getOrCreateReportController().audit();
                break;
            case "unaudit":
                // Only a successful unaudit updates controller state and reloads; a failed one
                // leaves the sheet as it was.
                if (args.getOperationResult().isSuccess()) {
                    this.getOrCreateReportController().unAudit();
                    this.getOrCreateReportController().refreshReport(null,this.getModel().getDataEntity().getDynamicObject("bodysys").getLong("id"), false);
                    visibaleForFromLinkChild();
                    // 控制从处理轮次过来的查看的状态
                    checkIfFromView();
                }
                break;
            case "viewflowwork":
                // The flowchart is shown for the report entity with this id; if the workflow
                // engine is not configured, an error is shown instead.
                Long billId = Long.valueOf(this.getModel().getValue("reportid").toString());
                if (!WfConfigurationUtil.canRunWorkflow()) {
                    this.getView().showErrorNotification(WFErrorCode.workflowEngineNotConfiguration().getMessage());
                    return;
                }
                AbstractViewFlowchart vfc = new AbstractViewFlowchart();
                vfc.setBillId(billId);
                vfc.setBillIdField("id");
                vfc.setEntityName("fpm_report");
                vfc.showFlowchart(this.getView());

                break;
            case "linksearchchild":
                showListOrOpenChild();
                break;
            case "exportexcel":
                Long reportId = this.getModel().getDataEntity().getLong("reportid");
                AbsReportFormsExportExcel exportExcel = new ReportPlanFormsExportImpl(Collections.singleton(reportId));
                // item1 is the success flag; item2 is the download URL on success and the error
                // text otherwise.
                Tuple<Boolean, String> exportResult = exportExcel.export();
                if (exportResult.item1) {
                    this.getView().download(exportResult.item2);
                }else {
                    showErrMessage(Collections.singletonList(exportResult.item2));
                }
                break;
            case "showmapset":
                //打开智能编报业务取数规则
                openSmartMappingRule();
                break;
            case "smartplangetval":
                smartGetVal();
                break;
            case "trackupop":
                trackUp();
                break;
            case "showsmartgetversion":
                showSmartGetVersion();
                break;
            case "showinoutcoll":
                showInoutColl();
                break;
            case "queryreport":
                // Applies the row and column filters chosen in the filter panel.
                this.rowAndColVisible();
                break;
            case "dataverify":
                handleDataVerifyNotify(args);
                break;
            case "importreport":
                showImportForm();
                break;
            case "exporttpl":
                Long reportPkId = getModel().getDataEntity().getLong("reportid");
                // Template export runs as a background job only when the model holds a report id.
                if(EmptyUtil.isNoEmpty(reportPkId)){
                    exportPlanTempl(reportPkId);
                }
                break;
            case "showemptyrow":
                // Both empty-row cases pass every row the data source records as having no values;
                // the boolean chooses show or hide.
                this.controlEmptyRow(true, this.getSpreadCommandInvoker(), getCellDataSource().getAllEmptyValRows());
                break;
            case "hideemptyrow":
                this.controlEmptyRow(false,this.getSpreadCommandInvoker(),getCellDataSource().getAllEmptyValRows());
                break;
            default:
                break;
        }

    }

    /**
     * Reads the template type from the stored report's template copy; an unknown or missing type
     * number gives false, so such reports are handled like fixed ones after save and submit.
     */
    private boolean isDetail(){
        Long billId = Long.valueOf(this.getModel().getValue("reportid").toString());
        String selectFields = String.join(",", "templatebak", "id", "templatetype");
        DynamicObject report = BusinessDataServiceHelper.loadSingle(billId, "fpm_report", selectFields);
        DynamicObject templateBak = report.getDynamicObject("templatebak");
        String templateTypeStr = templateBak.getString("templatetype");
        return TemplateType.getByNumber(templateTypeStr) != null && TemplateType.getByNumber(templateTypeStr).isDetail();
    }

    /**
     * Dispatches a realtime job that runs the template export task for this report as the current
     * user, org and language, with the id passed as a string under ids. The job dialog can go to
     * the background or be stopped, and closing it returns through exporttaskcloseback to
     * exportTaskCloseBack, which downloads the file.
     */
    private void exportPlanTempl(Long reportId){
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("fpm");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setName(ResManager.loadKDString("模板引出调度任务", "ReportPlanPlugin_15", "tmc-fpm-formplugin"));
        jobInfo.setTaskClassname("kd.tmc.fpm.business.task.ReportTemplateExportTask");
        Map<String, Object> params = new HashMap<>();
        params.put("ids", String.valueOf(reportId));
        params.put("tasktype","number");
        jobInfo.setParams(params);

        CloseCallBack closeCallBack = new CloseCallBack(this, "exporttaskcloseback");
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(ResManager.loadKDString("执行模板引出调度任务", "ReportPlanPlugin_16", "tmc-fpm-formplugin"));
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(true);
        jobFormInfo.setClickClassName("kd.tmc.fpm.business.task.ReportImportDataClickTask");
        JobForm.dispatch(jobFormInfo, this.getView());
    }

    /**
     * Changing either page dimension reloads the report for the new org and page member
     * combination and then re-applies the row and column filters. refreshPageDim writes these
     * fields through a different helper when its isChange flag is true.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propName = e.getProperty().getName();
        switch (propName) {
            case "pagedim1":
            case "pagedim2":
                // 防止处于切换报表的情况下进行刷新
                if (Objects.equals(REFRESHING, this.getPageCache().get(REFRESHING))) {
                    break;
                }

                Object isSmartVersionObj = this.getView().getFormShowParameter().getCustomParam("ISSMARTVER");
                final boolean isSmartVersion = isSmartVersionObj != null && (Boolean)isSmartVersionObj;

                this.getOrCreateReportController().refreshReport(this.getPageDimMemberIds(),this.getModel().getDataEntity().getDynamicObject("bodysys").getLong("id"), isSmartVersion);
                this.rowAndColVisible();
                break;
            default:
                // do nothing
                break;
        }
    }
    /**
     * Page cache of this view; initRuleCheckDTO reads the serialized data manager from it.
     */
    public IPageCache getCache() {
        return this.getView().getPageCache();
    }

    /**
     * Renders a whole book into the spreadsheet; a null book shows an error instead. The extents
     * stored by the previous render (0 on the first) are turned into index lists and given to the
     * initialization chain with the new book, and the new sheet's max row and column are stored
     * for the next render and for cellValueUpdate.
     */
    public void refreshBook(Book book) {
        if (null == book) {
            final String msg = ResManager.loadKDString(
                    "当前没有定制模板数据，无法进行预览。",
                    "TemplateManageBasePlugin_0",
                    "tmc-fpm-formplugin");
            showErrMessage(Collections.singletonList(msg));
            return;
        }
        int maxRow = Optional.ofNullable(FpmPageCacheHelper.getCacheData(this.getView(),"maxrow",Integer.class)).orElse(0);
        int maxCol = Optional.ofNullable(FpmPageCacheHelper.getCacheData(this.getView(),"maxcol",Integer.class)).orElse(0);
        List<Integer> maxRows = Sheet.generateIntegerNumByScope(maxRow);
        List<Integer> maxCols = Sheet.generateIntegerNumByScope(maxCol);
        ISpreadCommand spreadCommand = new ReportInitializationGenerator(maxRows, maxCols).generatorChain(this.getSpreadCommandInvoker(), book);
        spreadCommand.execCommand();
        FpmPageCacheHelper.setCacheData(this.getView(),"maxrow",book.getSheet().getMaxRow());
        FpmPageCacheHelper.setCacheData(this.getView(),"maxcol",book.getSheet().getMaxCol());
    }

    /**
     * Redraws the given cells with the same generator as the F7 fill-back paths, differing only in
     * the last constructor flag, true here and false there.
     */
    public void updateCell(List<Cell> cells) {
        ISpreadCommand spreadCommand = new UpdateCellInfoGenerator(false,true,0,0,true).generatorChain(this.getSpreadCommandInvoker(), cells);
        spreadCommand.execCommand();
    }

    /**
     * Key of the spreadsheet control; spreadF7LookUpData also uses it to address the client method
     * setLookupData.
     */
    protected String getSpreadKey() {
        return "spreadap";
    }

    /**
     * A null or empty list shows nothing, one message becomes an error notification, and several
     * are joined by newlines into one message box, so a and b appear on two lines.
     */
    public void showErrMessage(List<String> errMessageList) {
        if (!CollectionUtils.isEmpty(errMessageList)) {
            if (errMessageList.size() > 1) {
                this.getView().showMessage(ResManager.loadKDString("有多条错误消息需要确认", "ReportPlanPlugin_1", "tmc-fpm-formplugin"),
                        errMessageList.stream().reduce((a, b) -> a + '\n' + b).orElseGet(() -> ""),
                        MessageTypes.Default);
            } else if (errMessageList.size() == 1) {
                this.getView().showErrorNotification(errMessageList.get(0));
            }
        }
    }

    /**
     * 页面元素控件监听
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "openfilter":
                Label label = this.getView().getControl("openfilter");
                // The label text is kept in the page cache as the toggle state and compared with
                // the localized strings; an empty state counts as collapsed, so the first click
                // shows the filter panel and switches the label to the collapse text.
                String openFilter = this.getView().getPageCache().get("open_filter");
                String open = ResManager.loadKDString("展开过滤","ReportPlanSumPlugin_4", "tmc-fpm-formplugin", new Object[0] );
                String close = ResManager.loadKDString("收起过滤","ReportPlanSumPlugin_5", "tmc-fpm-formplugin", new Object[0] );
                if (EmptyUtil.isEmpty(openFilter) || open.equals(openFilter)) {
                    openFilter = close;
                    this.getView().setVisible(true,"filterflex");
                } else {
                    openFilter = open;
                    this.getView().setVisible(false,"filterflex");
                }
                label.setText(openFilter);
                this.getView().getPageCache().put("open_filter",openFilter);
                break;
            default:
                break;
        }
    }

    /**
     * Asks before deleting: the event is stored in the page cache under deleterows for
     * confirmCallBack, and rows are shown one-based, so [0, 2] reads as 1,3 together with the note
     * that the header row is kept, because row 0 is in the list.
     */
    @Override
    public void deleteRows(AskExecuteEvent event) {
        List<Integer> rows = (List<Integer>) event.getParams();
        String tipMsg = rows.contains(0) ? ResManager.loadKDString("(标头行不删除)", "ReportPlanPlugin_14", "tmc-fpm-formplugin") : "";
        this.getView().getPageCache().put("deleterows", FpmSerializeUtil.serialize(event));
        String rowsStr = rows.stream().map(o -> String.format("%s", o + 1)).collect(Collectors.joining(","));
        this.getView().showConfirm("", String.format(ResManager.loadKDString("确定删除%1$s行%2$s吗?", "ReportPlanPlugin_6", "tmc-fpm-formplugin", new Object[0]),
                rowsStr, tipMsg), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("deleterows", this));
    }

    public void showSuccessMessage(String successMessage) {
        if (null != successMessage) {
            this.getView().showSuccessNotification(successMessage);
        }
    }

    /**
     * Warnings use the tip notification style; null is ignored, as in showSuccessMessage.
     */
    public void showWarnMessage(String warnMessage) {
        if (null != warnMessage) {
            this.getView().showTipNotification(warnMessage);
        }
    }

    /**
     * Sends the formula cells to the spreadsheet in one command chain.
     */
    public void cellFormulaUpdate(List<FormulaCell> formulaCells) {
        new CellFormulaCmdChain(this.getSpreadCommandInvoker(),null,formulaCells).execCommand();
    }

    /**
     * Validates and applies edits from the spreadsheet. Events outside the data source bounds are
     * dropped, dropdown-type cells go to copyDataHandle, amounts at or above the limit are cleared
     * and reported, cells unknown to the cache only widen the stored extents, dropdown and summary
     * cells are then skipped, and the rest are converted by the update factory and sent to the
     * controller together.
     */
    @Override
    public void cellValueUpdate(List<CellValueEvent> events) {
        super.cellValueUpdate(events);
        int maxRow = FpmPageCacheHelper.getCacheData(this.getView(),"maxrow",Integer.class);
        int maxCol = FpmPageCacheHelper.getCacheData(this.getView(),"maxcol",Integer.class);
        CellDataSource cellDS = getCellDS();
        // removeIf changes the passed list itself, so later steps and the caller see only
        // in-bounds events.
        events.removeIf(cellEvent -> !cellDS.checkBounds(cellEvent.getCell().getRow(), cellEvent.getCell().getCol()));

        // 更新引用数据
        List<Cell> copyDataBaseCellSources = events.stream().filter(Objects::nonNull).filter(o -> {
            // 只保留下拉类控件单元格
            CacheCell lookupCell = cellDS.getCell(o.getCell().getRow(), o.getCell().getCol());
            if (lookupCell == null) {
                return false;
            }
            CellTypeEnum lookupCellType = lookupCell.getCellType();
            return lookupCellType == CellTypeEnum.F7WIDGET || CellTypeEnum.DOWNBOXWIDGET == lookupCellType
                    || CellTypeEnum.MUTITYPEWIDGET == lookupCellType;
        }).map(o -> new Cell(o.getCell().getRow(), o.getCell().getCol(), o.getNewValue()))
                .collect(Collectors.toList());
        // Dropdown-type cells (F7, drop-down box and multi-type) are handed over with their new
        // values before validation, so the amount check below never affects them; the main loop
        // skips them again.
        if (EmptyUtil.isNoEmpty(copyDataBaseCellSources)) {
            getOrCreateReportController().copyDataHandle(copyDataBaseCellSources);
        }
        List<CellUpdateResult> cellUpdateResults = new ArrayList<>(events.size());
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("当前单元格", "ReportPlanPlugin_20", "tmc-fpm-formplugin", new Object[0]));
        // Message prefix; each rejected cell adds its position from ExcelUtils.xy2Pos, the value
        // and a separator, and the last separator is trimmed before the suffix is added.
        final BigDecimal max = new BigDecimal(MAX_AMOUNT_CELL);
        boolean hasErr = false;
        for (CellValueEvent event : events) {
            Object newValue = event.getNewValue();
            // 数值校验
            if (event.getCell().getCellType() == CellTypeEnum.AMOUNT) {
                BigDecimal amount = CommonUtils.getBigDecimalValue(newValue);
                // For example 20000000000000 typed into an amount cell is at least the limit, so
                // the event's value becomes null, the cell is listed in the tip, and the null
                // value still goes through the update below.
                if (NumberUtils.greaterEqualsThan(amount, max)) {
                    sb.append("【").append(ExcelUtils.xy2Pos(event.getCell().getCol(), event.getCell().getRow())).append("】")
                            .append(ResManager.loadKDString("填入的数值", "ReportPlanPlugin_21", "tmc-fpm-formplugin", new Object[0]))
                            .append(amount.toPlainString())
                            .append("、");
                    event.setNewValue(null);
                    hasErr = true;
                }
            }

            CacheCell cell = cellDS.getCell(event.getCell().getRow(), event.getCell().getCol());
            // Cells with no cached metadata are not updated, but their row and column raise the
            // stored extents, so an edit at row 40 when maxRow is 35 stores 40.
            if (cell == null) {
                maxRow = Math.max(event.getCell().getRow(), maxRow);
                maxCol = Math.max(event.getCell().getCol(), maxCol);
                continue;
            }

            // Dropdown cells were already passed to copyDataHandle, and summary cells are skipped,
            // so edits on totals are not stored.
            CellTypeEnum cellType = cell.getCellType();
            // 过滤下拉框控件
            if (cellType == CellTypeEnum.F7WIDGET
                    || CellTypeEnum.DOWNBOXWIDGET == cellType
                    || CellTypeEnum.MUTITYPEWIDGET == cellType
                    || cell.isSummary()) {
                continue;
            }

            try {
                CellUpdateResult updateCellInfo = null;
                // The factory picks an updater from the event and the cached cell; a null result
                // is tolerated and filtered out below.
                updateCellInfo = CellValueUpdateFactory.createCellValueUpdateInstance(event, cell).update();
                cellUpdateResults.add(updateCellInfo);
            } catch (Exception e) {
                // Any failure stops processing of the remaining events, and results gathered so
                // far are neither shown nor sent to the controller.
                throw new KDBizException(e.getMessage());
            }
        }
        //信息展示
        List<String> failureMsgs = cellUpdateResults.stream().filter(Objects::nonNull)
                .filter(o -> EmptyUtil.isNoEmpty(o.getErrMsg()))
                .map(CellUpdateResult::getErrMsg).collect(Collectors.toList());
        showErrMessage(failureMsgs);

        List<Cell> updateCells = cellUpdateResults.stream()
                .filter(Objects::nonNull).map(CellUpdateResult::getCell).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(updateCells)) {
            getOrCreateReportController().updateReportData(updateCells);
        }
        // Extents are saved even when no cell was updated, so bounds widened by uncached cells
        // persist.
        FpmPageCacheHelper.setCacheData(this.getView(),"maxrow",maxRow);
        FpmPageCacheHelper.setCacheData(this.getView(),"maxcol",maxCol);

        if (hasErr) {
            // Removes the separator added after the last rejected value.
            sb.deleteCharAt(sb.length() - 1 );
            sb.append(ResManager.loadKDString("超出范围，请重新录入", "ReportPlanPlugin_22", "tmc-fpm-formplugin", new Object[0]));
            this.getView().showTipNotification(sb.toString());
        }

    }

    /**
     * Routes dialog results by action id; most actions are handled only when data was returned,
     * and closing the embedded collection list, which returns nothing, hides the bottom panel.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if (event.getReturnData() != null) {
            switch (event.getActionId()) {
                case "spreadjs_f7winclose_callback":
                    if (updateCellValue(event))
                        return;
                    break;
                case "dataverify":
                    if (dataVerify(event))
                        return;
                    break;
                case "exporttaskcloseback":
                    exportTaskCloseBack(event);
                    break;
                case "importData":
                    handleImportCallBack(event);
                    break;
                case "importDataCloseCallBack":
                    afterImportCallBack(event);
                    break;
                default:
                    break;
            }
        }else {
            switch (event.getActionId()) {
                case "closeInOutCollectPanel":
                    this.getView().setVisible(Boolean.FALSE, "flexpanelap5");
                break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles the close of the dialog opened by showVerifyResultDialog. It submits only when at
     * least one result came from a submit and none has the DISABLE check effect, then refreshes
     * the creator field and re-applies filters; otherwise nothing is submitted. The true returns
     * mean nothing was done.
     */
    private boolean dataVerify(ClosedCallBackEvent event) {
        Map<String, Object> returnData = (Map<String,Object>)event.getReturnData();
        if(CollectionUtils.isEmpty(returnData)){
            return true;
        }
        // dataVerifyResult is parsed as a JSON array of rule notification objects.
        String dataVerifyResult = returnData.get("dataVerifyResult").toString();
        List<ReportVerifyRuleNotifyDTO> notifyDTOList = JSONArray.parseArray(dataVerifyResult, ReportVerifyRuleNotifyDTO.class);
        if(CollectionUtils.isEmpty(notifyDTOList)){
            return true;
        }
        // 非提交触发的校验不继续处理
        boolean commit = notifyDTOList.stream().anyMatch(ReportVerifyRuleNotifyDTO::getFromCommit);
        if(!commit){
            return true;
        }
        // 是否被禁用
        boolean anyMatch = notifyDTOList.stream().anyMatch(item -> ReportVerifyCheckEffectEnum.DISABLE.getCode().equals(item.getCheckEffect().getCode()));
        if(!anyMatch){
            //校验通过，执行提交
            getOrCreateReportController().submitReport();
            afterOpRefreshField("submit");
            this.rowAndColVisible();
        }

        return false;
    }

    /**
     * Applies the row chosen in the list F7 opened by spreadF7Click. Only the first selected
     * primary key is used; the target cell comes from cell_pagecache, the cell's widget value
     * names the entity whose name is loaded, and the id becomes the cell value while the name is
     * displayed. The controller is updated before the spreadsheet is redrawn.
     */
    private boolean updateCellValue(ClosedCallBackEvent event) {
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) event.getReturnData();
        if (returnData == null || returnData.size() == 0)
            return true;
        Long id = (Long) returnData.getPrimaryKeyValues()[0];

        Cell currCell = FpmSerializeUtil.deserialize(getPageCache().get("cell_pagecache"), Cell.class);
        CacheCell cell = getCellDS().getCell(currCell.getRow(), currCell.getCol());
        DynamicObject selectDataDy = BusinessDataServiceHelper.loadSingle(id, cell.getWidgetValue().toString(), "id,name");
        cell.setDisplayValue(selectDataDy.getString("name"));
        cell.setNewValue(id);
        cell.setValue(id);
        getOrCreateReportController().updateReportData(Collections.singletonList(cell));
        ISpreadCommand spreadCommand = new UpdateCellInfoGenerator(false,true,0,0,false).generatorChain(this.getSpreadCommandInvoker(), Collections.singletonList(cell));
        spreadCommand.execCommand();
        return false;
    }

    /**
     * Reads the job dialog result of the template export: taskinfo holds a JSON TaskInfo, and only
     * an ended task is handled. The success flag in its data map chooses between downloading the
     * URL in the inner taskinfo entry and showing the error entry.
     */
    private void exportTaskCloseBack(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if(!(returnData instanceof Map)){
            return;
        }
        Map<String, Object> result = (Map<String, Object>) returnData;
        //提示信息
        Object taskinfoObj = result.get("taskinfo");
        if(EmptyUtil.isEmpty(taskinfoObj)){
            return;
        }
        String taskInfoStr = (String) taskinfoObj;
        if (EmptyUtil.isEmpty(taskInfoStr)) {
            return;
        }
        // 任务信息
        TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
        if (taskInfo.isTaskEnd()) {
            String data = taskInfo.getData();
            Map<String, Object> mapData = (Map<String, Object>)SerializationUtils.fromJsonString(data, Map.class);
            boolean success = (boolean) mapData.get("success");
            if (success) {
                String casesResult = (String) mapData.get("taskinfo");
                if (EmptyUtil.isNoEmpty(casesResult)) {
                    this.getView().download(casesResult);
                }
            } else {
                String error = (String)mapData.get("error");
                this.getView().showErrMessage(ResManager.loadKDString("执行导出模板任务异常", "ReportPlanPlugin_17", "tmc-fpm-formplugin"), error);
            }
        }
    }

    /**
     * Maps each non-org page dimension to a control key in template order, then shows, captions
     * and fills the control whose member scope contains each calculated value; for page dims ORG,
     * A, B the keys are pagedim1 for A and pagedim2 for B. Both controls are hidden first, so one
     * without a matching value stays hidden. The mapping and system id are cached for
     * registerListener to attach member filters.
     */
    public void refreshPageDim(List<ReportCalcVal> reportCalcVals, boolean isChange, ReportTemplate reportTemplate) {
        Map<String, TemplateDim> mapper = new HashMap<>(16);

        List<TemplateDim> pageDimList = reportTemplate.getPageDimList();

        int count = 1;
        for (int i = 0; i < pageDimList.size(); i++) {
            TemplateDim templateDim = pageDimList.get(i);
            if (  templateDim.getDimType() != DimensionType.ORG) {
                String pageDimSign = String.format("pagedim%s", count++);
                mapper.put(pageDimSign, templateDim);
            }
        }

        getView().setVisible(false, "pagedim1","pagedim2");

        for (ReportCalcVal reportCalcVal : reportCalcVals) {
            Long id = Long.valueOf(reportCalcVal.getValue().toString());
            Set<Map.Entry<String, TemplateDim>> entrys = mapper.entrySet();
            for (Map.Entry<String, TemplateDim> entry : entrys) {
                String sign = entry.getKey();
                List<Long> ids = entry.getValue().getMemberScope();
                DynamicObject reportorg = (DynamicObject) getModel().getValue("reportorg");
                if (ids.contains(id)) {
                    // A value equal to the report org keeps its control hidden while still setting
                    // the value.
                    boolean sameOrg = id.compareTo(Long.valueOf(reportorg.getPkValue().toString())) == 0;
                    getView().setVisible(!sameOrg, sign);
                    BasedataEdit control = this.getControl(sign);
                    control.setCaption(new LocaleString(entry.getValue().getDimensionName() + "："));
                    // With isChange the value goes through
                    // TmcViewInputHelper.setValWithoutPropChgEvt; otherwise the model setter is
                    // used, which fires propertyChanged and so reloads the report.
                    if (isChange) {
                        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),sign, id);
                    } else {
                        this.getView().getModel().setValue(sign, id);
                    }
                    // Each value fills at most one control, the first in HashMap iteration order
                    // whose scope contains it.
                    break;
                }
            }
        }
        getView().getPageCache().put("page_dim_mapping_cache",FpmSerializeUtil.serialize(mapper));
        getView().getPageCache().put("system_id_cache",reportTemplate.getSystemId().toString());
    }

    /**
     * Re-applies the bill-status toolbar rules.
     */
    public void refreshPageControl() {
        btnRule();
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // The controller's held state is released together with the page.
        this.getOrCreateReportController().release();
    }

    /**
     * Sets toolbar buttons from the bill status read from the database, not from the model. Pages
     * opened with pageType view are left untouched. Save is hidden first and shown again only for
     * saved bills; submitted and audited bills also lock Sheet1, and any other status keeps just
     * the hidden save button.
     */
    private void btnRule() {
        SpreadCommandInvoker spreadCommandInvoker = this.getSpreadCommandInvoker();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String pageType = (String)formShowParameter.getCustomParam("pageType");
        if ("view".equals(pageType)) {
            return;
        }

        Long billId = Long.valueOf(this.getModel().getValue("reportid").toString());
        DynamicObject reportDy = TmcDataServiceHelper.loadSingle( "fpm_report", String.join(",", ReportProp.getBillHeadProp()), new QFilter[]{new QFilter("id", QCP.equals, billId)});
        String billStatus = reportDy.getString("billstatus");
        this.getView().setVisible(false, "save");
        if (BillStatusEnum.SAVE.getValue().equals(billStatus)) {
            this.getView().setEnable(Boolean.valueOf(true), "submit");
            this.getView().setEnable(Boolean.valueOf(false), "audit");
            this.getView().setVisible(false, "audit", "unaudit", "unsubmit");
            this.getView().setVisible(true, "submit", "save", "smartplangetval","importdata","exporttpl");
            DynamicObject templateDo = reportDy.getDynamicObject("templatebak");
            String templateType = templateDo.getString("templatetype");
            // Data verify is shown for fixed templates only.
            if(EmptyUtil.isNoEmpty(templateType) && templateType.equals(TemplateTypeEnum.FIXED.getValue())){
                this.getView().setVisible(true, "dataverify");
            }
        } else if (BillStatusEnum.SUBMIT.getValue().equals(billStatus)) {
            new LockSheetCmdChain(spreadCommandInvoker, Collections.singletonList("Sheet1"),true).execCommand();
            this.getView().setEnable(Boolean.valueOf(false), "submit", "unaudit");
            this.getView().setEnable(Boolean.valueOf(true), "audit", "unsubmit");
            this.getView().setVisible(true, "audit", "submit", "unsubmit");
            this.getView().setVisible(false, "unaudit", "save", "smartplangetval","importdata","exporttpl","dataverify");
        } else if (BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
            new LockSheetCmdChain(spreadCommandInvoker, Collections.singletonList("Sheet1"),true).execCommand();
            this.getView().setEnable(Boolean.valueOf(false), "audit", "submit", "unsubmit");
            this.getView().setEnable(Boolean.valueOf(true), "unaudit");
            this.getView().setVisible(true, "audit", "unaudit");
            this.getView().setVisible(false, "submit", "unsubmit", "save", "smartplangetval","importdata","exporttpl","dataverify");
        }

    }

    /**
     * 为下拉/F7单元格提供候选数据
     * @param args
     */
    public void spreadF7LookUpData(LookUpDataArgs args) {
        // A fresh data source is read here instead of the cached field. F7 cells get up to twenty
        // rows of id, number and name from queryBaseDataInfo; drop-down and multi-type cells turn
        // each map entry into value, value, key; other cell types send null data. The result goes
        // to the client with the row and column.
        CellDataSource dataSource = new CellDataSource(new FpmPageCacheService(this.getPageId()));
        CacheCell cell = dataSource.getCell(args.getR(), args.getC());
        if (cell == null)
            return;
        CellTypeEnum cellType = cell.getCellType();
        List<Object> params = null;
        if(cellType == CellTypeEnum.F7WIDGET){
            Object billSign = cell.getWidgetValue();
            // An F7 cell without an entity name gets no lookup data at all.
            if (billSign == null || billSign.toString().isEmpty()) {
                return;
            }
            params = queryBaseDataInfo(billSign, args);
        }else if(cellType == CellTypeEnum.DOWNBOXWIDGET || cellType == CellTypeEnum.MUTITYPEWIDGET){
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

        Map<String, Object> f7Params = new HashMap<>();
        f7Params.put("data", params);
        f7Params.put("r", args.getR());
        f7Params.put("c", args.getC());
        IClientViewProxy iClientViewProxy = this.getView().getService(IClientViewProxy.class);
        iClientViewProxy.invokeControlMethod(getSpreadKey(), "setLookupData", new Object[] { f7Params });
    }

    /**
     * Bank category and business partner keep the default name and number fields; every other
     * entity takes them from its basedata metadata, and if either is empty the result is an empty
     * list. The controller's filters for the cell and the trimmed search text are applied,
     * supplier, user, org and customer are further limited to enabled and audited rows, and at
     * most twenty rows are returned.
     */
    private List<Object> queryBaseDataInfo(Object billSign, LookUpDataArgs args) {
        List<Object> result = new ArrayList<>(20);
        String nameProperty = "name";
        String numberProperty = "number";
        if (!Arrays.asList(new Object[] {DetailDimType.BANK_CATE.getExtVal(), DetailDimType.BUSINESS_PARTNER.getExtVal()}).contains(billSign)) {
            BasedataEntityType basedataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(billSign.toString());
            nameProperty = basedataEntityType.getNameProperty();
            numberProperty = basedataEntityType.getNumberProperty();
        }

        if (!StringUtils.isEmpty(nameProperty) && !StringUtils.isEmpty(numberProperty)){
            // getF7Filter is reached through the concrete ReportManageController type, so the
            // controller must be that class.
            List<QFilter> f7Filters = ((ReportManageController)getOrCreateReportController()).getF7Filter(args.getR(), args.getC(), args.getValue().trim());
            if(Arrays.asList("bd_supplier","bos_user","bos_org","bd_customer").contains((String) billSign)){
                f7Filters.add(new QFilter("enable", "=", "1"));
                f7Filters.add(new QFilter("status", "=", BillStatusEnum.AUDIT.getValue()));
            }

            DynamicObjectCollection elements = QueryServiceHelper.query(billSign.toString(), String.join(",", "id",nameProperty,numberProperty), f7Filters.toArray(new QFilter[0]), "",20);
            for (DynamicObject element : elements) {
                List<Object> param = new ArrayList<>(3);
                param.add(element.getString("id"));
                param.add(element.getString(numberProperty));
                param.add(element.getString(nameProperty));
                result.add(param);
            }
            return result;
        }
        return result;
    }

    /**
     * 对基础资料点击弹窗（一般基础资料根据单号查询，银行和业务伙伴按名称查询）
     *
     * @param row
     * @param col
     */
    public void spreadF7Click(int row, int col) {
        // Opens a list F7 for the entity named by the cell's widget value with the controller's
        // filters for that cell. An entity without a name or number property gets the filter 1 !=
        // 1, which matches no row, and supplier, user, org and customer lists are limited to
        // enabled audited rows. The cell position is cached after the form is shown and read back
        // by updateCellValue when the list closes.
        CellDataSource dataSource = new CellDataSource(new FpmPageCacheService(this.getPageId()));
        CacheCell cell = dataSource.getCell(row, col);
        if (cell == null) {
            return;
        }
        String billSign = Optional.ofNullable(cell.getWidgetValue()).map(o -> o.toString()).orElseGet(() -> null);
        if (EmptyUtil.isEmpty(billSign)) {
            return;
        }
        ListShowParameter spreadJSF7ListForm = ShowFormHelper.createShowListForm(billSign, false);
        CloseCallBack callBack = new CloseCallBack(this, "spreadjs_f7winclose_callback");
        spreadJSF7ListForm.setCloseCallBack(callBack);
        List<QFilter> filters = spreadJSF7ListForm.getListFilterParameter().getQFilters();
        List<QFilter> f7Filters = ((ReportManageController) getOrCreateReportController()).getF7Filter(row, col, null);
        if (!Arrays.asList(new Object[]{DetailDimType.BANK_CATE.getExtVal(), DetailDimType.BUSINESS_PARTNER.getExtVal()}).contains(billSign)) {
            BasedataEntityType basedataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(billSign);
            String nameProperty = basedataEntityType.getNameProperty();
            String numberProperty = basedataEntityType.getNumberProperty();
            if (StringUtils.isEmpty(nameProperty) || StringUtils.isEmpty(numberProperty)) {
                f7Filters.add(new QFilter("1", "!=", 1));
            }
        }

        if(Arrays.asList("bd_supplier","bos_user","bos_org","bd_customer").contains(billSign)){
            f7Filters.add(new QFilter("enable", "=", "1"));
            f7Filters.add(new QFilter("status", "=", BillStatusEnum.AUDIT.getValue()));
        }

        filters.addAll(f7Filters);
        this.getView().showForm(spreadJSF7ListForm);
        Cell finalCell = new Cell();
        finalCell.setRow(row);
        finalCell.setCol(col);
        getPageCache().put("cell_pagecache", FpmSerializeUtil.serialize(finalCell));
    }


    /**
     * Writes an item picked from the inline lookup into the cell; empty name and number together
     * are ignored. The id is stored unless it parses to 0, in which case the number is stored, so
     * an item with id 0 and number B01 stores B01 while displaying its name.
     */
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        if (EmptyUtil.isEmpty(arg.getName()) && EmptyUtil.isEmpty(arg.getNumber())) {
            return;
        }
        Cell cell = new Cell();
        cell.setRowAndCol( arg.getR(), arg.getC());
        cell.setDisplayValue(arg.getName());
        Object value = arg.getId();
        value = !Long.valueOf(value.toString()).equals(0L) ? value : arg.getNumber() ;
        cell.setNewValue(value);
        cell.setValue(value);
        getOrCreateReportController().updateReportData(Collections.singletonList(cell));
        ISpreadCommand spreadCommand = new UpdateCellInfoGenerator(false,true,0,0,false).generatorChain(this.getSpreadCommandInvoker(), Collections.singletonList(cell));
        spreadCommand.execCommand();
    }

    /**
     * Lazily creates the manage controller with this plugin as its view; every controller call in
     * this class goes through this accessor.
     */
    protected IReportManageController getOrCreateReportController() {
        if(null == controller) {
            controller = new ReportManageController(this);
        }
        return controller;
    }

    /**
     * Lazily creates the verify controller with this plugin as its view.
     */
    protected IReportVerifyController getReportVerifyController() {
        if(null == verifyController) {
            verifyController = new ReportVerifyControllerImpl(this);
        }
        return verifyController;
    }

    /**
     * 初始化页面基础信息
     * @param reportId
     */
    private DynamicObject initBaseInfo(Long reportId){
        // Copies head fields of the stored report into the model and returns the loaded report,
        // which the caller uses for its template. reportid is stored as a string, which is why
        // later readers parse it with Long.valueOf. Creator and currency range are set only when
        // present, a from-parent amount unit on the template copy is replaced by the parent
        // template's unit, and reporttype is 0 for main tables and 1 otherwise.
        IDataModel dataModel = this.getView().getModel();
        dataModel.setValue("reportid",String.valueOf(reportId));
        // 获取报表基础属性
        DynamicObject reportDy = TmcDataServiceHelper.loadSingle("fpm_report", new StringBuilder().append(String.join(",", ReportProp.getBillHeadProp()))
                .append(",").append("template")
                .append(",").append("returncomments")
                .append(",").append("company").toString(), new QFilter[]{new QFilter("id", QCP.equals, reportId)});

        //退回意见初始化
        dataModel.setValue("returncomments",reportDy.getString("returncomments"));
        // 体系
        dataModel.setValue("bodysys", reportDy.getDynamicObject("bodysys"));
        // 组织
        dataModel.setValue("reportorg", reportDy.getDynamicObject("reportorg"));
        // 期间
        dataModel.setValue("reportperiod", reportDy.getDynamicObject("reportperiod"));
        // 单据名称
        dataModel.setValue("name", reportDy.getString("name"));
        // 创建人
        Object informant = reportDy.get("informant");
        if (informant != null) {
            dataModel.setValue("creator", reportDy.get("informant"));
        }
        // 设置币别范围
        DynamicObjectCollection curMemberCol = reportDy.getDynamicObjectCollection("currencyrange");
        if (curMemberCol != null && curMemberCol.size() != 0) {
            dataModel.setValue("currencyrange", curMemberCol);
        }
        //申请主体
        dataModel.setValue("company", reportDy.getDynamicObject("company"));
        //金额单位
        DynamicObject templateDy = reportDy.getDynamicObject("templatebak");
        String amtUnit = templateDy.getString("amountunit");
        dataModel.setValue("amtunits", amtUnit);
        if (AmountUnitEnum.FROMPARENT.getValue().equals(amtUnit)) {
            DynamicObject parentTemplate = reportDy.getDynamicObject("parenttemplate");
            dataModel.setValue("amtunits", parentTemplate.getString("amountunit"));
        }
        boolean isMainTable = templateDy.getBoolean("ismaintable");
        // The link-search-child button is visible only for main-table templates.
        this.getView().setVisible(isMainTable,"linksearchchild");
        String reportType = isMainTable ? "0" : "1";
        dataModel.setValue("reporttype", reportType);
        dataModel.setValue("billstatus", reportDy.get("billstatus"));
        // billstatus and planstatus written here are read back by afterCreateNewData for menus and
        // the status bar.
        dataModel.setValue("planstatus", reportDy.get("planstatus"));
        return reportDy;
    }

    /**
     * Shows editing buttons for pageType write and hides them, with attachments, for any other
     * value including none; the smart version also hides link query.
     */
    private void permissionContr(){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String pageType = (String)formShowParameter.getCustomParam("pageType");
        if ("write".equals(pageType)) {
            this.getView().setVisible(true,"save","submit","audit","moreaction","smartplangetval");
        } else {
            this.getView().setVisible(false, "save", "submit", "audit","moreaction","smartplangetval","addattach");
            Object isSmartVersionObj = this.getView().getFormShowParameter().getCustomParam("ISSMARTVER");
            final boolean isSmartVersion = isSmartVersionObj != null && (Boolean)isSmartVersionObj;
            if(isSmartVersion){
                this.getView().setVisible(false, "linkquery","addattach");
            }
        }
    }

    /**
     * Returns the report org id followed by the members chosen in pagedim1 and pagedim2, skipping
     * empty ones, so a page with only pagedim1 set yields org, pagedim1.
     */
    private List<Long> getPageDimMemberIds(){
        List<Long> pageDimMemberIds = new ArrayList<>(2);
        Long reportOrgId = this.getView().getModel().getDataEntity(true).getLong("reportorg.id");
        pageDimMemberIds.add(reportOrgId);
        Long pageDimId1 = Optional.ofNullable((DynamicObject)this.getView().getModel().getValue("pagedim1"))
                .map(num -> Long.valueOf(num.getPkValue().toString())).orElseGet(() -> null);
        if(pageDimId1 != null){
            pageDimMemberIds.add(pageDimId1);
        }
        Long pageDimId2 = Optional.ofNullable((DynamicObject)this.getView().getModel().getValue("pagedim2"))
                .map(num -> Long.valueOf(num.getPkValue().toString())).orElseGet(() -> null);
        if(pageDimId2 != null){
            pageDimMemberIds.add(pageDimId2);
        }

        return pageDimMemberIds;
    }

    /**
     * Creates the data source once per plugin instance and reuses it afterwards.
     */
    private CellDataSource getCellDS() {
        cellDS = cellDS == null ? new CellDataSource(new FpmPageCacheService(getPageId())) : cellDS;
        return cellDS;
    }

    /**
     * 单据操作后刷新创建人字段
     * @param opName
     */
    private void afterOpRefreshField(String opName){
        // Reloads the full stored report and copies its informant into creator; a missing reportid
        // becomes 0 and returns early.
        IDataModel dataModel = this.getView().getModel();
        //reportid
        Long reportId = Optional.ofNullable(this.getView().getModel().getValue("reportid"))
                .map(o -> Long.valueOf(o.toString()))
                .orElseGet(() -> 0L);

        if (reportId.compareTo(0L) == 0) {
            return;
        }

        // 获取报表记录
        DynamicObject reportDy = TmcDataServiceHelper.loadSingle(reportId, EntityMetadataCache.getDataEntityType( "fpm_report"));
        // 设置创建人
        Object informant = reportDy.get("informant");
        if (informant != null) {
            dataModel.setValue("creator",  reportDy.get("informant"));
        }

    }

    /**
     * Cancels link-search-child with a tip when getSubReport returns null or no rows.
     */
    private void checkHaveChild(BeforeDoOperationEventArgs args){
        Long reportId = Long.valueOf(this.getModel().getValue("reportid").toString());
        // 父报表
        DynamicObject reportMain = TmcDataServiceHelper.loadSingle(reportId, EntityMetadataCache.getDataEntityType("fpm_report"));
        DynamicObject[] ids = getSubReport(reportMain);
        if(Objects.isNull(ids) || ids.length == 0){
            this.getView().showTipNotification(ResManager.loadKDString("没有关联数据", "ReportPlanPlugin_25", "tmc-fpm-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * Finds child reports for the same org and the earliest period of this report: period ids from
     * periodlist are narrowed to period members of the report's system, reloaded with their dates
     * and sorted by startdate. Child reports are those whose parent template id equals the
     * template copy's templateid, so a three-month period list yields reports of the first month.
     * Null comes back when system, template copy, org member or any period is missing.
     */
    private DynamicObject[] getSubReport(DynamicObject reportMain){
        DynamicObject bodySysDy = reportMain.getDynamicObject("bodysys");
        DynamicObject templateDy = reportMain.getDynamicObject("templatebak");
        if(Objects.isNull(bodySysDy) || Objects.isNull(templateDy)){
            return null;
        }
        // 获取当前组织
        Long reportOrgId = reportMain.getLong("reportorg.id");

        DynamicObject reportOrg = TmcDataServiceHelper.loadSingle(reportOrgId, MetadataServiceHelper.getDataEntityType("fpm_member"));
        if(Objects.isNull(reportOrg)){
            return null;
        }

        // 获取所有的期间
        DynamicObjectCollection periodObjColl = reportMain.getDynamicObjectCollection("periodlist");
        List<Object> periodObjArr = periodObjColl.stream().map(item -> item.get("fbasedataid.id")).collect(Collectors.toList());

        DynamicObject[] periodMemberIdArr = TmcDataServiceHelper.load(DimsionEnums.PERIOD.getMetadata(), "id",
                new QFilter[]{new QFilter("id", "in", periodObjArr),
                        new QFilter("dimtype", "=", DimsionEnums.PERIOD.getNumber()),
                        new QFilter("bodysystem", "=", bodySysDy.getPkValue())});

        Object[] memIdArr = Arrays.stream(periodMemberIdArr).map(DataEntityBase::getPkValue).toArray();
        DynamicObject[] periodMemberArr = TmcDataServiceHelper.load(memIdArr, EntityMetadataCache.getDataEntityType(DimsionEnums.PERIOD.getMetadata()));
        Optional<DynamicObject> optional = Arrays.stream(periodMemberArr).sorted(Comparator.comparing(ReportPlanPlugin::getPeriodCompareDate)).findFirst();
        if(!optional.isPresent()){
            return null;
        }

        DynamicObject periodDy = optional.get();

        DynamicObject[] ids = TmcDataServiceHelper.load("fpm_report", "id",
                new QFilter[] { new QFilter("parenttemplate.id", "=", Long.valueOf(templateDy.getLong("templateid"))), new QFilter("reportperiod", "=", periodDy.getPkValue())
                        ,new QFilter("reportorg", "=", reportOrg.getPkValue()) });

        return ids;
    }

    /**
     * Opens the sub report link form with the ids from getSubReport, in a new main tab when the
     * app is fpm and as a modal otherwise, using the current form's app id when it has one. An
     * empty result opens nothing.
     */
    private void showListOrOpenChild(){
        Long reportId = Long.valueOf(this.getModel().getValue("reportid").toString());
        // 父报表
        DynamicObject reportMain = TmcDataServiceHelper.loadSingle(reportId, EntityMetadataCache.getDataEntityType("fpm_report"));
        DynamicObject[] ids = getSubReport(reportMain);
        if(Objects.isNull(ids) || ids.length == 0){
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        String appId = "fpm";
        FormShowParameter currentFormParameter = this.getView().getFormShowParameter();
        if (Objects.nonNull(currentFormParameter) && !StringUtils.isEmpty(currentFormParameter.getAppId())){
            appId =  currentFormParameter.getAppId();
        }

        showParameter.setAppId(appId);
        showParameter.getCustomParams().put("checkRightAppId", appId);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(StringUtils.equalsIgnoreCase("fpm", appId) ? ShowType.MainNewTabPage : ShowType.Modal);
        showParameter.setFormId("fpm_linksubreport");
        //标记
        showParameter.setCustomParam("param_from_link_search_child", Boolean.TRUE);
        //父单据编号
        showParameter.setCustomParam("FORM_ENTITY_NAME", "fpm_reportplan");
        //子单据编号
        showParameter.setCustomParam("SEARCH_ENTITY_NAME", "fpm_report");
        showParameter.setCustomParam("ENTITY_IDS", Arrays.stream(ids).map(DataEntityBase::getPkValue).collect(Collectors.toList()));
        showParameter.setCustomParam("LIST_ENTITY_NAME", "fpm_report");
        showParameter.setCustomParam("LIST_FORM_ID", "bos_treelist");
        showParameter.setCustomParam("LINK_SEARCH_SUB_PARAM", LinkSearchSubTypeEnum.LINK_SEARCH_SUB_REPORT.getType().getName());
        showParameter.setCustomParam("param_from_link_search_child", Boolean.TRUE);

        String caption = ResManager.loadKDString("单据(%s)联查子表", "ReportPlanPlugin_10", "tmc-fpm-formplugin", reportMain.getString("billno"));
        showParameter.setCaption(caption);
        this.getView().showForm(showParameter);
    }

    /**
     * Sort key for getSubReport; an earlier startdate sorts first.
     */
    private static Date getPeriodCompareDate(DynamicObject dynamicObject) {
        return dynamicObject.getDate("startdate");
    }

    /**
     * Pages opened with param_from_link_search_child true have editing, attachment and more-action
     * buttons hidden; called again after unsubmit, refresh and unaudit.
     */
    private void visibaleForFromLinkChild(){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Boolean fromLinkSearchChild = (Boolean) formShowParameter.getCustomParam("param_from_link_search_child");
        if (Objects.nonNull(fromLinkSearchChild) && fromLinkSearchChild){
            this.getView().setVisible(Boolean.FALSE, "save","submit","audit","addattach","moreaction","smartplangetval");
        }
    }

    /**
     * Hides save, submit, audit and the automatic-value button for view pages; the page cache flag
     * keeps this in force on later calls.
     */
    private void checkIfFromView(){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String customParam = (String) formShowParameter.getCustomParam("pageType");
        if (Objects.equals(customParam,"view")) {
            this.getView().getPageCache().put(FORM_VIEW,"Y");
        }

        if (Objects.equals(this.getView().getPageCache().get(FORM_VIEW),"Y")) {
            this.getView().setVisible(Boolean.FALSE, "save","submit","audit","smartplangetval");
        }
    }

    /**
     * 填充变更记录分录
     */
    private void fillChangeRecord(){
        // Lists the plan adjustment bills whose originalreportids text contains this report id,
        // using a like pattern around it, and replaces the changeentry rows with their number,
        // creator, modify time and reason; an empty reason is shown as a dash.
        FormShowParameter sp = this.getView().getFormShowParameter();
        // 获取当前报表
        Long reportId = (Long) sp.getCustomParam("report_id");

        // 获取关联的调整记录
        DynamicObject[] changeRecordArr = TmcDataServiceHelper.load("fpm_reportplan_adjust",
                "id,billno,adjustreason,creator,modifytime",
                new QFilter[] { new QFilter("originalreportids", "like", "%" + reportId + "%") });
        this.getModel().deleteEntryData("changeentry");
        for (int i = 0; i < changeRecordArr.length; i++) {
            DynamicObject changeRecord = changeRecordArr[i];
            int newEntryRow = this.getModel().createNewEntryRow("changeentry");
            this.getModel().setValue("changeid", changeRecord.getLong("id") , newEntryRow);
            this.getModel().setValue("changeno", changeRecord.get("billno") , newEntryRow);
            this.getModel().setValue("changecreator", changeRecord.get("creator") , newEntryRow);
            this.getModel().setValue("changecreatdate", changeRecord.get("modifytime") , newEntryRow);
            this.getModel().setValue("changereason", StringUtils.isEmpty(changeRecord.getString("adjustreason")) ? "-" : changeRecord.get("adjustreason") , newEntryRow);
        }
        this.getView().updateView("changeentry");
    }

    /**
     * Opens the bill behind a clicked number by reading the id column of the same row; adjustment
     * and bias analysis bills open in edit mode in a new main tab, and an empty id does nothing.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        String fieldName = hyperLinkClickEvent.getFieldName();
        switch (fieldName) {
            case "changeno":
                // 变更编号id
                Object changeId = this.getModel().getValue("changeid", rowIndex);
                if (!kd.bos.orm.util.StringUtils.isEmpty(changeId)) {
                    // 打开已保存单据的window窗口
                    BillShowParameter billShowParameter = new BillShowParameter();
                    billShowParameter.setPkId(changeId);
                    billShowParameter.setFormId("fpm_reportplan_adjust");
                    billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    billShowParameter.setStatus(OperationStatus.EDIT);
                    this.getView().showForm(billShowParameter);
                }
                break;
            case "execbiasanalysno1":
                // 本期执行偏差分析单id
                Object thisExecBiasId = this.getModel().getValue("execbiasanalysid1", rowIndex);
                if(thisExecBiasId != null){
                    BillShowParameter parameter = new BillShowParameter();
                    parameter.setStatus(OperationStatus.EDIT);
                    parameter.setFormId("fpm_execbiasanalys");
                    parameter.setPkId(thisExecBiasId);
                    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(parameter);
                }
                break;
            case "execbiasanalysno":
                // 上期执行偏差分析单id
                Object lastExecBiasId = this.getModel().getValue("execbiasanalysid", rowIndex);
                if(lastExecBiasId != null){
                    BillShowParameter parameter = new BillShowParameter();
                    parameter.setStatus(OperationStatus.EDIT);
                    parameter.setFormId("fpm_execbiasanalys");
                    parameter.setPkId(lastExecBiasId);
                    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(parameter);
                }
                break;
            default:
                // do nothing

                break;
        }

    }

    /**
     * Hides all filter controls and the query button, then, unless the template is detail, shows
     * one control per filter dimension in level order, column dimensions taking filter_col_01
     * upward and row dimensions filter_row_01 upward; dimensions at other locations are skipped.
     * Each shown control gets the dimension name as caption and an F7 filter limited to the
     * system, dimension type and member scope.
     */
    private void filterControlInit(){
        this.getView().setVisible(false, "filter_col_01", "filter_col_02", "filter_col_03", "filter_row_01", "filter_row_02","queryreport");
        String managerJson = getView().getPageCache().get("reportdatamanager_cache");
        ReportDataManagerV2 reportDataManager = FpmSerializeUtil.deserialize(managerJson, ReportDataManagerV2.class);
        ReportTemplate reportTemplate = reportDataManager.getReportTemplate();
        if (reportTemplate.getTemplateType() == TemplateType.DETAIL) {
            return;
        }
        Long systemId = reportTemplate.getSystemId();
        List<TemplateDim> filterDimList = reportTemplate.getAllTemplateDim().stream()
                .sorted(Comparator.comparingInt(TemplateDim::getLevel)).collect(Collectors.toList())
                ;
        int colFilterIndex = 1;
        int rowFilterIndex = 1;
        for (TemplateDim templateDim : filterDimList) {
            if (!templateDim.isFilterDim()) {
                continue;
            }
            String controlKey = "";
            if (templateDim.getLocation() == DimLocation.COL) {
                controlKey = String.format("filter_col_0%s", colFilterIndex++);
            } else if (templateDim.getLocation() == DimLocation.ROW) {
                controlKey = String.format("filter_row_0%s", rowFilterIndex++);
            } else {
                continue;
            }
            this.getView().setVisible(true, controlKey);
            this.getView().setVisible(true, "queryreport");

            BasedataEdit filterDim = this.getControl(controlKey);

            filterDim.setCaption(new LocaleString(templateDim.getDimensionName() + "："));

            filterDim.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                // 公共基础数据成员范围过滤
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                QFilter filter = new QFilter("bodysystem", QCP.equals, systemId);
                filter.and("dimtype", QCP.equals, templateDim.getDimType().getNumber());
                // 期间需要去取子节点
                if (templateDim.getDimType() == DimensionType.PERIOD) {
                    DynamicObjectCollection query = QueryServiceHelper.query("fpm_member",
                            "id",
                            new QFilter[]{new QFilter("parent", "in", templateDim.getMemberScope())});
                    List<Long> idList = query.stream().map(item -> item.getLong("id"))
                            .collect(Collectors.toList());
                    // For period dimensions the children of the scope members are offered, so a
                    // scope holding one year member lists that year's child periods; when none
                    // have children the scope itself is used.
                    if (CollectionUtils.isEmpty(idList)) {
                        filter.and("id", QCP.in, templateDim.getMemberScope());
                    } else {
                        filter.and("id", QCP.in, idList);
                    }
                } else {
                    filter.and("id", QCP.in, templateDim.getMemberScope());
                }
                showParameter.getListFilterParameter().setFilter(filter);
                showParameter.setShowTitle(false);
                showParameter.setCaption(String.format(ResManager.loadKDString("%s成员", "DimensionManagerList_3",
                        "tmc-fpm-formplugin", new Object[0]), templateDim.getDimensionName()));
            });
        }
    }

    /**
     * Applies the filter panel to non-detail sheets: first shows again the rows and columns hidden
     * last time, then hides the columns and rows whose dimension member is not among the chosen
     * filter values, and stores the new hidden lists. When nothing is chosen nothing is hidden and
     * the stored lists stay as they were.
     */
    private void rowAndColVisible(){
        String managerJson = getView().getPageCache().get("reportdatamanager_cache");
        ReportDataManagerV2 reportDataManager = FpmSerializeUtil.deserialize(managerJson, ReportDataManagerV2.class);
        ReportTemplate reportTemplate = reportDataManager.getReportTemplate();
        if (reportTemplate.getTemplateType() == TemplateType.DETAIL) {
            return;
        }
        CacheCellMeta meta = this.getCellDataSource().getMeta();
        List<ReportCalcVal> currColDimValList = meta.getColDimTree().getRoot().getAllChildren().stream().map(ReportCalcValTreeNode::getCalcVal)
                .collect(Collectors.toList());
        List<ReportCalcVal> currRowDimValList = meta.getRowDimTree().getRoot().getAllChildren().stream().map(ReportCalcValTreeNode::getCalcVal)
                .collect(Collectors.toList());
        // 获取模板列维度
        List<TemplateDim> colDimList = reportTemplate.getColDimList().stream()
                .filter(item -> !item.isViDim())
                .sorted(Comparator.comparingInt(TemplateDim::getLevel)).collect(Collectors.toList())
                ;

        // 获取模板行维度
        List<TemplateDim> rowDimList = reportTemplate.getRowDimList().stream()
                .filter(item -> !item.isViDim())
                .sorted(Comparator.comparingInt(TemplateDim::getLevel)).collect(Collectors.toList());

        // Filter values are multi-select collections whose fbasedataid.id entries are member ids;
        // the three column filters are compared with the first three non-VI column dimensions by
        // level and the two row filters with the first two row dimensions.
        DynamicObjectCollection firstColIdList = this.getModel().getDataEntity(true).getDynamicObjectCollection("filter_col_01");
        DynamicObjectCollection secondColIdList = this.getModel().getDataEntity(true).getDynamicObjectCollection("filter_col_02");
        DynamicObjectCollection secondColIdListTree = this.getModel().getDataEntity(true).getDynamicObjectCollection("filter_col_03");

        DynamicObjectCollection firstRowIdList = this.getModel().getDataEntity(true).getDynamicObjectCollection("filter_row_01");
        DynamicObjectCollection secondRowIdList = this.getModel().getDataEntity(true).getDynamicObjectCollection("filter_row_02");

        List<Integer> needHideColList = new ArrayList<>(16);
        List<Integer> needHideRowList = new ArrayList<>(16);
        if (!CollectionUtils.isEmpty(firstColIdList) || !CollectionUtils.isEmpty(secondColIdList) || !CollectionUtils.isEmpty(secondColIdListTree)) {
            // 第一项过滤
            // 列树的第一层节点行全不隐藏
            Integer oneMaxRow = currColDimValList.stream()
                    .filter(item -> colDimList.get(0).getDimensionId().equals(item.getDimensionId()))
                    .map(ReportCalcVal::getRow)
                    .max(Integer::compareTo).get();
            // For each column dimension only the deepest header row carrying it is tested; if the
            // first dimension appears on header rows 0 and 1, only row 1 cells are hidden by the
            // first filter. A dimension the template lacks gives row 0.
            Optional<Integer> max = colDimList.size() == 1 ? Optional.empty() : currColDimValList.stream()
                    .filter(item -> colDimList.get(1).getDimensionId().equals(item.getDimensionId()))
                    .map(ReportCalcVal::getRow)
                    .max(Integer::compareTo);
            // 列树的第二层也根据第二项过滤隐藏
            Integer twoMaxRow = max.isPresent() ? max.get() : 0;
            Optional<Integer> maxThree = colDimList.size() < 3 ? Optional.empty() : currColDimValList.stream()
                    .filter(item -> colDimList.get(2).getDimensionId().equals(item.getDimensionId()))
                    .map(ReportCalcVal::getRow)
                    .max(Integer::compareTo);
            Integer threeMaxRow = maxThree.isPresent() ? maxThree.get() : 0;
            List<Long> firstColDimIdList = firstColIdList.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toList());
            List<Long> secondColDimIdList = secondColIdList.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toList());
            List<Long> secondColDimIdListTree = secondColIdListTree.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toList());
            // Reference cells are never hidden; a header cell is hidden when its filter has
            // values, its own value is not among them, and it sits on that dimension's deepest
            // row.
            List<ReportCalcVal> needHideList = currColDimValList.stream().filter(item -> !item.isReferenceCell())
                    .filter(item -> (item.getValue() != null && ((!CollectionUtils.isEmpty(firstColDimIdList) && !firstColDimIdList.contains(item.getValue())
                            && oneMaxRow.intValue() == item.getRow() && colDimList.get(0).getDimensionId().equals(item.getDimensionId())) ||
                            (!CollectionUtils.isEmpty(secondColDimIdList) && !secondColDimIdList.contains(item.getValue())
                                    && twoMaxRow.intValue() == item.getRow() && colDimList.get(1).getDimensionId().equals(item.getDimensionId())))) ||
                            (!CollectionUtils.isEmpty(secondColDimIdListTree) && !secondColDimIdListTree.contains(item.getValue())
                                    && threeMaxRow.intValue() == item.getRow() && colDimList.get(2).getDimensionId().equals(item.getDimensionId()))
                    ).collect(Collectors.toList());
            // A hidden header covers colSpan columns, so a member at column 4 with colSpan 3 hides
            // columns 4, 5 and 6.
            Set<Integer> needHideColSet = new HashSet<>(16);
            for (ReportCalcVal reportCalcVal : needHideList) {
                needHideColSet.add(reportCalcVal.getCol());
                for (int i = 1; i < reportCalcVal.getColSpan(); i++) {
                    needHideColSet.add(reportCalcVal.getCol() + i);
                }
            }

            needHideColList = new ArrayList<>(needHideColSet);
        }
        if (!CollectionUtils.isEmpty(firstRowIdList) || !CollectionUtils.isEmpty(secondRowIdList)) {
            List<Long> firstRowDimIdList = firstRowIdList.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toList());
            List<Long> secondRowDimIdList = secondRowIdList.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toList());

            // Row members are tested on every row for the first two row dimensions, without the
            // deepest-row limit used for columns.
            List<ReportCalcVal> needHideList = currRowDimValList.stream().filter(item -> item.getValue() != null)
                    .filter(item -> (!CollectionUtils.isEmpty(firstRowDimIdList) && !firstRowDimIdList.contains(item.getValue())
                            && rowDimList.get(0).getDimensionId().equals(item.getDimensionId())) ||
                            (!CollectionUtils.isEmpty(secondRowDimIdList) && !secondRowDimIdList.contains(item.getValue())
                                    && rowDimList.get(1).getDimensionId().equals(item.getDimensionId()))
                    ).collect(Collectors.toList());

            // Row spans expand the same way: row 10 with rowSpan 2 hides rows 10 and 11.
            Set<Integer> needHidRowSet = new HashSet<>(16);
            for (ReportCalcVal reportCalcVal : needHideList) {
                needHidRowSet.add(reportCalcVal.getRow());
                for (int i = 1; i < reportCalcVal.getRowSpan(); i++) {
                    needHidRowSet.add(reportCalcVal.getRow() + i);
                }
            }
            needHideRowList = new ArrayList<>(needHidRowSet);
        }

        // Lists hidden by the previous call are shown again first, so narrowing or clearing a
        // filter restores them.
        String hideColsStr = this.getPageCache().get("HIDECOLS");
        String hideRowsStr = this.getPageCache().get("HIDEROWS");
        // 全部显示
        if (!StringUtils.isEmpty(hideColsStr) || !StringUtils.isEmpty(hideRowsStr)) {
            List<Integer> colS = new ArrayList<>(16);
            if (!StringUtils.isEmpty(hideColsStr)) {
                colS = JSONArray.parseArray(hideColsStr, Integer.class);
            }
            List<Integer> rowS = new ArrayList<>(16);
            if (!StringUtils.isEmpty(hideRowsStr)) {
                rowS = JSONArray.parseArray(hideRowsStr, Integer.class);
            }
            ISpreadCommand showSpreadCommand = new RowAndColVisibleCmdChain(this.getSpreadCommandInvoker(), rowS, colS, true);
            showSpreadCommand.execCommand();
        }

        // The stored lists are replaced only when something is hidden now.
        if (!CollectionUtils.isEmpty(needHideRowList) || !CollectionUtils.isEmpty(needHideColList)) {
            ISpreadCommand hideSpreadCommand = new RowAndColVisibleCmdChain(this.getSpreadCommandInvoker(), needHideRowList, needHideColList, false);
            hideSpreadCommand.execCommand();
            this.getPageCache().put("HIDECOLS", JSON.toJSONString(needHideColList));
            this.getPageCache().put("HIDEROWS", JSON.toJSONString(needHideRowList));
        }
    }

    /**
     * Page id of this view, which keys the page cache service behind the cell data sources.
     */
    @Override
    public String getPageId() {
        return this.getView().getPageId();
    }

    /**
     * Builds the rule-check request from the stored report, the org and period in the model, the
     * period's report type and the cached data manager JSON; detail templates get null. commit
     * marks whether the check belongs to submit, which dataVerify later reads back from the
     * results.
     */
    private ReportRuleCheckDTO initRuleCheckDTO(Boolean commit) {
        FormShowParameter sp = this.getView().getFormShowParameter();
        Long reportId = (Long)sp.getCustomParam("report_id");
        // 获取报表基础属性
        DynamicObject reportDy = TmcDataServiceHelper.loadSingle("fpm_report", new StringBuilder().append(String.join(",", ReportProp.getBillHeadProp()))
                .append(",").append("template")
                .append(",").append("returncomments")
                .append(",").append("company").toString(), new QFilter[]{new QFilter("id", QCP.equals, reportId)});

        DynamicObject templateDy = reportDy.getDynamicObject("template");
        String templateType = templateDy.getString("templatetype");
        //模板为明细模式 不执行数据校验
        if(EmptyUtil.isNoEmpty(templateType) && templateType.equals(TemplateTypeEnum.DETAIL.getValue())){
            return null;
        }

        DynamicObject reportOrg = (DynamicObject) this.getModel().getValue("reportorg");
        DynamicObject reportPeriod = (DynamicObject)this.getModel().getValue("reportperiod");
        DynamicObject reportType = reportPeriod.getDynamicObject("reporttype");
        ReportRuleCheckDTO checkDTO = new ReportRuleCheckDTO();
        checkDTO.setReportId(reportId);
        checkDTO.setOrgId((Long)reportOrg.getPkValue());
        checkDTO.setOrgName(reportOrg.getString("name"));
        checkDTO.setReportTypeId((Long)reportType.getPkValue());
        checkDTO.setReportPeriodId((Long)reportPeriod.getPkValue());
        checkDTO.setReportPeriodName(reportPeriod.getString("name"));
        checkDTO.setDataSourceType(ReportDataSourceType.REPORT);
        checkDTO.setReportManagerJson(getCache().get("reportdatamanager_cache"));
        checkDTO.setFromCommit(commit);
        return checkDTO;
    }

    /**
     * Shows the result of a data verify operation that was not cancelled: a message is shown as
     * success and ends here; otherwise the interaction context's parameters open the rule check
     * notification as a modal with fromCommit false. No close callback is set, so closing it never
     * submits.
     */
    private void handleDataVerifyNotify(AfterDoOperationEventArgs args){
        OperationResult operationResult = args.getOperationResult();
        if(!StringUtils.isEmpty(operationResult.getMessage())){
            this.showSuccessMessage(operationResult.getMessage());
            return;
        }
        InteractionContext interactionContext = operationResult.getInteractionContext();
        if(null == interactionContext){
            return;
        }
        Map<String, String> customShowParameter = interactionContext.getCustShowParameter();
        if(CollectionUtils.isEmpty(customShowParameter)){
            return;
        }
        //  外部调用
        customShowParameter.put("fromCommit", String.valueOf(false));
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("fpm_reportrulechecknotify");
        parameter.getCustomParams().putAll(customShowParameter);
        this.getView().showForm(parameter);
    }

    /**
     * Opens the same notification form with a dataverify close callback, so closedCallBack hands
     * its result to dataVerify, which may submit.
     */
    public void showVerifyResultDialog(Map<String, String> customShowParameter) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("fpm_reportrulechecknotify");
        parameter.getCustomParams().putAll(customShowParameter);
        parameter.setCloseCallBack(new CloseCallBack(this, "dataverify"));
        this.getView().showForm(parameter);
    }

    /**
     * Sets each field between beginInit and endInit and refreshes it on screen, then restores the
     * dirty flag read beforehand, so these programmatic values do not leave the form marked
     * changed.
     */
    public void refreshFields(Map<String, Object> map){
        boolean isChange = this.getModel().getDataChanged();
        this.getModel().beginInit();
        for(Map.Entry<String,Object> entry : map.entrySet()){
            this.getModel().setValue(entry.getKey(),entry.getValue());
            this.getView().updateView(entry.getKey());
        }
        this.getModel().endInit();
        this.getModel().setDataChanged(isChange);
    }

    /**
     * Opens the execution record report for the selected plan cells once
     * checkSelectedDataBeforeLinkSearch accepts the selection. It passes system, report type, org,
     * period, amount unit and page members, plus the selected members per dimension, worked out by
     * tree walk for fixed templates and by cell values otherwise. The row call runs first; the
     * column call adds containdetailreporttype, and both merge into dimIncludeSumMap on the same
     * parameter.
     */
    public void linkSearchExecRecord(SpreadEvent spreadEvent){
        String managerJson = getView().getPageCache().get("reportdatamanager_cache");
        ReportDataManagerV2 reportDataManager = FpmSerializeUtil.deserialize(managerJson, ReportDataManagerV2.class);
        ReportTemplate reportTemplate = reportDataManager.getReportTemplate();
        // 校验当前选定数据
        if (!this.checkSelectedDataBeforeLinkSearch(reportTemplate.getTemplateType())) {
            return;
        }
        //打开联查执行记录表单
        FormShowParameter formShowParameter = new ReportShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId("fpm_linkexecrecord");

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        formShowParameter.setCustomParam("bodysystem",dataEntity.getDynamicObject("bodysys").getPkValue());
        DynamicObject periodDy = dataEntity.getDynamicObject("reportperiod");
        //报表类型
        formShowParameter.setCustomParam("reporttype",periodDy.getDynamicObject("reporttype").getPkValue());
        //单组织
        formShowParameter.setCustomParam("org",Collections.singletonList(dataEntity.getDynamicObject("reportorg").getPkValue()));
        //单期间
        formShowParameter.setCustomParam("period",Collections.singletonList(periodDy.getPkValue()));
        //金额单位
        formShowParameter.setCustomParam("amountunit",this.getModel().getValue("amtunits"));
        //页面维度成员ids
        formShowParameter.setCustomParam("pageDimMemberIds",this.getPageDimMemberIds());
        List<Map<Long, ReportCalcVal>> selectedRowDimList;
        List<Map<Long, ReportCalcVal>> selectedColDimList;
        // 固定模式
        if (reportTemplate.getTemplateType() == TemplateType.FIXED) {
            selectedRowDimList = getFixTemplateSelectedDim4LinkSearch(this.getCellDS().getMeta(), true, formShowParameter);
            selectedColDimList = getFixTemplateSelectedDim4LinkSearch(this.getCellDS().getMeta(), false, formShowParameter);
        }
        // 明细模式
        else {
            selectedRowDimList = getDetailTempSelectedDim4LinkSearch(this.getCellDS().getMeta(), true, formShowParameter);
            selectedColDimList = getDetailTempSelectedDim4LinkSearch(this.getCellDS().getMeta(), false, formShowParameter);
        }
        formShowParameter.setCustomParam("selectedRowDimList",selectedRowDimList);
        formShowParameter.setCustomParam("selectedColDimList",selectedColDimList);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Shows the collection bills behind the selected cells in the bottom panel. Main-table or
     * fixed reports take source ids from the service by selected dimension combination, and
     * reports that are not initial or use detail templates also add ids stored on the cells, so
     * both sources can contribute and ids may repeat. Empty or no longer existing results give a
     * tip. The list opens inside flexpanelap6, and its close callback hides the panel again.
     */
    public void linkSearchInOutCollect(SpreadEvent spreadEvent){
        // 校验当前选定数据
        if (!this.checkSelectedDataBeforeLinkSearchInOutCollect()) {
            return;
        }
        Long reportId = (Long)this.getView().getFormShowParameter().getCustomParam("report_id");
        DynamicObject reportDy = TmcDataServiceHelper.loadSingle("fpm_report", String.join(",", ReportProp.getBillHeadProp()), new QFilter[]{new QFilter("id", QCP.equals, reportId)});
        DynamicObject templateDy = reportDy.getDynamicObject("templatebak");
        String templateType = templateDy.getString("templatetype");
        TemplateType templateTypeEnum = TemplateType.getByNumber(templateType);
        boolean isMainTable = templateDy.getBoolean("ismaintable");
        boolean initialFlag = reportDy.getBoolean("initflag");
        // Starts as a LinkedList so cell source ids can be appended even when the service branch
        // is skipped.
        List<Long> inOutCollectBillPks = new LinkedList<>();
        // 主表或固定模板按选定维度组合取来源单据
        if (isMainTable || templateTypeEnum == TemplateType.FIXED) {
            inOutCollectBillPks = this.getSourceIdsBySelectedDimCombination(isMainTable,templateTypeEnum);
        }
        // 非初始化操作或明细模板的单据
        if (!initialFlag || templateTypeEnum == TemplateType.DETAIL) {
            inOutCollectBillPks.addAll(this.getSelectedCellSourceIds());
        }
        if (CollectionUtils.isEmpty(inOutCollectBillPks)) {
            this.getView().showTipNotification(ResManager.loadKDString("无关联数据。", "ReportPlanList_19", "tmc-fpm-formplugin"));
            return;
        }

        boolean billExistFlag = TmcDataServiceHelper.exists("fpm_inoutcollect", new QFilter("id", QCP.in, inOutCollectBillPks).toArray());
        if (!billExistFlag) {
            this.getView().showTipNotification(ResManager.loadKDString("对应收支计划池采集单已不存在，请确认。", "ReportPlanList_20", "tmc-fpm-formplugin"));
            return;
        }
        //设置后续采集单联查执行记录需要记录当前的单元格的地址
        this.setReportCellLabel();
        // 设置底部面板，动态加载列表
        this.getView().setVisible(true, "flexpanelap5");
        this.getView().showForm(LinkSearchSubFormHelper.createLinkSearchFormShow(LinkSearchSubFormHelper.LinkSearchFormParam.builder()
                .formId("fpm_inoutcollect")
                .searchFormNumber("fpm_inoutcollect")
                .listFormId("bos_list")
                // 业务id
                .searchIds(new ArrayList<>(inOutCollectBillPks))
                // 业务编码
                .listForm("fpm_inoutcollect")
                .linkSearchSubTypeEnum(LinkSearchSubTypeEnum.LINK_SEARCH_IN_OUT_COLLECT)
                .linkSearch(true)
                .extendFunction(formShowParameter -> {
                    formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
                    formShowParameter.getOpenStyle().setTargetKey("flexpanelap6");
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "closeInOutCollectPanel"));
                    StyleCss styleCss = Optional.ofNullable(formShowParameter.getOpenStyle().getInlineStyleCss())
                            .orElseGet(() -> new StyleCss());
                    //采集单界面高度设置为面板的98%
                    styleCss.setHeight("98%");
                    formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
                    return null;
                })
                .build()));
    }

    /**
     * Opens the import dialog as a modal with an extra import plugin and the single-report import
     * type; its result comes back through importData to handleImportCallBack.
     */
    private void showImportForm(){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("fpm_import");
        //弹出窗口
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setCaption(ResManager.loadKDString("引入数据","ReportPlanList_7",
                "tmc-fpm-formplugin", new Object[0]));
        FormConfig formConfig = FormMetadataCache.getFormConfig("fpm_import");
        formShowParameter.setFormConfig(formConfig);
        formShowParameter.addCustPlugin("kd.tmc.fpm.formplugin.report.ReportImportDataPlugin");
        formShowParameter.setCloseCallBack(new CloseCallBack(this,"importData"));

        formShowParameter.setCustomParam("tipslabel", ResManager.loadKDString("注：引入数据需要基于系统最新计划编制模板，请先下载模板。","ReportPlanList_8",
                "tmc-fpm-formplugin", new Object[0]));
        formShowParameter.setCustomParam("reportImportType", ReportImportTypeEnum.IMPORT_SINGLE.getCode());
        this.getView().showForm(formShowParameter) ;

    }

    /**
     * Starts the import job only when the dialog returned both reportFileUrl and customParams;
     * closing the job dialog leads to afterImportCallBack.
     */
    private void handleImportCallBack(ClosedCallBackEvent closedCallBackEvent){
        Object backData = closedCallBackEvent.getReturnData();
        if (backData != null) {
            Map<String, Object> returnMap = (Map<String, Object>)backData;
            if (returnMap.containsKey("reportFileUrl") && returnMap.containsKey("customParams")) {
                JobFormInfo jobFormInfo = ReportImportJobHelper.getJobFormInfo(returnMap, this.getView());
                CloseCallBack closeCallBack = new CloseCallBack(this, "importDataCloseCallBack");
                jobFormInfo.setCloseCallBack(closeCallBack);
                JobForm.dispatch(jobFormInfo, this.getView());
            }
        }
    }

    /**
     * Parses the job result like exportTaskCloseBack, except that failure text is under
     * errorMessage and success shows a notification instead of a download.
     */
    private void afterImportCallBack(ClosedCallBackEvent event){
        Object returnData = event.getReturnData();
        if(!(returnData instanceof Map)){
            return;
        }
        Map<String, Object> result = (Map<String, Object>) returnData;
        //提示信息
        Object taskinfoObj = result.get("taskinfo");
        if(EmptyUtil.isEmpty(taskinfoObj)){
            return;
        }
        String taskInfoStr = (String) taskinfoObj;
        if (EmptyUtil.isEmpty(taskInfoStr)) {
            return;
        }
        // 任务信息
        TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
        if (taskInfo.isTaskEnd()) {
            String data = taskInfo.getData();
            Map<String, Object> mapData = (Map<String, Object>)SerializationUtils.fromJsonString(data, Map.class);
            boolean success = (boolean) mapData.get("success");
            if (!success) {
                String errorMessage = (String)mapData.get("errorMessage");
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("执行引入数据任务异常：%s", "ReportPlanList_13", "tmc-fpm-formplugin", new Object[0]), errorMessage));
            }else {
                this.getView().showSuccessNotification(ResManager.loadKDString("引入成功。", "ReportPlanList_14", "tmc-fpm-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Accepts the selection only when its rows lie within the data rows and its columns within the
     * plan amount column range, it touches no summary row and no summary or remark column, and it
     * covers at most ten cells. Fixed templates take that range from the metric column members,
     * detail templates from the columns of the enabled plan amount detail field of this system,
     * and any other type is rejected without a message.
     */
    private boolean checkSelectedDataBeforeLinkSearch(TemplateType templateType) {
        SpreadSelector spreadSelector = this.getSpreadSelector();
        int selectedStartCol = spreadSelector.getStartCol();
        int selectedEndCol = spreadSelector.getEndCol();
        int selectedStartRow = spreadSelector.getStartRow();
        int selectedEndRow = spreadSelector.getEndRow();
        // 校验选定单元格是否在总数据区
        CacheCellMeta cacheCellMeta = getCellDS().getMeta();
        List<ReportCalcValTreeNode> colDimAllMemberList = cacheCellMeta.getColDimTree().getRoot().getAllChildren();
        int metricColDimStartIdx = -1;
        int metricColDimEndIdx = -1;
        if (templateType == TemplateType.FIXED) {
            // 列方向上找到单元格坐标值范围
            metricColDimStartIdx = colDimAllMemberList.stream().map(ReportCalcValTreeNode::getCalcVal).filter(ReportCalcVal::isMetric)
                    .mapToInt(ReportCalcVal::getStartCol).min().getAsInt();
            metricColDimEndIdx = colDimAllMemberList.stream().map(ReportCalcValTreeNode::getCalcVal).filter(ReportCalcVal::isMetric)
                    .mapToInt(ReportCalcVal::getEndCol).max().getAsInt();
        } else if (templateType == TemplateType.DETAIL) {
            // 找寻明细计划金额维度
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            Long systemId = (Long) dataEntity.getDynamicObject("bodysys").getPkValue();
            QFilter planAmtDimFilter = new QFilter("bodysys", QCP.equals, systemId)
                    .and("detaildimtype", QCP.equals, DetailDimType.PLAN_AMOUNT.name())
                    .and("enable", QCP.equals, BaseEnableEnum.ENABLE.getValue());
            DynamicObject[] planAmtDimArr = TmcDataServiceHelper.load("fpm_detailplanfields", "id", planAmtDimFilter.toArray());
            Long planAmtDimId = Arrays.stream(planAmtDimArr).map(dim -> dim.getLong("id")).findAny().get();
            // 列方向上找到单元格坐标值范围
            metricColDimStartIdx = colDimAllMemberList.stream().map(ReportCalcValTreeNode::getCalcVal)
                    .filter(calcVal -> Objects.nonNull(calcVal.getDimensionId())).filter(calcVal -> calcVal.getDimensionId().compareTo(planAmtDimId) == 0)
                    .mapToInt(ReportCalcVal::getStartCol).min().getAsInt();
            metricColDimEndIdx = colDimAllMemberList.stream().map(ReportCalcValTreeNode::getCalcVal)
                    .filter(calcVal -> Objects.nonNull(calcVal.getDimensionId())).filter(calcVal -> calcVal.getDimensionId().compareTo(planAmtDimId) == 0)
                    .mapToInt(ReportCalcVal::getEndCol).max().getAsInt();
        } else {
            return false;
        }
        // First tip, used for the range and summary checks; it is replaced by the count tip before
        // the size check.
        Supplier<String> tipSupplier = () -> ResManager.loadKDString(
                "联查失败，请选择“非小计”的计划额度单元格操作联查执行记录",
                "ReportLinkExecRecordPlugin_3", "tmc-fpm-formplugin");
        // Rows must lie between the row offset and the max row of the cell meta, both inclusive.
        boolean rowCover = selectedStartRow >= cacheCellMeta.getRowOffSet() && selectedEndRow <= cacheCellMeta.getMaxRow();
        boolean colCover = selectedStartCol >= metricColDimStartIdx && selectedEndCol <= metricColDimEndIdx;
        if (rowCover && colCover) {
            // 选定单元格得在非小计维度、非备注列维度上
            ReportCalcTree rowDimTree = this.getCellDS().getMeta().getRowDimTree();
            List<ReportCalcValTreeNode> rowDimAllMemberList = Objects.nonNull(rowDimTree) ?
                    rowDimTree.getRoot().getAllChildren() : new ArrayList<>(0);
            IntPredicate selectedSummaryRowPredicate = ReportHelper.getSummaryRowPredicate(rowDimAllMemberList);
            IntPredicate selectedSummaryColPredicate = ReportHelper.getSummaryColPredicate(colDimAllMemberList);
            IntPredicate selectedRemarkColPredicate = ReportHelper.getRemarkColPredicate(colDimAllMemberList);
            if (!validateSelectedDataCell(tipSupplier, selectedSummaryRowPredicate,
                    selectedSummaryColPredicate.or(selectedRemarkColPredicate))) {
                return false;
            }
            // 选定单元格不能超过10个
            tipSupplier = () -> ResManager.loadKDString(
                    "联查失败，一次最多可可支持选择10个单元格数值进行联查执行记录，请确认查询范围。",
                    "ReportLinkExecRecordPlugin_1", "tmc-fpm-formplugin");
            if (!validateSelectedDataCellSize(tipSupplier, 10)) {
                return false;
            }
        } else {
            this.showErrMessage(Collections.singletonList(tipSupplier.get()));
            return false;
        }
        return true;
    }

    /**
     * Collects the source ids stored on every selected cell, row by row, keeping repeats.
     */
    private List<Long> getSelectedCellSourceIds() {
        SpreadSelector spreadSelector = this.getSpreadSelector();
        List<Long> sourceIdList = new LinkedList<>();
        for (int i = spreadSelector.getStartRow(); i <= spreadSelector.getEndRow(); i++) {
            for (int j = spreadSelector.getStartCol(); j <= spreadSelector.getEndCol(); j++) {
                CacheCell cacheCell = this.getCellDS().getCell(i, j);
                if (!CollectionUtils.isEmpty(cacheCell.getSourceIdList())) {
                    sourceIdList.addAll(cacheCell.getSourceIdList());
                }
            }
        }
        return sourceIdList;
    }

    /**
     * 设置采集单联查执行记录需要显示的单元格地址
     * 如：
     * A3,A4,A5
     */
    private void setReportCellLabel(){
        // Positions are listed row by row, all selected columns of one row before the next, and
        // stored in the reportcell field.
        SpreadSelector spreadSelector = this.getSpreadSelector();
        StringBuilder builder = new StringBuilder();
        for (int i = spreadSelector.getStartRow(); i <= spreadSelector.getEndRow(); i++) {
            for (int j = spreadSelector.getStartCol(); j <= spreadSelector.getEndCol(); j++) {
                String pos = ExcelUtils.xy2Pos(j, i);
                builder.append(pos);
                builder.append(",");
            }
        }
        if(builder.length() > 0){
            builder.deleteCharAt(builder.length() - 1);
        }
        this.getModel().setValue("reportcell",builder.toString());
    }

    /**
     * Same checks as for the execution record search, except that the columns only need to lie
     * within the whole data block rather than the plan amount range.
     */
    private boolean checkSelectedDataBeforeLinkSearchInOutCollect() {
        Supplier<String> tipSupplier = () -> ResManager.loadKDString(
                "请选择非小计行/列对应维度组合下的计划额度进行联查",
                "ReportPlanList_17", "tmc-fpm-formplugin");
        // 校验选定单元格是否在总数据区
        if (!this.validateSelectedDataInDataBlock(tipSupplier)) {
            return false;
        }
        // 选定单元格得在非小计维度、非备注列维度上
        ReportCalcTree rowDimTree = this.getCellDS().getMeta().getRowDimTree();
        List<ReportCalcValTreeNode> rowDimAllMemberList = Objects.nonNull(rowDimTree) ?
                rowDimTree.getRoot().getAllChildren() : new ArrayList<>(0);
        IntPredicate selectedSummaryRowPredicate = ReportHelper.getSummaryRowPredicate(rowDimAllMemberList);
        List<ReportCalcValTreeNode> colDimAllMemberList = this.getCellDS().getMeta().getColDimTree().getRoot().getAllChildren();
        IntPredicate selectedSummaryColPredicate = ReportHelper.getSummaryColPredicate(colDimAllMemberList);
        IntPredicate selectedRemarkColPredicate = ReportHelper.getRemarkColPredicate(colDimAllMemberList);
        if (!validateSelectedDataCell(tipSupplier, selectedSummaryRowPredicate,
                selectedSummaryColPredicate.or(selectedRemarkColPredicate))) {
            return false;
        }
        // 批量联查单元格数量不能超过10个
        tipSupplier = () -> ResManager.loadKDString(
                "批量联查单元格数量不允许超过10个，请确认联查范围。",
                "ReportPlanList_18", "tmc-fpm-formplugin");
        if (!validateSelectedDataCellSize(tipSupplier, 10)) {
            return false;
        }
        return true;
    }

    /**
     * Checks both axes against the offsets and max indexes of the cell meta, inclusive, and shows
     * the tip when either falls outside.
     */
    private boolean validateSelectedDataInDataBlock(Supplier<String> tipSupplier) {
        SpreadSelector spreadSelector = this.getSpreadSelector();
        CacheCellMeta cacheCellMeta = this.getCellDS().getMeta();
        boolean rowCover = spreadSelector.getStartRow() >= cacheCellMeta.getRowOffSet() && spreadSelector.getEndRow() <= cacheCellMeta.getMaxRow();
        boolean colCover = spreadSelector.getStartCol() >= cacheCellMeta.getColOffSet() && spreadSelector.getEndCol() <= cacheCellMeta.getMaxCol();
        if (rowCover && colCover) {
            return true;
        }
        this.showErrMessage(Collections.singletonList(tipSupplier.get()));
        return false;
    }

    /**
     * Tests each selected cell and stops with the tip at the first one whose row or column matches
     * a predicate.
     */
    private boolean validateSelectedDataCell(Supplier<String> tipSupplier, IntPredicate rowPredicate, IntPredicate colPredicate) {
        SpreadSelector spreadSelector = this.getSpreadSelector();
        for (int i = spreadSelector.getStartRow(); i <= spreadSelector.getEndRow(); i++) {
            for (int j = spreadSelector.getStartCol(); j <= spreadSelector.getEndCol(); j++) {
                if (rowPredicate.test(i) || colPredicate.test(j)) {
                    this.showErrMessage(Collections.singletonList(tipSupplier.get()));
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Counts the cells of the rectangular selection; rows 5 to 6 and columns 2 to 6 give 2 times
     * 5, that is 10 cells, which passes a limit of ten, while one more column would fail.
     */
    private boolean validateSelectedDataCellSize(Supplier<String> tipSupplier, int maxSelectedSize) {
        SpreadSelector spreadSelector = this.getSpreadSelector();
        int selectedCellSize = (spreadSelector.getEndRow() - spreadSelector.getStartRow() + 1)
                * (spreadSelector.getEndCol() - spreadSelector.getStartCol() + 1);
        if (selectedCellSize > maxSelectedSize) {
            this.showErrMessage(Collections.singletonList(tipSupplier.get()));
            return false;
        }
        return true;
    }

    /**
     * Walks the row or column dimension tree level by level and returns one map of selected
     * members per dimension in first-seen order. At each level only non-reference nodes whose span
     * overlaps the selection are kept and their children queued for the next level; a node from 4
     * to 5 overlaps a selection from 5 to 6. Members are keyed by member id and the first node per
     * id wins.
     */
    private List<Map<Long, ReportCalcVal>> getFixTemplateSelectedDim4LinkSearch(CacheCellMeta meta, boolean isRowDim, FormShowParameter formShowParameter) {
        SpreadSelector spreadSelector = this.getSpreadSelector();
        // 选择的维度集合，每项为一个维度下选择的维度成员，key为成员id
        LinkedList<Map<Long, ReportCalcVal>> selectedDimNodeList = new LinkedList<>();
        // 维度选择索引映射，key为维度，value为最后一次出现选择节点的深度
        Map<Long, Integer> selectedDimIdxMap = new HashMap<>(4);
        // 选定直接维度成员是否包含小计，key为维度，value为是否包含小计
        Map<Long, Boolean> dimIncludeSumMap = new HashMap<>(4);
        // 是否存在同维度上的[+详]维度
        boolean containDetailReportType = false;

        Queue<ReportCalcValTreeNode> queue = new LinkedList<>();
        // 维度方向上起始下标和终点坐标
        int selStart = isRowDim ? spreadSelector.getStartRow() : spreadSelector.getStartCol();
        int selEnd = isRowDim ? spreadSelector.getEndRow() : spreadSelector.getEndCol();
        if (isRowDim) {
            queue.addAll(meta.getRowDimTree().getRoot().getChildren());
        } else {
            queue.addAll(meta.getColDimTree().getRoot().getChildren());
        }
        while (!queue.isEmpty()) {
            int size = queue.size();
            Map<Long, ReportCalcVal> dimMemberMap = new HashMap<>(4);
            Boolean includeSum = Boolean.FALSE;
            // 同层级的父级节点
            ReportCalcValTreeNode parentNode = queue.peek().getParent();
            for (int i = 0; i < size; i++) {
                ReportCalcValTreeNode curr = queue.poll();
                int calcStart = isRowDim ? curr.getCalcVal().getStartRow() : curr.getCalcVal().getStartCol();
                int calcEnd = isRowDim ? curr.getCalcVal().getEndRow() : curr.getCalcVal().getEndCol();
                if (selEnd >= calcStart && selStart <= calcEnd && !curr.getCalcVal().isReferenceCell()) {
                    if (!CollectionUtils.isEmpty(curr.getChildren())) {
                        queue.addAll(curr.getChildren());
                    }
                    // 小计节点只记录包含小计，其余节点按成员值收集
                    if (Objects.isNull(curr.getCalcVal().getValue()) && curr.getCalcVal().isSummary()) {
                        includeSum = Boolean.TRUE;
                    } else if (Objects.nonNull(curr.getCalcVal().getValue())) {
                        dimMemberMap.putIfAbsent((Long) curr.getCalcVal().getValue(), curr.getCalcVal());
                    }
                }
            }
            // 该维度下没选择到任何维度成员, 但是选择小计, 则把该维度的有效维度全部选择
            if (CollectionUtils.isEmpty(dimMemberMap) && includeSum) {
                // All valued non-reference children of that parent are taken as the selection.
                dimMemberMap = parentNode.getChildren().stream()
                        .filter(node -> !node.getCalcVal().isReferenceCell())
                        .filter(node -> Objects.nonNull(node.getCalcVal().getValue()))
                        .collect(Collectors.toMap(key -> (Long) key.getCalcVal().getValue(), val -> val.getCalcVal()));
            }
            // 还是没找到, 则下一层级继续找
            if (CollectionUtils.isEmpty(dimMemberMap)) {
                continue;
            }
            // Members at one level are taken to share one dimension, so any of them supplies the
            // id.
            Long dimensionId = dimMemberMap.values().stream().findAny().get().getDimensionId();
            // 索引列表中已存在该维度, 则取消该维度的维度成员选择, 不算入查询条件, 但是需要校验维度是否存在穿透
            if (Objects.nonNull(selectedDimIdxMap.get(dimensionId))) {
                // A dimension seen again at a deeper level is not added a second time; it only
                // sets this flag and updates its sum flag below.
                containDetailReportType = true;
            } else {
                // 该维度只需要选择首个维度的首个维度成员
                selectedDimNodeList.add(dimMemberMap);
                // 更新索引映射记录
                selectedDimIdxMap.forEach((k, v) -> {
                    // Each index counts how many dimension maps were added after that dimension's
                    // own, the newest starting at 0.
                    Integer prevIndex = selectedDimIdxMap.put(k, selectedDimIdxMap.get(k) + 1);
                });
                selectedDimIdxMap.put(dimensionId, 0);
            }
            // The sum flag of a dimension is overwritten by the last level where it appears.
            dimIncludeSumMap.put(dimensionId, includeSum);
        }
        // Row and column calls share the form parameter, so the second call merges its flags into
        // the map stored by the first.
        Map<Long, Boolean> existDimIncludeSumMap = (Map<Long, Boolean>) formShowParameter.getCustomParam("dimIncludeSumMap");
        if (Objects.isNull(existDimIncludeSumMap)) {
            formShowParameter.setCustomParam("dimIncludeSumMap", dimIncludeSumMap);
        } else {
            existDimIncludeSumMap.putAll(dimIncludeSumMap);
            formShowParameter.setCustomParam("dimIncludeSumMap", existDimIncludeSumMap);
        }
        if (!isRowDim){
            // Only the column call records containdetailreporttype, so it reflects repeated column
            // dimensions only.
            formShowParameter.setCustomParam("containdetailreporttype", containDetailReportType);
        }
        return selectedDimNodeList;
    }

    /**
     * For detail templates members come from cell values rather than header trees. The column call
     * returns an empty list. The row call builds one map per column calculated value with a
     * dimension id, filled with the Long values in that column on selected rows that have
     * non-empty values; cells holding other types are skipped, and a column can contribute an
     * empty map.
     */
    private List<Map<Long, ReportCalcVal>> getDetailTempSelectedDim4LinkSearch(CacheCellMeta meta, boolean isRowDim, FormShowParameter formShowParameter) {
        if (!isRowDim) {
            return new LinkedList<>();
        }
        SpreadSelector spreadSelector = this.getSpreadSelector();
        // 选择的维度集合，每项为一个维度下选择的维度成员，key为成员id
        LinkedList<Map<Long, ReportCalcVal>> selectedDimNodeList = new LinkedList<>();
        //列维度使用叶子节点
        List<ReportCalcValTreeNode> colDimAllMemberList = meta.getColDimTree().getRoot().getAllChildren();
        for (ReportCalcValTreeNode calcValTreeNode : colDimAllMemberList) {
            //非对应维度下的单元格, 过滤
            if (Objects.isNull(calcValTreeNode.getCalcVal()) || Objects.isNull(calcValTreeNode.getCalcVal().getDimensionId())) {
                continue;
            }
            //获取对应维度下的值的key
            Map<Long, ReportCalcVal> dimMemberMap = new HashMap<>(4);
            //遍历该列中明细单元格
            for (int i = spreadSelector.getStartRow(); i <= spreadSelector.getEndRow(); i++) {
                //过滤空行
                if (EmptyUtil.isEmpty((Collection) meta.getRowNonEmptyValMap().get(i))) {
                    continue;
                }
                CacheCell cacheCell = this.getCellDS().getCell(i, calcValTreeNode.getCol());
                //单元格的行维度值
                if (!(cacheCell.getValue() instanceof Long)) {
                    continue;
                }
                Long dimVal = (Long) cacheCell.getValue();
                ReportCalcVal reportCalcVal = new ReportCalcVal();
                reportCalcVal.setDimensionId(calcValTreeNode.getCalcVal().getDimensionId());
                reportCalcVal.setValue(dimVal);
                dimMemberMap.put(dimVal, reportCalcVal);
            }
            selectedDimNodeList.add(dimMemberMap);
        }
        return selectedDimNodeList;
    }

    /**
     * 获取选定单元格维度组合关联来源对象
     *
     * @return
     */
    private List<Long> getSourceIdsBySelectedDimCombination(boolean isMainTable, TemplateType templateTypeEnum) {
        // Builds the query from the system, org and period in the model, the report id, the table
        // and template type, and the report data for the selected combination including the page
        // dimension fields; an unsuccessful service result gives an empty list.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        SourceIdQueryParam queryParam = new SourceIdQueryParam();
        Long systemId = dataEntity.getLong(String.join(".", "bodysys", "id"));
        queryParam.setSystemId(systemId);
        queryParam.setReportOrgId(dataEntity.getLong(String.join(".", "reportorg", "id")));
        queryParam.setReportPeriodId(dataEntity.getLong(String.join(".", "reportperiod", "id")));
        Long reportId = (Long)this.getView().getFormShowParameter().getCustomParam("report_id");
        queryParam.setReportId(reportId);
        queryParam.setMainTable(isMainTable);
        queryParam.setTemplateType(templateTypeEnum);
        // 不能使用getDataBlockData，属性列过多，ReportData与Cell中不对应
        List<ReportData> reportDataList = ReportHelper.getFixReportSelectedDimCombinationData(getCellDS().getMeta(),
                dataEntity, this.getSpreadSelector(), Arrays.asList("pagedim1", "pagedim2"));
        queryParam.setReportDataList(reportDataList);
        queryParam.setTemplateUseType(TemplateUseType.PLANING);
        IReportDataBizService iReportDataBizService = FpmServiceFactory.getBizService(IReportDataBizService.class);
        FpmOperateResult<List<Long>> operateResult = iReportDataBizService.getSmartGetSourceIds(queryParam);
        if (operateResult.isSuccess()) {
            return operateResult.getData();
        }
        return new ArrayList<>(0);
    }
}
