/*
 * Drives a spreadsheet-style plan execution analysis report. The report filter's search turns the
 * filter items into an AnalysisHeader. A controller built with this plugin as its view then loads
 * the report, and refreshBook draws the resulting Book into the spread control, locks the sheet,
 * and caches the row and column extents plus the data rows that hold no value. Filter fields
 * depend on one another: choosing a body system clears the dependent fields and refills defaults,
 * and most F7 lookups are limited to that body system. Toolbar operations export, print, refresh
 * and toggle empty rows, and the link-search menu item checks the selected cells before opening an
 * execution record form with the selected row and column dimension members.
 */
package kd.tmc.fpm.formplugin.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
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

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.SearchEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.filter.SearchListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.InternalOffsetStateType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.mvc.controller.IAnalysisReportManageController;
import kd.tmc.fpm.business.mvc.controller.impl.AnalysisReportManageController;
import kd.tmc.fpm.business.mvc.view.IAnalysisReportManageView;
import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.chain.LockSheetCmdChain;
import kd.tmc.fpm.business.spread.command.generator.InitialToolbarAndRightKeyItemGenerator;
import kd.tmc.fpm.business.spread.command.generator.ReportInitializationGenerator;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.export.excel.impl.AbsReportFormsExportExcel;
import kd.tmc.fpm.business.spread.export.excel.impl.PlanExecFormsExportImpl;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.FlowEnum;
import kd.tmc.fpm.common.enums.PlanAmtVersionEnum;
import kd.tmc.fpm.common.enums.TemplateMetricTypeEnum;
import kd.tmc.fpm.common.helper.FpmPageCacheHelper;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.listener.TmcBaseBeforeF7SelectListener;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.widget.ContextMenuItemsEnum;
import kd.tmc.fpm.spread.widget.SpreadSelector;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;

/**
 * 预算执行分析表单
 */
public class ReportPlanExecAnalysPlugin extends AbstractSpreadPlugin implements IAnalysisReportManageView, SearchListener{
    /**
     * Created lazily by getOrCreateReportController, with this plugin as its view, and reused by
     * every later search on the page.
     */
    private IAnalysisReportManageController controller;
    /**
     * Created lazily by getCellDS over a page cache service keyed by this page id; its
     * CacheCellMeta supplies the row and column dimension trees and data-area bounds that link
     * search reads.
     */
    private CellDataSource cellDS;

    /**
     * Metric preset type codes whose columns accept link search; checkSelectedDataBeforeLinkSearch
     * turns them into column intervals by matching enabled metric members of the current body
     * system.
     */
    public static final List<String> allowSearchMetricType = Arrays.asList(
            TemplateMetricTypeEnum.PLANAMT.getCode(),
            TemplateMetricTypeEnum.LOCKAMT.getCode(),
            TemplateMetricTypeEnum.ACTMAT.getCode());

    @Override
    public void pageRelease(EventObject e) {
        // Drops the extents that refreshBook cached, so they do not outlive the page; the cached
        // empty-row list is not touched here.
        super.pageRelease(e);
        FpmPageCacheHelper.removeCache(this.getView(),"maxcol");
        FpmPageCacheHelper.removeCache(this.getView(),"maxrow");
    }

    @Override
    public void search(SearchEvent searchEvent) {
        // Called by the report filter control, which registerListener, the refresh operation and
        // an amount unit change all trigger.
        ReportQueryParam reportQueryParam = searchEvent.getRepotParam();
        AnalysisHeader header = new AnalysisHeader();
        // The header is filled in place; on false an error has already been shown, so the report
        // is left as it was.
        boolean isSuccess = getAnalysisHeader(reportQueryParam, header);
        if (!isSuccess) {
            return;
        }
        // The header is read after loading, so whatever the header holds for the exchange rate
        // table and date at that point is written back to the form.
        this.getOrCreateReportController().loadAnalysisReport(AnalysisReportType.PLANEXECANALYS, header);
        this.getModel().setValue("exratetable",header.getExchangeRateTableId());
        this.getModel().setValue("exchangeratedate",header.getExchangeRateDate());
        // 显示报表面板、导出和打印按钮
        this.getView().setVisible(Boolean.TRUE, "flexpanelap","exportexcel");
        this.getView().setVisible(true, "print");
    }

    @Override
    public void initialize() {
        // F7 filters are attached here, once per plugin instance, before any data is created.
        super.initialize();
        initF7Widget();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //过滤方案信息
        ReportFilter custFilterCont = this.getControl("reportfilterap");
        // Makes this plugin's search method run whenever the filter control searches.
        custFilterCont.addSearchListener(this);
        // Rebuilds the custom member captions and F7 filters from whatever body system the model
        // holds at registration time.
        this.handleCustomDimension();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Dispatches on the operation key; any key not matched below does nothing beyond the
        // superclass handling.
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        if ("exportexcel".equals(opKey)) {
            AnalysisHeader header = new AnalysisHeader();
            // Passing null makes getAnalysisHeader read the query parameter cached for this page,
            // so the export uses the last searched filter, not unsaved edits in the panel.
            boolean success = this.getAnalysisHeader(null, header);
            if (!success) {
                return;
            }
            AbsReportFormsExportExcel exportExcel = new PlanExecFormsExportImpl(header);
            Tuple<Boolean, String> exportResult = exportExcel.export();
            // item1 is the success flag; item2 is handed to download on success and shown as the
            // error text on failure.
            if (exportResult.item1) {
                this.getView().download(exportResult.item2);
            } else {
                showErrMessage(Collections.singletonList(exportResult.item2));
            }
        } else if ("refresh".equals(opKey)) {
            ReportFilter control =  this.getControl("reportfilterap");
            // Re-runs the filter's search, which reaches this plugin's search method through the
            // listener registered earlier.
            control.search();
        } else if ("print".equals(opKey)) {
              getSpreadCommandInvoker().print();
        } else if ("showemptyrow".equals(opKey)) {
            // Both toggles use the row numbers that refreshBook cached under "emptyRows"; true
            // shows them and false hides them.
            controlEmptyRow(true, getSpreadCommandInvoker(), getEmptyValRows());
        } else if("hideemptyrow".equals(opKey)){
            controlEmptyRow(false, getSpreadCommandInvoker(), getEmptyValRows());
        }
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The toolbar and context menu are set up before any report exists; refreshBook later
        // rebuilds them with the link-search item added.
        new InitialToolbarAndRightKeyItemGenerator().generatorChain(getSpreadCommandInvoker()).execCommand();
        //设置默认体系
        DynamicObject[] authModelData = ModelHelper.getAuthModelDataByOrgAuth(this.getView().getFormShowParameter().getAppId(), "fpm_planexecanalys");
        // Only the first authorized model is used as the default body system; with none, the body
        // system stays empty and the custom member fields are hidden.
        if (authModelData != null && authModelData.length > 0) {
            this.initBodySystem(authModelData[0].getPkValue());
        }
        // Runs after initBodySystem so the custom member fields match the default body system just
        // set.
        this.handleCustomDimension();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first entry of the change set is read, so a multi-row change is treated as its
        // first row.
        ChangeData changedata = e.getChangeSet()[0];
        Object newValue = changedata.getNewValue();
        switch (propName) {
            case "bodysystem":
                // Clearing the body system returns early and leaves every dependent field as it
                // is.
                if (newValue == null) {
                    return;
                }
                // Dependent fields are cleared before initBodySystem runs, so the defaults it sets
                // are not wiped afterwards; flow goes back to the unlimited value rather than
                // null.
                this.getModel().setValue("reporttype", null);
                this.getModel().setValue("period", null);
                this.getModel().setValue("org", null);
                this.getModel().setValue("flow", FlowEnum.NONLIMIT.getValue());
                this.getModel().setValue("subjects", null);
                this.getModel().setValue("currency", null);
                this.getModel().setValue("company", null);
                this.getModel().setValue("settlementmethod", null);
                this.getModel().setValue("containdetailreporttype", Boolean.valueOf(false));
                this.getModel().setValue("metricmember", null);
                DynamicObject bodysystem = (DynamicObject) newValue;
                this.initBodySystem(bodysystem.getPkValue());
                //自定义维度值进行清空
                this.getModel().setValue("custommember1", null);
                this.getModel().setValue("custommember2", null);
                this.getModel().setValue("custommember3", null);
                this.handleCustomDimension();
                break;
            case "reporttype":
                if (newValue == null) {
                    return;
                }
                DynamicObject reportType = (DynamicObject) newValue;
                // A report type with a non-empty orgreporttype enables the contain-detail
                // checkbox; in every case the checkbox is reset to false and the period is
                // cleared, because periods are filtered by report type.
                String detailReportType = reportType.getString("orgreporttype");
                this.getView().setEnable(Boolean.valueOf(EmptyUtil.isNotEmpty(detailReportType)),new String[] {"containdetailreporttype"});
                this.getModel().setValue("containdetailreporttype", Boolean.FALSE);
                this.getModel().setValue("period", null);
            break;
            case "flow":
                // For a specific flow, only already selected subjects whose referenced flow equals
                // it are kept; for example, with subjects A (flow X) and B (flow Y) and the new
                // flow X, only A remains. The unlimited value leaves the subjects untouched.
                if (!FlowEnum.NONLIMIT.getValue().equals(newValue)) {
                    DynamicObjectCollection subjectList = new DynamicObjectCollection();
                    //选择其他
                    DynamicObjectCollection subjects = (DynamicObjectCollection) this.getModel().getValue("subjects");
                    for (DynamicObject subject : subjects) {
                        if (subject.getString("fbasedataid.flow").equals(newValue)) {
                            subjectList.add(subject);
                        }
                    }
                    // An empty result is set as null, which clears the field instead of storing an
                    // empty collection.
                    if (subjectList.size() < 1) {
                        subjectList = null;
                    }
                    this.getModel().setValue("subjects", subjectList);
                }
                break;
            case "amountunit":
                // A new amount unit re-runs the search at once; getAnalysisHeader reads the unit
                // from the model, so the reload uses the new value.
                ReportFilter control = this.getControl("reportfilterap");
                control.addSearchListener(this);
                control.search();
                break;
        }
    }

    @Override
    public void refreshBook(Book book) {
        // A null book shows one error notification and leaves the spread unchanged.
        if (null == book) {
            String err = ResManager.loadKDString("\u5f53\u524d\u6ca1\u6709\u5b9a\u5236\u6a21\u677f\u6570\u636e\uff0c\u65e0\u6cd5\u8fdb\u884c\u9884\u89c8\u3002", "TemplateManageBasePlugin_0",
                    "tmc-fpm-formplugin", new Object[0]);
            showErrMessage(Collections.singletonList(err));
            return;
        }
        // A missing cache entry, as on the first refresh, counts as 0.
        int maxRow = Optional.ofNullable(FpmPageCacheHelper.getCacheData(this.getView(), "maxrow", Integer.class)).orElse(0);
        int maxCol = Optional.ofNullable(FpmPageCacheHelper.getCacheData(this.getView(), "maxcol", Integer.class)).orElse(0);
        Integer currentMaxRow = book.getSheet().getRows().stream().max(Integer::compareTo).orElse(0);
        Integer currentMaxCol = book.getSheet().getCols().stream().max(Integer::compareTo).orElse(0);
        // The grid size is built from the larger of the previous and current extents, so a report
        // smaller than the last one still covers the cells the last one used; for example, a
        // cached 40 and a current 25 give a scope built from 40.
        List<Integer> maxRows = Sheet.generateIntegerNumByScope(Math.max(maxRow, currentMaxRow));
        List<Integer> maxCols = Sheet.generateIntegerNumByScope(Math.max(maxCol, currentMaxCol));
        //强制刷新
        SpreadCommandInvoker invoker = getSpreadCommandInvoker();
        // The initialization chain comes first; the lock and toolbar commands are appended to its
        // tail, so they run only after the book is drawn.
        ISpreadCommand spreadCommand = new ReportInitializationGenerator(maxRows, maxCols).generatorChain(getSpreadCommandInvoker(), book);
        spreadCommand.appendTailCommand(new LockSheetCmdChain(invoker, Collections.singletonList("Sheet1"), true));
        //添加跳转执行记录
        List<ContextMenuItemsEnum> extraMenuItems = Collections.singletonList(ContextMenuItemsEnum.LINKSEARCHEXECRECORD);
        // The rebuilt toolbar adds the execution-record link item to the context menu, which leads
        // to linkSearchExecRecord.
        AbsSpreadCommand initialToolBarCommand = (AbsSpreadCommand) new InitialToolbarAndRightKeyItemGenerator(extraMenuItems).generatorChain(invoker);
        spreadCommand.appendTailCommand(initialToolBarCommand);
        // A single execCommand runs the whole chain in order: initialize, lock "Sheet1", then
        // toolbar and menu.
        spreadCommand.execCommand();
        //获取所有无值行
        Map<Integer, List<Cell>> rowCellMap = book.getSheet().getCellList().stream().filter(o-> o.getCellDimType() == CellDimTypeEnum.DATADIMS).collect(Collectors.groupingBy(Cell::getRow));
        // A row counts as empty when EmptyUtil.isNoEmpty rejects the value of every data cell in
        // it; for example, a row whose data cells all hold null is listed, while one non-empty
        // cell keeps the row out.
        List<Integer> rows = rowCellMap.entrySet().stream().filter(o -> o.getValue().stream().noneMatch(cell -> EmptyUtil.isNoEmpty(cell.getValue()))).map(Map.Entry::getKey).collect(Collectors.toList());
        FpmPageCacheHelper.setCacheData(this.getView(), "emptyRows", rows);
        //缓存最大行、最大列
        FpmPageCacheHelper.setCacheData(this.getView(),"maxrow",currentMaxRow);
        FpmPageCacheHelper.setCacheData(this.getView(),"maxcol",currentMaxCol);
    }

    @Override
    protected String getSpreadKey() {
        // Key of the spread control that the inherited spread plumbing binds to.
        return "spreadap";
    }

    @Override
    public IPageCache getCache() {
        // Hands the controller this view's own page cache.
        return this.getView().getPageCache();
    }

    @Override
    public void initAnalysisTpl(ReportTemplate template) {

    }

    @Override
    public void showErrMessage(List<String> errMessageList){
        // A null or empty list shows nothing.
        if (!CollectionUtils.isEmpty(errMessageList)){
            if (errMessageList.size() > 1){
                // Several messages go into one dialog with the resource title and the messages
                // joined by newlines; for example, ["a","b"] gives a body of "a\nb". A single
                // message becomes an error notification instead.
                this.getView().showMessage(
                        ResManager.loadKDString("\u6709\u591a\u6761\u9519\u8bef\u6d88\u606f\u9700\u8981\u786e\u8ba4", "ReportPlanPlugin_1", "tmc-fpm-formplugin", new Object[0]),
                        errMessageList.stream().reduce((a, b) -> a + '\n' + b).orElseGet(() -> ""),
                        MessageTypes.Default);
            }
            else if (errMessageList.size() == 1){
                this.getView().showErrorNotification(errMessageList.get(0));
            }
        }
    }

    @Override
    public void showSuccessMessage(String successMessage){
        // A null message is ignored; an empty string is still shown.
        if (null != successMessage){
            this.getView().showSuccessNotification(successMessage);
        }
    }

    /**
     * 上查执行记录
     */
    @Override
    public void linkSearchExecRecord(SpreadEvent spreadEvent){
        // Stops here when the selection is rejected; the check has already shown its message.
        if (!checkSelectedDataBeforeLinkSearch()) {
            return;
        }

        FormShowParameter formShowParameter = new ReportShowParameter();
        // Opens the execution record form as a report in a new main tab, passing the filter values
        // it needs as custom parameters.
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId("fpm_linkexecrecord"); //表单标识

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // Body system and report type must be set here, because getDynamicObject is dereferenced
        // without a null check.
        formShowParameter.setCustomParam("bodysystem", dataEntity.getDynamicObject("bodysystem").getPkValue());
        formShowParameter.setCustomParam("reporttype", dataEntity.getDynamicObject("reporttype").getPkValue());
        formShowParameter.setCustomParam("amountunit", dataEntity.get("amountunit"));

        // The row pass runs first and creates the dimIncludeSumMap parameter; the column pass
        // merges into it and also writes containdetailreporttype, so this order decides what the
        // target form receives.
        List<Map<Long, ReportCalcVal>> selectedRowDimList = getSelectedDim4SubReport(getCellDS().getMeta(), true, formShowParameter);
        List<Map<Long, ReportCalcVal>> selectedColDimList = getSelectedDim4SubReport(getCellDS().getMeta(), false, formShowParameter);
        formShowParameter.setCustomParam("selectedRowDimList",selectedRowDimList);
        formShowParameter.setCustomParam("selectedColDimList",selectedColDimList);
        // No page dimension members are passed; the target form gets an empty list.
        formShowParameter.setCustomParam("pageDimMemberIds",new ArrayList<>(0));

        this.getView().showForm(formShowParameter);

    }
    private CellDataSource getCellDS() {
        // Created on first use and kept for the life of the plugin, tied to this page id.
        cellDS =  cellDS == null ? new CellDataSource(new FpmPageCacheService(getPageId())) : cellDS;
        return cellDS;
    }

    private void initF7Widget() {
        // Each lookup below reads the model when the F7 opens, not when the listener is attached,
        // so it sees the current body system and report type.
        IDataModel model = this.getModel();
        String errTip1 = ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u8d44\u91d1\u8ba1\u5212\u4f53\u7cfb", "FundPositionTableReportPlugin_1", "tmc-fpm-formplugin", new Object[0]);
        String errTip2 = ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u7f16\u62a5\u7c7b\u578b", "FundPositionTableReportPlugin_2", "tmc-fpm-formplugin", new Object[0]);
        //资金计划体系
        BasedataEdit bodysystemEdit = this.getControl("bodysystem");
        // Body system choices are limited to models authorized for this app and the
        // fpm_planexecanalys form, the same source afterCreateNewData uses for its default.
        bodysystemEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(ModelHelper.getModelAuthQFilter(this.getView().getFormShowParameter().getAppId(), "fpm_planexecanalys"));
            showParameter.setShowTitle(false);
        });
        //编报类型
        BasedataEdit reportTypeEdit = this.getControl("reporttype");
        reportTypeEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                // Throwing blocks the lookup and shows the "choose a body system first" text; most
                // lookups below follow the same rule.
                throw new KDBizException(errTip1);
            }
            // Report type choices are every type listed in the body system's applyrereportentry
            // rows, whatever their status; initBodySystem, by contrast, only defaults to an
            // enabled one.
            List<Object> rerporttypeids = bodysystem.getDynamicObjectCollection("applyrereportentry").stream().map(o -> o.getDynamicObject("rerporttype").getPkValue()).collect(Collectors.toList());
            QFilter filter = new QFilter("id", "in", rerporttypeids);
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });
        //期间
        BasedataEdit periodEdit = this.getControl("period");
        periodEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject reporttype = (DynamicObject) model.getValue("reporttype");
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                throw new KDBizException(errTip1);
            }
            if (reporttype == null) {
                // The period lookup needs both a body system and a report type, checked in that
                // order.
                throw new KDBizException(errTip2);
            }
            QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue())
                    .and("reporttype", "=", reporttype.getPkValue());
            // A month-week reporting cycle also accepts year-week periods; any other cycle matches
            // its own period type exactly.
            String periodType = reporttype.getString("orgreportcycle");
            if (PeriodType.MONTH_WEEK.getNumber().equals(periodType)) {
                filter.and("periodtype", "in", new Object[]{PeriodType.MONTH_WEEK.getNumber(),PeriodType.YEAR_WEEK.getNumber()});
            } else {
                filter.and("periodtype", "in", new Object[]{periodType});
            }
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });
        //编报主体
        BasedataEdit orgEdit = this.getControl("org");
        orgEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                throw new KDBizException(errTip1);
            }
            QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue());
            // Reporting organizations are limited to the body system and further narrowed by the
            // org authorization filter for this app and form.
            filter.and(ModelHelper.getOrgAuthQFilter(this.getView().getFormShowParameter().getAppId(), "fpm_planexecanalys"));
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });

        //计划科目
        BasedataEdit subjectsEdit = this.getControl("subjects");
        subjectsEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            String flow = (String) model.getValue("flow");
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                throw new KDBizException(errTip1);
            }
            QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue());
            // Subjects are narrowed by the chosen flow unless it is the unlimited value, the same
            // rule propertyChanged applies to subjects already selected.
            if (!FlowEnum.NONLIMIT.getValue().equals(flow)) {
                filter.and("flow", "=", flow);
            }
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });
        //源币别
        BasedataEdit currencyEdit = this.getControl("currency");
        // The source currency, target currency, company and settlement method lookups below share
        // one rule: the body system is required and is the only filter.
        currencyEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                throw new KDBizException(errTip1);
            }
            QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue());
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });

        //目标币别
        BasedataEdit reportCurrencyEdit = this.getControl("reportcurrency");
        reportCurrencyEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                throw new KDBizException(errTip1);
            }
            QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue());
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });
        //公司
        BasedataEdit companyEdit = this.getControl("company");
        companyEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                throw new KDBizException(errTip1);
            }
            QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue());
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });
        //结算方式
        BasedataEdit settlementmethodEdit = this.getControl("settlementmethod");
        settlementmethodEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                throw new KDBizException(errTip1);
            }
            QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue());
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });
        //分析指标
        MulBasedataEdit metricMember = this.getControl("metricmember");
        // Metric members use a listener that shows a tip and cancels the lookup when the body
        // system is empty, instead of throwing.
        metricMember.addBeforeF7SelectListener(this.getBeforeF7SelectListener());

        MulComboEdit mulComboEdit = this.getControl("plannversion");
        // The plan version drop-down offers one item only, the effective version.
        mulComboEdit.setComboItems(Collections.singletonList(new ComboItem(new LocaleString(PlanAmtVersionEnum.EFFECTIVEVERSION.getName()), PlanAmtVersionEnum.EFFECTIVEVERSION.getValue())));
    }


    private BeforeF7SelectListener getBeforeF7SelectListener() {
        // Subclass of TmcBaseBeforeF7SelectListener; its QFilterResult decides the filter of the
        // lookup.
        return new TmcBaseBeforeF7SelectListener() {
            @Override
            protected QFilterResult getCustomQFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
                //设置过滤条件
                DynamicObject model = (DynamicObject) ReportPlanExecAnalysPlugin.this.getModel().getValue("bodysystem");
                // With no body system, the lookup is cancelled after a tip, and null is returned
                // as the filter result.
                if (model == null) {
                    ReportPlanExecAnalysPlugin.this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u8d44\u91d1\u8ba1\u5212\u4f53\u7cfb",
                            "FundPositionTableReportPlugin_1", "tmc-fpm-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return null;
                }
                BasedataEdit basedataEdit = (BasedataEdit)beforeF7SelectEvent.getSource();
                String key = basedataEdit.getKey();
                // Only the metricmember key gets a caption and a filter of metric-type members of
                // the body system; any other key gets an empty builder result.
                switch (key){
                    case "metricmember":
                        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                        showParameter.setCaption(ResManager.loadKDString("\u5206\u6790\u6307\u6807",
                                "TemplateManageBasePlugin_4", "tmc-fpm-formplugin", new Object[0]));
                        return qFilterResultBuilder()
                                .qFilter(new QFilter("bodysystem", "=", model.getPkValue())
                                        .and("dimtype", "=", DimensionType.METRIC.getNumber())).build();
                    default:
                        return qFilterResultBuilder().build();
                }
            }
        };
    }

    private void initBodySystem(Object pkValue) {
        //当前可用的资金计划体系
        DynamicObject bodysystem = BusinessDataServiceHelper.loadSingle(pkValue, "fpm_bodysysmanage");
        // An id that loads nothing leaves the form unchanged.
        if (bodysystem == null) {
            return;
        }
        this.getModel().setValue("bodysystem", bodysystem.getPkValue());
        //如果存在 公司、结算方式 的维度，才显示字段
        QFilter memberFilter = new QFilter("bodysystem", "=", bodysystem.getPkValue())
                .and("number", "!=", DimensionType.PERIOD.getNumber());
        DynamicObjectCollection dimtypes = QueryServiceHelper.query("fpm_dimension", "id,number,name", new QFilter[]{memberFilter}, "id");
        // Both fields are hidden first and then shown only if their dimension is found, so
        // switching to a body system without them hides them again.
        this.getView().setVisible(false, new String[]{"company", "settlementmethod"});
        boolean companyVisible = false;
        boolean settlementVisible = false;
        // The continue on a match skips the early-exit check, so the loop can only break on a
        // later row that matches neither; for example, rows company, settlement, X break at X,
        // while a list ending in company and settlement just runs out.
        for (DynamicObject dimtype : dimtypes) {
            String number = dimtype.getString("number");
            if (DimensionType.COMPANY.getNumber().equals(number)) {
                companyVisible = true;
                continue;
            } else if (DimensionType.SETTLEMENT_TYPE.getNumber().equals(number)) {
                settlementVisible = true;
                continue;
            }
            if (companyVisible && settlementVisible) {
                break;
            }
        }
        this.getView().setVisible(companyVisible, new String[]{"company"});
        this.getView().setVisible(settlementVisible, new String[]{"settlementmethod"});
        //启用的编报类型
        Optional<DynamicObject> rerporttype = bodysystem.getDynamicObjectCollection("applyrereportentry")
                .stream().filter(item -> "enable".equals(item.getString("rereporttypestatus"))).map(item -> item.getDynamicObject("rerporttype")).findFirst();
        if (rerporttype.isPresent()) {
            this.getModel().setValue("reporttype", rerporttype.get().getPkValue());
            QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue())
                    .and("reporttype", "=", rerporttype.get().getPkValue());
            filter.and("periodtype", "=", rerporttype.get().getString("orgreportcycle"));
            filter.and("startdate", "<=", new Date());
            // Periods of this report type and cycle that have already started are ordered by
            // longnumber descending, so the first row becomes the default; it is set as a
            // one-element array because period is multi-valued.
            DynamicObjectCollection periodMems = QueryServiceHelper.query("fpm_member", "id", new QFilter[]{filter}, "longnumber desc");
            if (periodMems != null && periodMems.size() > 0) {
                this.getModel().setValue("period", new Long[]{periodMems.get(0).getLong("id")});
            }
        }
        //设置折算币别
        QFilter qFilter = new QFilter("sourceid", "=", bodysystem.getDynamicObject("currency").getPkValue());
        qFilter.and(new QFilter("bodysystem", "=", bodysystem.getPkValue()));
        qFilter.and(new QFilter("dimtype", "=", DimensionType.CURRENCY.getNumber()));
        DynamicObject targetCurrency = QueryServiceHelper.queryOne("fpm_member", "id", new QFilter[]{qFilter});
        this.getModel().setValue("reportcurrency", Optional.ofNullable(targetCurrency).map(o -> o.getLong("id")).orElseGet(() -> null));
        //设置默认分析指标
        List<String> metricTypes = Arrays.asList(TemplateMetricType.PLANAMT.getCode(), TemplateMetricType.LOCKAMT.getCode(), TemplateMetricType.ACTMAT.getCode(),
                TemplateMetricType.AVAILABLEAMT.getCode(),TemplateMetricType.EXECUTEPERCENT.getCode(),
                TemplateMetricType.DEVIATIONPERCENT.getCode());
        QFilter metricFilter = new QFilter("bodysystem", "=", bodysystem.getPkValue());
        metricFilter.and(new QFilter("dimtype", "=", DimensionType.METRIC.getNumber()));
        metricFilter.and(new QFilter("metricpresettype", "in", metricTypes));
        DynamicObject[] metricDOS = TmcDataServiceHelper.load("fpm_member", "id", new QFilter[]{metricFilter}, "number asc");
        // Members load sorted by number ascending, and their Long ids are set as the multi-select
        // value in that order.
        Object[] objects = Arrays.stream(metricDOS).map(DataEntityBase::getPkValue).map(obj -> (Long) obj).toArray();
        this.getModel().setValue("metricmember", objects);
    }


    private IAnalysisReportManageController getOrCreateReportController(){
        // Built once per plugin instance and then reused.
        if (null == controller){
            this.controller = new AnalysisReportManageController(this);
        }
        return this.controller;
    }

    private boolean getAnalysisHeader(ReportQueryParam reportQueryParam, AnalysisHeader header){
        // A null parameter, as export passes, is replaced by the query parameter cached for this
        // page id.
        if (Objects.isNull(reportQueryParam)) {
            reportQueryParam = ReportCacheManager.getInstance().getCache().getReportQueryParam(this.getView().getPageId());
        }
        // Items with null values are dropped, so map.get returns null for unset fields; if a
        // property name repeats, the first value wins.
        Map<String, Object> filterItemMap = reportQueryParam.getFilter().getFilterItems().stream().filter(o -> o.getValue() != null).collect(Collectors.toMap(FilterItemInfo::getPropName, o -> o.getValue(), (a, b) -> a));

        DynamicObject bodysystem = (DynamicObject) filterItemMap.get("bodysystem");
        DynamicObject reporttype = (DynamicObject) filterItemMap.get("reporttype");
        DynamicObjectCollection periods =  (DynamicObjectCollection) filterItemMap.get("period");
        DynamicObject reportcurrency = (DynamicObject) filterItemMap.get("reportcurrency");
        DynamicObjectCollection mainReports = (DynamicObjectCollection) filterItemMap.get("org");
        DynamicObjectCollection metricMember = (DynamicObjectCollection) filterItemMap.get("metricmember");
        // Body system, report type, period, report currency, organization and metric are required;
        // if any is missing, one message is shown and false is returned before the header is
        // touched.
        if (null == bodysystem || null == reporttype || null == periods
                || null == reportcurrency || null == mainReports || null == metricMember){
            String err = ResManager.loadKDString("\u5fc5\u5f55\u9879\u4e0d\u80fd\u4e3a\u7a7a", "FundPositionTableReportPlugin_3",
                    "tmc-fpm-formplugin", new Object[0]);
            this.showErrMessage(Collections.singletonList(err));
            return false;
        }
        List<Long> metricIds =  metricMember.stream().map(DataEntityBase::getPkValue).map(obj -> (Long) obj).collect(Collectors.toList());
        header.setMetricIds(metricIds);
        // A missing internal offset state defaults to the before-offset value.
        String state = null != filterItemMap.get("internaloffsetstate") ? filterItemMap.get("internaloffsetstate").toString() : InternalOffsetStateType.BEFOREOFFSET.getNumber();
        header.setInternalOffsetState(state);
        header.setBodySystemId(bodysystem.getLong("id"));
        header.setReportTypeId(reporttype.getLong("id"));
        List<Long> periodIds = periods.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        header.setPeriodId(periodIds);
        // The cast unboxes, so this line needs the filter to carry a non-null Boolean for
        // containdetailreporttype; the same holds for displaycurrency below.
        boolean isContainDeatilReport = (boolean)filterItemMap.get("containdetailreporttype");
        header.setContainDetailReportType(isContainDeatilReport);
        if (Objects.nonNull(mainReports)) {
            List<Long> mainReportIds = mainReports.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            header.setOrg(mainReportIds);
        } else {
            List<Object> mainReportIds = ModelHelper.getAuthOrgAndViewTypeIdS();
            if (mainReportIds != null && mainReportIds.size() > 0) {
                header.setOrg(mainReportIds.stream().map(v -> Long.parseLong(v.toString())).collect(Collectors.toList()));
            }
        }
        String flow = (String) filterItemMap.get("flow");
        header.setFlow(flow);
        DynamicObjectCollection planAccts = (DynamicObjectCollection) filterItemMap.get("subjects");
        if (Objects.nonNull(planAccts)) {
            List<Long> subjectsIds = planAccts.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            header.setSubjects(subjectsIds);
        }
        //计算预计查询数据条级
        int tSubjects = 1;
        if (header.getSubjects() != null && header.getSubjects().size() >= 1) {
            tSubjects = header.getSubjects().size();
        } else {
            QFilter tQFilter = new QFilter("bodysystem", "=", bodysystem.getPkValue());
            tQFilter.and("dimtype", "=", DimensionType.SUBJECTS.getNumber());
            DynamicObjectCollection tSubjectIds = QueryServiceHelper.query("fpm_membersubject", "id", new QFilter[]{tQFilter});
            if (Objects.nonNull(tSubjectIds)) {
                tSubjects = tSubjectIds.size();
            }
        }
        // Organization count times subject count must not exceed 10000; for example, 200
        // organizations times 60 subjects gives 12000 and the search is refused, while 100 times
        // 100 passes.
        if (header.getOrg().size() * tSubjects > 10000) {
            String err = ResManager.loadKDString("\u6240\u9700\u67e5\u8be2\u6570\u636e\u91cf\u884c\u6570\uff08\u7f16\u62a5\u4e3b\u4f53\u6210\u5458\u6570*\u8ba1\u5212\u79d1\u76ee\u6210\u5458\u6570\uff09\u4e0d\u53ef\u5927\u4e8e%s\u884c\uff1b\u8bf7\u68c0\u67e5\u201c\u7f16\u62a5\u4e3b\u4f53\u201d\u6216\u201c\u8ba1\u5212\u79d1\u76ee\u201d\u8fc7\u6ee4\u6761\u4ef6\uff0c\u51cf\u5c11\u9700\u67e5\u8be2\u7684\u7ef4\u5ea6\u6210\u5458\u8303\u56f4\u3002",
                    "FundPositionTableReportPlugin_6",
                    "tmc-fpm-formplugin", new Object[0]);
            // The limit is filled into the %s placeholder of the localized message.
            this.showErrMessage(Collections.singletonList(String.format(err, 10000)));
            return false;
        }

        // Optional multi-value filters (currency, company, settlement method) are set on the
        // header only when present; otherwise the header keeps its own value.
        DynamicObjectCollection currencys = (DynamicObjectCollection) filterItemMap.get("currency");
        if (Objects.nonNull(currencys)) {
            List<Long> currencyIds = currencys.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            header.setCurrency(currencyIds);
        }
        header.setReportCurrency(reportcurrency.getLong("id"));
        String planversion = (String) filterItemMap.get("plannversion");
        header.setPlannversion(planversion);

        DynamicObjectCollection companys = (DynamicObjectCollection) filterItemMap.get("company");
        if (Objects.nonNull(companys)) {
            List<Long> companyIds = companys.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            header.setCompany(companyIds);
        }

        boolean displaycurrency = (boolean) filterItemMap.get("displaycurrency");
        header.setDisplaycurrency(displaycurrency);

        DynamicObjectCollection settlementmethods = (DynamicObjectCollection) filterItemMap.get("settlementmethod");
        if (Objects.nonNull(settlementmethods)) {
            List<Long> settlementmethodIds = settlementmethods.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            header.setSettlementMethod(settlementmethodIds);
        }

        // The amount unit comes from the model, not the filter items, which is why an amount unit
        // change can re-run search and pick up the new unit.
        String amountunit = (String) this.getModel().getValue("amountunit");
        header.setAmountUnit(AmountUnit.getByNumber(amountunit));

        // The header gets an empty map first; when none of the three custom member fields holds a
        // value, the method returns with that map still empty.
        Map<String, List<Long>> customMember = new HashMap<>(8);
        header.setCustomDimension(customMember);
        Object custom1 = filterItemMap.get("custommember1");
        Object custom2 = filterItemMap.get("custommember2");
        Object custom3 = filterItemMap.get("custommember3");
        if (Objects.isNull(custom1) && Objects.isNull(custom2) && Objects.isNull(custom3)) {
            return true;
        }
        // Each filled custom member field adds one entry keyed by its dimension number.
        handleCustomHeader(customMember, (DynamicObjectCollection)filterItemMap.get("custommember1"));
        handleCustomHeader(customMember, (DynamicObjectCollection)filterItemMap.get("custommember2"));
        handleCustomHeader(customMember, (DynamicObjectCollection)filterItemMap.get("custommember3"));
        return true;
    }

    private void handleCustomHeader(Map<String, List<Long>> customMember, DynamicObjectCollection custom) {
        // A null or empty collection adds nothing to the map.
        if (!CollectionUtils.isEmpty(custom)) {
            // The key comes from the first member's dimension; the F7 filter in
            // handleCustomDimension limits each field to one dimension, so all its members share
            // it. Two fields with the same dimension number would leave only the later one's ids.
            DynamicObject dimension = (DynamicObject) custom.get(0).get("dimension");
            List<Long> memberIds = custom.stream().map(o1 -> o1.getLong("id")).collect(Collectors.toList());
            customMember.put(dimension.getString("number"), memberIds);
        }
    }

    private void handleCustomDimension() {
        // All three fields are shown first, then hidden again when there is no body system or no
        // custom dimension.
        this.getView().setVisible(Boolean.TRUE, new String[]{"custommember1", "custommember2", "custommember3"});
        DynamicObject bodysystem = (DynamicObject) this.getModel().getValue("bodysystem");
        if (bodysystem == null) {
            this.getView().setVisible(Boolean.FALSE,new String[]{"custommember1", "custommember2", "custommember3"});
            return;
        }
        String selectProp = "id,number,name,basedata,memberfrom,relbasedata";
        DynamicObject[] customDimension = BusinessDataServiceHelper.load("fpm_dimension", selectProp
                , new QFilter[]{new QFilter("bodysystem", "=", bodysystem.getPkValue())
                        , new QFilter("basedata", "=", DimsionEnums.CUSTOM.getNumber())});
        // An empty load result hides all three fields; unlike the trailing loop below, this path
        // does not clear their values.
        if (customDimension.length <= 0) {
            this.getView().setVisible(Boolean.FALSE,new String[]{"custommember1", "custommember2", "custommember3"});
            return;
        }
        int index = 1;
        // Custom dimensions fill custommember1, custommember2 and so on in load order, each
        // captioned with the dimension's name.
        for (DynamicObject dimension : customDimension) {
            String customName = "custommember" + (index);
            String name =  dimension.getString("name");
            String dimType = dimension.getString("basedata");
            Object dimId =  dimension.getPkValue();

            BasedataEdit mulBasedataEdit = this.getControl(customName);
            mulBasedataEdit.setCaption(new LocaleString(name));

            // 设置f7查询filter
            mulBasedataEdit.addBeforeF7SelectListener(item -> {
                ListShowParameter showParameter = (ListShowParameter) item.getFormShowParameter();
                QFilter qFilter = new QFilter("dimension", "=", dimId)
                        .and("dimtype","=",dimType)
                        .and("bodysystem","=",bodysystem.getPkValue())
                        .and("enable","=","1");
                showParameter.getListFilterParameter().setFilter(qFilter);
            });
            index++;
        }
        // 自定义维度不足3个的隐藏
        for (int i = index; i < 4; i++) {
            String customName = "custommember" + (i);
            this.getView().setVisible(Boolean.FALSE,new String[]{customName});
            this.getModel().setValue(customName,null);
        }
    }

    /**
     * 获取执行无数据值的行
     */
    private List<Integer> getEmptyValRows() {
        // Returns the row numbers refreshBook cached for the last rendered report.
        return FpmPageCacheHelper.getCacheDatas(this.getView(), "emptyRows", Integer.class);
    }

    /**
     * 上查执行记录校验
     * 计划额度、预占用额度、已执行额度
     */
    private boolean checkSelectedDataBeforeLinkSearch() {
        SpreadSelector spreadSelector = getSpreadSelector();
        int selectedStartCol = spreadSelector.getStartCol();
        int selectedEndCol = spreadSelector.getEndCol();
        int selectedStartRow = spreadSelector.getStartRow();
        int selectedEndRow = spreadSelector.getEndRow();

        CacheCellMeta cacheCellMeta = getCellDS().getMeta();
        // The selection must lie inside the data area on both axes, using inclusive bounds from
        // the cached meta; a selection outside it gets the same message as a wrong metric column.
        boolean rowCover = selectedStartRow >= cacheCellMeta.getRowOffSet() && selectedEndRow <= cacheCellMeta.getMaxRow();
        boolean colCover = selectedStartCol >= cacheCellMeta.getColOffSet() && selectedEndCol <= cacheCellMeta.getMaxCol();
        if(rowCover && colCover) {

            DynamicObject bodySystemDy = (DynamicObject) this.getModel().getValue("bodysystem");
            QFilter qFilter = new QFilter("bodysystem", "=", bodySystemDy.getPkValue())
                    .and("dimtype", "=", DimensionType.METRIC.getNumber())
                    .and("enable", "=", BaseEnableEnum.ENABLE.getValue());
            DynamicObject[] metricMemberArr = TmcDataServiceHelper.load("fpm_member", String.join(","
                    , "id", "metricpresettype"), qFilter.toArray());
            // Enabled metric members of the body system are kept only if their preset type is one
            // of allowSearchMetricType, and their ids are matched against column tree nodes to get
            // allowed column ranges.
            Set<Long> metricMemberIdSet = Arrays.stream(metricMemberArr)
                    .filter(dy -> allowSearchMetricType.contains(dy.getString("metricpresettype")))
                    .map(dy -> dy.getLong("id")).collect(Collectors.toSet());
            // getAllChildren of the root is used, so metric and summary nodes at any depth of the
            // column tree count.
            List<ReportCalcValTreeNode> allColDimTreeNode = getCellDS().getMeta().getColDimTree().getRoot().getAllChildren();
            List<int[]> metricColInterval = allColDimTreeNode.stream()
                    .filter(calcValTreeNode -> metricMemberIdSet.contains(calcValTreeNode.getValue()))
                    .map(calcValTreeNode -> new int[]{calcValTreeNode.getCalcVal().getStartCol(), calcValTreeNode.getCalcVal().getEndCol()})
                    .collect(Collectors.toList());
            // 非允许看上查的列
            IntPredicate nonAllowMetricColPredicate = col -> metricColInterval.stream().noneMatch(interval -> interval[0] <= col && col <= interval[1]);

            // 小计列
            List<int[]> summaryColInterval = allColDimTreeNode.stream()
                    .filter(calcValTreeNode -> calcValTreeNode.isSummary())
                    .map(calcValTreeNode -> new int[]{calcValTreeNode.getCalcVal().getStartCol(), calcValTreeNode.getCalcVal().getEndCol()})
                    .collect(Collectors.toList());
            // 选中区域包含了小计列，即选中了小计列
            IntPredicate selectedSummaryColPredicate = col -> summaryColInterval.stream().anyMatch(interval -> interval[0] <= col && col <= interval[1]);

            Supplier<String> errorMsgSupplier = () -> ResManager.loadKDString(
                    "\u8054\u67e5\u5931\u8d25\uff0c\u8bf7\u9009\u62e9\u201c\u8ba1\u5212\u989d\u5ea6\u3001\u9884\u5360\u7528\u989d\u5ea6\u3001\u5df2\u6267\u884c\u989d\u5ea6\u201d\u57fa\u7840\u5ea6\u91cf\u4e0b\u975e\u5c0f\u8ba1\u7684\u6570\u503c\u64cd\u4f5c\u8054\u67e5\u6267\u884c\u8bb0\u5f55\u3002"
                    , "ReportLinkExecRecordPlugin_2", "tmc-fpm-formplugin", new Object[0]);

            int selectedValidCellSize = 0;
            // Cells are counted while checking them, so a selection of 2 rows by 6 columns fails
            // on the eleventh cell before that cell's column is tested.
            for (int i = selectedStartRow; i <= selectedEndRow; i ++) {
                for (int j = selectedStartCol; j <= selectedEndCol; j++) {
                    selectedValidCellSize += 1;
                    if (selectedValidCellSize > 10) {
                        this.showErrMessage(Collections.singletonList(ResManager.loadKDString(
                                "\u8054\u67e5\u5931\u8d25\uff0c\u4e00\u6b21\u6700\u591a\u53ef\u53ef\u652f\u6301\u9009\u62e910\u4e2a\u5355\u5143\u683c\u6570\u503c\u8fdb\u884c\u8054\u67e5\u6267\u884c\u8bb0\u5f55\uff0c\u8bf7\u786e\u8ba4\u67e5\u8be2\u8303\u56f4\u3002"
                                , "ReportLinkExecRecordPlugin_1", "tmc-fpm-formplugin", new Object[0])));
                        return false;
                    }
                    // A column fails when it lies inside any summary range or outside every
                    // allowed metric range; only the column index decides this, so a bad column
                    // fails on the first row.
                    if (selectedSummaryColPredicate.test(j) || nonAllowMetricColPredicate.test(j)) {
                        this.showErrMessage(Collections.singletonList(errorMsgSupplier.get()));
                        return false;
                    }
                }
            }
            // A count of zero happens only when the start row or column is past the end, which
            // leaves the loops empty.
            if (selectedValidCellSize <= 0) {
                this.showErrMessage(Collections.singletonList(errorMsgSupplier.get()));
                return false;
            }
            return true;
        }

        this.showErrMessage(Collections.singletonList(ResManager.loadKDString("\u8054\u67e5\u5931\u8d25\uff0c\u8bf7\u9009\u62e9\u201c\u8ba1\u5212\u989d\u5ea6\u3001\u9884\u5360\u7528\u989d\u5ea6\u3001\u5df2\u6267\u884c\u989d\u5ea6\u201d\u57fa\u7840\u5ea6\u91cf\u4e0b\u975e\u5c0f\u8ba1\u7684\u6570\u503c\u64cd\u4f5c\u8054\u67e5\u6267\u884c\u8bb0\u5f55\u3002"
                , "ReportLinkExecRecordPlugin_2", "tmc-fpm-formplugin", new Object[0])));
        return false;
    }

    /**
     * Walks the row or column dimension tree level by level and returns, for each dimension hit by
     * the selection, its selected members keyed by member id, outermost dimension first. It also
     * records in formShowParameter whether each dimension's selection included a summary, and, for
     * columns, whether a dimension repeated deeper in the tree.
     */
    private List<Map<Long, ReportCalcVal>> getSelectedDim4SubReport(CacheCellMeta meta, boolean isRowDim,
                                                                             FormShowParameter formShowParameter){
        SpreadSelector spreadSelector = this.getSpreadSelector();
        //目标维度列表
        LinkedList<Map<Long, ReportCalcVal>> selectedDimNodeList = new LinkedList<>();

        //已选维度及其层级序号
        Map<Long, Integer> selectedDimIdxMap = new HashMap<>(4);
        //是否维度下包含合计单元格
        Map<Long, Boolean> dimIncludeSumMap = new HashMap<>(4);
        boolean containDetailReportType = false;
        Queue<ReportCalcValTreeNode> queue = new LinkedList<>();
        //选中区域的起止行/列
        int b1 = isRowDim ? spreadSelector.getStartRow() : spreadSelector.getStartCol();
        int b2 = isRowDim ? spreadSelector.getEndRow() : spreadSelector.getEndCol();

        //按层遍历维度树
        if (isRowDim) {
            queue.addAll(meta.getRowDimTree().getRoot().getChildren());
        } else {
            queue.addAll(meta.getColDimTree().getRoot().getChildren());
        }
        while (!queue.isEmpty()){
            // The queue size is read before polling so that one pass of the for loop handles
            // exactly one tree level, while children added during the pass wait for the next
            // level.
            int size = queue.size();
            Map<Long, ReportCalcVal> dimMemberMap = new HashMap<>(4);
            Boolean includeSum = Boolean.FALSE;
            // The parent of the first node in the level is kept for the summary fallback below.
            ReportCalcValTreeNode parentNode = queue.peek().getParent();
            for (int i = 0; i < size; i++) {
                ReportCalcValTreeNode curr = queue.poll();
                int a1 = isRowDim ? curr.getCalcVal().getStartRow() : curr.getCalcVal().getStartCol();
                int a2 = isRowDim ? curr.getCalcVal().getEndRow() : curr.getCalcVal().getEndCol();
                //是否有交集
                if (b2 >= a1 && b1 <= a2 && !curr.getCalcVal().isReferenceCell()) {
                    //非叶子节点保留继续遍历
                    if (!CollectionUtils.isEmpty(curr.getChildren())) {
                        queue.addAll(curr.getChildren());
                    }
                    // A summary node without a member value only marks the level as including a
                    // summary; nodes with a value are keyed by their Long member id, and
                    // putIfAbsent keeps the first node for a repeated id.
                    if (Objects.isNull(curr.getCalcVal().getValue()) && curr.getCalcVal().isSummary()) {
                        includeSum = Boolean.TRUE;
                    } else if(Objects.nonNull(curr.getCalcVal().getValue())) {
                        dimMemberMap.putIfAbsent((Long) curr.getCalcVal().getValue(), curr.getCalcVal());
                    }
                }
            }
            //选中节点未包括子节点 则获取全部子节点
            if (CollectionUtils.isEmpty(dimMemberMap) && includeSum) {
                dimMemberMap = parentNode.getChildren().stream()
                        .filter(node -> !node.getCalcVal().isReferenceCell())
                        .filter(node -> Objects.nonNull(node.getCalcVal().getValue()))
                        .collect(Collectors.toMap(key -> (Long)key.getCalcVal().getValue(),val -> val.getCalcVal()));
            }
            //选中节点获取不到下层多维维度节点
            if (CollectionUtils.isEmpty(dimMemberMap)) {
                continue;
            }
            //获取维度id 便于复合性判断
            Long dimensionId = dimMemberMap.values().stream().findAny().get().getDimensionId();
            //关联报表维度
            if (Objects.nonNull(selectedDimIdxMap.get(dimensionId))) {
                containDetailReportType = true;
            } else {
                selectedDimNodeList.add(dimMemberMap);
                //维度棵数+1
                selectedDimIdxMap.forEach((k, v) -> {
                    Integer integer = selectedDimIdxMap.put(k, selectedDimIdxMap.get(k) + 1);
                });
                selectedDimIdxMap.put(dimensionId, 0);
            }
            // Written for every level with members, so for a dimension met at several levels the
            // deepest level's summary flag is the one kept.
            dimIncludeSumMap.put(dimensionId, includeSum);
        }
        // An existing map, left by the row pass, is merged with this pass's flags, so column
        // entries overwrite row entries that share a dimension id.
        Map<Long, Boolean> existDimIncludeSumMap = (Map<Long, Boolean>) formShowParameter.getCustomParam("dimIncludeSumMap");
        if (Objects.isNull(existDimIncludeSumMap)) {
            //下一级执行记录使用
            formShowParameter.setCustomParam("dimIncludeSumMap",dimIncludeSumMap);
        } else {
            existDimIncludeSumMap.putAll(dimIncludeSumMap);
            formShowParameter.setCustomParam("dimIncludeSumMap",existDimIncludeSumMap);
        }
        if (!isRowDim) {
            // Only the column pass writes this flag, so it reflects repeated dimensions in the
            // column tree alone.
            formShowParameter.setCustomParam("containdetailreporttype",containDetailReportType);
        }

        return selectedDimNodeList;
    }

}
