/*
 * Drives a spreadsheet fund plan summary report. When the form is created, it presets the filter
 * panel from the first plan system the user's org authority allows: the split dimension list,
 * report type, latest started period and report currency. Property-change handlers then keep the
 * dependent filters consistent, and before-select listeners narrow each picker to the chosen
 * system. A search can come from the filter panel, the refresh operation or an amount unit change;
 * each one turns the filter items into an AnalysisHeader and hands it to a lazily created
 * controller. refreshBook renders a supplied book and caches the blank data rows and the sheet's
 * largest row and column in the page cache, which the empty-row operations and the next render
 * read back.
 */
package kd.tmc.fpm.formplugin.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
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
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.IReportView;
import kd.bos.report.events.SearchEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.filter.SearchListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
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
import kd.tmc.fpm.business.spread.export.excel.impl.SummaryFormsExportImpl;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.FlowEnum;
import kd.tmc.fpm.common.enums.PlanVersionEnum;
import kd.tmc.fpm.common.helper.FpmPageCacheHelper;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;

/**
 * Serves both as the filter panel's search listener and as the view the analysis controller is
 * built with. Header building happens here, while report loading is delegated to the controller.
 */
public class ReportPlanSummaryPlugin extends AbstractSpreadPlugin implements SearchListener, IAnalysisReportManageView {

    /**
     * Null until the first search or export needs it, then created once by
     * getOrCreateReportController and reused for the rest of the page's life.
     */
    private IAnalysisReportManageController controller;

    /**
     * Key of the spreadsheet control on this form, returned to the base spread plugin.
     */
    @Override
    protected String getSpreadKey() {
        return "spreadap";
    }

    /**
     * Drops the maximum row and column that refreshBook stored. The emptyRows list that
     * refreshBook also caches is not removed here.
     */
    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        FpmPageCacheHelper.removeCache(getView(), "maxcol");
        FpmPageCacheHelper.removeCache(getView(), "maxrow");
    }

    /**
     * Attaches before-select filters to the fixed pickers. The custom member pickers get their
     * filters separately through handleCustomDimension.
     */
    @Override
    public void initialize() {
        super.initialize();
        initF7();
    }

    /**
     * Dispatches toolbar operations after they run. Export rebuilds the header from cached query
     * parameters, refresh re-runs the filter search, and print goes to the spread invoker. The two
     * empty-row operations toggle the rows that refreshBook listed in the page cache; show passes
     * true and hide passes false.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        if ("exportexcel".equals(opKey)) {
            AnalysisHeader header = new AnalysisHeader();
            // Passing null makes getAnalysisHeader read the query parameters cached for this page
            // rather than the live filter values. The exception is amount unit, which it always
            // reads from the model.
            boolean success = getAnalysisHeader(null, header);
            // A false result means required filters were missing, and a message has already been
            // shown, so nothing is exported.
            if (!success) {
                return;
            }
            AbsReportFormsExportExcel exportExcel = new SummaryFormsExportImpl(header);
            // item1 tells whether the export succeeded. On success item2 is handed to download;
            // otherwise item2 is shown as a single error message.
            Tuple<Boolean, String> exportResult = exportExcel.export();
            if (exportResult.item1) {
                this.getView().download(exportResult.item2);
            } else {
                this.showErrMessage(Collections.singletonList(exportResult.item2));
            }
        } else if ("refresh".equals(opKey)) {
            // Calling search on the filter control leads back to search(SearchEvent) through the
            // listener added in registerListener.
            ReportFilter control = this.getControl("reportfilterap");
            control.search();
        }else if ("print".equals(opKey)) {
            getSpreadCommandInvoker().print();
        } else if ("showemptyrow".equals(opKey)) {
            //控制隐藏行
            controlEmptyRow(true, getSpreadCommandInvoker(), getEmptyValRows());
        } else if ("hideemptyrow".equals(opKey)) {
            //控制隐藏行
            controlEmptyRow(false, getSpreadCommandInvoker(), getEmptyValRows());
        }
    }

    /**
     * Sets up the spread toolbar, then presets the filters from the first plan system the user's
     * org authority allows. With no authorized system, every filter stays empty.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //初始化工具栏
        new InitialToolbarAndRightKeyItemGenerator().generatorChain(getSpreadCommandInvoker()).execCommand();
        // Only the first authorized system is used as the default; any others are reachable only
        // through the bodysystem picker.
        DynamicObject[] authModelData = ModelHelper.getAuthModelDataByOrgAuth(getView().getFormShowParameter().getAppId(), "fpm_plansummary");
        if (authModelData != null && authModelData.length > 0) {
            initBodySystem(authModelData[0].getPkValue());
        }
    }

    /**
     * 初始化资金计划体系
     *
     * @param bodysysId 资金计划体系ID
     */
    private void initBodySystem(Object bodysysId) {
        // An id that loads nothing leaves all filters untouched, including the company and
        // settlement method visibility.
        DynamicObject bodysystem = BusinessDataServiceHelper.loadSingle(bodysysId, "fpm_bodysysmanage");
        if (bodysystem == null) return;
        //默认体系
        this.getModel().setValue("bodysystem", bodysystem.getPkValue());
        // 默认维度
        DynamicObjectCollection dimtypes = QueryServiceHelper.query("fpm_dimension", "id,number,name",
                new QFilter[]{new QFilter("bodysystem", "=", bodysystem.getPkValue())
                        .and("number", "not in", new Object[]{DimensionType.PERIOD.getNumber(), DimensionType.CURRENCY.getNumber(), DimensionType.SUBJECTS.getNumber(), DimensionType.METRIC.getNumber()})
                }, "id");
        // Built from the query above, which excludes the period, currency, subjects and metric
        // dimensions. Only the system's other dimensions can therefore be picked as the split
        // dimension.
        List<ComboItem> comboItems = new ArrayList<>(0);
        // Company and settlement method pickers start hidden, and the loop below shows each one
        // only if the system defines the matching dimension.
        this.getView().setVisible(false, new String[]{"company", "settlementmethod"});
        for (DynamicObject dimtype : dimtypes) {
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(dimtype.getString("number"));
            comboItem.setCaption(new LocaleString(dimtype.getString("name")));
            comboItems.add(comboItem);
            if (DimensionType.COMPANY.getNumber().equals(comboItem.getValue())) {
                this.getView().setVisible(true, new String[]{"company"});
            } else if (DimensionType.SETTLEMENT_TYPE.getNumber().equals(comboItem.getValue())) {
                this.getView().setVisible(true, new String[]{"settlementmethod"});
            }
        }
        ComboEdit control = this.getControl("dimtype");
        control.setComboItems(comboItems);
        // The query is sorted by id, so the lowest-id dimension becomes the default. With no
        // dimension, dimtype is not set here.
        if (comboItems.size() > 0) {
            this.getModel().setValue("dimtype", comboItems.get(0).getValue());
        }

        // 默认编报类型
        Optional<DynamicObject> rerporttype = bodysystem.getDynamicObjectCollection("applyrereportentry").stream()
                .filter(item -> "enable".equals(item.getString("rereporttypestatus"))).map(item -> item.getDynamicObject("rerporttype")).findFirst();
        // Report type defaults to the first entry whose status is enable. Without one, neither
        // report type nor period is preset.
        if (rerporttype.isPresent()) {
            this.getModel().setValue("reporttype", rerporttype.get().getPkValue());
            // 默认期间
            QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue());
            filter.and("reporttype", "=", rerporttype.get().getPkValue());
            filter.and("periodtype", "=", rerporttype.get().getString("orgreportcycle"));
            filter.and("startdate", "<=", new Date());
            // Finds periods of the report type's own cycle whose startdate is not after now,
            // sorted by longnumber descending, so the first row is the highest started period. No
            // such period leaves period unset.
            DynamicObjectCollection periodMems = QueryServiceHelper.query("fpm_member", "id", new QFilter[]{filter},
                    "longnumber desc");
            if (periodMems != null && periodMems.size() > 0) {
                // Period is a multi-select field, so the single default is wrapped in a
                // one-element id array.
                this.getModel().setValue("period", new Long[]{periodMems.get(0).getLong("id")});
            }
        }
        //报告币种来源于体系本位币
        DynamicObject targetCurrency = QueryServiceHelper.queryOne("fpm_member", "id", new QFilter[]{
                new QFilter("sourceid", "=", bodysystem.getDynamicObject("currency").getPkValue()),
                new QFilter("dimtype", "=", DimensionType.CURRENCY.getNumber()),
                new QFilter("bodysystem", "=", bodysystem.getPkValue())
        });
        // Report currency is the system's currency member whose sourceid is the system's base
        // currency. If no such member exists, the field is set to null.
        this.getModel().setValue("reportcurrency", Optional.ofNullable(targetCurrency)
                .map(o -> o.getLong("id"))
                .orElseGet(() -> null));
    }


    /**
     * Each listener reads the model when the picker opens, not when it is registered, so the
     * filters follow the latest bodysystem and reporttype. Every picker except bodysystem throws a
     * KDBizException prompting for a plan system when none is chosen; the period picker also
     * requires a report type.
     */
    private void initF7() {
        final IDataModel model = getModel();
        // 资金计划体系
        BasedataEdit bodysystemEdit = (BasedataEdit) this.getControl("bodysystem");
        bodysystemEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Limits the plan system list by the same app and form key used to choose the default
            // system in afterCreateNewData.
            showParameter.getListFilterParameter().setFilter(ModelHelper.getModelAuthQFilter(getView().getFormShowParameter().getAppId(), "fpm_plansummary"));
            showParameter.setShowTitle(false);
        });

        // 编报类型
        BasedataEdit reportTypeEdit = (BasedataEdit) this.getControl("reporttype");
        reportTypeEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择资金计划体系", "ReportPlanSummaryPlugin_0", "tmc-fpm-formplugin", new Object[0]));
            }
            //列出体系下已选中的编报类型
            List<Object> rerporttypeids = bodysystem.getDynamicObjectCollection("applyrereportentry").stream().map(v -> v.getDynamicObject("rerporttype").getPkValue()).collect(Collectors.toList());
            QFilter filter = new QFilter("id", "in", rerporttypeids);
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });

        // 期间
        BasedataEdit periodEdit = (BasedataEdit) this.getControl("period");
        periodEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject reporttype = (DynamicObject) model.getValue("reporttype");
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择资金计划体系", "ReportPlanSummaryPlugin_0", "tmc-fpm-formplugin", new Object[0]));
            }
            if (reporttype == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择编报类型", "ReportPlanSummaryPlugin_1", "tmc-fpm-formplugin", new Object[0]));
            }
            QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue());
            filter.and("reporttype", "=", reporttype.getPkValue());
            // A month-week report type may also pick year-week periods; any other cycle is limited
            // to its own period type.
            if (PeriodType.MONTH_WEEK.getNumber().equals(reporttype.getString("orgreportcycle"))) {
                filter.and("periodtype", "in", new Object[]{PeriodType.MONTH_WEEK.getNumber(), PeriodType.YEAR_WEEK.getNumber()});
            } else {
                filter.and("periodtype", "in", new Object[]{reporttype.getString("orgreportcycle")});
            }
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });

        // 组织
        BasedataEdit orgEdit = (BasedataEdit) this.getControl("org");
        orgEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            // Like the other pickers, this one asks for a body system first when none is set.
            if (bodysystem == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择资金计划体系", "ReportPlanSummaryPlugin_0", "tmc-fpm-formplugin", new Object[0]));
            }
            QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue());
            // Adds the org authority filter for this app on top of the plan system filter.
            filter.and(ModelHelper.getOrgAuthQFilter(getView().getFormShowParameter().getAppId(), "fpm_plansummary"));
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });

        // 科目
        BasedataEdit subjectsEdit = (BasedataEdit) this.getControl("subjects");
        subjectsEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            String flow = (String) model.getValue("flow");
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择资金计划体系", "ReportPlanSummaryPlugin_0", "tmc-fpm-formplugin", new Object[0]));
            }
            QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue());
            List<String> flows = new ArrayList<>(3);
            flows.add(flow);
            // 如果查询的流向是不限，还需要再加上流入和流出两个
            if (FlowEnum.NONLIMIT.getValue().equals(flow)) {
                flows.add(FlowEnum.INFLOW.getValue());
                flows.add(FlowEnum.OUTFLOW.getValue());
            }
            // With flow INFLOW, the picker lists inflow subjects only. With NONLIMIT, it lists
            // subjects whose flow is non-limit, inflow or outflow.
            filter.and("flow", "in", flows);
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });

        // 币种
        BasedataEdit currencyEdit = (BasedataEdit) this.getControl("currency");
        // The currency, report currency, company and settlement method pickers share the same
        // rule: only members of the chosen plan system are listed.
        currencyEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择资金计划体系", "ReportPlanSummaryPlugin_0", "tmc-fpm-formplugin", new Object[0]));
            }
            QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue());
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });

        // 报告币种
        BasedataEdit reportCurrencyEdit = (BasedataEdit) this.getControl("reportcurrency");
        reportCurrencyEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择资金计划体系", "ReportPlanSummaryPlugin_0", "tmc-fpm-formplugin", new Object[0]));
            }
            QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue());
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });

        // 公司字段
        BasedataEdit companyEdit = (BasedataEdit) this.getControl("company");
        companyEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择资金计划体系", "ReportPlanSummaryPlugin_0", "tmc-fpm-formplugin", new Object[0]));
            }
            QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue());
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });

        // 收付方式
        BasedataEdit settlementmethodEdit = (BasedataEdit) this.getControl("settlementmethod");
        settlementmethodEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择资金计划体系", "ReportPlanSummaryPlugin_0", "tmc-fpm-formplugin", new Object[0]));
            }
            QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue());
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });
    }

    /**
     * Subscribes this plugin to the filter panel's search and sets up the custom member pickers.
     * handleCustomDimension runs again whenever the plan system changes.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ReportFilter custFilterCont = (ReportFilter) this.getControl("reportfilterap");
        custFilterCont.addSearchListener(this);

        //自定义维度处理
        handleCustomDimension();
    }

    /**
     * The form is a report form, so the base view is cast to IReportView; any other view type
     * would fail this cast.
     */
    @Override
    public IReportView getView() {
        return (IReportView) super.getView();
    }

    /**
     * Reads only the first change set entry. Old and new values are compared by reference, so a
     * new object with equal content still counts as a change.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData changedata = e.getChangeSet()[0];
        Object newValue = changedata.getNewValue();
        Object oldValue = changedata.getOldValue();
        if (oldValue != newValue) {
            // Clearing the plan system returns early, so every dependent filter keeps its previous
            // value.
            if ("bodysystem".equals(propName)) {
                if (newValue == null) {
                    return;
                }
                // All dependent filters are reset to empty or default values first, and
                // initBodySystem then presets them for the new system. Otherwise selections from
                // the old system would remain.
                this.getModel().setValue("reporttype", null);
                this.getModel().setValue("period", null);
                this.getModel().setValue("org", null);
                this.getModel().setValue("flow", FlowEnum.NONLIMIT.getValue());
                this.getModel().setValue("subjects", null);
                this.getModel().setValue("currency", null);
                this.getModel().setValue("company", null);
                this.getModel().setValue("settlementmethod", null);
                this.getModel().setValue("containdetailreporttype", false);
                this.getModel().setValue("plannversion", PlanVersionEnum.NEW_VERSION.getValue());
                DynamicObject bodysystem = (DynamicObject) newValue;
                initBodySystem(bodysystem.getPkValue());
                // Custom members are cleared, then handleCustomDimension relabels and re-filters
                // the three custom pickers for the new system's dimensions.
                this.getModel().setValue("custommember1", null);
                this.getModel().setValue("custommember2", null);
                this.getModel().setValue("custommember3", null);
                handleCustomDimension();
            } else if ("dimtype".equals(propName)) {
                // Rebuilds the flow options. A SUBJECTS split adds BALANCE in front of inflow,
                // outflow and non-limit. Flow is then reset to NONLIMIT.
                FlowEnum[] flows = new FlowEnum[]{FlowEnum.INFLOW, FlowEnum.OUTFLOW, FlowEnum.NONLIMIT};
                // 如果选择了科目切分，则头部的流向需要支持增加一个余额
                if (DimensionType.SUBJECTS.getNumber().equals(newValue)) {
                    flows = new FlowEnum[]{FlowEnum.BALANCE, FlowEnum.INFLOW, FlowEnum.OUTFLOW, FlowEnum.NONLIMIT};
                }
                List<ComboItem> comboItems = new ArrayList<>(3);
                for (FlowEnum dimtype : flows) {
                    ComboItem comboItem = new ComboItem();
                    comboItem.setValue(dimtype.getValue());
                    comboItem.setCaption(new LocaleString(dimtype.getName()));
                    comboItems.add(comboItem);
                }
                ComboEdit control = this.getControl("flow");
                control.setComboItems(comboItems);
                this.getModel().setValue("flow", FlowEnum.NONLIMIT.getValue());
            } else if ("reporttype".equals(propName)) {
                // Unlike the bodysystem branch, a missing plan system is an error here. A cleared
                // report type simply returns and leaves period as it was.
                DynamicObject reporttype = (DynamicObject) newValue;
                DynamicObject bodysystem = (DynamicObject) this.getModel().getValue("bodysystem");
                if (bodysystem == null) {
                    throw new KDBizException(ResManager.loadKDString("请先选择资金计划体系", "ReportPlanSummaryPlugin_0", "tmc-fpm-formplugin", new Object[0]));
                }
                if (reporttype == null) {
                    return;
                }
                // Applies the same latest-started-period rule as initBodySystem, but also requires
                // enable = true and clears period when nothing matches.
                QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue()).and("reporttype", "=", reporttype.getPkValue());
                filter.and("periodtype", "=", reporttype.getString("orgreportcycle"));
                filter.and("startdate", "<=", new Date());
                filter.and("enable", "=", true);
                DynamicObjectCollection periodMems = QueryServiceHelper.query("fpm_member", "id", new QFilter[]{filter},
                        "longnumber desc");
                if (periodMems != null && periodMems.size() > 0) {
                    this.getModel().setValue("period", new Long[]{periodMems.get(0).getLong("id")});
                } else {
                    this.getModel().setValue("period", null);
                }

            } else if ("flow".equals(propName)) {
                // Keeps only subjects whose own flow equals the new flow. For example, switching
                // to OUTFLOW with subjects A (inflow) and B (outflow) keeps just B. An empty
                // result is stored as null, and NONLIMIT keeps every subject.
                if (!FlowEnum.NONLIMIT.getValue().equals(newValue)) {
                    DynamicObjectCollection subjectList = new DynamicObjectCollection();
                    for (DynamicObject subject : (DynamicObjectCollection) this.getModel().getValue("subjects")) {
                        if (subject.getString("fbasedataid.flow").equals(newValue)) {
                            subjectList.add(subject);
                        }
                    }
                    if (subjectList.size() < 1) {
                        subjectList = null;
                    }
                    this.getModel().setValue("subjects", subjectList);
                }

            } else if ("amountunit".equals(propName)) {
                // A unit change re-runs the search, and getAnalysisHeader reads the new amount
                // unit from the model, so the figures are rebuilt in that unit.
                ReportFilter control = this.getControl("reportfilterap");
                control.addSearchListener(this);
                control.search();
            }
        }

    }

    /**
     * Builds the header from the filter values carried by the event and loads a MULTI analysis
     * report through the controller. After loading, it copies amount unit, exchange rate table and
     * exchange rate date from the header back into the form.
     */
    @Override
    public void search(SearchEvent evt) {
        ReportQueryParam reportQueryParam = evt.getRepotParam();
        AnalysisHeader tAnalysisHeader = new AnalysisHeader();
        boolean success = getAnalysisHeader(reportQueryParam, tAnalysisHeader);
        if (!success) {
            return;
        }
        // 初始化汇总报表
        getOrCreateReportController().loadAnalysisReport(AnalysisReportType.MULTI, tAnalysisHeader);
        this.getModel().setValue("amountunit", tAnalysisHeader.getAmountUnit().getNumber());
        this.getModel().setValue("exratetable", tAnalysisHeader.getExchangeRateTableId());
        this.getModel().setValue("exchangeratedate", tAnalysisHeader.getExchangeRateDate());
        // The report panel, export and print are only made visible after a header was built and
        // the report load was called.
        this.getView().setVisible(true, new String[]{"flexpanelap", "exportexcel"});
        this.getView().setVisible(true, new String[]{"print"});
    }

    /**
     * Lazy creation binds the controller to this plugin as its view; later calls return the same
     * instance.
     */
    protected IAnalysisReportManageController getOrCreateReportController() {
        if (null == controller) {
            controller = new AnalysisReportManageController(this);
        }
        return controller;
    }


    /**
     * Renders a built book into the spread control and locks Sheet1. It then records the blank
     * data rows and the sheet's size for the next render and for the empty-row operations.
     */
    @Override
    public void refreshBook(Book book) {

        if (null == book) {
            getView().showTipNotification(ResManager.loadKDString("当前没有定制模板数据，无法进行预览。", "TemplateManageBasePlugin_0", "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        //初始化控件
        int maxRow = Optional.ofNullable(FpmPageCacheHelper.getCacheData(getView(), "maxrow", Integer.class)).orElse(0);
        int maxCol = Optional.ofNullable(FpmPageCacheHelper.getCacheData(getView(), "maxcol", Integer.class)).orElse(0);

        List<Integer> maxRows = Sheet.generateIntegerNumByScope(maxRow);
        List<Integer> maxCols = Sheet.generateIntegerNumByScope(maxCol);

        SpreadCommandInvoker invoker = getSpreadCommandInvoker();
        ISpreadCommand spreadCommand = new ReportInitializationGenerator(maxRows, maxCols).generatorChain(invoker, book);
        // The lock is appended as the tail of the generated chain, so it runs after all
        // initialization commands.
        spreadCommand.appendTailCommand(new LockSheetCmdChain(invoker, Collections.singletonList("Sheet1"), true));
        spreadCommand.execCommand();
        // Only DATADIMS cells count. A row is listed as empty when none of its data cells has a
        // non-empty value. For example, a row whose data cells are all blank is listed, while a
        // row with one filled cell is not. Rows without any data cell never appear.
        Map<Integer, List<Cell>> rowCellMap = book.getSheet().getCellList().stream()
                .filter(o -> o.getCellDimType() == CellDimTypeEnum.DATADIMS)
                .collect(Collectors.groupingBy(Cell::getRow));
        List<Integer> rows = rowCellMap.entrySet().stream().filter(o -> o.getValue().stream().noneMatch(cell -> EmptyUtil.isNoEmpty(cell.getValue()))).map(Map.Entry::getKey).collect(Collectors.toList());
        FpmPageCacheHelper.setCacheData(getView(), "emptyRows", rows);
        // The get calls on the maxima require the sheet to have at least one row and one column.
        FpmPageCacheHelper.setCacheData(getView(), "maxrow", book.getSheet().getRows().stream().max(Integer::compareTo).get());
        FpmPageCacheHelper.setCacheData(getView(), "maxcol", book.getSheet().getCols().stream().max(Integer::compareTo).get());
    }

    /**
     * Several messages are shown in one message box under a shared title, joined by newlines. A
     * single message becomes an error notification, and a null or empty list shows nothing.
     */
    @Override
    public void showErrMessage(List<String> errMessageList) {
        if (!CollectionUtils.isEmpty(errMessageList)) {
            if (errMessageList.size() > 1) {
                getView().showMessage(ResManager.loadKDString("有多条错误消息需要确认",
                        "ReportPlanPlugin_1", "tmc-fpm-formplugin", new Object[0]),
                        errMessageList.stream().reduce((a, b) -> a + '\n' + b).orElseGet(() -> ""), MessageTypes.Default);
            } else if (errMessageList.size() == 1) {
                getView().showErrorNotification(errMessageList.get(0));
            }
        }
    }

    @Override
    public void showSuccessMessage(String successMessage) {
        // A null message shows nothing.
        if (null != successMessage) {
            getView().showSuccessNotification(successMessage);
        }
    }

    /**
     * Exposes this view's page cache through the view interface.
     */
    @Override
    public IPageCache getCache() {
        return this.getView().getPageCache();
    }

    @Override
    public void initAnalysisTpl(ReportTemplate template) {

    }

    /*
     *description:获取AnalysisHeader
     */
    private boolean getAnalysisHeader(ReportQueryParam reportQueryParam, AnalysisHeader tAnalysisHeader) {
        // 未传入查询参数时从报表缓存中获取
        if (Objects.isNull(reportQueryParam)) {
            reportQueryParam = ReportCacheManager.getInstance().getCache().getReportQueryParam(this.getView().getPageId());
        }

        // 组集合报表分析头
        List<FilterItemInfo> tFilterItems = reportQueryParam.getFilter().getFilterItems();
        // Filter items with null values are dropped, and when property names repeat, the first
        // value wins. The following check then treats any of the seven required filters as missing
        // if absent.
        Map<String, Object> tFilterItemMap =
                tFilterItems.stream().filter(v -> v.getValue() != null).collect(Collectors.toMap(FilterItemInfo::getPropName, FilterItemInfo::getValue, (a, b) -> a));
        DynamicObject bodysystem = (DynamicObject) tFilterItemMap.get("bodysystem");
        String dimtype = (String) tFilterItemMap.get("dimtype");
        DynamicObject reporttype = (DynamicObject) tFilterItemMap.get("reporttype");
        DynamicObjectCollection period = (DynamicObjectCollection) tFilterItemMap.get("period");
        DynamicObject reportcurrency = (DynamicObject) tFilterItemMap.get("reportcurrency");
        String plannversion = (String) tFilterItemMap.get("plannversion");
        DynamicObjectCollection org = (DynamicObjectCollection) tFilterItemMap.get("org");
        // Any missing required filter shows one message and returns false before the header is
        // touched, so callers must stop on false.
        if (bodysystem == null || dimtype == null || reporttype == null || period == null || reportcurrency == null || plannversion == null || org == null) {
            this.showErrMessage(Collections.singletonList(ResManager.loadKDString("必录项不能为空", "ReportPlanSummaryPlugin_2", "tmc-fpm-formplugin",
                    new Object[0])));
            return false;
        }
        tAnalysisHeader.setBodySystemId(bodysystem.getLong("id"));
        //期间
        List<Long> periodIds = period.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
        tAnalysisHeader.setPeriodId(periodIds);
        //单位
        String amountunit = (String) this.getModel().getValue("amountunit");
        // Amount unit comes from the form model, not from the filter items, so it is the live
        // value even when the parameters came from the cache.
        tAnalysisHeader.setAmountUnit(AmountUnit.getByNumber(amountunit));
        //流向
        String flow = (String) tFilterItemMap.get("flow");
        //是否显示非末级编报节点
        boolean containdetailreporttype = (boolean) tFilterItemMap.get("containdetailreporttype");
        // 是否显示原币行
        boolean displaycurrency = (boolean) tFilterItemMap.get("displaycurrency");
        DynamicObjectCollection subjects = (DynamicObjectCollection) tFilterItemMap.get("subjects");
        DynamicObjectCollection currency = (DynamicObjectCollection) tFilterItemMap.get("currency");
        DynamicObjectCollection company = (DynamicObjectCollection) tFilterItemMap.get("company");
        DynamicObjectCollection settlementmethod = (DynamicObjectCollection) tFilterItemMap.get("settlementmethod");
        // 内部抵消状态
        String state = null != tFilterItemMap.get("internaloffsetstate") ? tFilterItemMap.get("internaloffsetstate").toString() : InternalOffsetStateType.BEFOREOFFSET.getNumber();

        // A missing internal offset state defaults to before-offset.
        tAnalysisHeader.setInternalOffsetState(state);
        tAnalysisHeader.setDimType(dimtype);
        tAnalysisHeader.setFlow(flow);
        //计划版本
        tAnalysisHeader.setPlannversion(plannversion);
        //编报类型
        tAnalysisHeader.setReportTypeId(reporttype.getLong("id"));
        //报告币种
        tAnalysisHeader.setReportCurrency(reportcurrency.getLong("id"));
        // 是否展示非末级节点
        tAnalysisHeader.setContainDetailReportType(containdetailreporttype);
        tAnalysisHeader.setDisplaycurrency(displaycurrency);
        //组织设置方式
        if (Objects.nonNull(org)) {
            //手动设置
            List<Long> orgIds = org.stream().map(v -> v.getLong("id")).collect((Collectors.toList()));
            tAnalysisHeader.setOrg(orgIds);
        } else {
            //获取权限范围内的公司
            List<Object> mainReportIds = ModelHelper.getAuthOrgAndViewTypeIdS();
            if (mainReportIds != null && mainReportIds.size() > 0) {
                tAnalysisHeader.setOrg(mainReportIds.stream().map(v -> Long.parseLong(v.toString())).collect(Collectors.toList()));
            }
        }

        // Optional filters are applied only when something is selected; an unselected one leaves
        // that header list unset.
        if (Objects.nonNull(subjects)) {
            List<Long> subjectsIds = subjects.stream().map(v -> v.getLong("id")).collect((Collectors.toList()));
            tAnalysisHeader.setSubjects(subjectsIds);
        }
        if (Objects.nonNull(currency)) {
            List<Long> currencyIds = currency.stream().map(v -> v.getLong("id")).collect((Collectors.toList()));
            tAnalysisHeader.setCurrency(currencyIds);
        }
        if (Objects.nonNull(company)) {
            List<Long> companyIds = company.stream().map(v -> v.getLong("id")).collect((Collectors.toList()));
            tAnalysisHeader.setCompany(companyIds);
        }
        if (Objects.nonNull(settlementmethod)) {
            List<Long> settlementmethodIds = settlementmethod.stream().map(v -> v.getLong("id")).collect((Collectors.toList()));
            tAnalysisHeader.setSettlementMethod(settlementmethodIds);
        }
        // Custom dimension members come last because their lookup needs the chosen plan system.
        fillCustomMap(tAnalysisHeader, tFilterItemMap, bodysystem);

        return true;
    }


    /**
     * Builds a map from custom dimension number to member ids. Each custom dimension of the system
     * first gets all its enabled members, then handleCustomHeader replaces a dimension's list with
     * the user's picks. For example, with dimension C1 holding members 11, 12, 13 and C2 holding
     * 21, picking 12 for C1 gives C1 to [12] and C2 to [21].
     */
    private void fillCustomMap(AnalysisHeader tAnalysisHeader, Map<String, Object> tFilterItemMap, DynamicObject bodysystem) {
        Object custom1 = tFilterItemMap.get("custommember1");
        Object custom2 = tFilterItemMap.get("custommember2");
        Object custom3 = tFilterItemMap.get("custommember3");
        // Nothing is set on the header when no custom member was picked in any of the three
        // fields.
        if (Objects.isNull(custom1) && Objects.isNull(custom2) && Objects.isNull(custom3)) {
            return;
        }
        String selectProp = "id,number,basedata,memberfrom,relbasedata";
        DynamicObject[] customDimension = BusinessDataServiceHelper.load("fpm_dimension", selectProp, new QFilter[]{
                new QFilter("bodysystem", "=", bodysystem.getPkValue()), new QFilter("basedata", "=", DimsionEnums.CUSTOM.getNumber())
        });
        // A system without custom dimensions, or without enabled members in them, also leaves the
        // custom map unset.
        if (customDimension.length <= 0) {
            return;
        }
        Map<Object, DynamicObject> dimMap = Arrays.stream(customDimension).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
        Set<Long> dimIds = dimMap.keySet().stream().map(i -> Long.valueOf(i.toString())).collect(Collectors.toSet());
        QFilter memberQuery = new QFilter("bodysystem", "=", bodysystem.getPkValue()).and("dimension", "in", dimIds).and(new QFilter("enable", "=", "1"));
        DynamicObject[] memberObjs = BusinessDataServiceHelper.load("fpm_member", "id,dimension", new QFilter[]{memberQuery});
        if (memberObjs.length <= 0) {
            return;
        }
        Map<String, List<Long>> customMember = new HashMap<>(8);
        Map<Object, List<DynamicObject>> memberMap = Arrays.stream(memberObjs).collect(Collectors.groupingBy((i) -> i.getLong("dimension.id")));
        dimIds.forEach(id -> {
            DynamicObject dim = dimMap.get(id);
            // A dimension with no enabled member gets no entry in the map.
            List<DynamicObject> members = memberMap.get(id);
            if (!CollectionUtils.isEmpty(members)) {
                List<Long> memIds = members.stream().map(i -> i.getLong("id")).collect(Collectors.toList());
                customMember.put(dim.getString("number"), memIds);
            }
        });

        handleCustomHeader(customMember, (DynamicObjectCollection) tFilterItemMap.get("custommember1"));
        handleCustomHeader(customMember, (DynamicObjectCollection) tFilterItemMap.get("custommember2"));
        handleCustomHeader(customMember, (DynamicObjectCollection) tFilterItemMap.get("custommember3"));
        tAnalysisHeader.setCustomDimension(customMember);
    }

    /**
     * The dimension number is read from the first picked member. This relies on every pick in one
     * field belonging to one dimension, which the filter set in handleCustomDimension ensures.
     */
    private void handleCustomHeader(Map<String, List<Long>> customMember, DynamicObjectCollection custom) {
        // 选择了自定义维度成员时，以所选成员替换该维度的全部成员
        if (!CollectionUtils.isEmpty(custom)) {
            DynamicObject dimension = (DynamicObject) custom.get(0).get("dimension");
            List<Long> memberIds = custom.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            customMember.put(dimension.getString("number"), memberIds);
        }
    }

    /**
     * Maps the system's custom dimensions, in load order, onto custommember1 to custommember3.
     * Each field takes the dimension's name as its caption and a picker filter for enabled members
     * of that dimension in the system. With no system or no custom dimension, all three fields are
     * hidden.
     */
    private void handleCustomDimension() {
        this.getView().setVisible(Boolean.TRUE, new String[]{"custommember1", "custommember2", "custommember3"});
        DynamicObject bodysystem = (DynamicObject) this.getModel().getValue("bodysystem");
        if (bodysystem == null) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"custommember1", "custommember2", "custommember3"});
            return;
        }
        String selectProp = "id,number,name,basedata,memberfrom,relbasedata";
        DynamicObject[] customDimension = BusinessDataServiceHelper.load("fpm_dimension", selectProp, new QFilter[]{
                new QFilter("bodysystem", "=", bodysystem.getPkValue()), new QFilter("basedata", "=", DimsionEnums.CUSTOM.getNumber())
        });
        if (customDimension.length <= 0) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"custommember1", "custommember2", "custommember3"});
            return;
        }
        int index = 1;
        for (DynamicObject dimension : customDimension) {
            String customName = "custommember" + index;
            String name = dimension.getString("name");
            String dimType = dimension.getString("basedata");
            Object dimId = dimension.getPkValue();
            BasedataEdit mulBasedataEdit = (BasedataEdit) this.getControl(customName);
            mulBasedataEdit.setCaption(new LocaleString(name));
            // dimId, dimType and bodysystem are captured now, so the filter keeps the system that
            // was set when this listener was added.
            mulBasedataEdit.addBeforeF7SelectListener(item -> {
                ListShowParameter showParameter = (ListShowParameter) item.getFormShowParameter();
                QFilter qFilter = new QFilter("dimension", "=", dimId).and("dimtype", "=", dimType)
                        .and("bodysystem", "=", bodysystem.getPkValue())
                        .and("enable", "=", "1");
                showParameter.getListFilterParameter().setFilter(qFilter);
            });
            index++;
        }
        // Fields beyond the number of custom dimensions are hidden and cleared. For example, two
        // dimensions leave index at 3, so only custommember3 is hidden and set to null.
        for (int i = index; i < 4; i++) {
            String customName = "custommember" + i;
            this.getView().setVisible(Boolean.FALSE, new String[]{customName});
            this.getModel().setValue(customName, null);
        }
    }

    /**
     * Row indexes stored by the last refreshBook. The show and hide empty row operations pass them
     * to controlEmptyRow.
     */
    private List<Integer> getEmptyValRows() {
        return FpmPageCacheHelper.getCacheDatas(getView(), "emptyRows", Integer.class);
    }

}
