/*
 * Runs a fund position report page. The filter fields limit their selection lists to the chosen
 * body system. A search turns the filter values into an AnalysisHeader and hands it to a
 * controller, which loads the position report, and refreshBook draws the resulting Book into the
 * spreadsheet control. Choosing a body system clears the dependent filters, fills in defaults
 * (report type, latest started period, report currency) and shows or hides the company,
 * settlement-method and up to three custom-member fields. Export, refresh and amount-unit changes
 * all go back through the same header building, and the largest row and column drawn so far are
 * kept in the page cache between renders.
 */
package kd.tmc.fpm.formplugin.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.events.SearchEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.filter.SearchListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.InternalOffsetStateType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.mvc.controller.IAnalysisReportManageController;
import kd.tmc.fpm.business.mvc.controller.impl.AnalysisReportManageController;
import kd.tmc.fpm.business.mvc.view.IAnalysisReportManageView;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.chain.LockSheetCmdChain;
import kd.tmc.fpm.business.spread.command.generator.InitialToolbarAndRightKeyItemGenerator;
import kd.tmc.fpm.business.spread.command.generator.ReportInitializationGenerator;
import kd.tmc.fpm.business.spread.export.excel.impl.AbsReportFormsExportExcel;
import kd.tmc.fpm.business.spread.export.excel.impl.FundPosFormsExportImpl;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.FlowEnum;
import kd.tmc.fpm.common.helper.FpmPageCacheHelper;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Sheet;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 资金头寸表报表界面的插件
 */
public class FundPositionTableReportPlugin extends AbstractSpreadPlugin implements IAnalysisReportManageView, SearchListener {

    /**
     * Used only by the fund position account selection listener, to log the authorized bank org
     * ids it filtered by.
     */
    private static final Log logger = LogFactory.getLog(FundPositionTableReportPlugin.class);
    /**
     * Created lazily by getOrCreateReportController with this plugin as its view, then reused for
     * every later search made through this plugin instance.
     */
    private IAnalysisReportManageController controller;

    /**
     * Called by the report filter control for each search; registerListener attaches this
     * listener, and refresh and amount-unit changes trigger it too. When getAnalysisHeader finds a
     * required filter empty, it has already shown the error, so nothing is loaded. The
     * exchange-rate table and date are read from the header only after loadAnalysisReport returns,
     * so the model shows whatever values the header holds after the load.
     */
    @Override
    public void search(SearchEvent searchEvent) {
        ReportQueryParam reportQueryParam = searchEvent.getRepotParam();
        AnalysisHeader header= new AnalysisHeader();
        boolean success = getAnalysisHeader(reportQueryParam, header);
        if (!success) {
            return;
        }
        getOrCreateReportController().loadAnalysisReport(AnalysisReportType.POSITION, header);
        getModel().setValue("exratetable", header.getExchangeRateTableId());
        getModel().setValue("exchangeratedate", header.getExchangeRateDate());
        // 显示面板及工具条上的按钮
        getView().setVisible(true, "flexpanelap", "exportexcel");
        getView().setVisible(true, "print");
    }

    @Override
    public void initialize() {
        // initF7Widget runs here, so the selection-list listeners for the fixed filter fields are
        // attached once per plugin instance.
        super.initialize();
        initF7Widget();

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Hooks this plugin's search method to the filter panel, so pressing search there reaches
        // search with the panel's query parameters.
        ReportFilter custFilterCont = this.getControl("reportfilterap");
        custFilterCont.addSearchListener(this);
        // handleCustomDimension also runs after new data and on every body-system change, so the
        // custom-member captions and list filters always follow the body system currently in the
        // model.
        handleCustomDimension();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        if ("exportexcel".equals(opKey)) { //导出EXCEL
            AnalysisHeader header= new AnalysisHeader();
            // A null parameter makes getAnalysisHeader read the query parameters cached for this
            // page id, so export uses the cached filter state rather than a search event's.
            boolean success = getAnalysisHeader(null, header);
            if (!success) {
                return;
            }
            AbsReportFormsExportExcel exportExcel = new FundPosFormsExportImpl(header);
            // item1 marks success; item2 is then passed to download, and otherwise it is shown as
            // the single error message.
            Tuple<Boolean, String> exportResult = exportExcel.export();
            if (exportResult.item1) {
                getView().download(exportResult.item2);
            } else {
                showErrMessage(Collections.singletonList(exportResult.item2));
            }
        } else if ("refresh".equals(opKey)) {
            ReportFilter control = this.getControl("reportfilterap");
            // Searching through the filter control comes back into search, so refresh reloads the
            // report with the current filter values.
            control.search();
        } else if ("print".equals(opKey)) {
            getSpreadCommandInvoker().print();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Sets up the spreadsheet's toolbar and context-menu items before any report has been
        // loaded.
        new InitialToolbarAndRightKeyItemGenerator()
                .generatorChain(getSpreadCommandInvoker())
                .execCommand();
        DynamicObject[] authModelData = ModelHelper.getAuthModelDataByOrgAuth(getView().getFormShowParameter().getAppId(), "fpm_fundpositiontable");
        if (authModelData != null && authModelData.length > 0) {
            // Only the first model the user may access becomes the default body system; if there
            // is none, the filters start empty and handleCustomDimension then hides all three
            // custom fields.
            initBodySystem(authModelData[0].getPkValue());
        }
        handleCustomDimension();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first change row is read, so each handled field is expected to change as a
        // single header value.
        ChangeData changedata = e.getChangeSet()[0];
        Object newValue = changedata.getNewValue();
        switch (propName) {
            // Every filter tied to the old body system is cleared first, so no value from the
            // previous system is left behind. Flow goes back to the no-limit value rather than
            // null, and the detail flag goes back to false.
            case "bodysystem":
                if (newValue == null) {
                    return;
                }
                // 重置，清空数据
                getModel().setValue("reporttype", null);
                getModel().setValue("period", null);
                getModel().setValue("org", null);
                getModel().setValue("flow", FlowEnum.NONLIMIT.getValue());
                getModel().setValue("subjects", null);
                getModel().setValue("currency", null);
                getModel().setValue("company", null);
                getModel().setValue("settlementmethod", null);
                getModel().setValue("containdetailreporttype", Boolean.valueOf(false));
                // 设置账簿下的默认值
                DynamicObject bodysystem = (DynamicObject) newValue;
                // initBodySystem runs after the clearing, so the report type and period defaults
                // it writes are not wiped by the resets above.
                initBodySystem(bodysystem.getPkValue());
                // The custom members are cleared before handleCustomDimension rebinds the three
                // fields to the new body system's custom dimensions.
                getModel().setValue("custommember1", null);
                getModel().setValue("custommember2", null);
                getModel().setValue("custommember3", null);
                handleCustomDimension();
                break;
            case "reporttype":
                if (newValue == null) {
                    return;
                }
                // The detail-report checkbox can be used only when the chosen report type has a
                // non-empty orgreporttype. It is reset to false, and the period is cleared because
                // the period list filter depends on the report type.
                DynamicObject reportType = (DynamicObject) newValue;
                String detailReportType = reportType.getString("orgreporttype");
                getView().setEnable(Boolean.valueOf(EmptyUtil.isNotEmpty(detailReportType)), new String[] { "containdetailreporttype" });
                getModel().setValue("containdetailreporttype", Boolean.FALSE);
                getModel().setValue("period", null);
                break;
            case "flow":
                // Keeps only the selected subjects whose flow equals the new value. For example,
                // subjects with flows A, B, A and a new value A keep the two A entries. If none
                // match, the field is set to null rather than an empty collection; with no limit,
                // the subjects are left untouched.
                if (!FlowEnum.NONLIMIT.getValue().equals(newValue)) {
                    //不是无限制时，只保留流量一致的科目
                    DynamicObjectCollection subjectList = new DynamicObjectCollection();
                    DynamicObjectCollection subjects = (DynamicObjectCollection)getModel().getValue("subjects");
                    for (DynamicObject subject : subjects) {
                        if (subject.getString("fbasedataid.flow").equals(newValue)) {
                            subjectList.add(subject);
                        }
                    }
                    if (subjectList.size() < 1) {
                        subjectList = null;
                    }
                    this.getModel().setValue("subjects", subjectList);
                }
                break;
            case "amountunit":
                // The amount unit is read from the model rather than the filter parameters in
                // getAnalysisHeader, so a change takes effect by searching again at once.
                ReportFilter control = this.getControl("reportfilterap");
                control.addSearchListener(this);
                control.search();
                break;
            default:
                break;
        }

    }

    /**
     * @Description 收到刷新事件会执行回调
     */
    @Override
    public void refreshBook(Book book) {
        // Without a book nothing is drawn; a single error notification is shown instead.
        if (null == book) {
            //如果当前没有模板数据，给出提示
            String err = ResManager.loadKDString("\u5f53\u524d\u6ca1\u6709\u5b9a\u5236\u6a21\u677f\u6570\u636e\uff0c\u65e0\u6cd5\u8fdb\u884c\u9884\u89c8\u3002", "TemplateManageBasePlugin_0", "tmc-fpm-formplugin", new Object[0]);
            showErrMessage(Collections.singletonList(err));
            return;
        }
        // Reads the largest row and column from the last render, or 0 on the first render; they
        // are expanded by Sheet.generateIntegerNumByScope and passed to
        // ReportInitializationGenerator together with the new book.
        int maxRow = Optional.ofNullable(FpmPageCacheHelper.getCacheData(getView(), "maxrow", Integer.class)).map(o -> (int) o).orElseGet(() -> 0);
        int maxCol = Optional.ofNullable(FpmPageCacheHelper.getCacheData(getView(), "maxcol", Integer.class)).map(o -> (int) o).orElseGet(() -> 0);
        List<Integer> maxRows = Sheet.generateIntegerNumByScope(maxRow);
        List<Integer> maxCols = Sheet.generateIntegerNumByScope(maxCol);
        SpreadCommandInvoker invoker = getSpreadCommandInvoker();
        //组装Spread设置命令，执行命令，渲染给前端看
        ISpreadCommand spreadCommand = new ReportInitializationGenerator(maxRows, maxCols).generatorChain(getSpreadCommandInvoker(), book);
        // Appended at the tail, so locking "Sheet1" runs after all initialization commands when
        // execCommand walks the chain.
        spreadCommand.appendTailCommand(new LockSheetCmdChain(invoker, Collections.singletonList("Sheet1"), true));
        spreadCommand.execCommand();
        //将模板行、列数据都存入缓存
        FpmPageCacheHelper.setCacheData(getView(), "maxrow", book.getSheet().getRows().stream().max(Integer::compareTo).get());
        FpmPageCacheHelper.setCacheData(getView(), "maxcol", book.getSheet().getCols().stream().max(Integer::compareTo).get());
    }

    /**
     * @Description 处理错误消息列表
     */
    public void showErrMessage(List<String> errMessageList) {
        // Null or empty lists show nothing. A single message becomes an error notification.
        // Several messages are joined with newlines into one dialog under a fixed title; for
        // example, ["a", "b"] gives the body "a\nb".
        if (!CollectionUtils.isEmpty(errMessageList)) {
            if (errMessageList.size() > 1) {
                getView().showMessage(ResManager.loadKDString("\u6709\u591a\u6761\u9519\u8bef\u6d88\u606f\u9700\u8981\u786e\u8ba4", "ReportPlanPlugin_1", "tmc-fpm-formplugin"),
                        errMessageList.stream().reduce((a, b) -> a + '\n' + b).orElseGet(() -> ""), MessageTypes.Default);
            } else if (errMessageList.size() == 1) {
                getView().showErrorNotification(errMessageList.get(0));
            }
        }
    }

    /**
     * @Description 提示成功消息
     */
    public void showSuccessMessage(String successMessage) {
        // A null message is ignored, so callers may pass the result of an optional lookup
        // directly.
        if (null != successMessage) {
            getView().showSuccessNotification(successMessage);
        }
    }

    /**
     * @Description 获取页面缓存
     */
    @Override
    public IPageCache getCache() {
        // Returns the page cache of the current view, the same per-page store FpmPageCacheHelper
        // reads and writes for maxrow and maxcol.
        return getView().getPageCache();
    }

    /**
     * 空实现
     */
    @Override
    public void initAnalysisTpl(ReportTemplate template) { }

    /**
     * @Description 获取分析报表加载控制器
     */
    private IAnalysisReportManageController getOrCreateReportController() {
        // Created on first use, so the controller is built only when a search actually loads a
        // report.
        if (null == controller) {
            controller = new AnalysisReportManageController(this);
        }
        return controller;
    }

    /**
     * @Description 返回本页面关于Spread控件的Key
     */
    @Override
    protected String getSpreadKey() {
        // Key of the spreadsheet control on this page that the plugin's spread commands work on.
        return "spreadap";
    }

    /**
     * Attaches before-selection listeners to the fixed filter fields. Each listener reads the
     * model when its list opens, so the filters follow the current values rather than those at
     * initialization. Most throw KDBizException with errTip1 when no body system is chosen, which
     * stops the list from opening.
     */
    private void initF7Widget() {
        IDataModel model = this.getModel();

        // Both messages are loaded once here and captured by the listener lambdas below.
        String errTip1 = ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u8d44\u91d1\u8ba1\u5212\u4f53\u7cfb", "FundPositionTableReportPlugin_1", "tmc-fpm-formplugin", new Object[0]);
        String errTip2 = ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u7f16\u62a5\u7c7b\u578b", "FundPositionTableReportPlugin_2", "tmc-fpm-formplugin", new Object[0]);

        // 资金计划体系，过滤权限模型数据
        BasedataEdit bodysystemEdit = this.getControl("bodysystem");
        bodysystemEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Only models the user is authorized for in this app's fund position table are offered
            // as body systems, the same rule afterCreateNewData uses to pick the default.
            showParameter.getListFilterParameter().setFilter(ModelHelper.getModelAuthQFilter(getView().getFormShowParameter().getAppId(), "fpm_fundpositiontable"));
            showParameter.setShowTitle(false);
        });

        // 编报类别
        BasedataEdit reportTypeEdit = this.getControl("reporttype");
        reportTypeEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                throw new KDBizException(errTip1);
            }
            // Offers every report type listed in the body system's applyrereportentry entries,
            // whatever their status; initBodySystem, by contrast, defaults only to an enabled one.
            List<Object> rerporttypeids = bodysystem.getDynamicObjectCollection("applyrereportentry")
                    .stream().map(o -> o.getDynamicObject("rerporttype").getPkValue())
                    .collect(Collectors.toList());
            QFilter filter = new QFilter("id", "in", rerporttypeids);
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });

        // 期间
        BasedataEdit periodEdit = this.getControl("period");
        periodEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

            DynamicObject reporttype = (DynamicObject) model.getValue("reporttype");
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            // The body system is checked before the report type, so when both are empty the
            // body-system message is the one shown.
            if (bodysystem == null) {
                throw new KDBizException(errTip1);
            }
            if (reporttype == null) {
                throw new KDBizException(errTip2);
            }
            // 按账簿、编报类型关联
            QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue()).and("reporttype", "=", reporttype.getPkValue());
            // 按编报类型 -》 可填报期间类型，设置期间类型
            String periodType = reporttype.getString("orgreportcycle");
            // A month-week cycle allows year, month-week and year-week periods; any other cycle
            // allows only its own period type. For example, a cycle equal to YEAR's number offers
            // only year periods.
            if (PeriodType.MONTH_WEEK.getNumber().equals(periodType)) {
                filter.and("periodtype", "in", new Object[] { PeriodType.YEAR.getNumber(), PeriodType.MONTH_WEEK.getNumber(), PeriodType.YEAR_WEEK.getNumber() });
            } else {
                filter.and("periodtype", "in", new Object[] { periodType });
            }
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });

        // 组织
        BasedataEdit orgEdit = this.getControl("org");
        orgEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                throw new KDBizException(errTip1);
            }
            QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue());
            // Limits organizations to this body system and also to those the user's org
            // permissions allow for the fund position table.
            filter.and(ModelHelper.getOrgAuthQFilter(getView().getFormShowParameter().getAppId(), "fpm_fundpositiontable"));
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });

        // 核算科目，筛选流量 非余额
        BasedataEdit subjectsEdit = this.getControl("subjects");
        subjectsEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            String flow = (String) model.getValue("flow");
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                throw new KDBizException(errTip1);
            }
            // 流量 科目
            QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue());
            // Balance subjects are never offered. With the no-limit flow, every other flow is
            // shown; otherwise only subjects whose flow equals the chosen one appear, matching the
            // pruning done in propertyChanged.
            filter.and("flow", "!=", FlowEnum.BALANCE.getValue());
            if (!FlowEnum.NONLIMIT.getValue().equals(flow)) {
                filter.and("flow", "=", flow);
            }

            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });

        // 币种
        BasedataEdit currencyEdit = this.getControl("currency");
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

        // The report currency list uses the same body-system filter as the currency list, and
        // initBodySystem fills its default.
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

        // 公司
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

        // 结算方式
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

        //头寸账户
        MulBasedataEdit fundPositionEdit = this.getControl("fundpositionacct");
        // Opens with bank accounts that are enabled and whose use organization is one of the bank
        // orgs the current user is authorized for. The conditions are added to the existing
        // QFilters list rather than replacing the filter, and the custom parameter asks the list
        // to keep its core filters.
        fundPositionEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // 资金报表的查看权限
            List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(),
                    "fpm", "fpm_report", "47150e89000000ac");
            // The org ids are comma-joined into the IN list; for example, [1, 2] gives "in (1,2)".
            // The query runs on the system database route and returns the account record ids.
            String sql1 = "select fdataid from t_bd_accountbanks_U where fuseorgid in (" + StringUtils.join(orgIds.toArray(), ",") + ");";
            List<Long> dataIdList = DB.query(DBRouteConst.SYS, sql1, resultSet -> {
                List<Long> haveCount = new ArrayList<>(100);
                while (resultSet.next()) {
                    haveCount.add(resultSet.getLong(1));
                }
                return haveCount;
            });
            QFilter filter2 = new QFilter("id", "in", dataIdList);
            QFilter filter1 = new QFilter("enable", "=", "1");
            showParameter.getListFilterParameter().getQFilters().add(filter1);
            showParameter.getListFilterParameter().getQFilters().add(filter2);
            showParameter.setCustomParam("isclearcorefilter", "false");
            showParameter.setCaption(ResManager.loadKDString("\u5934\u5bf8\u8d26\u6237", "FundPositionTableReportPlugin_5", "tmc-fpm-formplugin", new Object[0]));
            showParameter.setShowTitle(false);
            logger.info(String.format("\u5934\u5bf8\u6761\u4ef6: %s", orgIds.toString()));
        });

    }

    /**
     * 初始化账簿值
     */
    private void initBodySystem(Object pkValue) {
        // 设置默认账簿
        DynamicObject bodysystem = BusinessDataServiceHelper.loadSingle(pkValue, "fpm_bodysysmanage");
        if (bodysystem == null) {
            return;
        }
        // Sets the value even when it is already selected, as on a body-system change, so the
        // default path from afterCreateNewData also ends with the field filled.
        this.getModel().setValue("bodysystem", bodysystem.getPkValue());

        // 查询体系下除期间外的维度
        QFilter memberFilter = new QFilter("bodysystem", "=", bodysystem.getPkValue()).and("number", "!=", DimensionType.PERIOD.getNumber());
        DynamicObjectCollection dimtypes = QueryServiceHelper.query("fpm_dimension", "id,number,name",
                new QFilter[]{memberFilter}, "id");
        // 公司、结算方式默认隐藏
        this.getView().setVisible(false, new String[]{"company", "settlementmethod"});
        boolean companyVisible = false;
        boolean settlementVisible = false;
        for (DynamicObject dimtype : dimtypes) {
            String number = dimtype.getString("number");
            if (DimensionType.COMPANY.getNumber().equals(number)) {
                companyVisible = true;
                continue;
            }
            if (DimensionType.SETTLEMENT_TYPE.getNumber().equals(number)) {
                settlementVisible = true;
                continue;
            }
            if (companyVisible && settlementVisible) {
                break;
            }
        }
        this.getView().setVisible(Boolean.valueOf(companyVisible), new String[]{"company"});
        this.getView().setVisible(Boolean.valueOf(settlementVisible), new String[]{"settlementmethod"});

        //取账簿中启用状态的第一个编报类型
        Optional<DynamicObject> rerporttype = bodysystem.getDynamicObjectCollection("applyrereportentry")
                .stream().filter(item -> "enable".equals(item.getString("rereporttypestatus")))
                .map(item -> item.getDynamicObject("rerporttype")).findFirst();
        if (rerporttype.isPresent()) {
            this.getModel().setValue("reporttype", rerporttype.get().getPkValue());
            //按查询期间查找
            QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue()).and("reporttype", "=", rerporttype.get().getPkValue());
            filter.and("periodtype", "=", rerporttype.get().getString("orgreportcycle"));
            filter.and("startdate", "<=", new Date());
            DynamicObjectCollection periodMems = QueryServiceHelper.query("fpm_member", "id", new QFilter[]{filter}, "longnumber desc");
            if (periodMems != null && periodMems.size() > 0) {
                this.getModel().setValue("period", new Long[]{Long.valueOf(periodMems.get(0).getLong("id"))});
            }
        }

        //通过账簿实体查出的币种基础资料数据
        QFilter qFilter = new QFilter("sourceid", "=", bodysystem.getDynamicObject("currency").getPkValue());
        qFilter.and(new QFilter("bodysystem", "=", bodysystem.getPkValue()));
        qFilter.and(new QFilter("dimtype", "=", DimensionType.CURRENCY.getNumber()));
        // 金额折算币种为账簿的本位币
        DynamicObject targetCurrency = QueryServiceHelper.queryOne("fpm_member", "id", new QFilter[]{qFilter});
        this.getModel().setValue("reportcurrency", Optional.ofNullable(targetCurrency).map(o -> o.getLong("id")).orElseGet(() -> null));
    }

    /**
     * Fills header from param and returns true, or shows an error and returns false when a
     * required filter is empty. Filter items with null values are dropped before the map is built,
     * and a duplicate property name keeps its first value.
     */
    private boolean getAnalysisHeader(ReportQueryParam param, AnalysisHeader header) {
        if (Objects.isNull(param)) {
            param = ReportCacheManager.getInstance().getCache().getReportQueryParam(getView().getPageId());
        }

        Map<String, Object> filterItemMap = param.getFilter().getFilterItems()
                .stream()
                .filter(o -> o.getValue() != null)
                .collect(Collectors.toMap(FilterItemInfo::getPropName, o -> o.getValue(), (a, b) -> a));
        // 必录校验
        DynamicObject bodysystem = ((DynamicObject) filterItemMap.get("bodysystem"));
        DynamicObjectCollection fundPositions = ((DynamicObjectCollection)filterItemMap.get("fundpositionacct"));
        DynamicObject reporttype = ((DynamicObject) filterItemMap.get("reporttype"));
        DynamicObjectCollection periods = ((DynamicObjectCollection) filterItemMap.get("period"));
        DynamicObject reportcurrency = ((DynamicObject) filterItemMap.get("reportcurrency"));
        // Body system, fund position accounts, report type, period and report currency are
        // required; every other filter is optional or has a default.
        if (bodysystem == null || fundPositions == null || reporttype == null || periods == null || reportcurrency == null) {
            String err = ResManager.loadKDString("\u5fc5\u5f55\u9879\u4e0d\u80fd\u4e3a\u7a7a", "FundPositionTableReportPlugin_3", "tmc-fpm-formplugin", new Object[0]);
            showErrMessage(Collections.singletonList(err));
            return false;
        }

        // When no internal offset state is given, the before-offset state is used.
        String state = (null != filterItemMap.get("internaloffsetstate") ? filterItemMap.get("internaloffsetstate").toString() : InternalOffsetStateType.BEFOREOFFSET.getNumber());
        header.setInternalOffsetState(state);
        header.setBodySystemId(bodysystem.getLong("id"));
        header.setReportTypeId(reporttype.getLong("id"));
        List<Long> periodIds = periods.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        header.setPeriodId(periodIds);
        // The detail-report flag must be present as a non-null Boolean, because unboxing a missing
        // entry throws NullPointerException; the same holds for displaycurrency below.
        boolean isContainDeatilReport = (boolean)filterItemMap.get("containdetailreporttype");
        header.setContainDetailReportType(isContainDeatilReport);

        // With no org chosen, the orgs the user is authorized for are mapped to this body system's
        // org-dimension members. If none match, the header's org is left unset rather than set to
        // an empty list.
        DynamicObjectCollection mainReports = ((DynamicObjectCollection) filterItemMap.get("org"));
        if (Objects.nonNull(mainReports)) {
            List<Long> mainReportIds = mainReports.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            header.setOrg(mainReportIds);
        } else {
            // 组织为空时，取账簿下当前用户有权限的组织
            List<Long> orgIds = ModelHelper.getAuthorizedOrgAndViewType(RequestContext.get().getCurrUserId(), "fpm",
                    "fpm_report", "47150e89000000ac");
            QFilter qFilter = new QFilter("sourceid", "in", orgIds).and("bodysystem", "=", header.getBodySystemId())
                    .and("dimtype", "=", DimensionType.ORG.getNumber());
            DynamicObjectCollection orgMemberColl = QueryServiceHelper.query("fpm_member", "id,bodysystem",
                    new QFilter[]{qFilter});
            if (orgMemberColl != null && orgMemberColl.size() > 0) {
                header.setOrg(orgMemberColl.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList()));
            }
        }

        String flow = (String) filterItemMap.get("flow");
        header.setFlow(flow);

        // Subjects, currencies, companies and settlement methods are optional; each is passed to
        // the header only when chosen, as a list of member ids.
        DynamicObjectCollection planAccts = ((DynamicObjectCollection) filterItemMap.get("subjects"));
        if (Objects.nonNull(planAccts)) {
            List<Long> subjectsIds = planAccts.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            header.setSubjects(subjectsIds);
        }
        DynamicObjectCollection currencys = ((DynamicObjectCollection) filterItemMap.get("currency"));
        if (Objects.nonNull(currencys)) {
            List<Long> currencyIds = currencys.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            header.setCurrency(currencyIds);
        }
        // Safe to dereference because reportcurrency passed the required check above.
        header.setReportCurrency(reportcurrency.getLong("id"));

        if (Objects.nonNull(fundPositions)) {
            List<Long> fundPositionIds = fundPositions.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            header.setFundPositionAcctIds(fundPositionIds);
        }

        // 公司维度
        DynamicObjectCollection companys = ((DynamicObjectCollection) filterItemMap.get("company"));
        if (Objects.nonNull(companys)) {
            List<Long> companyIds = companys.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            header.setCompany(companyIds);
        }

        boolean displaycurrency = (boolean)filterItemMap.get("displaycurrency");
        header.setDisplaycurrency(displaycurrency);
        // 结算方式
        DynamicObjectCollection settlementmethods = ((DynamicObjectCollection) filterItemMap.get("settlementmethod"));
        if (Objects.nonNull(settlementmethods)) {
            List<Long> settlementmethodIds = settlementmethods.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            header.setSettlementMethod(settlementmethodIds);
        }

        //自定义成员
        Map<String, List<Long>> customMember = new HashMap<>(8);
        header.setCustomDimension(customMember);

        // Taken from the model rather than filterItemMap, which is why changing the amount unit
        // triggers a new search.
        String amountunit = (String) getModel().getValue("amountunit");
        header.setAmountUnit(AmountUnit.getByNumber(amountunit));

        Object custom1 = filterItemMap.get("custommember1");
        Object custom2 = filterItemMap.get("custommember2");
        Object custom3 = filterItemMap.get("custommember3");
        // When all three custom members are empty, the header keeps the empty custom map.
        if (Objects.isNull(custom1) && Objects.isNull(custom2) && Objects.isNull(custom3)) {
            return true;
        }
        handleCustomHeader(customMember, ((DynamicObjectCollection) filterItemMap.get("custommember1")));
        handleCustomHeader(customMember, ((DynamicObjectCollection) filterItemMap.get("custommember2")));
        handleCustomHeader(customMember, ((DynamicObjectCollection) filterItemMap.get("custommember3")));

        return true;
    }

    /**
     * Keys the member ids by the dimension number of the first member, which assumes every member
     * in one field belongs to the same dimension. A second field with the same dimension number
     * would replace the first one's entry.
     */
    private void handleCustomHeader(Map<String, List<Long>> customMember, DynamicObjectCollection custom) {
        if (!CollectionUtils.isEmpty(custom)) {
            DynamicObject dimension = (DynamicObject) custom.get(0).get("dimension");
            List<Long> memberIds = custom.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            customMember.put(dimension.getString("number"), memberIds);
        }
    }

    private void handleCustomDimension() {
        // All three fields are shown first, and the steps below hide whichever ones the body
        // system cannot fill.
        this.getView().setVisible(Boolean.TRUE, new String[]{"custommember1", "custommember2", "custommember3"});
        // 获取账簿
        DynamicObject bodysystem = (DynamicObject) this.getModel().getValue("bodysystem");
        if (bodysystem == null) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"custommember1", "custommember2", "custommember3"});
            return;
        }
        // 查询自定义维度
        String selectProp = "id,number,name,basedata,memberfrom,relbasedata";
        // Loads only the body system's dimensions marked as custom, and each one takes the next
        // custom-member field.
        DynamicObject[] customDimension = BusinessDataServiceHelper.load("fpm_dimension", selectProp, new QFilter[]{
                new QFilter("bodysystem", "=", bodysystem.getPkValue()),
                new QFilter("basedata", "=", DimsionEnums.CUSTOM.getNumber())
        });
        if (customDimension.length <= 0) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"custommember1", "custommember2", "custommember3"});
            return;
        }
        // Dimensions fill the fields in load order: the first goes to custommember1, the second to
        // custommember2, and so on. Each field gets the dimension's name as its caption and a list
        // filter.
        int index = 1;
        for(DynamicObject dimension: customDimension) {
            String customName = "custommember" + index;
            String name = dimension.getString("name");
            String dimType = dimension.getString("basedata");
            Object dimId = dimension.getPkValue();
            BasedataEdit mulBasedataEdit = this.getControl(customName);
            mulBasedataEdit.setCaption(new LocaleString(name));
            // The dimension id, type and body system are captured when the listener is bound, so
            // the list shows only enabled members of that dimension in that body system.
            mulBasedataEdit.addBeforeF7SelectListener(item -> {
                ListShowParameter showParameter = (ListShowParameter) item.getFormShowParameter();
                QFilter qFilter = new QFilter("dimension", "=", dimId).and("dimtype", "=", dimType)
                        .and("bodysystem", "=", bodysystem.getPkValue())
                        .and("enable", "=", "1");
                // 按维度、账簿及启用状态过滤
                showParameter.getListFilterParameter().setFilter(qFilter);
            });
            index++;
        }
        // Hides and clears the fields no dimension filled. For example, two custom dimensions
        // leave index at 3, so only custommember3 is hidden and emptied.
        for (int i = index; i < 4; i++) {
            String customName = "custommember" + i;
            this.getView().setVisible(Boolean.FALSE, new String[]{customName});
            this.getModel().setValue(customName, null);
        }
    }
}
