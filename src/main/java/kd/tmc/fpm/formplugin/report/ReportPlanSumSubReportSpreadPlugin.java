/*
 * Runs a spreadsheet sub-report that a summary-plan page opens: afterCreateNewData copies the
 * parent's custom parameters into the filter fields and the page cache, then fires the report
 * filter's search. search turns the filter values into an AnalysisHeader, rejecting queries whose
 * estimated row count exceeds 10000, and passes the header to an AnalysisReportManageController
 * built with this plugin as its view. The page cache is the shared state: it maps each filter
 * field to its dimension number, each dimension number back to its field (a JSON list for custom
 * dimensions), and holds dimension location and level keys plus the sheet's last row and column
 * extents. Link search checks the selected cells, asks IReportDataBizService for source bill ids,
 * and opens the matching fpm_inoutcollect list inside a panel on this form.
 */
package kd.tmc.fpm.formplugin.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.IntPredicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.SearchEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.filter.SearchListener;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.SubjectFlowType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SourceIdQueryParam;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.controller.IAnalysisReportManageController;
import kd.tmc.fpm.business.mvc.controller.impl.AnalysisReportManageController;
import kd.tmc.fpm.business.mvc.service.IReportDataBizService;
import kd.tmc.fpm.business.mvc.view.IAnalysisReportManageView;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.chain.LockSheetCmdChain;
import kd.tmc.fpm.business.spread.command.generator.InitialToolbarAndRightKeyItemGenerator;
import kd.tmc.fpm.business.spread.command.generator.ReportInitializationGenerator;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.LinkSearchSubTypeEnum;
import kd.tmc.fpm.common.enums.PlanAmtVersionEnum;
import kd.tmc.fpm.common.helper.FpmPageCacheHelper;
import kd.tmc.fpm.common.property.SumPlanSubReportProp;
import kd.tmc.fpm.formplugin.helper.LinkSearchSubFormHelper;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.utils.ExcelUtils;
import kd.tmc.fpm.spread.widget.ContextMenuItemsEnum;
import kd.tmc.fpm.spread.widget.SpreadSelector;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Sheet;

/** 汇总分析报告 */
public class ReportPlanSumSubReportSpreadPlugin extends AbstractSpreadPlugin implements BeforeF7SelectListener, SearchListener, IAnalysisReportManageView {

    /**
     * Created on first use by getOrCreateReportController with this plugin as its view, then
     * reused for every later search on the page.
     */
    private IAnalysisReportManageController controller;
    /**
     * Built lazily by getCellDS; the link-search checks and the source-id lookup read the report's
     * cell metadata through it.
     */
    private CellDataSource cellDS;

    /**
     * Control key of the spreadsheet this plugin drives.
     */
    protected String getSpreadKey() {
        return "spreadap";
    }

    /**
     * Returns the cached controller and constructs it on the first call; search is the only caller
     * in this class.
     */
    protected IAnalysisReportManageController getOrCreateReportController() {
        if (null == controller) {
            controller = new AnalysisReportManageController(this);
        }
        return controller;
    }

    /**
     * Listeners are registered at initialization so that the F7 hooks in beforeF7Select and the
     * search hook are in place before the user, or afterCreateNewData's search call, triggers
     * them.
     */
    @Override
    public void initialize() {
        super.initialize();
        initialRegisterListener();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    /**
     * Copies the parent page's parameters into the model and page cache before the first search.
     * The dimension initializers must run before reportfilterap.search() at the end, because
     * search reads the field-to-dimension mappings they cache. The reportperiod and showlimit
     * parameters must be present, since calling toString() on a missing one throws
     * NullPointerException.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 处理上个界面参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 仅当由上级界面带参数打开时初始化
        if (Objects.isNull(formShowParameter.getParentPageId())
            || Objects.isNull(formShowParameter.getCustomParams())
            || formShowParameter.getCustomParams().size() < 1) {
            // Opened without a parent page or without custom parameters: the fields stay as
            // designed, no cache entries are written and no search is fired.
            return;
        }
        // 核算体系
        this.getModel().setValue("bodysys", formShowParameter.getCustomParam("bodysys"));
        // 设置主页面维度 -> 组织维度
        BasedataEdit currPageDimField = this.getControl("main_dim_member");
        // The main page dimension is always the organization; caching ORG under the field key lets
        // initMultipleListFilterVal4F7Select limit its F7 list to the summary organization and its
        // subordinates.
        currPageDimField.setCaption(new LocaleString(DimsionEnums.ORG.getName()));
        this.getPageCache().put("main_dim_member", DimsionEnums.ORG.getNumber());
        // 汇总方案期间
        this.getPageCache().put("reportperiod", formShowParameter.getCustomParam("reportperiod").toString());
        // 初始化页面维度
        initialPageDimFilter();
        // 初始化行维度
        initialRowDimFilter();
        // 初始化列维度
        initialColDimFilter();
        // 初始化其他维度
        initialOtherDimFilter();
        // 上限
        this.getPageCache().put("showlimit", formShowParameter.getCustomParam("showlimit").toString());
        // 维度包含汇总
        this.getPageCache().put("dimIncludeSumMap", JSON.toJSONString(formShowParameter.getCustomParam("dimIncludeSumMap")));
        // 金额单位
        String amountUnit = (String)formShowParameter.getCustomParam("amountunit");
        // The unit is set on the model for display only; getAnalysisHeader reads the unit from the
        // custom parameter again, so editing this field alone does not change the query unit.
        this.getModel().setValue("amountunit", amountUnit);
        // 汇率表、汇率日期，默认取汇总界面的
        Optional.ofNullable(formShowParameter.getCustomParam("exratetable"))
            .ifPresent(id -> this.getModel().setValue("exratetable", id));
        Optional.ofNullable(formShowParameter.getCustomParam("exchangeratedate"))
            .ifPresent(exchangeRateDate -> this.getModel().setValue("exchangeratedate", exchangeRateDate));
        // 默认隐藏联查面板
        this.getView().setVisible(Boolean.FALSE, "flexpanelap4");

        // Adds the in/out-collect link-search entry to the items the toolbar and right-click
        // generator sets up, then runs the generated command chain at once.
        List<ContextMenuItemsEnum> extraMenuItems = new ArrayList<>(1);
        extraMenuItems.add(ContextMenuItemsEnum.LINKSEARCHINOUTCOLLECT);
        ISpreadCommand spreadCommand = new InitialToolbarAndRightKeyItemGenerator(extraMenuItems).generatorChain(this.getSpreadCommandInvoker());
        spreadCommand.execCommand();
        // Fires the search listener registered in initialize, so the report loads as soon as the
        // form opens with the values set above.
        ReportFilter control = this.getControl("reportfilterap");
        control.search();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * Narrows each dimension F7 list through initMultipleListFilterVal4F7Select. The location
     * argument only matters for a row currency field and a column period field, so PAGE and null
     * both end up with just the base filter and, for organization fields, the organization rule.
     * Fields not listed are left unchanged.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 按维度过滤可选成员
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        switch (fieldKey) {
            case "main_dim_member": // 主页面维度
            case "filter_01":       // 页面其他维度1设置
            case "filter_02": {     // 页面其他维度2设置
                this.initMultipleListFilterVal4F7Select(beforeF7SelectEvent, null);
                break;
            }
            case "custompagemember1":    // 页面维度1设置
            case "custompagemember2": {  // 页面维度2设置
                this.initMultipleListFilterVal4F7Select(beforeF7SelectEvent, DimLocation.PAGE);
                break;
            }
            case "filter_row_01":    // 行维度1设置
            case "filter_row_02": {  // 行维度2设置
                this.initMultipleListFilterVal4F7Select(beforeF7SelectEvent, DimLocation.ROW);
                break;
            }
            case "filter_col_01":   // 列维度1设置
            case "filter_col_02":   // 列维度2设置
            case "filter_col_03": { // 列维度3设置
                this.initMultipleListFilterVal4F7Select(beforeF7SelectEvent, DimLocation.COL);
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // The action id matches the CloseCallBack created in linkSearchInOutCollect; closing that
        // form hides the panel that was made visible for it.
        switch (event.getActionId()) {
            case "closeInOutCollectPanel":{ // 收支计划池联查面板 关闭联查回调
                this.getView().setVisible(Boolean.FALSE, "flexpanelap4");
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * 联查收支计划池采集单。根据当前选中的维度组合查找对应的收支计划池采集单并展示。
     *
     * @param spreadEvent 联查收支计划池采集单事件
     */
    public void linkSearchInOutCollect(SpreadEvent spreadEvent) {
        // Stops when the selection leaves the data block, touches a subtotal row or column, or
        // spans more than 10 cells; the check has already shown the reason.
        if (!this.checkSelectedDataBeforeLinkSearchInOutCollect()) {
            return;
        }
        // 根据选中的维度组合找到收支计划池采集单
        List<Long> inOutCollectBillPks = this.getSourceIdsBySelectedDimCombination();
        // 数据校验
        if (CollectionUtils.isEmpty(inOutCollectBillPks)) {
            this.getView().showTipNotification(ResManager.loadKDString("无关联数据。", "ReportPlanList_19", "tmc-fpm-formplugin"));
            return;
        }
        // The returned ids are checked against fpm_inoutcollect before anything is opened, so a
        // tip is shown when the bills are not found.
        boolean billExistFlag = TmcDataServiceHelper.exists("fpm_inoutcollect", new QFilter("id", "in", inOutCollectBillPks).toArray());
        if (!billExistFlag) {
            this.getView().showTipNotification(ResManager.loadKDString("对应收支计划池采集单已不存在，请确认。", "ReportPlanList_20", "tmc-fpm-formplugin"));
            return;
        }
        // Writes the selected cell positions into the reportcell field before the panel opens.
        this.setReportCellLabel();
        // 联查收支计划池采集单面板
        this.getView().setVisible(Boolean.TRUE, "flexpanelap4");
        // Opens the fpm_inoutcollect list restricted to the found ids inside the flexpanelap7
        // container, with a close callback that closedCallBack handles by hiding flexpanelap4
        // again.
        this.getView().showForm(LinkSearchSubFormHelper.createLinkSearchFormShow(
            LinkSearchSubFormHelper.LinkSearchFormParam.builder()
                .formId("fpm_inoutcollect")
                .searchFormNumber("fpm_inoutcollect")
                .listFormId("bos_list")
                .searchIds(new ArrayList<>(inOutCollectBillPks))
                .listForm("fpm_inoutcollect")
                .linkSearchSubTypeEnum(LinkSearchSubTypeEnum.LINK_SEARCH_IN_OUT_COLLECT)
                .linkSearch(true)
                .extendFunction(formShowParameter -> {
                    // 在面板容器中打开
                    formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
                    formShowParameter.getOpenStyle().setTargetKey("flexpanelap7");
                    // form表单关闭回调
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "closeInOutCollectPanel"));
                    // 高度100%填充容器
                    StyleCss styleCss = Optional.ofNullable(formShowParameter.getOpenStyle().getInlineStyleCss()).orElseGet(() -> new StyleCss());
                    styleCss.setHeight("100%");
                    formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
                    return null;
                }).build()
        ));
    }

    /**
     * Builds the F7 list filter for one dimension field. The dimension type is read from the page
     * cache under the field key, as written by afterCreateNewData or the initial*DimFilter
     * methods; the base filter keeps enabled members of that type in the parent's accounting
     * system. Example: filter_col_01 cached as PERIOD and called with COL also gets an id-in
     * filter on the original plan's periods.
     */
    private void initMultipleListFilterVal4F7Select(BeforeF7SelectEvent beforeF7SelectEvent, DimLocation dimLocation) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        String dimType = this.getPageCache().get(fieldKey);
        // 获取核算体系ID
        Long systemId = (Long)this.getView().getFormShowParameter().getCustomParam("bodysys");
        // 构建基础查询条件 - 所属核算体系、维度类型、启用
        QFilter qFilter = new QFilter("bodysystem", "=", systemId)
            .and("dimtype", "=", dimType)
            .and("enable", "=", BaseEnableEnum.ENABLE.getValue());
        // 若为组织维度，则只列出汇总组织及其下级组织
        if (DimsionEnums.ORG == DimsionEnums.getDimsionByNumber(dimType)) {
            // Organization fields, wherever they are placed, are limited to the summary
            // organization and its enabled descendants as computed by getSumPlanOrgAllMember.
            Long sumPlanOrgId = (Long)this.getView().getFormShowParameter().getCustomParam("reportorg");
            List<Long> validOrgIds = getSumPlanOrgAllMember(systemId, sumPlanOrgId);
            qFilter.and("id", "in", validOrgIds);
        }
        // 若为币别行维度，则列出汇总方案配置的币别范围
        if (DimLocation.ROW == dimLocation && DimsionEnums.CURRENCY == DimsionEnums.getDimsionByNumber(dimType)) {
            // The currency range is used as passed by the parent; only a row-placed currency field
            // is limited to it, a currency page field is not.
            List<Long> reportPlanSumCurrencyRangePkList = (List<Long>) this.getView().getFormShowParameter().getCustomParam("currencyrange");
            qFilter.and("id", "in", reportPlanSumCurrencyRangePkList);
        }
        // 若为期间列维度，则只列出原始方案的期间
        if (DimLocation.COL == dimLocation && DimsionEnums.PERIOD == DimsionEnums.getDimsionByNumber(dimType)) {
            List<Long> originalReportPeriodIds = this.getSumPlanOriginalReportPeriodIds();
            qFilter.and("id", "in", originalReportPeriodIds);
        }
        // The filter is set on the list filter parameter of the F7's list show parameter before
        // the list opens.
        ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * Renders a book into the sheet. The previous row and column extents (0 when nothing is cached
     * yet) are read from the page cache and given to the initialization chain, a lock on Sheet1 is
     * appended as the last command, and after execution the new maxima are cached for the next
     * refresh; pageRelease removes them.
     */
    public void refreshBook(Book book) {
        if (null == book) {
            this.getView().showTipNotification(ResManager.loadKDString("当前没有定制模板数据，无法进行预览。", "TemplateManageBasePlugin_0", "tmc-fpm-formplugin"));
            return;
        }
        // 获取缓存行列数
        int maxRow = Optional.ofNullable(FpmPageCacheHelper.getCacheData(this.getView(), "maxrow", Integer.class)).orElse(0);
        int maxCol = Optional.ofNullable(FpmPageCacheHelper.getCacheData(this.getView(), "maxcol", Integer.class)).orElse(0);
        List<Integer> maxRows = Sheet.generateIntegerNumByScope(maxRow);
        List<Integer> maxCols = Sheet.generateIntegerNumByScope(maxCol);
        SpreadCommandInvoker invoker = this.getSpreadCommandInvoker();
        ISpreadCommand spreadCommand = new ReportInitializationGenerator(maxRows, maxCols).generatorChain(invoker, book);
        // Appended at the tail so the sheet is locked only after the initialization commands have
        // run.
        spreadCommand.appendTailCommand(new LockSheetCmdChain(invoker, Collections.singletonList("Sheet1"), true));
        spreadCommand.execCommand();
        // 放入缓存 最大行、最大列
        FpmPageCacheHelper.setCacheData(this.getView(), "maxrow", book.getSheet().getRows().stream().max(Integer::compareTo).get());
        FpmPageCacheHelper.setCacheData(this.getView(), "maxcol", book.getSheet().getCols().stream().max(Integer::compareTo).get());
    }

    /**
     * Exposes the view's page cache to callers.
     */
    public IPageCache getCache() {
        return this.getView().getPageCache();
    }

    public void initAnalysisTpl(ReportTemplate reportTemplate) {
        // do nothing
    }

    /**
     * Runs on every confirmed filter search and once from afterCreateNewData. When
     * getAnalysisHeader rejects the conditions it has already shown a message, so the controller
     * is not called and flexpanelap is not made visible here.
     */
    @Override
    public void search(SearchEvent searchEvent) {
        ReportQueryParam reportQueryParam = searchEvent.getRepotParam();
        AnalysisHeader tAnalysisHeader = new AnalysisHeader();
        boolean success = getAnalysisHeader(reportQueryParam, tAnalysisHeader);
        if (!success) {
            return;
        }
        this.getOrCreateReportController().loadSumPlanSubReport(tAnalysisHeader);
        this.getView().setVisible(true, "flexpanelap");
    }

    /**
     * Removes the cached sheet extents so a released page leaves no maxrow or maxcol entries
     * behind.
     */
    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        FpmPageCacheHelper.removeCache(this.getView(), "maxcol");
        FpmPageCacheHelper.removeCache(this.getView(), "maxrow");
    }

    /**
     * A null or empty list shows nothing. One message becomes an error notification; two or more
     * are joined with newlines into one message box under a generic title, so two errors appear
     * one per line.
     */
    public void showErrMessage(List<String> errMessageList) {
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(errMessageList)) {
            if (errMessageList.size() > 1) {
                this.getView().showMessage(ResManager.loadKDString("有多条错误消息需要确认", "ReportPlanPlugin_1", "tmc-fpm-formplugin"),
                    errMessageList.stream().reduce((a, b) -> a + '\n' + b).orElse(""), MessageTypes.Default);
            } else if (errMessageList.size() == 1) {
                this.getView().showErrorNotification(errMessageList.get(0));
            }
        }
    }

    /**
     * A null message is ignored instead of being shown as an empty notification.
     */
    public void showSuccessMessage(String successMessage) {
        if (null != successMessage) {
            this.getView().showSuccessNotification(successMessage);
        }
    }

    /**
     * 初始化注册监听器
     */
    private void initialRegisterListener() {
        // 主页面维度F7字段设置 监听器
        BasedataEdit mainDimMember = this.getControl("main_dim_member");
        // Each field registered here reaches beforeF7Select, whose switch chooses the filter by
        // field key.
        mainDimMember.addBeforeF7SelectListener(this);
        // 页面维度F7字段设置 监听器
        BasedataEdit customPageMember1 = this.getControl("custompagemember1");
        customPageMember1.addBeforeF7SelectListener(this);
        BasedataEdit customPageMember2 = this.getControl("custompagemember2");
        customPageMember2.addBeforeF7SelectListener(this);
        // 行维度F7字段设置 监听器
        BasedataEdit filterRow1 = this.getControl("filter_row_01");
        filterRow1.addBeforeF7SelectListener(this);
        BasedataEdit filterRow2 = this.getControl("filter_row_02");
        filterRow2.addBeforeF7SelectListener(this);
        // 列维度F7字段设置 监听器
        BasedataEdit filterCol1 = this.getControl("filter_col_01");
        filterCol1.addBeforeF7SelectListener(this);
        BasedataEdit filterCol2 = this.getControl("filter_col_02");
        filterCol2.addBeforeF7SelectListener(this);
        BasedataEdit filterCol3 = this.getControl("filter_col_03");
        filterCol3.addBeforeF7SelectListener(this);
        // 查询条件容器 查询确定后监听
        ReportFilter custFilterCont = this.getControl("reportfilterap");
        // Ties the filter panel's confirmed search to search(SearchEvent), which builds the query
        // header.
        custFilterCont.addSearchListener(this);
    }

    /**
     * 初始化页面维度设置
     */
    private void initialPageDimFilter() {
        // 初始化页面维度
        for (String customPageMemberField : SumPlanSubReportProp.customPageMemberFieldList) {
            // 设置隐藏
            this.getView().setVisible(Boolean.FALSE, customPageMemberField);
            // 设置非必输
            ((FieldEdit)this.getView().getControl(customPageMemberField)).setMustInput(false);
        }
        // 获取页面维度
        List<Long> pageDimMemberIds = (List<Long>)this.getView().getFormShowParameter().getCustomParam("pageDimMemberIds");
        // 初始化汇总设置的页面维度，显示在页面维度上
        for (int left = 0, right = 0; left < pageDimMemberIds.size() && right < SumPlanSubReportProp.customPageMemberFieldList.size(); left++) {
            // Two cursors: left walks the member ids, right advances only when a page field is
            // filled, and ORG or METRIC members are skipped without using a field.
            // pageDimMemberIds must be passed, since a null list throws here. Example: ids for
            // ORG, SUBJECT and CURRENCY with two page fields put SUBJECT in the first field and
            // CURRENCY in the second.
            String dimType = TmcDataServiceHelper.loadSingle(pageDimMemberIds.get(left), "fpm_member", "dimtype").getString("dimtype");
            DimsionEnums dimTypeEnum = DimsionEnums.getDimsionByNumber(dimType);
            // 组织和金额维度，归并至主页面，不分隔至页面维度设置
            if (DimsionEnums.ORG == dimTypeEnum || DimsionEnums.METRIC == dimTypeEnum) {
                continue;
            }
            // The member becomes the field value and the field is shown and made required, so
            // getAnalysisHeader's required check covers it.
            this.getModel().setValue(SumPlanSubReportProp.customPageMemberFieldList.get(right), pageDimMemberIds.get(left));
            this.getView().setVisible(Boolean.TRUE, SumPlanSubReportProp.customPageMemberFieldList.get(right));
            ((FieldEdit)this.getView().getControl(SumPlanSubReportProp.customPageMemberFieldList.get(right))).setMustInput(true);
            // 设置维度显示名称
            BasedataEdit currPageDimField = this.getControl(SumPlanSubReportProp.customPageMemberFieldList.get(right));
            currPageDimField.setCaption(new LocaleString(getCaption(dimTypeEnum)));
            // Each filled page field writes three cache entries: field key to dimension number
            // (for F7 filtering and the required check), dimension number to field (for reading
            // the filter value), and the dimension's location as PAGE.
            this.getPageCache().put(SumPlanSubReportProp.customPageMemberFieldList.get(right), dimTypeEnum.getNumber());
            this.pageCacheMapDim2Field(dimTypeEnum.getNumber(), SumPlanSubReportProp.customPageMemberFieldList.get(right));
            this.getPageCache().put(String.format("sumplan:subreport:dim:location:%s", dimTypeEnum.getNumber()), DimLocation.PAGE.toString());
            // 下一个页面维度字段
            right++;
        }
    }

    /**
     * 初始化行维度设置
     */
    private void initialRowDimFilter() {
        // 初始化行维度过滤条件
        this.getView().setVisible(Boolean.FALSE, "filter_row_01", "filter_row_02");
        // 行维度设置
        List<Map<String, JSONObject>> selectedRowDimList = (List<Map<String, JSONObject>>)this.getView().getFormShowParameter().getCustomParam("selectedRowDimList");
        // Only runs with at least one row dimension; otherwise every row field stays hidden and
        // the max-level key is not written.
        if (CollectionUtils.isNotEmpty(selectedRowDimList)) {
            int idx = 1; // fieldKey自增计数器
            for (Map<String, JSONObject> rowDimValMap : selectedRowDimList) {
                // Each list entry maps member id strings to objects; the dimension type is read
                // from one key and all keys become the field's value, so one key's type stands for
                // the whole map.
                String pkValStr = rowDimValMap.keySet().stream().findAny().get();
                String dimType = TmcDataServiceHelper.loadSingle(Long.valueOf(pkValStr), "fpm_member", "dimtype").getString("dimtype");
                DimsionEnums dimTypeEnum = DimsionEnums.getDimsionByNumber(dimType);
                // 组织和金额维度，归并至主页面，不分隔至行维度设置
                if (DimsionEnums.ORG == dimTypeEnum || DimsionEnums.METRIC == dimTypeEnum) {
                    continue;
                }
                // 最多设置两条
                if (idx > 2) {
                    break;
                }
                String fieldKey = String.format("filter_row_0%s", idx);
                this.getModel().setValue(fieldKey, rowDimValMap.keySet().stream().map(Long::valueOf).toArray());
                this.getView().setVisible(Boolean.TRUE, fieldKey);
                // 设置维度显示名称
                BasedataEdit filterDim = this.getControl(fieldKey);
                filterDim.setCaption(new LocaleString(getCaption(dimTypeEnum)));
                this.getPageCache().put(fieldKey, dimTypeEnum.getNumber());
                this.getPageCache().put(String.format("sumplan:subreport:dim:location:%s", dimTypeEnum.getNumber()), DimLocation.ROW.toString());
                // Level is the 1-based order among the kept row dimensions, matching the numeric
                // suffix of the field key.
                this.getPageCache().put(String.format("sumplan:subreport:dim:level:%s", dimTypeEnum.getNumber()), String.valueOf(idx));
                this.pageCacheMapDim2Field(dimTypeEnum.getNumber(), fieldKey);
                // fieldKey 索引计数器自增
                idx++;
            }
            // 行维度层级
            this.getPageCache().put("sumplan:subreport:dim:max:level", String.valueOf(idx-1));
        }
    }

    /**
     * 初始化列维度设置
     */
    private void initialColDimFilter() {
        // 初始化列维度过滤条件
        this.getView().setVisible(Boolean.FALSE, "filter_col_01", "filter_col_02", "filter_col_03");
        // 列维度设置
        List<Map<String, JSONObject>> selectedColDimList = (List<Map<String, JSONObject>>)this.getView().getFormShowParameter().getCustomParam("selectedColDimList");
        // Same flow as the row setup, but with up to three column fields and no max-level key;
        // nothing runs when no column dimension is passed.
        if (CollectionUtils.isNotEmpty(selectedColDimList)) {
            int idx = 1; // fieldKey自增计数器
            for (Map<String, JSONObject> colDimValMap : selectedColDimList) {
                String pkValStr = colDimValMap.keySet().stream().findAny().get();
                String dimType = TmcDataServiceHelper.loadSingle(Long.valueOf(pkValStr), "fpm_member", "dimtype").getString("dimtype");
                DimsionEnums dimTypeEnum = DimsionEnums.getDimsionByNumber(dimType);
                // 组织和金额维度，归并至主页面，不分隔至列维度设置
                if (DimsionEnums.ORG == dimTypeEnum || DimsionEnums.METRIC == dimTypeEnum) {
                    continue;
                }
                // 最多设置三条
                if (idx > 3) {
                    break;
                }
                String fieldKey = String.format("filter_col_0%s", idx);
                this.getModel().setValue(fieldKey, colDimValMap.keySet().stream().map(Long::valueOf).toArray());
                this.getView().setVisible(Boolean.TRUE, fieldKey);
                // 设置维度显示名称
                BasedataEdit filterDim = this.getControl(fieldKey);
                filterDim.setCaption(new LocaleString(getCaption(dimTypeEnum)));
                this.getPageCache().put(fieldKey, dimTypeEnum.getNumber());
                this.getPageCache().put(String.format("sumplan:subreport:dim:location:%s", dimTypeEnum.getNumber()), DimLocation.COL.toString());
                this.getPageCache().put(String.format("sumplan:subreport:dim:level:%s", dimTypeEnum.getNumber()), String.valueOf(idx));
                this.pageCacheMapDim2Field(dimTypeEnum.getNumber(), fieldKey);
                // idx 索引计数器自增
                idx++;
            }
            // 未指定金额维度字段时，金额维度默认作为最底层列维度
            if (Objects.isNull(this.getPageCache().get(DimsionEnums.METRIC.getNumber()))) {
                this.getPageCache().put(String.format("sumplan:subreport:dim:location:%s", DimsionEnums.METRIC.getNumber()), DimLocation.COL.toString());
                this.getPageCache().put(String.format("sumplan:subreport:dim:level:%s", DimsionEnums.METRIC.getNumber()), String.valueOf(idx));
            }
        }
    }

    /**
     * 初始化其他维度设置
     */
    private void initialOtherDimFilter() {
        // Other dimensions are optional filters: they are shown but never made required, and no
        // location or level key is cached for them.
        List<String> otherDimFieldList = Arrays.asList("filter_01", "filter_02");
        for (String otherDimField : otherDimFieldList) {
            // 设置隐藏
            this.getView().setVisible(Boolean.FALSE, otherDimField);
            // 设置非必输
            ((FieldEdit)this.getView().getControl(otherDimField)).setMustInput(false);
        }
        // 页面其他维度设置
        List<List<Long>> otherDimMemberIds = (List<List<Long>>)this.getView().getFormShowParameter().getCustomParam("otherDimMemberIds");
        if (CollectionUtils.isNotEmpty(otherDimMemberIds)) {
            // Bounded by both lists, so at most two other dimensions are mapped and any further
            // ones are ignored.
            for (int idx = 0; idx < otherDimMemberIds.size() && idx < otherDimFieldList.size(); idx++) {
                this.getView().setVisible(Boolean.TRUE, otherDimFieldList.get(idx));
                // Each element is itself a list of member ids; its first id is passed to loadSingle
                // to read the dimension type.
                String dimType = TmcDataServiceHelper.loadSingle(otherDimMemberIds.get(idx).get(0), "fpm_member", "dimtype").getString("dimtype");
                DimsionEnums dimTypeEnum = DimsionEnums.getDimsionByNumber(dimType);
                // Unlike the page, row and column setups, no field value is set from the member
                // ids; only the field-to-dimension and dimension-to-field mappings are written.
                this.getPageCache().put(otherDimFieldList.get(idx), dimTypeEnum.getNumber());
                this.pageCacheMapDim2Field(dimTypeEnum.getNumber(), otherDimFieldList.get(idx));
            }
        }
    }

    /**
     * 获取查询条件
     * @param reportQueryParam 报表查询参数
     * @param tAnalysisHeader 分析报告表头
     * @return 条件校验通过并已填充表头时为true
     */
    private boolean getAnalysisHeader(ReportQueryParam reportQueryParam, AnalysisHeader tAnalysisHeader) {
        // Without a parameter from the event, the last query parameter cached for this page id is
        // used.
        if (Objects.isNull(reportQueryParam)) {
            reportQueryParam = ReportCacheManager.getInstance().getCache().getReportQueryParam(this.getView().getPageId());
        }
        // 过滤条件集合，将非null的设置为Map结构
        List<FilterItemInfo> tFilterItems = reportQueryParam.getFilter().getFilterItems();
        // Null values are dropped before collecting because Collectors.toMap throws
        // NullPointerException on a null value; duplicate property names keep the first value.
        Map<String, Object> tFilterItemMap = tFilterItems.stream()
            .filter(v -> v.getValue() != null)
            .collect(Collectors.toMap(FilterItemInfo::getPropName, FilterItemInfo::getValue, (a, b) -> a));
        // 如果必录项为空，则返回错误信息
        for (String pageDimField : SumPlanSubReportProp.customPageMemberFieldList) {
            // Only page fields with a cached dimension type, which are the ones made visible and
            // required during initialization, are checked; the first empty one aborts with a
            // single message.
            String pageDimType = this.getPageCache().get(pageDimField);
            if (EmptyUtil.isEmpty(pageDimType)) {
                continue;
            }
            if (Objects.isNull(tFilterItemMap.get(pageDimField))) {
                this.showErrMessage(Collections.singletonList(ResManager.loadKDString("必录项不能为空", "ReportPlanSummaryPlugin_2", "tmc-fpm-formplugin")));
                return false;
            }
        }
        // 将过滤条件封装为对象
        // 核算体系
        DynamicObject bodySystemDy = (DynamicObject)tFilterItemMap.get("bodysys");
        // bodysys must be present in the filter values; a missing entry throws
        // NullPointerException here.
        Long systemId = bodySystemDy.getLong("id");
        tAnalysisHeader.setBodySystemId(systemId);
        // 主页面设置 - 组织维度查询条件
        List<Long> reportOrgIds = this.getBaseDataVal4AnalysisHeader(tFilterItemMap, "main_dim_member");
        // An empty organization selection means the whole summary scope: the summary organization
        // plus all its enabled descendants.
        if (CollectionUtils.isEmpty(reportOrgIds)) {
            Long sumPlanOrgId = (Long)this.getView().getFormShowParameter().getCustomParam("reportorg");
            reportOrgIds = getSumPlanOrgAllMember(systemId, sumPlanOrgId);
        }
        tAnalysisHeader.setOrg(reportOrgIds);
        tAnalysisHeader.setSumReportOrg((Long)this.getView().getFormShowParameter().getCustomParam("reportorg"));
        // 耗时校验、验证条件指派的维度成员组合的最大笛卡尔积
        int queryDataSize = EmptyUtil.isEmpty(reportOrgIds) ? 1 : reportOrgIds.size();
        List<String> customRowDimFields = Arrays.asList("filter_row_01", "filter_row_02");
        List<DimsionEnums> errMsgParamList = new ArrayList<>(4);
        errMsgParamList.add(DimsionEnums.ORG);
        for (String rowDimField : customRowDimFields) {
            String rowDimType = this.getPageCache().get(rowDimField);
            if (EmptyUtil.isEmpty(rowDimType)) {
                continue;
            }
            DimsionEnums rowDimEnum = DimsionEnums.getDimsionByNumber(rowDimType);
            errMsgParamList.add(rowDimEnum);
            List<Long> rowDimFieldValues = this.getBaseDataVal4AnalysisHeader(tFilterItemMap, rowDimField);
            if (EmptyUtil.isEmpty(rowDimFieldValues)) {
                QFilter qFilter = new QFilter("bodysystem", "=", bodySystemDy.getPkValue())
                    .and("dimtype", "=", rowDimType);
                DynamicObjectCollection rowDimMemberColl = QueryServiceHelper.query(rowDimEnum.getMetadata(), "id", qFilter.toArray());
                // A dimension that has no members in the system leaves the estimate unchanged
                // instead of setting it to zero.
                queryDataSize = EmptyUtil.isEmpty(rowDimMemberColl) ? queryDataSize : queryDataSize * rowDimMemberColl.size();
            } else {
                queryDataSize = queryDataSize * rowDimFieldValues.size();
            }
        }
        // Only organizations and row dimensions are multiplied; column dimensions do not count
        // toward the 10000 limit.
        if (queryDataSize > 10000) {
            // The dimension names are joined with * for the size formula and with 、 inside quotes
            // for the list of filters to narrow.
            String errMsgParam1 = errMsgParamList.stream().map(DimsionEnums::getName).collect(Collectors.joining("*"));
            String errMsgParam2 = errMsgParamList.stream().map(DimsionEnums::getName).collect(Collectors.joining("、", "“", "”"));
            String errorMsg = String.format(ResManager.loadKDString("所需查询数据量行数（%1$s成员数不可大于%2$s行；请检查%3$s过滤条件，减少需查询的维度成员范围。", "ReportPlanSumSubReportSpreadPlugin_0", "tmc-fpm-formplugin"), errMsgParam1, 10000, errMsgParam2);
            this.showErrMessage(Collections.singletonList(errorMsg));
            return false;
        }
        // 主页面设置 - 维度类型
        String dimType = (String)tFilterItemMap.get("dimtype");
        tAnalysisHeader.setDimType(dimType);
        // 汇总方案主页面设置 - 展示方案id
        Long reportTypePk = (Long)this.getView().getFormShowParameter().getCustomParam("reporttype");
        tAnalysisHeader.setReportTypeId(reportTypePk);
        // 金额版本：生效版本
        tAnalysisHeader.setPlannversion(PlanAmtVersionEnum.EFFECTIVEVERSION.getValue());
        // 金额单位取上级汇总界面传入的单位
        String amountUnit = (String)this.getView().getFormShowParameter().getCustomParam("amountunit");
        // The amount unit comes from the custom parameter, not the amountunit model field.
        tAnalysisHeader.setAmountUnit(AmountUnit.getByNumber(amountUnit));
        // 分析报告主页面设置 - 原始方案id
        tAnalysisHeader.setReportSumId((Long)this.getView().getFormShowParameter().getCustomParam("originalreportids"));
        // 分析报告主页面设置 - 汇总记录id
        tAnalysisHeader.setReportSumRecordId((Long)this.getView().getFormShowParameter().getCustomParam("reportSumRecordId"));
        // 汇总方案主页面设置 - 内部抵消状态
        tAnalysisHeader.setInternalOffsetState((String)this.getView().getFormShowParameter().getCustomParam("innerstatus"));
        // 流向不限
        tAnalysisHeader.setFlow(SubjectFlowType.NONLIMIT.getNumber());
        // 主页面设置 - 含出具明细报告方案
        tAnalysisHeader.setContainDetailReportType((Boolean)this.getView().getFormShowParameter().getCustomParam("containdetailreporttype"));
        // 主页面设置 - 显示币别
        tAnalysisHeader.setDisplaycurrency(false);
        // 查看界面是否带过来汇率表、汇率日期的自定义参数
        Long exchangeRateTableId = (Long) this.getView().getFormShowParameter().getCustomParam("exratetable");
        // The rate table and date are set only when passed; the date string must match yyyy-MM-dd
        // HH:mm:ss for DateUtils.stringToDate.
        Optional.ofNullable(exchangeRateTableId).ifPresent(id -> tAnalysisHeader.setExchangeRateTableId(id));
        String exchangeRateDateStr = (String) this.getView().getFormShowParameter().getCustomParam("exchangeratedate");
        Optional.ofNullable(exchangeRateDateStr).ifPresent(str -> tAnalysisHeader.setExchangeRateDate(DateUtils.stringToDate(str, "yyyy-MM-dd HH:mm:ss")));
        // 各维度过滤条件
        String periodField = this.getPageCache().get(DimsionEnums.PERIOD.getNumber());
        // Period falls back to every period of the original plan when no field holds PERIOD or
        // that field is empty; subject, currency, company and settlement method are simply left
        // unset in the same case.
        if (Objects.nonNull(periodField) && Objects.nonNull(tFilterItemMap.get(periodField))) {
            tAnalysisHeader.setPeriodId(this.getBaseDataVal4AnalysisHeader(tFilterItemMap, periodField));
        } else {
            tAnalysisHeader.setPeriodId(this.getSumPlanOriginalReportPeriodIds());
        }
        String subjectField = this.getPageCache().get(DimsionEnums.SUBJECT.getNumber());
        if (Objects.nonNull(subjectField) && Objects.nonNull(tFilterItemMap.get(subjectField))) {
            tAnalysisHeader.setSubjects(this.getBaseDataVal4AnalysisHeader(tFilterItemMap, subjectField));
        }
        String currencyField = this.getPageCache().get(DimsionEnums.CURRENCY.getNumber());
        if (Objects.nonNull(currencyField) && Objects.nonNull(tFilterItemMap.get(currencyField))) {
            List<Long> currencyIds = this.getBaseDataVal4AnalysisHeader(tFilterItemMap, currencyField);
            tAnalysisHeader.setCurrency(currencyIds);
        }
        String companyField = this.getPageCache().get(DimsionEnums.COMPANY.getNumber());
        if (Objects.nonNull(companyField) && Objects.nonNull(tFilterItemMap.get(companyField))) {
            tAnalysisHeader.setCompany(this.getBaseDataVal4AnalysisHeader(tFilterItemMap, companyField));
        }
        String settlementMethodField = this.getPageCache().get(DimsionEnums.SETLTMENT.getNumber());
        if (Objects.nonNull(settlementMethodField) && Objects.nonNull(tFilterItemMap.get(settlementMethodField))) {
            tAnalysisHeader.setSettlementMethod(this.getBaseDataVal4AnalysisHeader(tFilterItemMap, settlementMethodField));
        }
        // Custom dimensions can span several fields, so they are resolved separately into a map
        // from dimension number to member ids.
        tAnalysisHeader.setCustomDimension(this.dealCustomDim4Header(tFilterItemMap, systemId));
        return true;
    }

    /**
     * 建立pageCache里面 分析维度与页面字段的映射关系
     * @param dimNumber 维度编码
     * @param field 页面字段
     */
    private void pageCacheMapDim2Field(String dimNumber, String field) {
        // Custom dimensions keep a JSON list of fields, e.g. CUSTOM mapped to custompagemember1
        // and then filter_row_02 is cached as a two-element list; any other dimension keeps one
        // field and a later mapping overwrites the earlier one.
        if (DimsionEnums.CUSTOM.getNumber().equals(dimNumber)) {
            String customDimFieldJson = this.getPageCache().get(dimNumber);
            List<String> customDimFields = Objects.isNull(customDimFieldJson) ? new ArrayList<>(3) : JSON.parseArray(customDimFieldJson, String.class);
            customDimFields.add(field);
            this.getPageCache().put(dimNumber, JSON.toJSONString(customDimFields));
        } else {
            this.getPageCache().put(dimNumber, field);
        }
    }

    /**
     * 获取页面字段中筛选出的基础数据ID值
     * @param tFilterItemMap 筛选项
     * @param field 页面字段
     * @return 基础数据ID列表
     */
    private List<Long> getBaseDataVal4AnalysisHeader(Map<String, Object> tFilterItemMap, String field) {
        // Page member fields are single-valued and come back as one DynamicObject; every other
        // field is multi-valued and comes back as a collection whose id values are read. Both
        // paths return an empty list when nothing is selected.
        if (SumPlanSubReportProp.customPageMemberFieldList.contains(field)) {
            DynamicObject dynamicObject = (DynamicObject)tFilterItemMap.get(field);
            if (EmptyUtil.isEmpty(dynamicObject)) {
                return new ArrayList<>(0);
            }
            List<Long> fieldValues = new ArrayList<>(1);
            fieldValues.add((Long) dynamicObject.getPkValue());
            return fieldValues;
        } else {
            DynamicObjectCollection multiBaseDataColl = (DynamicObjectCollection)tFilterItemMap.get(field);
            if (EmptyUtil.isEmpty(multiBaseDataColl)) {
                return new ArrayList<>(0);
            }
            return multiBaseDataColl.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
        }
    }

    /**
     * 获取原始方案的期间
     * @return 原始方案期间ID列表
     */
    private List<Long> getSumPlanOriginalReportPeriodIds() {
        // 原始方案
        Long originalReportId = (Long)this.getView().getFormShowParameter().getCustomParam("originalreportids");
        // Loads the plan process record named by the originalreportids parameter and returns the
        // ids in its periodlist multi-value entry; the parameter must identify an existing record.
        DynamicObject reportProcess = TmcDataServiceHelper.loadSingle(originalReportId, EntityMetadataCache.getDataEntityType("fpm_report_process"));
        DynamicObjectCollection periodList = reportProcess.getDynamicObjectCollection("periodlist");
        return periodList.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toList());
    }

    /**
     * 获取汇总组织及其所有下级组织成员
     * @param systemId 核算体系ID
     * @param sumPlanOrgId 汇总组织成员ID
     * @return 汇总组织及下级组织成员ID列表
     */
    private List<Long> getSumPlanOrgAllMember(Long systemId, Long sumPlanOrgId) {
        // The summary organization is excluded from the query and added first, so it appears
        // exactly once, at the head of the result.
        QFilter qFilter = new QFilter("bodysystem", "=", systemId)
            .and("dimtype", "=", DimsionEnums.ORG.getNumber())
            .and("enable", "=", BaseEnableEnum.ENABLE.getValue())
            .and("id", "<>", sumPlanOrgId);
        // 按层级排序，保证上级先于下级处理
        DynamicObject[] orgDyArr = TmcDataServiceHelper.load("fpm_member", "id, parent", qFilter.toArray(), "level");
        List<Long> validOrgIds = new ArrayList<>(5);
        validOrgIds.add(sumPlanOrgId);
        for (DynamicObject orgDy : orgDyArr) {
            Long currParentId = EmptyUtil.isNoEmpty(orgDy.getDynamicObject("parent")) ? orgDy.getDynamicObject("parent").getLong("id") : null;
            if (Objects.nonNull(currParentId) && validOrgIds.contains(currParentId)) {
                validOrgIds.add(orgDy.getLong("id"));
            }
        }
        return validOrgIds;
    }

    /**
     * 获取字段lable
     * @param dimType 维度类型
     * @return 显示标题
     */
    private String getCaption(DimsionEnums dimType) {
        // Currency gets a dedicated summary-currency caption; every other dimension uses its enum
        // name.
        if (Objects.equals(DimsionEnums.CURRENCY, dimType)) {
            return ResManager.loadKDString("汇总币别", "ReportPlanSumSubReportSpreadPlugin_1", "tmc-fpm-formplugin");
        }
        return dimType.getName();
    }

    /**
     * 组装自定义维度的过滤参数
     * @param tFilterItemMap 筛选器条件
     * @param systemId 核算体系ID
     * @return 自定义维过滤参数值（维度编码 -> 成员ID列表）
     */
    private Map<String, List<Long>> dealCustomDim4Header(Map<String, Object> tFilterItemMap, Long systemId) {
        // 缓存中的自定义维度字段列表
        String customDimFieldJson = this.getPageCache().get(DimsionEnums.CUSTOM.getNumber());
        // 为空时直接返回
        if (Objects.isNull(customDimFieldJson)) {
            // No custom dimension was mapped to a field during initialization, so the header gets
            // an empty map.
            return Collections.emptyMap();
        }
        // 不为空，需要补充自定义维查询参数
        Map<String, List<Long>> customMember = new HashMap<>(8);
        // fpm_member
        QFilter memberFilter = new QFilter("bodysystem", "=", systemId)
            .and("dimtype", "=", DimensionType.CUSTOM.getNumber())
            .and("enable", "=", BaseEnableEnum.ENABLE.getValue());
        String dimensionIdProp = String.join(".", "dimension", "id");
        // All enabled custom members and custom dimensions of the system are loaded once so each
        // field can be resolved in memory: member id to dimension id, then dimension id to
        // dimension number.
        DynamicObject[] allCustomMemberArr = TmcDataServiceHelper.load("fpm_member", String.join(",", "id", dimensionIdProp), memberFilter.toArray());
        // fpm_dimension
        QFilter dimFilter = new QFilter("bodysystem", "=", systemId)
            .and("basedata", "=", DimensionType.CUSTOM.getNumber())
            .and("enable", "=", BaseEnableEnum.ENABLE.getValue());
        DynamicObject[] allCustomDimArr = TmcDataServiceHelper.load("fpm_dimension", String.join(",", "id", "number"), dimFilter.toArray());
        List<String> customDimFields = JSON.parseArray(customDimFieldJson, String.class);
        // 遍历每个字段值
        for (String customDimField : customDimFields) {
            if (Objects.isNull(tFilterItemMap.get(customDimField))) { // 忽略空的过滤参数
                continue;
            }
            List<Long> memberIds = new ArrayList<>(5);
            String dimNumber;
            // 页面维度则为单个值、其他维度可以多个值
            if (SumPlanSubReportProp.customPageMemberFieldList.contains(customDimField)) {
                // Page fields hold one member. findAny().get() throws NoSuchElementException when
                // the selected member, or its dimension, is not among the enabled ones loaded
                // above.
                DynamicObject customDimValDy = (DynamicObject)tFilterItemMap.get(customDimField);
                Long curDimVal = customDimValDy.getLong("id");
                Long dimId = Arrays.stream(allCustomMemberArr).filter(member -> {
                    Long memberId = member.getLong("id");
                    return memberId.compareTo(curDimVal) == 0;
                }).map(member -> member.getLong(dimensionIdProp)).findAny().get();
                dimNumber = Arrays.stream(allCustomDimArr).filter(dim -> {
                    Long curDimId = dim.getLong("id");
                    return curDimId.compareTo(dimId) == 0;
                }).map(dim -> dim.getString("number")).findAny().get();
                memberIds.add(customDimValDy.getLong("id"));
            } else {
                DynamicObjectCollection customDimValList = (DynamicObjectCollection)tFilterItemMap.get(customDimField);
                // Only the first selected member decides the dimension number, so every member in
                // the field is treated as belonging to that one dimension.
                Long curDimVal = customDimValList.get(0).getLong("id");
                Long dimId = Arrays.stream(allCustomMemberArr).filter(member -> {
                    Long memberId = member.getLong("id");
                    return memberId.compareTo(curDimVal) == 0;
                }).map(member -> member.getLong(dimensionIdProp)).findAny().get();
                dimNumber = Arrays.stream(allCustomDimArr).filter(dim -> {
                    Long curDimId = dim.getLong("id");
                    return curDimId.compareTo(dimId) == 0;
                }).map(dim -> dim.getString("number")).findAny().get();
                memberIds = customDimValList.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            }
            // When two fields resolve to the same dimension number, the later field's ids replace
            // the earlier ones.
            customMember.put(dimNumber, memberIds);
        }
        return customMember;
    }

    /**
     * 设置表格选中的区域
     */
    private void setReportCellLabel(){
        // Walks the selection row by row and, within a row, column by column, converting each
        // (column, row) pair with ExcelUtils.xy2Pos; two rows by two columns give four positions
        // joined by commas, with the trailing comma removed.
        SpreadSelector spreadSelector = this.getSpreadSelector();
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
        this.getModel().setValue("reportcell",builder.toString());
    }

    /**
     * 获取当前PageCache下的单元格数据源信息
     * @return 单元格数据源
     */
    private CellDataSource getCellDS() {
        // Created once per plugin instance and then reused; it reads the cell metadata for this
        // page id through FpmPageCacheService.
        cellDS = cellDS == null ? new CellDataSource(new FpmPageCacheService(this.getPageId())) : cellDS;
        return cellDS;
    }

    /**
     * Runs the three link-search checks in order and stops at the first failure, each failure
     * having already shown its message. The first two checks share one tip; the cell-count check
     * uses its own.
     */
    private boolean checkSelectedDataBeforeLinkSearchInOutCollect () {
        Supplier<String> tipSupplier = () -> {
            return ResManager.loadKDString("请选择非小计行/列对应维度组合下的计划额度进行联查", "ReportPlanList_17", "tmc-fpm-formplugin");
        };
        // 选中单元格校验：仅允许在报告数据块内，不允许超出数据块外
        if (!validateSelectedDataInDataBlock(tipSupplier)) {
            return false;
        }
        // 选中单元格校验：不允许选中含有汇总行/列的单元格
        IntPredicate selectedSummaryRowPredicate = ReportHelper.getSummaryRowPredicate(this.getCellDS().getMeta().getRowDimTree().getRoot().getAllChildren());
        IntPredicate selectedSummaryColPredicate = ReportHelper.getSummaryColPredicate(this.getCellDS().getMeta().getColDimTree().getRoot().getAllChildren());
        if (!validateSelectedDataCell(tipSupplier, selectedSummaryRowPredicate, selectedSummaryColPredicate)) {
            return false;
        }
        // 选中单元格校验：不允许选中单元格大于10个
        tipSupplier = () -> {
            return ResManager.loadKDString("批量联查单元格数量不允许超过10个，请确认联查范围。", "ReportPlanList_18", "tmc-fpm-formplugin");
        };
        if (!validateSelectedDataCellSize(tipSupplier, 10)) {
            return false;
        }
        return true;
    }

    private boolean validateSelectedDataInDataBlock(Supplier<String> tipSupplier) {
        SpreadSelector spreadSelector = this.getSpreadSelector();
        CacheCellMeta cacheCellMeta = this.getCellDS().getMeta();
        // Bounds are inclusive: the selection must start at or after the data block's row and
        // column offsets and end at or before its max row and max column.
        boolean rowCover = spreadSelector.getStartRow() >= cacheCellMeta.getRowOffSet() && spreadSelector.getEndRow() <= cacheCellMeta.getMaxRow();
        boolean colCover = spreadSelector.getStartCol() >= cacheCellMeta.getColOffSet() && spreadSelector.getEndCol() <= cacheCellMeta.getMaxCol();
        if (rowCover && colCover) {
            return true;
        }
        this.showErrMessage(Collections.singletonList(tipSupplier.get()));
        return false;
    }

    /**
     * 校验选中区域中不含汇总行/列的单元格
     * @param tipSupplier 提示信息
     * @param rowPredicate 汇总行判断
     * @param colPredicate 汇总列判断
     * @return 校验通过时为true
     */
    private boolean validateSelectedDataCell(Supplier<String> tipSupplier, IntPredicate rowPredicate, IntPredicate colPredicate) {
        SpreadSelector spreadSelector = this.getSpreadSelector();
        for (int i = spreadSelector.getStartRow(); i <= spreadSelector.getEndRow(); i++) {
            for (int j = spreadSelector.getStartCol(); j <= spreadSelector.getEndCol(); j++) {
                // A single cell on a summary row or a summary column fails the whole selection.
                if (rowPredicate.test(i) || colPredicate.test(j)) {
                    this.showErrMessage(Collections.singletonList(tipSupplier.get()));
                    return false;
                }
            }
        }
        return true;
    }

    private boolean validateSelectedDataCellSize(Supplier<String> tipSupplier, int maxSelectedSize) {
        SpreadSelector spreadSelector = this.getSpreadSelector();
        // Example: rows 3 to 4 and columns 2 to 6 give 2 × 5 = 10 cells, which passes; one more
        // column gives 12 and fails.
        int selectedCellSize = (spreadSelector.getEndRow() - spreadSelector.getStartRow() + 1) * (spreadSelector.getEndCol() - spreadSelector.getStartCol() + 1);
        if (selectedCellSize > maxSelectedSize) {
            this.showErrMessage(Collections.singletonList(tipSupplier.get()));
            return false;
        }
        return true;
    }

    private List<Long> getSourceIdsBySelectedDimCombination() {
        // getDataEntity(true) supplies the current page field values, which are combined with the
        // selection to build the dimension combinations.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // 查询参数
        SourceIdQueryParam queryParam = new SourceIdQueryParam();
        // 构建参数
        Long systemId = (Long)this.getView().getFormShowParameter().getCustomParam("bodysys");
        queryParam.setSystemId(systemId);
        Long sumPlanOrgId = (Long)this.getView().getFormShowParameter().getCustomParam("reportorg");
        queryParam.setReportOrgId(sumPlanOrgId);
        Long reportPeriodId = (Long)this.getView().getFormShowParameter().getCustomParam("reportperiod");
        queryParam.setReportPeriodId(reportPeriodId);
        Long reportTypePk = (Long)this.getView().getFormShowParameter().getCustomParam("reporttype");
        queryParam.setReportTypeId(reportTypePk);
        // 选中数据
        List<ReportData> reportDataList = ReportHelper.getFixReportSelectedDimCombinationData(this.getCellDS().getMeta(), dataEntity, this.getSpreadSelector(), SumPlanSubReportProp.customPageMemberFieldList);
        queryParam.setReportDataList(reportDataList);
        // 固定为分析模板、固定模板
        queryParam.setTemplateUseType(TemplateUseType.ANALYSIS);
        queryParam.setTemplateType(TemplateType.FIXED);
        IReportDataBizService iReportDataBizService = FpmServiceFactory.getBizService(IReportDataBizService.class);
        FpmOperateResult<List<Long>> operateResult = iReportDataBizService.getSmartGetSourceIds(queryParam);
        // A failed lookup yields an empty list, which linkSearchInOutCollect reports as no related
        // data.
        if (operateResult.isSuccess()) {
            return operateResult.getData();
        }
        return new ArrayList<>(0);
    }

}
