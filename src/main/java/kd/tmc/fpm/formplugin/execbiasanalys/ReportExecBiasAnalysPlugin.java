/*
 * Drives an execution-bias analysis bill form that shows a source plan report or summary plan in a
 * spreadsheet control and filters what it displays. The user picks a system, reporting org, period
 * and source bill through filtered F7 pickers. A change of source bill, page dimension or metric
 * selection reloads the sheet through a lazily created controller that is given this plugin as its
 * view, and each reload re-applies row and column hiding. State is kept between requests in the
 * page cache: the report data manager, the page-dimension mapping and system id, the sheet
 * extents, the hidden row and column lists and the filter-panel label text. The page-dimension
 * pickers are registered in registerListener only after refreshPageDim has cached that mapping in
 * an earlier request.
 */
package kd.tmc.fpm.formplugin.execbiasanalys;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.domain.enums.CheckSubLimitType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.SourceBillType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.report.MetricHeader;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.controller.IExecBiasAnalysManageController;
import kd.tmc.fpm.business.mvc.controller.impl.ExecBiasAnalysManageController;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.view.IExecBiasAnalysManageView;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.chain.CellFormulaCmdChain;
import kd.tmc.fpm.business.spread.command.chain.LockSheetCmdChain;
import kd.tmc.fpm.business.spread.command.chain.RowAndColVisibleCmdChain;
import kd.tmc.fpm.business.spread.command.generator.InitialToolbarAndRightKeyItemGenerator;
import kd.tmc.fpm.business.spread.command.generator.ReportInitializationGenerator;
import kd.tmc.fpm.business.spread.command.generator.UpdateCellInfoGenerator;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.business.spread.export.excel.impl.AbsReportFormsExportExcel;
import kd.tmc.fpm.business.spread.export.excel.impl.ExecBiasPlanFormsExportImpl;
import kd.tmc.fpm.business.spread.update.CellValueUpdateFactory;
import kd.tmc.fpm.business.spread.update.bean.CellUpdateResult;
import kd.tmc.fpm.cache.impl.PageBookCacheImpl;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;
import kd.tmc.fpm.common.enums.SummaryConfigCheckSubLimitEnum;
import kd.tmc.fpm.common.enums.TemplateTypeEnum;
import kd.tmc.fpm.common.enums.TemplateUsesEnum;
import kd.tmc.fpm.common.helper.FpmPageCacheHelper;
import kd.tmc.fpm.common.resource.FpmBizResource;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.command.event.CellValueEvent;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.ContextMenuItemsEnum;
import kd.tmc.fpm.spread.widget.FormulaCell;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;

/**
 * Spreadsheet form plugin that also serves as both view interfaces, so the controller it builds
 * can call back into it to draw books, fill page dimensions and metrics, and show messages or the
 * verification dialog.
 */
public class ReportExecBiasAnalysPlugin extends AbstractSpreadPlugin implements IExecBiasAnalysManageView, IReportVerifyView {
    private static final Log logger = LogFactory.getLog(ReportExecBiasAnalysPlugin.class);
    /**
     * Built on first use by getOrCreateReportController with this plugin as its view; all loads,
     * saves, submits and deletes go through this one instance.
     */
    private IExecBiasAnalysManageController execBiasAnalysManageController;


    /**
     * 注册自定义事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These three keys are the only controls handled by click; the two refresh keys share one
        // branch.
        addClickListeners("refreshreport", "refreshimg", "openfilter");
        // Both values are written by refreshPageDim, so on the first request after opening the
        // bill they are absent and no page-dimension picker filter is registered yet.
        String mapperInfoStr = this.getView().getPageCache().get("page_dim_mapping_cache");
        String sysId = this.getView().getPageCache().get("system_id_cache");
        if (EmptyUtil.isNoEmpty(mapperInfoStr)) {
            // The cached map is keyed by control key, pagedim1 to pagedim3, each mapped to the
            // template page dimension shown in that control.
            Map<String, TemplateDim> mapperInfo = FpmSerializeUtil.deserialize(mapperInfoStr, Map.class);
            Set<Map.Entry<String, TemplateDim>> entries = mapperInfo.entrySet();
            for (Map.Entry<String, TemplateDim> entry : entries) {
                BasedataEdit pageDim = this.getControl(entry.getKey());
                // The listener closes over this entry, so each page-dimension picker lists only
                // members of the cached system, of that dimension's type and inside the template's
                // member scope.
                pageDim.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                    TemplateDim templateDim = entry.getValue();
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    // When no system id was cached the filter compares against 0 instead of
                    // failing on a null id.
                    QFilter filter = new QFilter("bodysystem", "=", Optional.ofNullable(sysId).map(Long::valueOf).orElseGet(() -> 0L));
                    filter.and("dimtype", "=", templateDim.getDimType().getNumber());
                    filter.and("id", "in", templateDim.getMemberScope());
                    showParameter.getListFilterParameter().setFilter(filter);
                    showParameter.setShowTitle(false);
                    showParameter.setCaption(String.format(ResManager.loadKDString("%s成员", "ReportExecBiasAnalysPlugin_1", "tmc-fpm-formplugin", new Object[0]), templateDim.getDimensionName()));
                });
            }
        }
        // Filter controls depend on the cached report data manager, and the other pickers only
        // check model properties and controls, so all of these are re-registered on every request.
        this.filterControlInit();
        this.reportOrgRegisterListener();
        this.reportTypeRegisterListener();
        this.reportPeriodRegisterListener();
        this.sourceBillRegisterListener();
        this.metricRegisterListener();
    }

    /**
     * 新建数据后，根据父页面缓存的体系设置默认体系并隐藏面板
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            // The parent page caches the currently selected system id; when it is empty the method
            // returns before the panels below are hidden.
            String currModelId = parentView.getPageCache().get("currModelId");
            if (EmptyUtil.isEmpty(currModelId)) {
                return;
            }
            // The string id is parsed to a long before being set as the system, so a non-numeric
            // cached value raises a NumberFormatException.
            this.getModel().setValue("bodysys", Long.parseLong(currModelId));
        }
        // Reached when there is no parent view or when the system was defaulted; both panels stay
        // hidden until a source bill is chosen.
        this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap", "flexpanelap2"});
    }

    /**
     * 绑定数据后，初始化表格插件并加载编制表
     */

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The toolbar and context menu are set up before the early return, so a bill without a
        // source bill still gets a working spreadsheet toolbar.
        this.initSpreadJSComponent();
        // The source bill id is read through the sourcebill reference; a new bill with no source
        // bill stops here without loading.
        Long reportId = this.getModel().getDataEntity().getLong(String.join(".", "sourcebill", "id"));
        if(EmptyUtil.isEmpty(reportId)){
            return;
        }
        loadReport(reportId);
        // Only the second filter panel is hidden after loading; button states then follow the
        // stored bill status.
        this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap2"});
        btnRule();
    }

    /**
     * 初始化表格插件，加载右键菜单
     */
    private void initSpreadJSComponent(){
        DynamicObject report = null;
        // Extra context-menu items depend on the template, which is only looked up when both the
        // source bill type and id are present.
        String sourceBillTypeVal = this.getModel().getDataEntity().getString("sourcebilltype");
        Long reportId = this.getModel().getDataEntity().getLong(String.join(".", "sourcebill", "id"));
        if(EmptyUtil.isNoEmpty(sourceBillTypeVal) && EmptyUtil.isNoEmpty(reportId)){
            SourceBillType sourceBillType = SourceBillType.getStatusByVal(sourceBillTypeVal);
            //汇总分析单
            if(sourceBillType == SourceBillType.SUMPLAN){
                DynamicObject sumReport = TmcDataServiceHelper.loadSingle("fpm_reportplansum", "originalreportids",new QFilter[]{new QFilter("id", "=", reportId)});
                String[] originalIds = sumReport.getString("originalreportids").split(",");
                reportId = Long.parseLong(originalIds[0]);
            }
            // Only the template backup field is loaded, which is all that is needed to read the
            // template type.
            report =  TmcDataServiceHelper.loadSingle("fpm_report", "templatebak",new QFilter[]{new QFilter("id", "=", reportId)});
        }
        // Stays empty for non-detail templates, in which case the generator receives no extra menu
        // items.
        List<ContextMenuItemsEnum> extraMenuItems = new ArrayList<ContextMenuItemsEnum>(1);
        if(report != null){
            DynamicObject templateDy = report.getDynamicObject("templatebak");
            String templateType = templateDy.getString("templatetype");
            // 明细表需要加上删除行、删除批注、编辑批注的右键菜单
            if (EmptyUtil.isNoEmpty(templateType)
                    && templateType.equals(TemplateTypeEnum.DETAIL.getValue())) {

                extraMenuItems.add(ContextMenuItemsEnum.DELETEROWS);
                extraMenuItems.add(ContextMenuItemsEnum.DELETECOMMENT);
                extraMenuItems.add(ContextMenuItemsEnum.EDITCOMMENT);
            }
        }

        // Builds the toolbar and right-click command chain on the spreadsheet invoker and runs it
        // at once.
        ISpreadCommand spreadCommand = (new InitialToolbarAndRightKeyItemGenerator(extraMenuItems)).generatorChain(this.getSpreadCommandInvoker());
        spreadCommand.execCommand();
    }


    /**
     * Lazy so the controller is created only when a load or operation needs it; later calls reuse
     * the same instance.
     */
    protected IExecBiasAnalysManageController getOrCreateReportController() {
        if (null == execBiasAnalysManageController) {
            execBiasAnalysManageController = new ExecBiasAnalysManageController(this);
        }
        return execBiasAnalysManageController;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first row of the change set is read, so these fields are handled as single-row
        // changes.
        Object newValue = changeData[0].getNewValue();
        changeData[0].getOldValue();
        switch (key) {
            case "reportorg": {
                // Clearing the period forces the user to re-pick it after the reporting org
                // changes.
                this.getModel().setValue("reportperiod", (Object)null);
                break;
            }
            case "sourcebill": {
               // Loads the sheet and header fields for the new source bill, or clears the header
               // fields when it was removed, then shows the main panel.
               this.sourceBillChange(newValue);
               this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap"});
                break;
            }
            // The empty page-dimension cases fall through into the metric case, so changing any
            // page dimension or the metric selection reloads the sheet the same way.
            case "pagedim1": {}
            case "pagedim2": {}
            case "pagedim3": {}
            case "exec_bias_col": {
                String sourceBillTypeVal = this.getModel().getDataEntity().getString("sourcebilltype");
                SourceBillType sourceBillType = SourceBillType.getStatusByVal(sourceBillTypeVal);
                // Assumes a system is selected; a bill without bodysys would fail on getPkValue
                // here.
                Long systemId = (Long)this.getModel().getDataEntity().getDynamicObject("bodysys").getPkValue();
                Long reportId = this.getModel().getDataEntity().getLong(String.join(".", "sourcebill", "id"));
                if(sourceBillType == SourceBillType.REPORT){
                    // A plan report is reloaded for the selected page-dimension members and this
                    // page, while a summary plan reloads by system only, and each path applies its
                    // own hiding rules afterwards.
                    this.getOrCreateReportController().loadReport(reportId, getPageDimMemberIds(), this.getView().getPageId());
                    rowAndColVisible();
                }else{
                    this.getOrCreateReportController().loadSumReport(reportId, systemId);
                    this.sumReportRowAndColVisible();
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "refreshreport":
            case "refreshimg": {
                // Re-applies the filter selections to the sheet without reloading data.
                this.setRowAndColVisible();
                break;
            }
            case "openfilter": {
                Label label = this.getView().getControl("openfilter");
                // The cache holds the label text currently shown, so the toggle remembers its
                // state between requests.
                String openFilter = this.getView().getPageCache().get("open_filter");
                String open = ResManager.loadKDString("展开过滤", "ReportPlanSumPlugin_4", "tmc-fpm-formplugin", new Object[0]);
                String close = ResManager.loadKDString("收起过滤", "ReportPlanSumPlugin_5", "tmc-fpm-formplugin", new Object[0]);
                // With an empty cache or the expand text cached, the panel is shown and the label
                // becomes the collapse text; otherwise the panel is hidden and the label becomes
                // the expand text. The first click therefore always opens the panel, the second
                // closes it.
                if (!EmptyUtil.isEmpty(openFilter) && !open.equals(openFilter)) {
                    openFilter = open;
                    this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap2"});
                } else {
                    openFilter = close;
                    this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap2"});
                }
                label.setText(openFilter);
                this.getView().getPageCache().put("open_filter", openFilter);
                break;
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    /**
     * 操作执行后的处理
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        // The source bill type is read up front but is only used by the export branch.
        String sourceBillTypeVal = this.getModel().getDataEntity().getString("sourcebilltype");
        SourceBillType sourceBillType = SourceBillType.getStatusByVal(sourceBillTypeVal);
        switch (opKey) {
            case "save": {
                // The platform's own result message is suppressed; the controller saves the sheet
                // data against this bill's primary key and the visibility rules are applied again.
                args.getOperationResult().setShowMessage(false);
                this.getOrCreateReportController().save((Long) this.getModel().getDataEntity().getPkValue());
                this.setRowAndColVisible();
                break;
            }
            // Same sequence as save, but the controller submits instead.
            case "submit":{
                args.getOperationResult().setShowMessage(false);
                this.getOrCreateReportController().submit((Long)this.getModel().getDataEntity().getPkValue());
                this.setRowAndColVisible();
            }
            // This break sits after the block and still ends the submit case, so it does not fall
            // through to deleteexec.
            break;
            case "deleteexec": {
                args.getOperationResult().setShowMessage(false);
                // The controller removes the sheet data first, then the platform delete runs on
                // the bill itself, and the form closes only when that delete succeeds.
                this.getOrCreateReportController().delete((Long)this.getModel().getDataEntity().getPkValue());
                OperationResult result = TmcOperateServiceHelper.execOperate("delete","fpm_execbiasanalys", new DynamicObject[]{this.getModel().getDataEntity()}, OperateOption.create());
                if (result.isSuccess()) {
                    this.getView().close();
                }
                break;
            }
            case "exportexcel": {
                Long pkId = (Long)this.getModel().getDataEntity().getPkValue();
                // An unsaved bill has no primary key, so export does nothing.
                if (EmptyUtil.isEmpty(pkId)) {
                    return;
                }

                Long systemId = this.getModel().getDataEntity().getLong(String.join(".", "bodysys", "id"));
                // Left empty for a plan report; for a summary plan the bill id maps to the header
                // built from the data-status, limit and metric selections.
                Map<Long, SumPlanHeader> reportHeaderMap = new HashMap<>(1);
                //汇总分析单
                if(sourceBillType == SourceBillType.SUMPLAN){
                    SumPlanHeader sumPlanHeader = this.getReferIndex(true);
                    reportHeaderMap.put(pkId, sumPlanHeader);
                }
                // The exporter receives this single bill id, the system id, the selected metrics
                // and the summary headers.
                AbsReportFormsExportExcel exportExcel = new ExecBiasPlanFormsExportImpl(Collections.singleton(pkId), systemId, this.getMetricHeader(),reportHeaderMap);
                Tuple<Boolean, String> exportResult = exportExcel.export();
                // item1 tells success; on success item2 is handed to the view's download,
                // otherwise it is shown as the single error message.
                if (exportResult.item1) {
                    this.getView().download(exportResult.item2);
                } else {
                    this.showErrMessage(Collections.singletonList(exportResult.item2));
                }
                break;
            }
            case "showemptyrow": {
                // Both empty-row operations use the same list of all rows without values and
                // differ only in the show flag.
                this.controlEmptyRow(true, this.getSpreadCommandInvoker(), this.getCellDataSource().getAllEmptyValRows());
                break;
            }
            case "hideemptyrow": {
                this.controlEmptyRow(false, this.getSpreadCommandInvoker(), this.getCellDataSource().getAllEmptyValRows());
                break;
            }
        }

    }


    /**
     * 按来源单据类型刷新行列的显示与隐藏
     */
    private void setRowAndColVisible() {
        String sourceBillTypeVal = this.getModel().getDataEntity().getString("sourcebilltype");
        SourceBillType sourceBillType = SourceBillType.getStatusByVal(sourceBillTypeVal);
        // Any type other than REPORT, including an unset type, is treated as a summary plan.
        if (sourceBillType == SourceBillType.REPORT) {
            this.rowAndColVisible();
        } else {
            this.sumReportRowAndColVisible();
        }
    }

    /**
     *  根据 原始单据 变化 显示不同的单据信息
     */
    private void sourceBillChange(Object newValue){
        // A cleared source bill only wipes the header fields; the sheet is not reloaded or cleared
        // here.
        if (EmptyUtil.isEmpty(newValue)) {
            clearAttachInfo();
            return;
        }else{
            Long reportId = (Long)((DynamicObject)newValue).getPkValue();
            // The sheet is loaded before the header fields are filled from the source bill.
            loadReport(reportId);
            updateAttachInfo(reportId);
        }
    }

    /**
     *  清空相关信息
     */
    private void clearAttachInfo(){

        // These are exactly the fields updateAttachInfo fills, so both lists must change together.
        this.getModel().setValue("name", (Object)null);
        this.getModel().setValue("exratetable", (Object)null);
        this.getModel().setValue("exchangeratedate", (Object)null);
        this.getModel().setValue("reportid", (Object)null);
        this.getModel().setValue("amountunit", (Object)null);
        this.getModel().setValue("declarestartdate", (Object)null);
        this.getModel().setValue("declaredeadline", (Object)null);
    }

    /**
     * 加载原始单信息
     */
    private void updateAttachInfo(Long reportId){
        String sourceBillTypeVal = this.getModel().getDataEntity().getString("sourcebilltype");
        SourceBillType sourceBillType = SourceBillType.getStatusByVal(sourceBillTypeVal);
        // Without a known source bill type nothing is set, not even reportid.
        if(sourceBillType == null){
            return;
        }
        this.getModel().setValue("reportid", reportId);
        // The enum value serves as the entity number for loading the source bill by id.
        DynamicObject reportDO = TmcDataServiceHelper.loadSingle(reportId, sourceBillType.getValue());
        if (EmptyUtil.isNoEmpty(reportDO)) {
            this.getModel().setValue("name", reportDO.getString("name"));
            // The exchange-rate table must be set on the source bill, since its key is read
            // without a null check.
            this.getModel().setValue("exratetable", reportDO.getDynamicObject("exratetable").getPkValue());
            this.getModel().setValue("exchangeratedate", reportDO.getDate("exchangeratedate"));
            DynamicObject templateDO;
            // A plan report carries its own template backup; a summary plan borrows the template
            // of its first original report, as in initSpreadJSComponent.
            if(sourceBillType == SourceBillType.REPORT){
                templateDO = reportDO.getDynamicObject("templatebak");
            }else{
                String originalReportIdStr = reportDO.getString("originalreportids");
                String[] originalReportIds = originalReportIdStr.split(",");
                DynamicObject report =  TmcDataServiceHelper.loadSingle("fpm_report", "templatebak",new QFilter[]{new QFilter("id", "=", Long.parseLong(originalReportIds[0]))});
                templateDO = report.getDynamicObject("templatebak");
            }
            // The amount unit comes from the template, while the declare dates come from the
            // source bill itself.
            this.getModel().setValue("amountunit", templateDO.getString("amountunit"));
            this.getModel().setValue("declarestartdate", reportDO.getDate("declarestartdate"));
            this.getModel().setValue("declaredeadline", reportDO.getDate("declaredeadline"));
        }
    }

    /**
     * 根据来源单据类型加载不同 编制表信息
     */
    private void loadReport(Long reportId){
        String sourceBillTypeVal = this.getModel().getDataEntity().getString("sourcebilltype");
        SourceBillType sourceBillType = SourceBillType.getStatusByVal(sourceBillTypeVal);
        // A system must be selected, because its primary key is read without a null check.
        Long systemId = (Long)this.getModel().getDataEntity().getDynamicObject("bodysys").getPkValue();
        if(SourceBillType.REPORT == sourceBillType){
            this.getOrCreateReportController().loadReport(reportId, systemId);
        }else{
            this.getOrCreateReportController().loadSumReport(reportId, systemId);
            // Only summary plans get the data-status and limit selectors initialised from their
            // plan and summary configuration.
            this.initColFilter(reportId);
        }
        // Runs after either load so the current filter selections are applied to the new sheet.
        this.setRowAndColVisible();
    }

    /**
     * 加载对应汇总分析参数配置
     */
    private void initColFilter(Long reportId){
        //初始化渲染 界面 对应属性
        DynamicObject sumPlan =  TmcDataServiceHelper.loadSingle("fpm_reportplansum", String.join(",", "offsetornot", "planstatus"),new QFilter[]{new QFilter("id", "=", reportId)});
        // offsetornot true selects data status "2", false "1"; it is set without raising
        // propertyChanged so no reload is triggered.
        boolean innerstatus = sumPlan.getBoolean("offsetornot");
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), this.getModel(), "innerstatus",  innerstatus?"2":"1");
        Long systemId = (Long)this.getModel().getDataEntity().getDynamicObject("bodysys").getPkValue();
        // A report type must be selected, because its primary key is read directly.
        Long reportTypeId = (Long)this.getModel().getDataEntity().getDynamicObject("reporttype").getPkValue();
        // Path into the multi-select report type field of the summary configuration.
        String reportTypeProp = String.join(".", "sumreporttype", "fbasedataid", "id");
        QFilter qFilter = new QFilter("bodysys", "=", systemId);
        // The report-type condition is only added when a report type id is present; enabled
        // configurations of the system are always required.
        if(EmptyUtil.isNoEmpty(reportTypeId)){
            qFilter = qFilter.and(reportTypeProp, "=", reportTypeId);
        }
        qFilter = qFilter.and("enable", "=", "1");
        DynamicObject[] loads = TmcDataServiceHelper.load("fpm_summaryconfig", "id", new QFilter[]{qFilter});
        // Loaded records are converted to domain configs; only the first config is consulted
        // below.
        List<SumPlanParamConfig> sumPlanParamConfigList = ConverterUtils.convert(SumPlanParamConfig.class, Arrays.asList(loads),true);
        if(EmptyUtil.isNoEmpty(sumPlanParamConfigList)){
            boolean showlimit = false;
            SumPlanParamConfig sumPlanParamConfig = sumPlanParamConfigList.get(0);
            Long reportOrgId = (Long)this.getModel().getDataEntity().getDynamicObject("reportorg").getPkValue();
            List<SumPlanParamConfigInfo> configInfoList =  sumPlanParamConfig.getConfigInfoList();
            for (SumPlanParamConfigInfo sumPlanParamConfigInfo : configInfoList){
                // Only entries for the selected reporting org count.
                if(!reportOrgId.equals(sumPlanParamConfigInfo.getOrgMemberId())){
                    continue;
                }
                CheckSubLimitType checkSubLimitType = sumPlanParamConfigInfo.getCheckSubLimitType();
                // The first matching entry whose check type is sum-and-check-main-limit turns the
                // limit display on and ends the search.
                if(SummaryConfigCheckSubLimitEnum.SUM_AND_CHECK_MAIN_LIMIT.getValue().equals(checkSubLimitType.getNumber())){
                    showlimit = true;
                    break;
                }
            }
            String planStatus = sumPlan.getString("planstatus");
            // An effective plan always sets showlimit to "0"; otherwise it is "1" or "0" from the
            // search above. For example, a matching org entry with that check type on a
            // non-effective plan gives "1".
            if(ReportPlanStatusEnum.EFFECTIVE.getValue().equals(planStatus)){
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "showlimit", "0");
            }else{
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "showlimit", showlimit?"1":"0");
            }
        }
        // refreshPageDim caches which page-dimension control holds the reporting org, and that
        // control is then set to the org id.
        String sign = this.getCache().get("org_field_name");
        if (EmptyUtil.isNoEmpty(sign)) {
            DynamicObject reportorg = (DynamicObject)this.getModel().getValue("reportorg");
            // Unlike the calls above this uses setValue, so the page-dimension case in
            // propertyChanged runs for this change.
            this.getView().getModel().setValue(sign, reportorg.getLong("id"));
        }
        // The programmatic values above should not mark the bill as modified.
        this.getModel().setDataChanged(false);
    }

    /**
     * 根据行列过滤维度显示过滤控件，并注册成员选择过滤
     */
    private void filterControlInit() {
        // All filter controls and the query button start hidden; only controls matched to a filter
        // dimension are shown again.
        this.getView().setVisible(false, new String[]{"filter_col_01", "filter_col_02", "filter_col_03", "filter_row_01", "filter_row_02", "queryreport"});
        // The report data manager is cached by a load, so before any load no filter control
        // appears.
        String managerJson = this.getView().getPageCache().get("execbiasanalys_reportdata_manager_cache");
        if (EmptyUtil.isEmpty(managerJson)) {
            return;
        }
        ReportDataManagerV2 reportDataManager = FpmSerializeUtil.deserialize(managerJson, ReportDataManagerV2.class);
        ReportTemplate reportTemplate = reportDataManager.getReportTemplate();
        // Detail templates keep every filter control hidden.
        if (reportTemplate.getTemplateType() == TemplateType.DETAIL) {
            return;
        }
        Long systemId = reportTemplate.getSystemId();
        // Dimensions are sorted by level so filter controls are assigned in level order, for
        // example the column filter dimension with the lowest level gets filter_col_01.
        List<TemplateDim> filterDimList = (List)reportTemplate.getAllTemplateDim().stream().sorted(Comparator.comparingInt(TemplateDim::getLevel)).collect(Collectors.toList());
        int colFilterIndex = 1;
        int rowFilterIndex = 1;
        for (TemplateDim filterDim : filterDimList) {
            // Only dimensions flagged as filters consume a control slot.
            if (!filterDim.isFilterDim()) {
                continue;
            }
            String controlKey;
            if (filterDim.getLocation() == DimLocation.COL) {
                // The counter is formatted after "filter_col_0", so index 1 gives filter_col_01
                // and index 3 gives filter_col_03.
                controlKey = String.format("filter_col_0%s", colFilterIndex++);
            } else {
                // Dimensions placed neither in columns nor rows are skipped without using a row
                // slot.
                if (filterDim.getLocation() != DimLocation.ROW) {
                    continue;
                }
                controlKey = String.format("filter_row_0%s", rowFilterIndex++);
            }
            if (!filterDim.isFilterDim()) {
                continue;
            }
            this.getView().setVisible(true, new String[]{controlKey});
            this.getView().setVisible(true, new String[]{"queryreport"});
            // The control caption takes the dimension name followed by a full-width colon.
            BasedataEdit filterDim1 = this.getControl(controlKey);
            filterDim1.setCaption(new LocaleString(filterDim.getDimensionName() + "："));
            filterDim1.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                // The system id is captured from the template when the listener is registered, not
                // read when the picker opens.
                QFilter filter = new QFilter("bodysystem", "=", systemId);
                filter.and("dimtype", "=", filterDim.getDimType().getNumber());
                // 期间维度过滤，从父转子
                if (filterDim.getDimType() == DimensionType.PERIOD) {
                    DynamicObjectCollection query = QueryServiceHelper.query("fpm_member","id", new QFilter[]{new QFilter("parent","in", filterDim.getMemberScope())});
                    List<Long> idList = query.stream().map(item->item.getLong("id")).collect(Collectors.toList());
                    if (CollectionUtils.isEmpty(idList)) {
                        filter.and("id", "in", filterDim.getMemberScope());
                    } else {
                        filter.and("id", "in", idList);
                    }
                } else {
                    filter.and("id", "in", filterDim.getMemberScope());
                }
                showParameter.getListFilterParameter().setFilter(filter);
                showParameter.setShowTitle(false);
                showParameter.setCaption(String.format(ResManager.loadKDString("%s成员", "ReportExecBiasAnalysPlugin_1", "tmc-fpm-formplugin", new Object[0]), filterDim.getDimensionName()));
            });
        }
    }

    /**
     * Key of the spreadsheet control this plugin drives.
     */
    protected String getSpreadKey() {
        return "spreadap";
    }



    /**
     * A null book means the report has nothing to preview, and the user gets an error instead of a
     * redraw.
     */
    public void refreshBook(Book book) {
        if (null == book) {
            String msg = ResManager.loadKDString("当前编制表没有数据，无法进行加载预览。", "ReportExecBiasAnalysPlugin_2", "tmc-fpm-formplugin", new Object[0]);
            this.showErrMessage(Collections.singletonList(msg));
        } else {
            // Extents cached by the previous draw, defaulting to 0 when none were cached.
            int maxRow = Optional.ofNullable(FpmPageCacheHelper.getCacheData(this.getView(), "maxrow", Integer.class)).map((o) -> o).orElseGet(() -> 0);
            int maxCol = Optional.ofNullable(FpmPageCacheHelper.getCacheData(this.getView(), "maxcol", Integer.class)).map((o) -> o).orElseGet(() -> 0);
            // Lists built from the previous extents go into the initialization chain together with
            // the new book.
            List<Integer> maxRows = Sheet.generateIntegerNumByScope(maxRow);
            List<Integer> maxCols = Sheet.generateIntegerNumByScope(maxCol);
            ISpreadCommand spreadCommand = new ReportInitializationGenerator(maxRows, maxCols).generatorChain(this.getSpreadCommandInvoker(), book);
            spreadCommand.execCommand();
            // The book is buffered in a page-scoped cache named after this method and keyed by the
            // current page-dimension members.
            PageBookCacheImpl bookCache = this.createBookCache("refreshBook");
            bookCache.bufferBook(book);
            // The new extents are the largest row and column index in the sheet; both lists must
            // be non-empty or get fails.
            FpmPageCacheHelper.setCacheData(this.getView(), "maxrow", book.getSheet().getRows().stream().max(Integer::compareTo).get());
            FpmPageCacheHelper.setCacheData(this.getView(), "maxcol", book.getSheet().getCols().stream().max(Integer::compareTo).get());
        }
    }

    private PageBookCacheImpl createBookCache(String methodName) {
        // The cache name joins the plugin name and method name, for example
        // "ReportExecBiasAnalysPlugin-refreshBook".
        return new PageBookCacheImpl(this.getView().getPageId(), String.format("%s-%s", "ReportExecBiasAnalysPlugin", methodName), methodName, this.getPageDimMemberIds());
    }

    /**
     * Returns selected page-dimension member ids in control order, skipping empty ones; with
     * pagedim1 = 10, pagedim2 empty and pagedim3 = 30 the result is [10, 30].
     */
    private List<Long> getPageDimMemberIds() {
        List<Long> pageDimMemberIds = new ArrayList(2);
        Long pageDimId1 = Optional.ofNullable((DynamicObject)this.getView().getModel().getValue("pagedim1")).map((num) -> {
            return Long.valueOf(num.getPkValue().toString());
        }).orElseGet(() -> {
            return null;
        });
        if (pageDimId1 != null) {
            pageDimMemberIds.add(pageDimId1);
        }

        Long pageDimId2 = Optional.ofNullable((DynamicObject)this.getView().getModel().getValue("pagedim2")).map((num) -> {
            return Long.valueOf(num.getPkValue().toString());
        }).orElseGet(() -> {
            return null;
        });
        if (pageDimId2 != null) {
            pageDimMemberIds.add(pageDimId2);
        }

        Long pageDimId3 = Optional.ofNullable((DynamicObject)this.getView().getModel().getValue("pagedim3")).map((num) -> {
            return Long.valueOf(num.getPkValue().toString());
        }).orElseGet(() -> {
            return null;
        });
        if (pageDimId3 != null) {
            pageDimMemberIds.add(pageDimId3);
        }

        return pageDimMemberIds;
    }

    public void updateCell(List<Cell> cells) {
        // Pushes the given cells to the spreadsheet through the cell-info update chain and runs it
        // immediately.
        ISpreadCommand spreadCommand = (new UpdateCellInfoGenerator(false, true, 0, 0, true)).generatorChain(this.getSpreadCommandInvoker(), cells);
        spreadCommand.execCommand();
    }

    /**
     * Sends formula cells to the spreadsheet through a formula command chain that runs at once.
     */
    public void cellFormulaUpdate(List<FormulaCell> formulaCells) {
        (new CellFormulaCmdChain(this.getSpreadCommandInvoker(), null, formulaCells)).execCommand();
    }

    /**
     * 单元格值变更后更新报表数据，跳过F7、下拉、多类型及汇总单元格
     */
    @Override
    public void cellValueUpdate(List<CellValueEvent> events) {
        super.cellValueUpdate(events);
        // Relies on refreshBook having cached both extents, since the cached Integer values are
        // unboxed directly.
        int maxRow = FpmPageCacheHelper.getCacheData(this.getView(), "maxrow", Integer.class);
        int maxCol = FpmPageCacheHelper.getCacheData(this.getView(), "maxcol", Integer.class);
        List<CellUpdateResult> cellUpdateResults = new ArrayList(events.size());
        for (CellValueEvent event : events) {
            // Each edited cell is looked up in the buffered book at its row and column.
            Cell originCell = this.createBookCache("cellValueUpdate-for").getCellByRowAndCol(event.getCell().getRow(), event.getCell().getCol());
            // A cell missing from the book only widens the extents; with maxRow 20 and an edit at
            // row 25 maxRow becomes 25.
            if (originCell == null) {
                maxRow = event.getCell().getRow() < maxRow ? maxRow : event.getCell().getRow();
                maxCol = event.getCell().getCol() < maxCol ? maxCol : event.getCell().getCol();
            } else {
                CellTypeEnum cellType = originCell.getCellType();
                // F7, drop-down, multi-type and summary cells are not written back from sheet
                // edits.
                if (cellType != CellTypeEnum.F7WIDGET && CellTypeEnum.DOWNBOXWIDGET != cellType && CellTypeEnum.MUTITYPEWIDGET != cellType && !originCell.isSummary()) {
                    try {
                        CellUpdateResult updateCellInfo = null;
                        updateCellInfo = CellValueUpdateFactory.createCellValueUpdateInstance(event, originCell).update();
                        cellUpdateResults.add(updateCellInfo);
                    } catch (Exception e) {
                        // Any update failure is rethrown as a business exception with the same
                        // message, which stops the remaining events.
                        throw new KDBizException(e.getMessage());
                    }
                }
            }
        }
        // Non-empty error messages from the results are shown together; showErrMessage ignores an
        // empty list.
        List<String> failureMsgs = (List)cellUpdateResults.stream().filter(Objects::nonNull).filter((o) -> {
            return EmptyUtil.isNoEmpty(o.getErrMsg());
        }).map(CellUpdateResult::getErrMsg).collect(Collectors.toList());
        this.showErrMessage(failureMsgs);
        // Cells from every non-null result are passed to the controller, but only when there is at
        // least one.
        List<Cell> updateCells = (List)cellUpdateResults.stream().filter(Objects::nonNull).map(CellUpdateResult::getCell).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(updateCells)) {
            this.getOrCreateReportController().updateReportData(updateCells);
        }
        // The possibly widened extents are cached for the next edit or redraw.
        FpmPageCacheHelper.setCacheData(this.getView(), "maxrow", maxRow);
        FpmPageCacheHelper.setCacheData(this.getView(), "maxcol", maxCol);
    }

    private void updateBookCache(List<Cell> cells) {
        PageBookCacheImpl bookCache = this.createBookCache("updateBookCache");
        for (Cell cell : cells) {
            // Every incoming cell must exist in the buffered book, because its cell type is copied
            // from the found cell before the book is updated.
            Cell findCell = bookCache.getCellByRowAndCol(cell.getRow(), cell.getCol());
            cell.setCellType(findCell.getCellType());
        }
        bookCache.updateBook(cells);
    }

    public IPageCache getCache() {
        return this.getView().getPageCache();
    }

    public void refreshPageDim(List<ReportCalcVal> reportCalcVals, boolean isChange, ReportTemplate reportTemplate) {
        // Maps control keys pagedim1, pagedim2 and so on to the template's page dimensions in list
        // order.
        Map<String, TemplateDim> mapper = new HashMap(16);
        List<TemplateDim> pageDimList = reportTemplate.getPageDimList();
        int count = 1;
        int i=0;
        while(i<pageDimList.size()){
            TemplateDim templateDim = pageDimList.get(i);
            String pageDimSign = String.format("pagedim%s", count++);
            mapper.put(pageDimSign, templateDim);
            i++;
        }

        // All three page-dimension controls are hidden and only those whose dimension owns one of
        // the given values are shown again.
        this.getView().setVisible(false, new String[]{"pagedim1", "pagedim2", "pagedim3"});
        for(ReportCalcVal reportCalcVal :reportCalcVals){
            // Each value is parsed as a member id and placed in the first mapped control whose
            // member scope contains it.
            Long id = Long.valueOf(reportCalcVal.getValue().toString());
            Set<Map.Entry<String, TemplateDim>> entrys = mapper.entrySet();
            for (Map.Entry<String, TemplateDim> entry : entrys){
                String sign = entry.getKey();
                List<Long> ids = entry.getValue().getMemberScope();
                if (ids.contains(id)){
                    this.getView().setVisible(Boolean.TRUE, new String[]{sign});
                    BasedataEdit control = this.getControl(sign);
                    control.setCaption(new LocaleString(entry.getValue().getDimensionName()));
                    // When the value's dimension name equals the localized reporting-org label,
                    // that control key is cached for initColFilter.
                    if (ResManager.loadKDString("编报主体", "ReportExecBiasAnalysPlugin_4", "tmc-fpm-formplugin", new Object[0]).equals(reportCalcVal.getDimensionName())) {
                        this.getCache().put("org_field_name", sign);
                    }
                    // With isChange the value is set with change events, which reloads through
                    // propertyChanged; otherwise it is set silently.
                    if (isChange){
                        this.getView().getModel().setValue(sign, id);
                    }else {
                        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), sign, id);
                    }
                    break;
                }
            }
        }
        // The mapping and system id are cached for registerListener, which adds the page-dimension
        // picker filters in later requests.
        this.getView().getPageCache().put("page_dim_mapping_cache", FpmSerializeUtil.serialize(mapper));
        this.getView().getPageCache().put("system_id_cache", reportTemplate.getSystemId().toString());
    }

    /**
     * 将模板度量维度的成员回填到执行偏差指标字段
     */
    public void refreshMetric(ReportTemplate reportTemplate) {
        // The template must have a metric dimension; every member in its scope is preselected.
        List<Long> metricIds = reportTemplate.getMetricTplDim().getMemberScope();
        // Set without raising propertyChanged, so selecting the defaults does not reload the
        // sheet.
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(),"exec_bias_col", metricIds.toArray());
        getModel().setDataChanged(false);
    }

    /**
     * Builds the summary header from the form: data status, optionally the limit flag, and the
     * selected metric ids.
     */
    public SumPlanHeader getReferIndex(boolean needApprovedAmt) {
        SumPlanHeader sumPlanHeader = new SumPlanHeader();
        String innerstatus = (String) getModel().getValue("innerstatus");
        // The data status is the stored string "1" or "2" parsed to an int; an empty value leaves
        // it unset.
        if(EmptyUtil.isNoEmpty(innerstatus)){
            sumPlanHeader.setDataStatus(Integer.parseInt(innerstatus));
        }
        if(needApprovedAmt){
            // The limit flag is only copied when the caller asks for approved amounts, as export
            // does.
            sumPlanHeader.setShowApprovedAmt((Boolean)getModel().getValue("showlimit"));
        }
        DynamicObjectCollection execBiasIndS =(DynamicObjectCollection) getModel().getValue("exec_bias_col");
        // Metric ids are read from each row of the multi-select field through fbasedataid.id.
        List<Long> memberIds = execBiasIndS.stream().map(c -> c.getLong("fbasedataid.id")).collect(Collectors.toList());
        sumPlanHeader.setMetricMemberIds(memberIds);
        return sumPlanHeader;
    }

    /**
     * 获取当前选择的度量成员
     */
    public MetricHeader getMetricHeader() {
        MetricHeader metricHeader = new MetricHeader();
        DynamicObjectCollection execBiasIndS =(DynamicObjectCollection) getModel().getValue("exec_bias_col");
        // Same extraction of selected metric ids as in getReferIndex.
        List<Long> memberIds = execBiasIndS.stream().map(c -> c.getLong("fbasedataid.id")).collect(Collectors.toList());
        metricHeader.setMetricMemberIds(memberIds);
        return metricHeader;
    }

    public void showVerifyResultDialog(Map<String, String> customShowParameter) {
        FormShowParameter parameter = new FormShowParameter();
        // Opens the rule-check notification form modally with the caller's parameters; its result
        // returns through the "dataverify" close callback.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("fpm_reportrulechecknotify");
        parameter.getCustomParams().putAll(customShowParameter);
        parameter.setCloseCallBack(new CloseCallBack(this, "dataverify"));
        this.getView().showForm(parameter);
    }

    public void showErrMessage(List<String> errMessageList) {
        // Nothing is shown for a null or empty list.
        if (!CollectionUtils.isEmpty(errMessageList)) {
            if (errMessageList.size() > 1) {
                // Several messages appear in one dialog joined by newlines, for example "a" and
                // "b" give "a\nb"; one message appears as an error notification.
                this.getView().showMessage(ResManager.loadKDString("有多条错误消息需要确认", "ReportExecBiasAnalysPlugin_3", "tmc-fpm-formplugin", new Object[0]),  errMessageList.stream().reduce((a, b) -> {
                    return a + '\n' + b;
                }).orElseGet(() -> {
                    return "";
                }), MessageTypes.Default);
            } else if (errMessageList.size() == 1) {
                this.getView().showErrorNotification(errMessageList.get(0));
            }
        }
    }

    public void showSuccessMessage(String successMessage) {
        // A null message is silently skipped.
        if (null != successMessage) {
            this.getView().showSuccessNotification(successMessage);
        }
    }

    private void reportOrgRegisterListener() {
        // The listener is only added when both the model property and its control exist on this
        // form.
        if (this.getModel().getProperty("reportorg") != null) {
            BasedataEdit reportOrg = (BasedataEdit) this.getControl("reportorg");
            if (reportOrg != null) {
                reportOrg.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    DynamicObject bodySys = this.getModel().getDataEntity().getDynamicObject("bodysys");
                    if (EmptyUtil.isNoEmpty(bodySys)) {
                        // The system's key is parsed from its string form and used to limit the
                        // org list to that system.
                        long orgId = Long.parseLong(bodySys.getPkValue().toString());
                        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
                        qFilters.add(new QFilter("bodysystem", "=", orgId));
                        showParameter.setCaption(ResManager.loadKDString("编报主体", "ReportExecBiasAnalysPlugin_4", "tmc-fpm-formplugin", new Object[0]));
                    } else {
                        // Without a system the picker is cancelled and a tip explains what to fill
                        // in first.
                        this.switchPromiser("bodysys");
                        beforeF7SelectEvent.setCancel(true);
                    }

                });
            }
        }

    }

    private void switchPromiser(String propertyName) {
        // Each known key shows its own tip; any other key shows nothing.
        switch (propertyName) {
            case "bodysys":
                this.getView().showTipNotification((new FpmBizResource()).getTipBodySysShort());
                break;
            case "reporttype":
                this.getView().showTipNotification((new FpmBizResource()).getTipReportTypeShort());
                break;
            case "reportorgreportperiod":
                this.getView().showTipNotification((new FpmBizResource()).getTipReportOrgPeriodShort());
        }

    }
    private void reportTypeRegisterListener() {
        if (this.getModel().getProperty("reporttype") != null) {
            BasedataEdit reportType = (BasedataEdit) this.getControl("reporttype");
            if (reportType != null) {
                reportType.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    DynamicObject bodySys = this.getModel().getDataEntity().getDynamicObject("bodysys");
                    if (EmptyUtil.isNoEmpty(bodySys)) {
                        // Only report types whose entry on the selected system has status "enable"
                        // are offered.
                        DynamicObjectCollection reportTypeEntry = bodySys.getDynamicObjectCollection("applyrereportentry");
                        List<Long> pkIds = (List) reportTypeEntry.stream().filter((c) -> {
                            return "enable".equals(c.getString("rereporttypestatus"));
                        }).map((x) -> {
                            return x.getLong("rerporttype.id");
                        }).collect(Collectors.toList());
                        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
                        // An empty id list still adds the condition, so the picker then offers no
                        // report type.
                        qFilters.add(new QFilter("id", "in", pkIds));
                    } else {
                        this.switchPromiser("bodysys");
                        beforeF7SelectEvent.setCancel(true);
                    }

                });
            }
        }

    }

    private void reportPeriodRegisterListener() {
        if (this.getModel().getProperty("reportperiod") != null) {
            BasedataEdit reportPeriod = (BasedataEdit) this.getControl("reportperiod");
            if (reportPeriod != null) {
                reportPeriod.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    DynamicObject reportType = this.getModel().getDataEntity().getDynamicObject("reporttype");
                    // A report type is required before picking a period.
                    if (EmptyUtil.isNoEmpty(reportType)) {
                        DynamicObject bodySys = this.getModel().getDataEntity().getDynamicObject("bodysys");
                        // The system is read without a null check, so this branch relies on a
                        // system being set whenever a report type is.
                        Long bodySysId = bodySys.getLong("id");
                        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
                        qFilters.add(new QFilter("bodysystem", "=", bodySysId));
                        long reportTypeId = Long.parseLong(reportType.getPkValue().toString());
                        qFilters.add(new QFilter("reporttype", "=", reportTypeId));
                        // Periods must match the system, the report type and the report type's
                        // reporting cycle as period type.
                        qFilters.add(new QFilter("periodtype", "=", reportType.getString("orgreportcycle")));
                        showParameter.setCaption(ResManager.loadKDString("编报期间", "ReportExecBiasAnalysPlugin_5", "tmc-fpm-formplugin", new Object[0]));
                    } else {
                        this.switchPromiser("reporttype");
                        beforeF7SelectEvent.setCancel(true);
                    }

                });
            }
        }

    }

    private void sourceBillRegisterListener() {
        if (this.getModel().getProperty("sourcebill") != null) {
            BasedataEdit sourceBill = (BasedataEdit) this.getControl("sourcebill");
            if (sourceBill != null) {
                sourceBill.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    // Approved and used entries are not listed in the source-bill picker.
                    showParameter.setShowApproved(false);
                    showParameter.setShowUsed(false);
                    DynamicObject bodySys = this.getModel().getDataEntity().getDynamicObject("bodysys");
                    DynamicObject reportOrg = this.getModel().getDataEntity().getDynamicObject("reportorg");
                    DynamicObject reportPeriod = this.getModel().getDataEntity().getDynamicObject("reportperiod");
                    String sourceBillType = this.getModel().getDataEntity().getString("sourcebilltype");
                    // System, reporting org and period must all be set before any source bill can
                    // be picked.
                    if (!EmptyUtil.isEmpty(bodySys) && !EmptyUtil.isEmpty(reportOrg) && !EmptyUtil.isEmpty(reportPeriod)) {
                        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
                        qFilters.add(new QFilter("bodysys", "=", Long.parseLong(bodySys.getPkValue().toString())));
                        qFilters.add(new QFilter("reportorg", "=", Long.parseLong(reportOrg.getPkValue().toString())));
                        qFilters.add(new QFilter("reportperiod", "=", Long.parseLong(reportPeriod.getPkValue().toString())));
                        // Only enabled plans not yet used for an execution-bias analysis, where
                        // isexecbiasanalys is "0", are offered.
                        qFilters.add(new QFilter("planstatus", "=", ReportStatus.ENABLE.getVal()));
                        qFilters.add(new QFilter("isexecbiasanalys", "=", "0"));
                        // For plan reports the list is further restricted to templates of this
                        // system that are main tables used for planning.
                        if(SourceBillType.REPORT.getValue().equals(sourceBillType)){
                            QFilter templateQFilter = new QFilter("model", "=", Long.parseLong(bodySys.getPkValue().toString()));
                            templateQFilter.and("ismaintable", "=", "1");
                            templateQFilter.and("templateuses", "=", TemplateUsesEnum.PLANING.getValue());
                            DynamicObject[] templates = TmcDataServiceHelper.load("fpm_template_bak", "id, name", new QFilter[]{templateQFilter});
                            List<Long> templateIds = Arrays.stream(templates).map((c) -> c.getLong("id")).collect(Collectors.toList());
                            qFilters.add(new QFilter("templatebak", "in", templateIds));
                        }
                    } else {
                        this.switchPromiser("reportorgreportperiod");
                        beforeF7SelectEvent.setCancel(true);
                    }
                });
            }
        }
    }

    /**
     * 度量指标选择过滤
     */
    private void metricRegisterListener() {
        // The system id is read from the cache when the listener is registered, so a later change
        // does not reach pickers registered in this request.
        String sysId = this.getView().getPageCache().get("system_id_cache");
        if (this.getModel().getProperty("exec_bias_col") != null) {
            BasedataEdit execBias = (BasedataEdit) this.getControl("exec_bias_col");
            if (execBias != null) {
                execBias.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    QFilter filter = new QFilter("bodysystem", "=", Optional.ofNullable(sysId).map(Long::valueOf).orElseGet(() -> 0L));
                    filter.and("dimtype", "=", DimensionType.METRIC.getNumber());
                    // Only enabled metric members of type BASE or ANALYSE in the cached system are
                    // listed.
                    filter.and("metrictype", "in", Arrays.asList("BASE","ANALYSE"));
                    filter.and("enable", "=", "1");
                    showParameter.getListFilterParameter().setFilter(filter);
                    showParameter.setShowTitle(false);
                    showParameter.setCaption(ResManager.loadKDString("度量指标", "ReportExecBiasAnalysPlugin_6", "tmc-fpm-formplugin", new Object[0]));
                    });
            }
        }
    }

    @Override
    public String getPageId() {
        return this.getView().getPageId();
    }

    private void rowAndColVisible() {
        String managerJson = this.getView().getPageCache().get("execbiasanalys_reportdata_manager_cache");
        // The report data manager must already be cached by a load, since it is deserialized
        // without a check.
        ReportDataManagerV2 reportDataManager = FpmSerializeUtil.deserialize(managerJson, ReportDataManagerV2.class);
        CacheCellMeta meta = this.getCellDataSource().getMeta();
        // Every node under the tree roots is collected, giving all header values with their row,
        // column and span.
        List<ReportCalcVal> currColDimValList = (List)meta.getColDimTree().getRoot().getAllChildren().stream().map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());
        List<ReportCalcVal> currRowDimValList = (List)meta.getRowDimTree().getRoot().getAllChildren().stream().map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());
        ReportTemplate reportTemplate = reportDataManager.getReportTemplate();
        // Virtual dimensions are dropped and the rest sorted by level; the filter controls are
        // matched to this list by position.
        List<TemplateDim> colDimList = (List)reportTemplate.getColDimList().stream().filter((item) -> {
            return !item.isViDim();
        }).sorted(Comparator.comparingInt(TemplateDim::getLevel)).collect(Collectors.toList());
        List<TemplateDim> rowDimList = (List)reportTemplate.getRowDimList().stream().filter((item) -> {
            return !item.isViDim();
        }).sorted(Comparator.comparingInt(TemplateDim::getLevel)).collect(Collectors.toList());
        // Each filter field is a multi-select collection; an empty one means no filter on that
        // dimension.
        DynamicObjectCollection firstColIdList = this.getModel().getDataEntity(true).getDynamicObjectCollection("filter_col_01");
        DynamicObjectCollection secondColIdList = this.getModel().getDataEntity(true).getDynamicObjectCollection("filter_col_02");
        DynamicObjectCollection secondColIdListTree = this.getModel().getDataEntity(true).getDynamicObjectCollection("filter_col_03");
        DynamicObjectCollection firstRowIdList = this.getModel().getDataEntity(true).getDynamicObjectCollection("filter_row_01");
        DynamicObjectCollection secondRowIdList = this.getModel().getDataEntity(true).getDynamicObjectCollection("filter_row_02");
        List<Integer> needHideColList = new ArrayList(16);
        List<Integer> needHideRowList = new ArrayList(16);
        // Column hiding is only computed when at least one column filter has a selection.
        if (!CollectionUtils.isEmpty(firstColIdList) || !CollectionUtils.isEmpty(secondColIdList) || !CollectionUtils.isEmpty(secondColIdListTree)) {
            // The deepest header row of the first column dimension, or 0 when it has no values.
            int firstColDimMaxRow = currColDimValList.stream().filter((item) -> {
                return Objects.equals(colDimList.get(0).getDimensionId(), item.getDimensionId());
            }).mapToInt(ReportCalcVal::getRow).max().orElse(0);
            // The second and third column filters are used only when the sorted list has more than
            // one or two entries; otherwise their maximum row is 0.
            int secondColDimMaxRow = colDimList.size() > 1 ? ( currColDimValList.stream().filter((item) -> {
                return  Objects.equals(colDimList.get(1).getDimensionId(), item.getDimensionId());
            }).mapToInt(ReportCalcVal::getRow).max().orElse(0)):0;
            int thirdColDimMaxRow = colDimList.size() > 2 ? ( currColDimValList.stream().filter((item) -> {
                return  Objects.equals(colDimList.get(2).getDimensionId(), item.getDimensionId());
            }).mapToInt(ReportCalcVal::getRow).max().orElse(0)):0;
            // Selected member ids are gathered into sets for membership checks.
            Set<Long> firstColDimMemberIdSet = (Set)firstColIdList.stream().map((item) -> {
                return item.getLong("fbasedataid.id");
            }).collect(Collectors.toSet());
            Set<Long> secondColDimMemberIdSet = (Set)secondColIdList.stream().map((item) -> {
                return item.getLong("fbasedataid.id");
            }).collect(Collectors.toSet());
            Set<Long> thirdColDimMemberIdSet = (Set)secondColIdListTree.stream().map((item) -> {
                return item.getLong("fbasedataid.id");
            }).collect(Collectors.toSet());
            List<ReportCalcVal> needHideList = (List)currColDimValList.stream().filter((item) -> {
                // A column header is hidden only when its filter set is non-empty, its member is
                // not in that set, it sits on the deepest header row of its dimension and it
                // belongs to that dimension. Column dimensions are read from index 0 in level
                // order.
                return item.getValue() != null && (!CollectionUtils.isEmpty(firstColDimMemberIdSet) && !firstColDimMemberIdSet.contains(item.getValue()) && firstColDimMaxRow ==  item.getRow() && colDimList.get(0).getDimensionId().equals(item.getDimensionId()) || !CollectionUtils.isEmpty(secondColDimMemberIdSet) && !secondColDimMemberIdSet.contains(item.getValue()) && secondColDimMaxRow ==  item.getRow() && colDimList.get(1).getDimensionId().equals(item.getDimensionId()) ||  !CollectionUtils.isEmpty(thirdColDimMemberIdSet) && !thirdColDimMemberIdSet.contains(item.getValue()) && thirdColDimMaxRow ==  item.getRow() && colDimList.get(2).getDimensionId().equals(item.getDimensionId()));
            }).collect(Collectors.toList());
            Set<Integer> needHideColSet = new HashSet(16);

            // A header spanning several columns hides all of them; a header at column 5 with span
            // 3 hides columns 5, 6 and 7.
            for (ReportCalcVal reportCalcVal : needHideList) {
                needHideColSet.add(reportCalcVal.getCol());

                for(int i = 1; i < reportCalcVal.getColSpan(); ++i) {
                    needHideColSet.add(reportCalcVal.getCol() + i);
                }
            }

            needHideColList = new ArrayList(needHideColSet);
        }

        // Row filters are matched on any header row of their dimension, without the deepest-row
        // check used for columns.
        if (!CollectionUtils.isEmpty(firstRowIdList) || !CollectionUtils.isEmpty(secondRowIdList)) {
            Set<Long> firstRowDimMemberIdSet = (Set)firstRowIdList.stream().map((item) -> {
                return item.getLong("fbasedataid.id");
            }).collect(Collectors.toSet());
            Set<Long> secondRowDimMemberIdSet = (Set)secondRowIdList.stream().map((item) -> {
                return item.getLong("fbasedataid.id");
            }).collect(Collectors.toSet());
            List<ReportCalcVal> needHideList = (List)currRowDimValList.stream().filter((item) -> {
                return item.getValue() != null && (!CollectionUtils.isEmpty(firstRowDimMemberIdSet) && !firstRowDimMemberIdSet.contains(item.getValue()) && rowDimList.get(0).getDimensionId().equals(item.getDimensionId()) || !CollectionUtils.isEmpty(secondRowDimMemberIdSet) && !secondRowDimMemberIdSet.contains(item.getValue()) && rowDimList.get(1).getDimensionId().equals(item.getDimensionId()));
            }).collect(Collectors.toList());
            Set<Integer> needHidRowSet = new HashSet(16);

            for (ReportCalcVal reportCalcVal : needHideList) {
                needHidRowSet.add(reportCalcVal.getRow());

                // Row spans are expanded the same way, so a header at row 4 with span 2 hides rows
                // 4 and 5.
                for(int i = 1; i < reportCalcVal.getRowSpan(); ++i) {
                    needHidRowSet.add(reportCalcVal.getRow() + i);
                }
            }

            needHideRowList = new ArrayList(needHidRowSet);
        }
        // Rows and columns hidden by the previous pass are shown again first, so narrowing or
        // clearing a filter restores them.
        String hideColsStr = this.getPageCache().get("HIDECOLS");
        String hideRowsStr = this.getPageCache().get("HIDEROWS");
        if (!StringUtils.isEmpty(hideColsStr) || !StringUtils.isEmpty(hideRowsStr)) {
            List<Integer> colS = new ArrayList(16);
            if (!StringUtils.isEmpty(hideColsStr)) {
                colS = JSONArray.parseArray(hideColsStr, Integer.class);
            }

            List<Integer> rowS = new ArrayList(16);
            if (!StringUtils.isEmpty(hideRowsStr)) {
                rowS = JSONArray.parseArray(hideRowsStr, Integer.class);
            }

            ISpreadCommand showSpreadCommand = new RowAndColVisibleCmdChain(this.getSpreadCommandInvoker(), rowS, colS, true);
            showSpreadCommand.execCommand();
        }

        // The cached lists are only replaced when something is hidden; when nothing is, they are
        // left as they were.
        if (!CollectionUtils.isEmpty(needHideRowList) || !CollectionUtils.isEmpty(needHideColList)) {
            ISpreadCommand hideSpreadCommand = new RowAndColVisibleCmdChain(this.getSpreadCommandInvoker(), needHideRowList, needHideColList, false);
            hideSpreadCommand.execCommand();
            this.getPageCache().put("HIDECOLS", JSON.toJSONString(needHideColList));
            this.getPageCache().put("HIDEROWS", JSON.toJSONString(needHideRowList));
        }
    }

    private void sumReportRowAndColVisible(){
        // Same filtering as rowAndColVisible, plus hiding of limit-related metric columns in
        // summary plans.
        String managerJson = this.getView().getPageCache().get("execbiasanalys_reportdata_manager_cache");
        ReportDataManagerV2 reportDataManager = FpmSerializeUtil.deserialize(managerJson, ReportDataManagerV2.class);
        CacheCellMeta meta = this.getCellDataSource().getMeta();
        List<ReportCalcVal> currColDimValList = (List)meta.getColDimTree().getRoot().getAllChildren().stream().map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());
        List<ReportCalcVal> currRowDimValList = (List)meta.getRowDimTree().getRoot().getAllChildren().stream().map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());
        ReportTemplate reportTemplate = reportDataManager.getReportTemplate();
        List<TemplateDim> colDimList = (List)reportTemplate.getColDimList().stream().filter((item) -> {
            return !item.isViDim();
        }).sorted(Comparator.comparingInt(TemplateDim::getLevel)).collect(Collectors.toList());
        List<TemplateDim> rowDimList = (List)reportTemplate.getRowDimList().stream().filter((item) -> {
            return !item.isViDim();
        }).sorted(Comparator.comparingInt(TemplateDim::getLevel)).collect(Collectors.toList());
        DynamicObjectCollection firstColIdList = this.getModel().getDataEntity(true).getDynamicObjectCollection("filter_col_01");
        DynamicObjectCollection secondColIdList = this.getModel().getDataEntity(true).getDynamicObjectCollection("filter_col_02");
        DynamicObjectCollection secondColIdListTree = this.getModel().getDataEntity(true).getDynamicObjectCollection("filter_col_03");
        DynamicObjectCollection firstRowIdList = this.getModel().getDataEntity(true).getDynamicObjectCollection("filter_row_01");
        DynamicObjectCollection secondRowIdList = this.getModel().getDataEntity(true).getDynamicObjectCollection("filter_row_02");
        List<Integer> needHideColList = new ArrayList(16);
        List<Integer> needHideRowList = new ArrayList(16);
        // Plan-amount metric ids and original or report plan-amount metric ids are collected
        // separately from the template.
        List<Long> planMetricIds = (List)reportTemplate.getMetrics().stream().filter((c) -> {
            return c.getMetricType() == TemplateMetricType.PLANAMT;
        }).map(x -> x.getMetricId()).collect(Collectors.toList());
        List<Long> originalMetricIds = (List)reportTemplate.getMetrics().stream().filter((c) -> {
            return c.getMetricType() == TemplateMetricType.ORIGINALPLANAMT || c.getMetricType() == TemplateMetricType.REPORTPLANAMT;
        }).map(x -> x.getMetricId()).collect(Collectors.toList());
        // With showlimit on, plan-amount columns are hidden; with it off, original and report
        // plan-amount columns are hidden.
        Boolean showLimit = (Boolean)this.getModel().getValue("showlimit");
        List<Integer> approvedColList = (List)currColDimValList.stream().filter((item) -> {
            return !showLimit && originalMetricIds.contains(item.getValue());
        }).map(ReportCalcVal::getCol).collect(Collectors.toList());
        List<Integer> planAmtColList = (List)currColDimValList.stream().filter((item) -> {
            return showLimit && planMetricIds.contains(item.getValue());
        }).map(ReportCalcVal::getCol).collect(Collectors.toList());

        // The deepest metric header row, or 0 when the sheet has no metric headers.
        Optional<Integer> metricMaxRowOptional = currColDimValList.stream().filter(ReportCalcVal::isMetric).map(ReportCalcVal::getRow).max(Integer::compareTo);
        Integer metricMaxRow = 0;
        if(metricMaxRowOptional.isPresent()){
            metricMaxRow = metricMaxRowOptional.get();
        }
        // Unlike the plan-report version, this block also runs when only metric columns need
        // hiding.
        if (!CollectionUtils.isEmpty(firstColIdList) || !CollectionUtils.isEmpty(secondColIdList) || !CollectionUtils.isEmpty(approvedColList)|| !CollectionUtils.isEmpty(planAmtColList) ||  !CollectionUtils.isEmpty(secondColIdListTree)) {
            // Assumes the first column dimension has header values, because get is called on the
            // maximum directly.
            Integer oneMaxRow = currColDimValList.stream().filter((item) -> {
                return colDimList.get(0).getDimensionId().equals(item.getDimensionId());
            }).map(ReportCalcVal::getRow).max(Integer::compareTo).get();
            // The second and third maxima fall back to 0 when the sorted list has fewer
            // dimensions.
            Optional<Integer> max = colDimList.size() == 1? Optional.empty(): currColDimValList.stream().filter((item) -> {
                return colDimList.get(1).getDimensionId().equals(item.getDimensionId());
            }).map(ReportCalcVal::getRow).max(Integer::compareTo);
            Integer twoMaxRow = max.isPresent()?max.get():Integer.valueOf(0);
            Optional<Integer> maxThree = colDimList.size() < 3? Optional.empty(): currColDimValList.stream().filter((item) -> {
                return colDimList.get(2).getDimensionId().equals(item.getDimensionId());
            }).map(ReportCalcVal::getRow).max(Integer::compareTo);
            Integer threeMaxRow = maxThree.isPresent()?maxThree.get():Integer.valueOf(0);
            List<Long> firstColDimIdList = (List)firstColIdList.stream().map((item) -> {
                return item.getLong("fbasedataid.id");
            }).collect(Collectors.toList());
            List<Long> secondColDimIdList = (List)secondColIdList.stream().map((item) -> {
                return item.getLong("fbasedataid.id");
            }).collect(Collectors.toList());
            List<Long> secondColDimIdListTree = (List)secondColIdListTree.stream().map((item) -> {
                return item.getLong("fbasedataid.id");
            }).collect(Collectors.toList());
            // A local copy that the filter lambda below can read.
            Integer finalMetricMaxRow = metricMaxRow;
            List<ReportCalcVal> needHideList = (List)currColDimValList.stream().filter((item) -> {
                // The third filter is compared with the third dimension's deepest row, threeMaxRow.
                // Metric columns match only on the deepest metric
                // header row, so each is counted once.
                return item.getValue() != null && (!CollectionUtils.isEmpty(firstColDimIdList) && !firstColDimIdList.contains(item.getValue()) && oneMaxRow.intValue() ==  item.getRow() && colDimList.get(0).getDimensionId().equals(item.getDimensionId())
                        || !CollectionUtils.isEmpty(secondColDimIdList) && !secondColDimIdList.contains(item.getValue()) && twoMaxRow.intValue() ==  item.getRow() && colDimList.get(1).getDimensionId().equals(item.getDimensionId())
                        || !CollectionUtils.isEmpty(secondColDimIdListTree) && !secondColDimIdListTree.contains(item.getValue()) && threeMaxRow.intValue() ==  item.getRow() && colDimList.get(2).getDimensionId().equals(item.getDimensionId()) ||
                        (approvedColList != null && approvedColList.contains(item.getCol()) && item.getRow() == finalMetricMaxRow)
                ) ||
                        (planAmtColList != null && planAmtColList.contains(item.getCol()) && item.getRow() == finalMetricMaxRow);
            }).collect(Collectors.toList());
            // Spans are expanded here exactly as in rowAndColVisible.
            Set<Integer> needHideColSet = new HashSet(needHideList.size());

            for (ReportCalcVal reportCalcVal : needHideList) {
                needHideColSet.add(reportCalcVal.getCol());

                for(int i = 1; i < reportCalcVal.getColSpan(); ++i) {
                    needHideColSet.add(reportCalcVal.getCol() + i);
                }
            }

            needHideColList = new ArrayList(needHideColSet);
        }

        if (!CollectionUtils.isEmpty(firstRowIdList) || !CollectionUtils.isEmpty(secondRowIdList)) {
            List<Long> firstRowDimIdList = (List)firstRowIdList.stream().map((item) -> {
                return item.getLong("fbasedataid.id");
            }).collect(Collectors.toList());
            List<Long> secondRowDimIdList = (List)secondRowIdList.stream().map((item) -> {
                return item.getLong("fbasedataid.id");
            }).collect(Collectors.toList());
            List<ReportCalcVal> needHideList = (List)currRowDimValList.stream().filter((item) -> {
                return item.getValue() != null && (!CollectionUtils.isEmpty(firstRowDimIdList) && !firstRowDimIdList.contains(item.getValue()) && rowDimList.get(0).getDimensionId().equals(item.getDimensionId()) || !CollectionUtils.isEmpty(secondRowDimIdList) && !secondRowDimIdList.contains(item.getValue()) && rowDimList.get(1).getDimensionId().equals(item.getDimensionId()));
            }).collect(Collectors.toList());
            Set<Integer> needHidRowSet = new HashSet(needHideList.size());

            for (ReportCalcVal reportCalcVal : needHideList) {
                needHidRowSet.add(reportCalcVal.getRow());

                for(int i = 1; i < reportCalcVal.getRowSpan(); ++i) {
                    needHidRowSet.add(reportCalcVal.getRow() + i);
                }
            }

            needHideRowList = new ArrayList(needHidRowSet);
        }
        // As in rowAndColVisible, previously hidden rows and columns are shown before the new ones
        // are hidden.
        String hideColsStr = this.getPageCache().get("HIDECOLS");
        String hideRowsStr = this.getPageCache().get("HIDEROWS");
        if (!StringUtils.isEmpty(hideColsStr) || !StringUtils.isEmpty(hideRowsStr)) {
            List<Integer> colS = new ArrayList(16);
            if (!StringUtils.isEmpty(hideColsStr)) {
                colS = JSONArray.parseArray(hideColsStr, Integer.class);
            }

            List<Integer> rowS = new ArrayList(16);
            if (!StringUtils.isEmpty(hideRowsStr)) {
                rowS = JSONArray.parseArray(hideRowsStr, Integer.class);
            }

            ISpreadCommand showSpreadCommand = new RowAndColVisibleCmdChain(this.getSpreadCommandInvoker(), rowS, colS, true);
            showSpreadCommand.execCommand();
        }

        if (!CollectionUtils.isEmpty(needHideRowList) || !CollectionUtils.isEmpty(needHideColList)) {
            ISpreadCommand hideSpreadCommand = new RowAndColVisibleCmdChain(this.getSpreadCommandInvoker(), needHideRowList, needHideColList, false);
            hideSpreadCommand.execCommand();
            this.getPageCache().put("HIDECOLS", JSON.toJSONString(needHideColList));
            this.getPageCache().put("HIDEROWS", JSON.toJSONString(needHideRowList));
        }
    }

    private void btnRule(){
        SpreadCommandInvoker spreadCommandInvoker = this.getSpreadCommandInvoker();
        // The status is read from the stored bill, not from the form model, so unsaved changes do
        // not affect the buttons.
        Long billId = Long.valueOf(this.getModel().getValue("id").toString());
        DynamicObject reportDy = TmcDataServiceHelper.loadSingle("fpm_execbiasanalys", String.join(",", "billstatus"), new QFilter[]{new QFilter("id", "=", billId)});
        String billStatus = reportDy.getString("billstatus");
        // Save is hidden first; only the saved status makes it visible again below.
        getView().setVisible(false, new String[]{"save"});

        // A saved bill can be submitted and saved; audit and the undo buttons are hidden.
        if (BillStatusEnum.SAVE.getValue().equals(billStatus)) {
            this.getView().setEnable(true, new String[]{"submit"});

            this.getView().setEnable(false, new String[]{"audit"});
            this.getView().setVisible(false, new String[]{"audit", "unaudit", "unsubmit"});
            this.getView().setVisible(true, new String[]{"submit", "save", "viewflowchart", "exportexcel"});
        } else if (BillStatusEnum.SUBMIT.getValue().equals(billStatus)) {
            // Submitted bills get Sheet1 locked against edits; because visibility is set twice,
            // the later call wins and submit ends up hidden.
            new LockSheetCmdChain(spreadCommandInvoker, Collections.singletonList("Sheet1"), true).execCommand();
            this.getView().setEnable(false, new String[]{"submit", "unaudit"});
            this.getView().setEnable(true, new String[]{"audit", "unsubmit"});
            this.getView().setVisible(true, new String[]{"audit", "submit", "unsubmit"});
            this.getView().setVisible(false, new String[]{"submit", "save", "viewflowchart", "exportexcel"});
        } else if (BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
            // Audited bills are locked too, and only unaudit stays enabled; any other status keeps
            // just the initial save hiding.
            new LockSheetCmdChain(spreadCommandInvoker, Collections.singletonList("Sheet1"), true).execCommand();
            this.getView().setEnable(false, new String[]{"audit", "submit", "unsubmit"});
            this.getView().setEnable(true, new String[]{"unaudit"});
            this.getView().setVisible(true, new String[]{"audit", "unaudit"});
            this.getView().setVisible(false, new String[]{"submit", "save", "viewflowchart", "exportexcel"});
        }
    }
}
