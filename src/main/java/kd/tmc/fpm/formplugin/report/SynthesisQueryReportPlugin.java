/*
 * Drives a spreadsheet-based statistical query report. The filter panel collects a body system, an
 * analysis template, report types, periods, organisations and other dimension members. A search
 * turns these into an AnalysisHeader and passes it to a controller, which loads the report and
 * calls back refreshBook to render it in the spread control. Changing the body system or template
 * presets dependent fields, required flags, visibility and status drop-downs; "FIX" templates take
 * several report types plus a report currency, other templates one report type. The page cache
 * carries the sheet extent, the empty data rows and the custom-dimension control map between
 * events. Searches and exports are checked for required fields, the row count and the number of
 * periods first.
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
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.events.SearchEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.filter.SearchListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.enums.BillState;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.mvc.controller.IAnalysisReportManageController;
import kd.tmc.fpm.business.mvc.controller.impl.AnalysisReportManageController;
import kd.tmc.fpm.business.mvc.view.IAnalysisReportManageView;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.chain.LockSheetCmdChain;
import kd.tmc.fpm.business.spread.command.generator.InitialToolbarAndRightKeyItemGenerator;
import kd.tmc.fpm.business.spread.command.generator.ReportInitializationGenerator;
import kd.tmc.fpm.business.spread.export.excel.impl.SynthesisReportFormsExportImpl;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.TemplateUsesEnum;
import kd.tmc.fpm.common.helper.FpmPageCacheHelper;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.common.property.SynthesisReportProp;
import kd.tmc.fpm.listener.TmcBaseBeforeF7SelectListener;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;

import org.apache.commons.lang3.StringUtils;

/**
 * Serves as the view the controller calls back through refreshBook, showErrMessage and
 * showSuccessMessage, and as the search listener of the report filter panel.
 */
@SuppressWarnings("unchecked")
public class SynthesisQueryReportPlugin extends AbstractSpreadPlugin implements IAnalysisReportManageView, SearchListener {
    /**
     * Created lazily by getOrCreateReportController with this plugin as its view, then reused for
     * every later search on the page.
     */
    private IAnalysisReportManageController controller;

    /**
     * Maps dimension type numbers to the filter control keys. presetMetricMember copies a
     * template's default filter members into these controls; only these six dimensions get
     * defaults that way, and custom dimensions are handled in presetCustomDimensionVisible.
     */
    private static final Map<String, String> DIMENSION_CONTROL_MAP = new HashMap<String, String>(6) {
        {
            put(DimensionType.ORG.getNumber(), "org");
            put(DimensionType.PERIOD.getNumber(), "period");
            put(DimensionType.COMPANY.getNumber(), "company");
            put(DimensionType.SETTLEMENT_TYPE.getNumber(), "settlementmethod");
            put(DimensionType.CURRENCY.getNumber(), "currency");
            put(DimensionType.SUBJECTS.getNumber(), "subjects");
        }
    };

    /**
     * Removes the cached sheet extent and custom control map together with the page; the empty-row
     * list cached under "emptyRows" is not removed here.
     */
    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        FpmPageCacheHelper.removeCache(getView(), "maxcol");
        FpmPageCacheHelper.removeCache(getView(), "maxrow");
        FpmPageCacheHelper.removeCache(getView(), "CACHE_CUSTOMER_CONTROL_DIMENSION_MAP");
    }

    /**
     * Called by the filter panel for each query. When getAnalysisHeader rejects the filters it has
     * already shown an error, and nothing is loaded. After the load call, the exchange-rate table
     * and date are read back from the same header object into the model, and the export and print
     * controls are shown.
     */
    @Override
    public void search(SearchEvent searchEvent) {
        ReportQueryParam reportQueryParam = searchEvent.getRepotParam();
        AnalysisHeader header = new AnalysisHeader();
        if (!getAnalysisHeader(reportQueryParam, header)) {
            return;
        }
        getOrCreateReportController().loadAnalysisReport(AnalysisReportType.SYNTHESIS, header);
        this.getModel().setValue("exratetable", header.getExchangeRateTableId());
        this.getModel().setValue("exchangeratedate", header.getExchangeRateDate());
        this.getView().setVisible(true,"flexpanelap", "exportexcel");
        this.getView().setVisible(true, "print");
    }

    @Override
    public void initialize() {
        super.initialize();
        SynthesisReportProp.F7_SIGN_LIST.forEach(key -> ((BasedataEdit) this.getControl(key)).addBeforeF7SelectListener(this.getBeforeF7SelectListener()));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * Rebuilds the template-driven parts of the filter from whatever template the model holds.
     * Passing false keeps the user's current plan and bill status values instead of resetting them
     * to defaults.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        presetHeader();
        presetDimensionVisible();
        presetCustomDimensionVisible();
        presetStatusDownBox(false);
        changeBillStatusDownBox(false);
        changeVisibleOfInnerState();
    }

    /**
     * Registers this plugin with the filter panel so search() receives its queries.
     * registerCustomerControl depends on the custom-dimension map that
     * presetCustomDimensionVisible cached, and does nothing when that map is absent.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ReportFilter custFilterCont = this.getControl("reportfilterap");
        custFilterCont.addSearchListener(this);
        this.registerCustomerControl();
    }

    /**
     * Runs the spreadsheet-side follow-up for toolbar operations after the platform has performed
     * them.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        switch (opKey) {
            // Passing null makes getAnalysisHeader read the last query parameter cached for this
            // page, so the export covers the filters of the last search with the same validation.
            // The export tuple holds a success flag and either the value handed to download or an
            // error text.
            case "exportexcel":
                AnalysisHeader header = new AnalysisHeader();
                boolean success = getAnalysisHeader(null, header);
                if (!success) {
                    return;
                }
                SynthesisReportFormsExportImpl exportExcel = new SynthesisReportFormsExportImpl(header);
                Tuple<Boolean, String> exportResult = exportExcel.export();
                if (exportResult.item1) {
                    this.getView().download(exportResult.item2);
                } else {
                    showErrMessage(Collections.singletonList(exportResult.item2));
                }
                break;
            // Re-runs the filter panel search, which comes back into search() with the current
            // filter values.
            case "refresh":
                ReportFilter control = this.getControl("reportfilterap");
                control.search();
                break;
            case "print":
                this.getSpreadCommandInvoker().print();
                break;
            // Both show and hide use the data-row numbers that refreshBook cached as having no
            // values.
            case "showemptyrow":
                controlEmptyRow(true, this.getSpreadCommandInvoker(), getEmptyValRows());
                break;
            case "hideemptyrow":
                controlEmptyRow(false, this.getSpreadCommandInvoker(), getEmptyValRows());
                break;
            default:
                break;
        }
    }

    /**
     * Builds the toolbar and right-click items, then picks the first model the user's organisation
     * authority allows for this form. initBodySystem cascades all the presets from that selection.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        new InitialToolbarAndRightKeyItemGenerator().generatorChain(this.getSpreadCommandInvoker()).execCommand();
        DynamicObject[] authModelData = ModelHelper.getAuthModelDataByOrgAuth(this.getView().getFormShowParameter().getAppId(), "fpm_synthesisquery");
        if (authModelData != null && authModelData.length > 0) {
            initBodySystem(authModelData[0].getPkValue());
        }
    }

    /**
     * Only the first entry of the change set is read, so each handler assumes a single changed
     * value.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData changedata = e.getChangeSet()[0];
        Object newValue = changedata.getNewValue();
        switch (propName) {
            // Clearing the body system (null) leaves the other fields alone. Selecting a new one
            // first clears every dependent filter so no member of the previous system reaches the
            // next search, and then initBodySystem presets values for the new one.
            case "bodysystem":
                if (newValue == null) {
                    return;
                }
                this.getModel().setValue("reporttype", null);
                this.getModel().setValue("period", null);
                this.getModel().setValue("analysistemplate", null);
                this.getModel().setValue("billstatus", null);
                this.getModel().setValue("planstatus", null);
                this.getModel().setValue("org", null);
                this.getModel().setValue("subjects", null);
                this.getModel().setValue("currency", null);
                this.getModel().setValue("company", null);
                this.getModel().setValue("containdetailreporttype", false);
                this.getModel().setValue("metricmember", null);
                this.getModel().setValue("custommember1", null);
                this.getModel().setValue("custommember2", null);
                this.getModel().setValue("custommember3", null);
                DynamicObject bodySystem = (DynamicObject) newValue;
                initBodySystem(bodySystem.getPkValue());
                break;
            case "reporttype":
                if (newValue == null) {
                    return;
                }
                DynamicObjectCollection reportTypeList = (DynamicObjectCollection) newValue;
                // The "contain detail report type" option is enabled only when at least one
                // selected report type has a non-empty orgreporttype. It is reset to false either
                // way. Period is cleared because the period F7 filter depends on the chosen report
                // types.
                Optional<DynamicObject> findFirst = reportTypeList.stream().map(dy -> dy.getDynamicObject("fbasedataid")).filter(reportType -> EmptyUtil.isNotEmpty(reportType.getString("orgreporttype"))).findFirst();

                getView().setEnable(findFirst.isPresent(), "containdetailreporttype");
                getModel().setValue("containdetailreporttype", Boolean.FALSE);
                this.getModel().setValue("period", null);
                break;
            case "reporttypesingle":
                if (newValue == null) {
                    return;
                }
                DynamicObject reportType = (DynamicObject) newValue;
                // Same rule as the multi-select case, applied to the single report type used by
                // non-fixed templates.
                getView().setEnable(EmptyUtil.isNoEmpty(reportType.get("orgreporttype")), "containdetailreporttype");
                getModel().setValue("containdetailreporttype", Boolean.FALSE);
                this.getModel().setValue("period", null);
                break;
            // A new template changes which fields are required, which dimensions are shown, the
            // metric and default members and the status options. Passing true resets the status
            // boxes to the template defaults.
            case "analysistemplate":
                presetHeader();
                presetDimensionVisible();
                presetCustomDimensionVisible();
                presetMetricMember();
                presetStatusDownBox(true);
                changeVisibleOfInnerState();
                break;
            // Internal-offset visibility depends on the plan status. The bill status options are
            // rebuilt and the bill status is reset to audited.
            case "planstatus":
                changeVisibleOfInnerState();
                changeBillStatusDownBox(true);
                break;
            // Triggers a new search so the report is redrawn in the new unit; warpHeader reads
            // amountunit from the model rather than from the filter items.
            case "amountunit":
                ReportFilter control = this.getControl("reportfilterap");
                control.addSearchListener(this);
                control.search();
                break;
            default:
                break;
        }
    }

    /**
     * Sets visibility and required flags from the template type and from which dimensions the
     * template places in the page area. Organisation is required only when ORG is not a page
     * dimension. Fixed templates use the multi-select report type and a required report currency;
     * "distinct currency" shows only when currency is not a page dimension, and "contain detail"
     * only when period is not. Other templates use the single report type, and the hidden fields
     * are cleared so their old values cannot reach a search.
     */
    private void presetHeader() {
        DynamicObject template = (DynamicObject) this.getModel().getValue("analysistemplate");
        if (Objects.isNull(template)) {
            return;
        }
        DynamicObjectCollection dimSetting = template.getDynamicObjectCollection("dimsettingentry");
        // period
        Optional<DynamicObject> pagePeriodExist = dimSetting.stream().filter(dO -> DimLocation.PAGE.getNumber().equals(dO.getString("type"))
                && DimensionType.PERIOD.getNumber().equals(dO.getString("dimbd.number"))).findFirst();
        // currency
        Optional<DynamicObject> pageCurrencyExist = dimSetting.stream().filter(dO -> DimLocation.PAGE.getNumber().equals(dO.getString("type"))
                && DimensionType.CURRENCY.getNumber().equals(dO.getString("dimbd.number"))).findFirst();
        // org
        Optional<DynamicObject> pageOrgExist = dimSetting.stream().filter(dO -> DimLocation.PAGE.getNumber().equals(dO.getString("type"))
                && DimensionType.ORG.getNumber().equals(dO.getString("dimbd.number"))).findFirst();
        BasedataEdit ctrlCurrency = this.getControl("reportcurrency");
        BasedataEdit ctrlOrg = this.getControl("org");
        BasedataEdit ctrlReportTypeSingle = this.getControl("reporttypesingle");
        BasedataEdit ctrlReportType = this.getControl("reporttype");
        ctrlOrg.setMustInput(!pageOrgExist.isPresent());
        if (isFix(template)) {
            this.getView().setVisible(true, "reportcurrency");
            ctrlCurrency.setMustInput(true);
            this.getView().setVisible(false, "reporttypesingle");
            ctrlReportTypeSingle.setMustInput(false);
            this.getModel().setValue("reporttypesingle", null);
            this.getView().setVisible(true, "reporttype");
            ctrlReportType.setMustInput(true);
            this.getView().setVisible(!pageCurrencyExist.isPresent(), "distinctcurrency");
            this.getView().setVisible(!pagePeriodExist.isPresent(), "containdetailreporttype");
        } else {
            this.getView().setVisible(false, "reportcurrency");
            this.getModel().setValue("reportcurrency", null);
            ctrlCurrency.setMustInput(false);
            this.getView().setVisible(true, "reporttypesingle");
            ctrlReportTypeSingle.setMustInput(true);
            this.getView().setVisible(false, "reporttype");
            ctrlReportType.setMustInput(false);
            this.getModel().setValue("reporttype", null);
            this.getView().setVisible(false, "distinctcurrency");
            this.getView().setVisible(false, "containdetailreporttype");
        }
    }

    /**
     * A null book means the template has no layout, so an error is shown and nothing is drawn.
     * Otherwise the sheet is initialised over the larger of the cached extent and this book's
     * extent, so cells left by a previous larger report are reset too. For example, a cached 40
     * rows and a new 25-row book still initialise 40 rows. The new book's own extent is cached
     * afterwards for the next refresh.
     */
    @Override
    public void refreshBook(Book book) {
        if (null == book) {
            String err = ResManager.loadKDString("当前没有定制模板数据，无法进行预览。",
                    "TemplateManageBasePlugin_0", "tmc-fpm-formplugin");
            this.showErrMessage(Collections.singletonList(err));
            return;
        }
        // 当前适用表最大行列
        int maxRow = Optional.ofNullable(FpmPageCacheHelper.getCacheData(this.getView(), "maxrow", Integer.class)).orElse(0);
        int maxCol = Optional.ofNullable(FpmPageCacheHelper.getCacheData(this.getView(), "maxcol", Integer.class)).orElse(0);

        Integer currentMaxRow = book.getSheet().getRows().stream().max(Integer::compareTo).orElse(0);
        Integer currentMaxCol = book.getSheet().getCols().stream().max(Integer::compareTo).orElse(0);
        List<Integer> maxRows = Sheet.generateIntegerNumByScope(Math.max(maxRow, currentMaxRow));
        List<Integer> maxCols = Sheet.generateIntegerNumByScope(Math.max(maxCol, currentMaxCol));
        SpreadCommandInvoker invoker = this.getSpreadCommandInvoker();
        // The initialization chain is built from the combined row and column index lists. The lock
        // command is appended at its tail so "Sheet1" is locked only after all cells are written.
        ISpreadCommand spreadCommand = new ReportInitializationGenerator(maxRows, maxCols).generatorChain(this.getSpreadCommandInvoker(), book);
        spreadCommand.appendTailCommand(new LockSheetCmdChain(invoker, Collections.singletonList("Sheet1"), true));
        spreadCommand.execCommand();
        // 存空行的行列，用于控制显示/隐藏空行
        Map<Integer, List<Cell>> rowCellMap = book.getSheet().getCellList().stream().filter(o -> o.getCellDimType() == CellDimTypeEnum.DATADIMS).collect(Collectors.groupingBy(Cell::getRow));
        // Only DATADIMS cells count. A row is recorded as empty when none of its data cells holds
        // a non-empty value, so a row with one filled data cell stays visible when empty rows are
        // hidden.
        List<Integer> rows = rowCellMap.entrySet().stream().filter(o -> o.getValue().stream().noneMatch(cell -> EmptyUtil.isNoEmpty(cell.getValue()))).map(Map.Entry::getKey).collect(Collectors.toList());
        FpmPageCacheHelper.setCacheData(this.getView(), "emptyRows", rows);
        FpmPageCacheHelper.setCacheData(this.getView(), "maxrow", currentMaxRow);
        FpmPageCacheHelper.setCacheData(this.getView(), "maxcol", currentMaxCol);
    }

    /**
     * A null or empty list shows nothing. One message appears as an error notification. Several
     * are joined with newlines and shown in a single message box under a common title.
     */
    @Override
    public void showErrMessage(List<String> errMessageList) {
        if (!CollectionUtils.isEmpty(errMessageList)) {
            if (errMessageList.size() > 1) {
                this.getView().showMessage(ResManager.loadKDString("有多条错误消息需要确认", "ReportPlanPlugin_1", "tmc-fpm-formplugin")
                        , errMessageList.stream().reduce((a, b) -> a + '\n' + b).orElseGet(() -> ""), MessageTypes.Default);
            } else if (errMessageList.size() == 1) {
                this.getView().showErrorNotification(errMessageList.get(0));
            }
        }
    }

    /**
     * A null message is ignored, so callers may pass one without checking it.
     */
    @Override
    public void showSuccessMessage(String successMessage) {
        if (null != successMessage) {
            this.getView().showSuccessNotification(successMessage);
        }
    }

    /**
     * Builds the lookup filter for each F7 control from the current model values.
     * checkBeforeBuildF7Filter runs first and cancels the lookup when a prerequisite is missing,
     * so below it the body system is non-null for every key other than "bodysystem".
     */
    private BeforeF7SelectListener getBeforeF7SelectListener() {
        return new TmcBaseBeforeF7SelectListener() {
            @Override
            protected QFilterResult getCustomQFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
                BasedataEdit basedataEdit = (BasedataEdit) beforeF7SelectEvent.getSource();
                String key = basedataEdit.getKey();
                if (!checkBeforeBuildF7Filter(key)) {
                    beforeF7SelectEvent.setCancel(true);
                    return null;
                }
                DynamicObject system = (DynamicObject) getModel().getValue("bodysystem");
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                switch (key) {
                    case "bodysystem":
                        // Body systems are restricted to the models the user is authorised for on
                        // this form.
                        return qFilterResultBuilder().qFilter(ModelHelper.getModelAuthQFilter(getView().getFormShowParameter().getAppId(), "fpm_synthesisquery")).build();
                    case "analysistemplate":
                        showParameter.setCaption(ResManager.loadKDString("统计分析模板", "SynthesisQueryReportPlugin_8", "tmc-fpm-formplugin"));
                        // Only released statistical templates of the selected body system are
                        // offered.
                        return qFilterResultBuilder().qFilter(new QFilter("model", "=", system.getPkValue())
                                .and("releasestatus", "=", '1')
                                .and("templateuses", "=", TemplateUsesEnum.STATISTIC.getValue())).build();
                    case "reporttype":
                    case "reporttypesingle":
                        // Offers only the report types whose entry in the body system is marked
                        // "enable"; when none are enabled the "in" list is empty.
                        List<Object> reportTypeIds = system.getDynamicObjectCollection("applyrereportentry").stream()
                                .filter(o -> "enable".equals(o.getString("rereporttypestatus")))
                                .map(o -> o.getDynamicObject("rerporttype").getPkValue()).collect(Collectors.toList());
                        return qFilterResultBuilder().qFilter(new QFilter("id", "in", reportTypeIds)).build();
                    case "period":
                        DynamicObject template = (DynamicObject) getModel().getValue("analysistemplate");
                        // Periods always belong to the selected body system. For fixed templates
                        // each selected report type adds its own report-type-and-cycle filter, and
                        // these are joined with or. Other templates use the single report type,
                        // which the pre-check has already required.
                        QFilter filter = new QFilter("bodysystem", "=", system.getPkValue());
                        QFilter reportTypeQFilter = null;
                        if (isFix(template)) {
                            DynamicObjectCollection reportTypes = (DynamicObjectCollection) getModel().getValue("reporttype");
                            for (DynamicObject reportType : reportTypes) {
                                if (reportTypeQFilter == null) {
                                    reportTypeQFilter = getReportTypeQFilter(reportType.getDynamicObject("fbasedataid"));
                                } else {
                                    reportTypeQFilter.or(getReportTypeQFilter(reportType.getDynamicObject("fbasedataid")));
                                }
                            }
                            if (reportTypeQFilter != null) {
                                filter.and(reportTypeQFilter);
                            }
                        } else {
                            DynamicObject reportType = (DynamicObject) getModel().getValue("reporttypesingle");
                            reportTypeQFilter = getReportTypeQFilter(reportType);
                            filter.and(reportTypeQFilter);
                        }
                        return qFilterResultBuilder().qFilter(filter).build();
                    case "org":
                        // Organisations are limited to the body system and to the user's
                        // organisation authority for this form.
                        return qFilterResultBuilder().qFilter(new QFilter("bodysystem", "=", system.getPkValue())
                                .and(ModelHelper.getOrgAuthQFilter(getView().getFormShowParameter().getAppId(), "fpm_synthesisquery"))).build();
                    case "subjects":
                    case "currency":
                    case "reportcurrency":
                    case "company":
                    case "settlementmethod":
                        // These member lookups are limited only to the selected body system.
                        return qFilterResultBuilder().qFilter(new QFilter("bodysystem", "=", system.getPkValue())).build();
                    case "metricmember":
                        showParameter.setCaption(ResManager.loadKDString("分析指标", "TemplateManageBasePlugin_4", "tmc-fpm-formplugin"));
                        DynamicObject analysisTplDO = (DynamicObject) getModel().getValue("analysistemplate");
                        // Offers only metric-dimension members of this body system that the
                        // selected template lists in its metric entries; the pre-check guarantees
                        // a template.
                        List<Object> metricIds = analysisTplDO.getDynamicObjectCollection("metricentry").stream()
                                .map(dynamicObject -> dynamicObject.getDynamicObject("newmetrictype").getPkValue())
                                .collect(Collectors.toList());
                        return qFilterResultBuilder().qFilter(new QFilter("bodysystem", "=", system.getPkValue())
                                .and("dimtype", "=", DimensionType.METRIC.getNumber()).and("id", "in", metricIds))
                                .build();
                    default:
                        // Any other key from F7_SIGN_LIST gets no extra filter.
                        return qFilterResultBuilder().build();
                }
            }
        };
    }

    /**
     * Restores the captions and lookup filters of the custom-dimension controls from the map that
     * presetCustomDimensionVisible cached. Each control's filter allows only enabled members of
     * its own dimension and base data type within the body system. The body system is the one held
     * in the model when the listener is registered.
     */
    private void registerCustomerControl() {
        Map<String, Dimension> customControlDimensionMap = (Map<String, Dimension>) FpmPageCacheHelper.getCacheData(this.getView(), "CACHE_CUSTOMER_CONTROL_DIMENSION_MAP", Map.class);
        if (customControlDimensionMap == null) {
            return;
        }
        DynamicObject bodySystem = (DynamicObject) this.getModel().getValue("bodysystem");
        for (Map.Entry<String, Dimension> entry : customControlDimensionMap.entrySet()) {
            String controlName = entry.getKey();
            Dimension dimension = entry.getValue();
            BasedataEdit baseDataEdit = this.getControl(controlName);
            baseDataEdit.setCaption(new LocaleString(dimension.getName()));
            baseDataEdit.addBeforeF7SelectListener(item -> {
                ListShowParameter showParameter = (ListShowParameter) item.getFormShowParameter();
                QFilter qFilter = new QFilter("dimension", "=", dimension.getId())
                        .and("dimtype", "=", dimension.getBaseDataType())
                        .and("bodysystem", "=", bodySystem.getPkValue())
                        .and("enable", "=", "1");
                showParameter.getListFilterParameter().setFilter(qFilter);
            });
        }
    }

    /**
     * Matches periods of the report type whose period type equals its orgreportcycle. A MONTH_WEEK
     * cycle also accepts YEAR_WEEK periods, so a month-week report type sees both kinds of week
     * period.
     */
    private QFilter getReportTypeQFilter(DynamicObject reportType) {
        QFilter filter = new QFilter("reporttype", "=", reportType.getPkValue());
        if (PeriodType.MONTH_WEEK.getNumber().equals(reportType.getString("orgreportcycle"))) {
            filter.and("periodtype", "in", new Object[]{PeriodType.MONTH_WEEK.getNumber(), PeriodType.YEAR_WEEK.getNumber()});
        } else {
            filter.and("periodtype", "in", new Object[]{reportType.getString("orgreportcycle")});
        }
        return filter;
    }

    /**
     * Returns false after showing a tip when a lookup needs a value that is still empty. Every key
     * except "bodysystem" needs a body system. Period also needs a template, plus the single
     * report type for non-fixed templates or at least one report type for fixed ones. Metric
     * member needs a template.
     */
    private boolean checkBeforeBuildF7Filter(String key) {
        DynamicObject system = (DynamicObject) this.getModel().getValue("bodysystem");
        if (system == null && !"bodysystem".equals(key)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择资金计划体系", "SynthesisQueryReportPlugin_1", "tmc-fpm-formplugin"));
            return false;
        }
        if ("period".equals(key)) {
            DynamicObject template = (DynamicObject) this.getModel().getValue("analysistemplate");
            if (template == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择统计分析模板", "SynthesisQueryReportPlugin_4", "tmc-fpm-formplugin"));
                return false;
            }
            if (!isFix(template)) {
                Object reportType = this.getModel().getValue("reporttypesingle");
                if (reportType == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择编报类型", "SynthesisQueryReportPlugin_2", "tmc-fpm-formplugin"));
                    return false;
                }
            } else {
                DynamicObjectCollection reportType = (DynamicObjectCollection) this.getModel().getValue("reporttype");
                if (EmptyUtil.isEmpty(reportType)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择编报类型", "SynthesisQueryReportPlugin_2", "tmc-fpm-formplugin"));
                    return false;
                }
            }
        }
        if ("metricmember".equals(key)) {
            DynamicObject analysisTplDO = (DynamicObject) this.getModel().getValue("analysistemplate");
            if (analysisTplDO == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择统计分析模板", "SynthesisQueryReportPlugin_4", "tmc-fpm-formplugin"));
                return false;
            }
        }
        return true;
    }

    /**
     * An unknown primary key leaves the form unchanged. The template is preset before the
     * dimension, custom-dimension and status steps because they all read the template from the
     * model. Report types and period come together, so the period matches the preset report type.
     */
    private void initBodySystem(Object pkValue) {
        DynamicObject bodySystem = BusinessDataServiceHelper.loadSingle(pkValue, "fpm_bodysysmanage");
        if (bodySystem == null) {
            return;
        }
        this.getModel().setValue("bodysystem", bodySystem.getPkValue());
        presetAnalysisTemplate(bodySystem);
        presetDimensionVisible();
        presetPeriod(bodySystem);
        presetReportCurrency(bodySystem);
        presetCustomDimensionVisible();
        presetStatusDownBox(true);
        changeBillStatusDownBox(true);
        changeVisibleOfInnerState();
    }

    /**
     * Picks the body system's default query template: statistical use, marked as the default query
     * template, released and enabled. When none exists the template field stays as it is, which
     * after a body system change is empty.
     */
    private void presetAnalysisTemplate(DynamicObject bodySystem) {
        QFilter qFilter = new QFilter("model", "=", bodySystem.getPkValue());
        qFilter.and("templateuses", "=", TemplateUsesEnum.STATISTIC.getValue());
        qFilter.and("dfquerytpl", "=", "1");
        qFilter.and("releasestatus", "=", '1');
        qFilter.and("enable", "=", '1');
        DynamicObject dynamicObject = TmcDataServiceHelper.loadSingle("fpm_template", "id", new QFilter[]{qFilter});
        if (dynamicObject == null) {
            return;
        }
        this.getModel().setValue("analysistemplate", dynamicObject.getPkValue());
    }

    /**
     * Presets only the first enabled report type, as the one-element value of the multi-select
     * field; the single report type field is not set here. Its period is the member of the
     * matching cycle with start date on or before now and the greatest longnumber. When no such
     * member exists, the period stays empty.
     */
    private void presetPeriod(DynamicObject bodySystem) {
        // 编报类型
        Optional<DynamicObject> reportType = bodySystem.getDynamicObjectCollection("applyrereportentry").stream()
                .filter(item -> "enable".equals(item.getString("rereporttypestatus")))
                .map(item -> item.getDynamicObject("rerporttype")).findFirst();
        if (reportType.isPresent()) {
            this.getModel().setValue("reporttype", new Object[]{reportType.get().getPkValue()});
            QFilter filter = new QFilter("bodysystem", "=", bodySystem.getPkValue()).and("reporttype", "=", reportType.get().getPkValue());
            filter.and("periodtype", "=", reportType.get().getString("orgreportcycle"));
            filter.and("startdate", "<=", new Date());
            DynamicObjectCollection periodMembers = QueryServiceHelper.query("fpm_member", "id", new QFilter[]{filter}, "longnumber desc");
            if (periodMembers != null && periodMembers.size() > 0) {
                this.getModel().setValue("period", new Long[]{periodMembers.get(0).getLong("id")});
            }
        }
    }

    /**
     * Company and settlement method start hidden. Each is shown only when the template has an
     * entry for that dimension that is not hidden and is marked as a filter dimension; without a
     * template both stay hidden.
     */
    private void presetDimensionVisible() {
        getView().setVisible(false, "company");
        getView().setVisible(false, "settlementmethod");
        DynamicObject template = (DynamicObject) this.getModel().getValue("analysistemplate");
        if (Objects.isNull(template)) {
            return;
        }
        DynamicObjectCollection dimSetting = template.getDynamicObjectCollection("dimsettingentry");
        // 公司
        Optional<DynamicObject> visibleCompany = dimSetting.stream().filter(dO -> DimensionType.COMPANY.getNumber().equals(dO.getString("dimbd.number"))
                && !dO.getBoolean("ishide") && dO.getBoolean("dimfilterdim")).findFirst();
        // 结算方式
        Optional<DynamicObject> visibleSettlement = dimSetting.stream().filter(dO -> DimensionType.SETTLEMENT_TYPE.getNumber().equals(dO.getString("dimbd.number"))
                && !dO.getBoolean("ishide") && dO.getBoolean("dimfilterdim")).findFirst();
        getView().setVisible(visibleCompany.isPresent(), "company");
        getView().setVisible(visibleSettlement.isPresent(), "settlementmethod");
    }

    /**
     * Looks up the currency member of this body system whose sourceid is the body system's
     * currency. Report currency is set to that member's id, or to null when no member exists.
     */
    private void presetReportCurrency(DynamicObject bodySystem) {
        QFilter qFilter = new QFilter("sourceid", "=", bodySystem.getDynamicObject("currency").getPkValue());
        qFilter.and(new QFilter("bodysystem", "=", bodySystem.getPkValue()));
        qFilter.and(new QFilter("dimtype", "=", DimensionType.CURRENCY.getNumber()));
        DynamicObject targetCurrency = QueryServiceHelper.queryOne("fpm_member", "id", new QFilter[]{qFilter});
        this.getModel().setValue("reportcurrency", Optional.ofNullable(targetCurrency).map(o -> o.getLong("id")).orElse(null));
    }

    /**
     * Without a template the metric filter is cleared. Otherwise it is set to the template's
     * metrics flagged dffilter. Then, for each filter dimension found in DIMENSION_CONTROL_MAP,
     * the entry's default members go into the mapped control. For example, a currency entry with
     * two default members sets those two ids on "currency".
     */
    private void presetMetricMember() {
        DynamicObject analysisTplDO = (DynamicObject) getModel().getValue("analysistemplate");
        if (analysisTplDO == null) {
            getModel().setValue("metricmember", null);
            return;
        }
        Object[] metricIds = analysisTplDO.getDynamicObjectCollection("metricentry").stream()
                .filter(dynamicObject -> dynamicObject.getBoolean("dffilter"))
                .map(dynamicObject -> dynamicObject.getDynamicObject("newmetrictype"))
                .map(DataEntityBase::getPkValue).toArray();
        getModel().setValue("metricmember", metricIds);

        DynamicObjectCollection dimSetting = analysisTplDO.getDynamicObjectCollection("dimsettingentry");
        for (DynamicObject dimDO : dimSetting) {
            String number = dimDO.getString("dimbd.number");
            if (dimDO.getBoolean("dimfilterdim") && DIMENSION_CONTROL_MAP.containsKey(number)) {
                Object[] objects = dimDO.getDynamicObjectCollection("defaultfilter").stream()
                        .map(item -> item.getDynamicObject("fbasedataid")).map(item -> (Long) item.getPkValue()).toArray();
                getModel().setValue(DIMENSION_CONTROL_MAP.get(number), objects);
            }
        }
    }

    /**
     * Keeps one controller per plugin instance so every search goes through the same object.
     */
    private IAnalysisReportManageController getOrCreateReportController() {
        if (null == controller) {
            controller = new AnalysisReportManageController(this);
        }
        return controller;
    }

    /**
     * A null parameter is replaced by the query parameter cached for this page, as the export path
     * does. Items with null values are dropped, and when a property name repeats the first value
     * wins. The header is filled only after checkBeforeSearch passes; on failure it is left
     * untouched and false is returned.
     */
    private boolean getAnalysisHeader(ReportQueryParam reportQueryParam, AnalysisHeader header) {
        if (Objects.isNull(reportQueryParam)) {
            reportQueryParam = ReportCacheManager.getInstance().getCache().getReportQueryParam(this.getView().getPageId());
        }
        Map<String, Object> filterItemMap = reportQueryParam.getFilter().getFilterItems()
                .stream()
                .filter(o -> o.getValue() != null)
                .collect(Collectors.toMap(FilterItemInfo::getPropName, FilterItemInfo::getValue, (a, b) -> a));
        if (!checkBeforeSearch(filterItemMap)) {
            return false;
        }
        warpHeader(filterItemMap, header);
        return true;
    }

    /**
     * Copies the filter values into the header as ids. It runs only after checkBeforeSearch, which
     * has required the body system, template, report type and period used here without null
     * checks. Optional dimension lists are set only when the user chose members. Amount unit comes
     * from the model because it is changed outside the filter items.
     */
    private void warpHeader(Map<String, Object> filterItemMap, AnalysisHeader header) {
        DynamicObject bodySystem = (DynamicObject) filterItemMap.get("bodysystem");
        DynamicObject analysisTemplate = (DynamicObject) filterItemMap.get("analysistemplate");
        DynamicObjectCollection reportType = (DynamicObjectCollection) filterItemMap.get("reporttype");
        DynamicObject reportTypeSingle = (DynamicObject) filterItemMap.get("reporttypesingle");
        DynamicObjectCollection periods = (DynamicObjectCollection) filterItemMap.get("period");
        DynamicObject reportCurrency = (DynamicObject) filterItemMap.get("reportcurrency");
        DynamicObjectCollection organisations = (DynamicObjectCollection) filterItemMap.get("org");
        DynamicObjectCollection companies = (DynamicObjectCollection) filterItemMap.get("company");
        DynamicObjectCollection settlements = (DynamicObjectCollection) filterItemMap.get("settlementmethod");
        DynamicObjectCollection subjects = (DynamicObjectCollection) filterItemMap.get("subjects");
        DynamicObjectCollection currency = (DynamicObjectCollection) filterItemMap.get("currency");
        DynamicObjectCollection metricMember = (DynamicObjectCollection) filterItemMap.get("metricmember");
        String internalOffsetState = (String) filterItemMap.get("internaloffsetstate");
        boolean isContainDetailReport = (Boolean) filterItemMap.get("containdetailreporttype");
        boolean distinctCurrency = (Boolean) filterItemMap.get("distinctcurrency");
        String amountUnit = (String) this.getModel().getValue("amountunit");
        String planStatus = (String) filterItemMap.get("planstatus");
        String billStatus = (String) filterItemMap.get("billstatus");

        header.setBodySystemId(bodySystem.getLong("id"));
        header.setAnalysisTemplateId(analysisTemplate.getLong("id"));
        // A fixed template replaces the header's report type list with all selected ids; otherwise
        // the single id is added to the list the header already holds.
        if (isFix(analysisTemplate)) {
            List<Long> reportTypeIdList = reportType.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            header.setReportTypeIdList(reportTypeIdList);
        } else {
            header.getReportTypeIdList().add(reportTypeSingle.getLong("id"));
        }
        List<Long> periodIds = periods.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        header.setPeriodId(periodIds);
        header.setContainDetailReportType(isContainDetailReport);
        if (Objects.nonNull(organisations)) {
            List<Long> orgIds = organisations.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            header.setOrg(orgIds);
        }
        if (Objects.nonNull(subjects)) {
            List<Long> subjectsIds = subjects.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            header.setSubjects(subjectsIds);
        }
        if (Objects.nonNull(currency)) {
            List<Long> currencyIds = currency.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            header.setCurrency(currencyIds);
        }
        if (Objects.nonNull(companies)) {
            List<Long> companyIds = companies.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            header.setCompany(companyIds);
        }
        if (Objects.nonNull(settlements)) {
            List<Long> settlementIds = settlements.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            header.setSettlementMethod(settlementIds);
        }
        // Report currency applies only to fixed templates, matching the fields presetHeader shows.
        if (Objects.nonNull(reportCurrency) && isFix(analysisTemplate)) {
            header.setReportCurrency(reportCurrency.getLong("id"));
        }
        List<Long> metricIds = metricMember.stream().map(DataEntityBase::getPkValue).map(Long.class::cast).collect(Collectors.toList());
        header.setMetricIds(metricIds);
        header.setDisplaycurrency(distinctCurrency);
        header.setAmountUnit(AmountUnit.getByNumber(amountUnit));
        header.setCustomDimension(handleCustomHeader(filterItemMap));
        header.setInternalOffsetState(internalOffsetState);
        // Both status strings are comma-separated codes; empty parts are skipped, so a value like
        // ",p1,p2," yields two entries. Bill codes map through ITypeEnum and plan codes through
        // ReportStatus.getByVal.
        header.setBillStateList(Arrays.stream(billStatus.split(",")).filter(StringUtils::isNotEmpty)
                .map(c -> ITypeEnum.getByNumber(c, BillState.class)).collect(Collectors.toList()));
        header.setReportStatusList(Arrays.stream(planStatus.split(",")).filter(StringUtils::isNotEmpty)
                .map(ReportStatus::getByVal).collect(Collectors.toList()));
    }

    /**
     * Validates filters before a search or export and shows one error per failing rule. The
     * template is read from the model, not from the filter items. The static MUST_INPUT_SIGN_MAP
     * is first brought in line with the template type and the org page-dimension rule. After that
     * come the missing-field check, the single-currency rule, the row cap and the period caps.
     */
    private boolean checkBeforeSearch(Map<String, Object> filterItemMap) {
        DynamicObject template = (DynamicObject) this.getModel().getValue("analysistemplate");
        if (Objects.isNull(template)) {
            String templateFiled = SynthesisReportProp.MUST_INPUT_SIGN_MAP.get("analysistemplate");
            String err = String.format(ResManager.loadKDString("必录项【%s】不能为空", "SynthesisQueryReportPlugin_3", "tmc-fpm-formplugin"), templateFiled);
            this.showErrMessage(Collections.singletonList(err));
            return false;
        }
        if (!isFix(template)) {
            // The required-field map is static, so these edits persist after this call; they are
            // redone on every search so the map matches the current template. Non-fixed templates
            // require the single report type, and fixed ones require report currency and the
            // multi-select report type.
            SynthesisReportProp.MUST_INPUT_SIGN_MAP.remove("reportcurrency");
            SynthesisReportProp.MUST_INPUT_SIGN_MAP.remove("reporttype");
            if (!SynthesisReportProp.MUST_INPUT_SIGN_MAP.containsKey("reporttypesingle")) {
                SynthesisReportProp.MUST_INPUT_SIGN_MAP.put("reporttypesingle",
                        ResManager.loadKDString("编报类型", "SynthesisReportProp_2", "tmc-fpm-common"));
            }
        } else {
            SynthesisReportProp.MUST_INPUT_SIGN_MAP.remove("reporttypesingle");
            if (!SynthesisReportProp.MUST_INPUT_SIGN_MAP.containsKey("reportcurrency")) {
                SynthesisReportProp.MUST_INPUT_SIGN_MAP.put("reportcurrency",
                        ResManager.loadKDString("报告币别", "SynthesisReportProp_5", "tmc-fpm-common"));
            }
            if (!SynthesisReportProp.MUST_INPUT_SIGN_MAP.containsKey("reporttype")) {
                SynthesisReportProp.MUST_INPUT_SIGN_MAP.put("reporttype",
                        ResManager.loadKDString("编报类型", "SynthesisReportProp_2", "tmc-fpm-common"));
            }
        }
        DynamicObjectCollection dimSetting = template.getDynamicObjectCollection("dimsettingentry");
        // 编报主体
        Optional<DynamicObject> pageOrgExist = dimSetting.stream().filter(dO -> DimLocation.PAGE.getNumber().equals(dO.getString("type"))
                && DimensionType.ORG.getNumber().equals(dO.getString("dimbd.number"))).findFirst();
        // Organisation is required only when the template does not place ORG in the page area, the
        // same rule presetHeader uses for the org control's required flag.
        if (pageOrgExist.isPresent()) {
            SynthesisReportProp.MUST_INPUT_SIGN_MAP.remove("org");
        } else if (!SynthesisReportProp.MUST_INPUT_SIGN_MAP.containsKey("org")) {
            SynthesisReportProp.MUST_INPUT_SIGN_MAP.put("org",
                    ResManager.loadKDString("编报主体", "SynthesisReportProp_4", "tmc-fpm-common"));
        }
        List<String> errMsg = new ArrayList<>(10);
        // Since getAnalysisHeader dropped null-valued items, a field left empty is absent from the
        // map and is listed here. All missing captions are joined with "、" into one message.
        for (Map.Entry<String, String> entry : SynthesisReportProp.MUST_INPUT_SIGN_MAP.entrySet()) {
            Object obj = filterItemMap.get(entry.getKey());
            if (obj == null) {
                errMsg.add(entry.getValue());
            }
        }
        if (errMsg.size() != 0) {
            String err = String.format(ResManager.loadKDString("必录项【%s】不能为空", "SynthesisQueryReportPlugin_3", "tmc-fpm-formplugin"), String.join("、", errMsg));
            showErrMessage(Collections.singletonList(err));
            return false;
        }
        // 非固定模板下币别作为页面维度时，过滤项币别仅支持单选
        Optional<DynamicObject> pageCurrencyExist = dimSetting.stream().filter(dO -> DimLocation.PAGE.getNumber().equals(dO.getString("type"))
                && DimensionType.CURRENCY.getNumber().equals(dO.getString("dimbd.number"))).findFirst();
        // Applies only to non-fixed templates with currency as a page dimension: no currency, or
        // more than one, is rejected.
        if (!isFix(template) && pageCurrencyExist.isPresent()) {
            DynamicObjectCollection currencyList = (DynamicObjectCollection) filterItemMap.get("currency");
            if (currencyList == null || currencyList.size() > 1) {
                String err = String.format(ResManager.loadKDString("按明细模板查询，币别作为页面过滤条件时仅支持单选，请确认。",
                        "SynthesisQueryReportPlugin_7", "tmc-fpm-formplugin"), String.join("、", errMsg));
                showErrMessage(Collections.singletonList(err));
                return false;
            }
        }
        // 查询行数控制
        DynamicObjectCollection subjects = (DynamicObjectCollection) filterItemMap.get("subjects");
        DynamicObject bodySystem = (DynamicObject) filterItemMap.get("bodysystem");
        DynamicObjectCollection organisations = (DynamicObjectCollection) filterItemMap.get("org");
        // No organisation filter counts as one organisation. Without a subject filter, every
        // subject member of the body system is counted.
        int orgCount = organisations == null ? 1 : organisations.size();
        int subjectCount = 1;
        if (subjects != null && subjects.size() >= 1) {
            subjectCount = subjects.size();
        } else {
            QFilter tQFilter = new QFilter("bodysysmanage", "=", bodySystem.getPkValue());
            tQFilter.and("dimtype", "=", DimensionType.SUBJECTS.getNumber());
            DynamicObjectCollection tSubjectIds = QueryServiceHelper.query("fpm_membersubject", "id", new QFilter[]{tQFilter});
            if (Objects.nonNull(tSubjectIds)) {
                subjectCount = tSubjectIds.size();
            }
        }
        // Caps organisations times subjects at 10000. For example, 40 organisations and 300
        // subjects give 12000 and the search is refused; 40 and 250 give exactly 10000 and are
        // allowed.
        if (orgCount * subjectCount > 10000) {
            String err = ResManager.loadKDString("所需查询数据量行数（编报主体成员数*计划科目成员数）不可大于%s行；请检查“编报主体”或“计划科目”过滤条件，减少需查询的维度成员范围。",
                    "SynthesisQueryReportPlugin_6", "tmc-fpm-formplugin");
            showErrMessage(Collections.singletonList(String.format(err, 10000)));
            return false;
        }
        if (!checkPeriodCount(filterItemMap, template)) {
            return false;
        }
        return true;
    }

    /**
     * Counts the selected periods per report type id and compares each count with the cap for that
     * report type's cycle. Year, half-year, quarter and month allow 12, ten-day allows 9, both
     * week types allow 15 and day allows 30. A cycle that PeriodType does not recognise is not
     * checked. For example, 13 periods under a monthly report type fail with a cap of 12.
     */
    private boolean checkPeriodCount(Map<String, Object> filterItemMap, DynamicObject template) {
        // 获取选中的编报类型和期间，判断编报类型期间选的数量是否符合要求
        Map<Long, Long> periodCountMap = ((DynamicObjectCollection) filterItemMap.get("period")).stream()
                .collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getLong("reporttype.id"), Collectors.counting()));
        Map<Object, DynamicObject> reportTypeMap = new HashMap<>(4);
        if (isFix(template)) {
            // For fixed templates the lookup map is keyed by each selected report type's primary
            // key. Non-fixed templates hold only the single report type, keyed by its id.
            reportTypeMap = ((DynamicObjectCollection) filterItemMap.get("reporttype")).stream()
                    .collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
        } else {
            DynamicObject reportType = (DynamicObject) filterItemMap.get("reporttypesingle");
            reportTypeMap.put(reportType.getLong("id"), reportType);
        }

        for (Map.Entry<Long, Long> entry : periodCountMap.entrySet()) {
            Long reportTypeId = entry.getKey();
            Long count = entry.getValue();
            DynamicObject reportType = reportTypeMap.get(reportTypeId);
            PeriodType periodType = PeriodType.getByNumber(reportType.getString("orgreportcycle"));
            if (periodType == null) {
                continue;
            }
            switch (periodType) {
                case YEAR:
                case HALF_YEAR:
                case QUARTER:
                case MONTH:
                    if (count > 12) {
                        showPeriodCheckErrMessage(reportType, 12);
                        return false;
                    }
                    continue;
                case TEN_DAY:
                    if (count > 9) {
                        showPeriodCheckErrMessage(reportType, 9);
                        return false;
                    }
                    continue;
                case MONTH_WEEK:
                case YEAR_WEEK:
                    if (count > 15) {
                        showPeriodCheckErrMessage(reportType, 15);
                        return false;
                    }
                    continue;
                case DAY:
                    if (count > 30) {
                        showPeriodCheckErrMessage(reportType, 30);
                        return false;
                    }
                    continue;
                default:
                    continue;
            }
        }
        return true;
    }

    /**
     * Fills the message with the report type's name and the cap that was exceeded.
     */
    private void showPeriodCheckErrMessage(DynamicObject reportType, int count) {
        String err = ResManager.loadKDString("期间成员选择已超出【%1$s】的最大的期间汇总数量（%2$s期），请确认需汇总统计的编报期间范围。",
                "SynthesisQueryReportPlugin_9", "tmc-fpm-formplugin");
        showErrMessage(Collections.singletonList(String.format(err, reportType.getString("name"), count)));
    }

    /**
     * Builds the custom-dimension part of the header, keyed by dimension number, with the selected
     * member ids as values. Controls with no selection add nothing. The first member's dimension
     * stands for the whole selection, because each control's lookup is limited to one dimension.
     */
    private HashMap<String, List<Long>> handleCustomHeader(Map<String, Object> filterItemMap) {
        HashMap<String, List<Long>> result = new HashMap<>(SynthesisReportProp.CUSTOMER_SIGN_LIST.size());
        for (String keySign : SynthesisReportProp.CUSTOMER_SIGN_LIST) {
            DynamicObjectCollection custom = (DynamicObjectCollection) filterItemMap.get(keySign);
            if (!CollectionUtils.isEmpty(custom)) {
                DynamicObject dimension = (DynamicObject) custom.get(0).get("dimension");
                List<Long> memberIds = custom.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
                result.put(dimension.getString("number"), memberIds);
            }
        }
        return result;
    }

    /**
     * Assigns the body system's custom dimensions, in load order, to the slots custommember1 to
     * custommember3. A dimension takes a slot only when the template shows it as a non-hidden
     * filter dimension; each slot gets a caption and the template's default members. For example,
     * if D1 is not in the template and D2 and D3 are, D2 goes to slot 1, D3 to slot 2, and slot 3
     * is hidden and cleared. Without a template, body system or custom dimensions all three stay
     * hidden.
     */
    private void presetCustomDimensionVisible() {
        this.getView().setVisible(Boolean.FALSE, "custommember1", "custommember2", "custommember3");
        DynamicObject template = (DynamicObject) this.getModel().getValue("analysistemplate");
        if (Objects.isNull(template)) {
            return;
        }
        DynamicObjectCollection dimSetting = template.getDynamicObjectCollection("dimsettingentry");
        this.getView().setVisible(Boolean.TRUE, "custommember1", "custommember2", "custommember3");
        DynamicObject bodySystem = (DynamicObject) this.getModel().getValue("bodysystem");
        if (bodySystem == null) {
            this.getView().setVisible(Boolean.FALSE, "custommember1", "custommember2", "custommember3");
            return;
        }
        String selectProp = "id,number,name,basedata,memberfrom,relbasedata";
        DynamicObject[] customDimension = BusinessDataServiceHelper.load("fpm_dimension", selectProp, new QFilter[]{new QFilter("bodysystem", "=", bodySystem.getPkValue()), new QFilter("basedata", "=", DimsionEnums.CUSTOM.getNumber())});
        if (customDimension.length <= 0) {
            this.getView().setVisible(Boolean.FALSE, "custommember1", "custommember2", "custommember3");
        } else {
            Map<String, Dimension> customControlDimensionMap = new HashMap<>(3);
            int index = 1;
            for (DynamicObject dynamicObject : customDimension) {
                String number = dynamicObject.getString("number");
                // 根据模板的维度配置判断是否显示对应的定制维度，不按定制维度数量判定
                Optional<DynamicObject> find = dimSetting.stream().filter(dO -> number.equals(dO.getString("dimbd.number"))
                        && !dO.getBoolean("ishide") && dO.getBoolean("dimfilterdim")).findFirst();
                if (find.isPresent()) {
                    String customName = "custommember" + index;
                    Dimension dimension = new Dimension();
                    dimension.setBaseDataType(dynamicObject.getString("basedata"));
                    dimension.setName(dynamicObject.getString("name"));
                    dimension.setId(dynamicObject.getLong("id"));
                    BasedataEdit baseDataEdit = this.getControl(customName);
                    baseDataEdit.setCaption(new LocaleString(dimension.getName()));
                    customControlDimensionMap.put(customName, dimension);

                    Object[] objects = find.get().getDynamicObjectCollection("defaultfilter").stream()
                            .map(item -> item.getDynamicObject("fbasedataid")).map(item -> (Long) item.getPkValue()).toArray();
                    getModel().setValue(customName, objects);
                    index++;
                }
            }
            // 隐藏剩余的定制维度控件
            for (int i = index; i < 4; i++) {
                String customName = "custommember" + i;
                this.getView().setVisible(Boolean.FALSE, customName);
                this.getModel().setValue(customName, null);
            }
            // The slot-to-dimension map is cached so registerCustomerControl can restore captions
            // and lookup filters.
            FpmPageCacheHelper.setCacheData(this.getView(), "CACHE_CUSTOMER_CONTROL_DIMENSION_MAP", customControlDimensionMap);
        }

    }

    /**
     * Returns the data-row numbers that the last refreshBook found without values.
     */
    private List<Integer> getEmptyValRows() {
        return FpmPageCacheHelper.getCacheDatas(this.getView(), "emptyRows", Integer.class);
    }

    /**
     * Without a template nothing changes. With needCleanStatus the bill status is set to audited
     * first. When a plan status and the template's queryable bill statuses are both present, the
     * options are rebuilt: audited always, with stage and committed added when the plan status
     * includes DISABLE or BEBACK. An empty plan status string leaves the options as they were.
     */
    private void changeBillStatusDownBox(boolean needCleanStatus) {
        Object value = this.getModel().getValue("planstatus");
        MulComboEdit billStatus = this.getControl("billstatus");
        List<ComboItem> comboItemList = new ArrayList<>();
        Object template = this.getModel().getValue("analysistemplate");
        if (Objects.isNull(template)) {
            return;
        }
        String billStatusInTemplate = ((DynamicObject) template).getString("queryablebs");
        if (needCleanStatus) {
            this.getModel().setValue("billstatus", BillState.AUDITED.getNumber());
        }
        if (value != null && !StringUtils.isEmpty(billStatusInTemplate)) {
            String strVal = (String) value;
            if (StringUtils.isEmpty(strVal)) {
                return;
            }
            Set<ReportStatus> statusSet = Arrays.stream(strVal.split(",")).map(ReportStatus::getByVal).collect(Collectors.toSet());
            boolean hasDisableOrBack = statusSet.stream().anyMatch(item -> ReportStatus.DISABLE == item || ReportStatus.BEBACK == item);
            if (hasDisableOrBack) {
                comboItemList.add(new ComboItem(new LocaleString(BillState.STAGE.getName()), BillState.STAGE.getNumber()));
                comboItemList.add(new ComboItem(new LocaleString(BillState.COMMITTED.getName()), BillState.COMMITTED.getNumber()));
            }
            comboItemList.add(new ComboItem(new LocaleString(BillState.AUDITED.getName()), BillState.AUDITED.getNumber()));
            billStatus.setComboItems(comboItemList);
            return;
        }
    }

    /**
     * Builds the plan and bill status options from the template's queryable plan statuses and
     * queryable bill statuses, skipping codes that do not resolve. When both strings are non-empty
     * and needResetValue is true, the values default to ENABLE and AUDITED if offered, else to the
     * first option. They are set without property-change events, so the planstatus handler does
     * not reset the bill status again. A missing template, or either string empty, leaves both
     * boxes with no options.
     */
    private void presetStatusDownBox(boolean needResetValue) {
        Object template = this.getModel().getValue("analysistemplate");
        ComboEdit planStatus = this.getControl("planstatus");
        ComboEdit billStatus = this.getControl("billstatus");
        String defaultPlanStatus = null;
        String defaultBillStatus = null;
        List<ComboItem> billStatusComboItemList = new ArrayList<>();
        List<ComboItem> planStatusComboItemList = new ArrayList<>();
        if (Objects.isNull(template)) {
            planStatus.setComboItems(billStatusComboItemList);
            billStatus.setComboItems(planStatusComboItemList);
            return;
        }
        String planStatusInTemplate = ((DynamicObject) template).getString("queryablerpts");
        String billStatusInTemplate = ((DynamicObject) template).getString("queryablebs");
        if (!StringUtils.isEmpty(planStatusInTemplate) && !StringUtils.isEmpty(billStatusInTemplate)) {
            for (String p : planStatusInTemplate.split(",")) {
                if (StringUtils.isNotEmpty(p)) {
                    ReportStatus reportStatus = ReportStatus.getByVal(p);
                    if (reportStatus != null) {
                        planStatusComboItemList.add(new ComboItem(new LocaleString(reportStatus.getName()), reportStatus.getVal()));
                        if (reportStatus == ReportStatus.ENABLE) {
                            defaultPlanStatus = p;
                        }
                    }
                }
            }
            for (String p : billStatusInTemplate.split(",")) {
                if (StringUtils.isNotEmpty(p)) {
                    BillState billState = ITypeEnum.getByNumber(p, BillState.class);
                    if (billState != null) {
                        billStatusComboItemList.add(new ComboItem(new LocaleString(billState.getName()), billState.getNumber()));
                        if (billState == BillState.AUDITED) {
                            defaultBillStatus = p;
                        }
                    }
                }
            }
            planStatus.setComboItems(planStatusComboItemList);
            billStatus.setComboItems(billStatusComboItemList);
            if (needResetValue) {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "planstatus",
                        defaultPlanStatus == null ? planStatusComboItemList.get(0).getValue() : defaultPlanStatus);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "billstatus",
                        defaultBillStatus == null ? billStatusComboItemList.get(0).getValue() : defaultBillStatus);
            }
        } else {
            planStatus.setComboItems(billStatusComboItemList);
            billStatus.setComboItems(planStatusComboItemList);
        }
    }

    /**
     * Shows the internal offset state only for fixed templates whose plan status value consists of
     * "B" codes and commas alone, for example "B" or ",B,". Any other code in the value hides it.
     * Without a template the visibility is left unchanged.
     */
    private void changeVisibleOfInnerState() {
        DynamicObject template = (DynamicObject) this.getModel().getValue("analysistemplate");
        if (Objects.isNull(template)) {
            return;
        }
        String regex = "^[,B]+$";
        String planStatus = (String) this.getModel().getValue("planstatus");
        if (isFix(template) && StringUtils.isNotEmpty(planStatus) && planStatus.matches(regex)) {
            this.getView().setVisible(true, "internaloffsetstate");
        } else {
            this.getView().setVisible(false, "internaloffsetstate");
        }
    }

    /**
     * Key of the spread control that the base plugin drives.
     */
    @Override
    protected String getSpreadKey() {
        return "spreadap";
    }

    /**
     * Uses the view's page cache as the cache the controller reads through this view.
     */
    @Override
    public IPageCache getCache() {
        return this.getView().getPageCache();
    }

    /**
     * This form takes no action when the controller supplies the analysis template.
     */
    @Override
    public void initAnalysisTpl(ReportTemplate template) {
    }

    /**
     * A template counts as fixed only when templatetype is exactly "FIX"; the template itself must
     * be non-null.
     */
    private boolean isFix(DynamicObject analysisTemplate) {
        return "FIX".equals(analysisTemplate.getString("templatetype"));
    }
}
