/*
 * Drives a report form that links from a plan report down to the limit records and then the
 * execution records behind them. When the form is opened from a parent report with enough custom
 * parameters, afterCreateNewData fills the filter fields from those parameters and starts a
 * search. Each search takes one of two paths, chosen by the queryexecrecord filter flag. With the
 * flag off, the controller loads limit records into limit_entry, every row is selected, and the
 * same query is turned into an execution-record query for those rows. With the flag on, only the
 * selected rows' report data ids are passed on; a row click sets the flag and afterQuery clears
 * it. Two pieces of state are shared: dimTypeAndDimMap caches the body system's dimensions, and
 * the page cache maps each custom-dimension field key to its dimension id for the F7, query and
 * entry-fill code.
 */
package kd.tmc.fpm.formplugin.report;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.SearchEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.filter.SearchListener;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ExecRecordShowTypeEnum;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.report.LimitRecordDTO;
import kd.tmc.fpm.business.domain.model.report.LinkExecRecordParamDTO;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.mvc.controller.IReportLinkExecRecordManageController;
import kd.tmc.fpm.business.mvc.controller.impl.ReportLinkExecRecordManageController;
import kd.tmc.fpm.business.mvc.view.IReportLinkExecRecordView;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.enums.FlowEnum;
import kd.tmc.fpm.common.enums.LinkSearchSubTypeEnum;
import kd.tmc.fpm.common.property.ReportLinkExecRecordProp;
import kd.tmc.fpm.formplugin.helper.LinkSearchSubFormHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Desc 报表联查-执行记录插件
 */
public class ReportLinkExecRecordPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener,
        SearchListener, RowClickEventListener, IReportLinkExecRecordView {
    /**
     * 控制器
     */
    private IReportLinkExecRecordManageController iReportLinkExecRecordManageController;
    /**
     * 维度类型+维度对象映射
     */
    private Map<String, List<DynamicObject>> dimTypeAndDimMap;


    /**
     * Hooks this plugin into the nine multi-select filter fields, so that beforeF7Select can
     * narrow each picker to the matching dimension members. It also listens for clicks on
     * limit_entry, so that a click re-queries execution records for the selected rows.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        MulBasedataEdit periodField = this.getControl("period");
        periodField.addBeforeF7SelectListener(this);
        MulBasedataEdit orgField = this.getControl("org");
        orgField.addBeforeF7SelectListener(this);
        MulBasedataEdit subjectFiled = this.getControl("subjects");
        subjectFiled.addBeforeF7SelectListener(this);
        MulBasedataEdit currencyField = this.getControl("currency");
        currencyField.addBeforeF7SelectListener(this);
        MulBasedataEdit companyField = this.getControl("company");
        companyField.addBeforeF7SelectListener(this);
        MulBasedataEdit settlementField = this.getControl("settlement");
        settlementField.addBeforeF7SelectListener(this);
        MulBasedataEdit customDim1Field = this.getControl("custom1");
        customDim1Field.addBeforeF7SelectListener(this);
        MulBasedataEdit customDim2Field = this.getControl("custom2");
        customDim2Field.addBeforeF7SelectListener(this);
        MulBasedataEdit customDim3Field = this.getControl("custom3");
        customDim3Field.addBeforeF7SelectListener(this);
        EntryGrid limitEntryGrid = this.getControl("limit_entry");
        limitEntryGrid.addRowClickListener(this);
    }



    /**
     * Registers this plugin as the filter's search listener, so that search(SearchEvent) runs and
     * can adjust the query parameter before each report query.
     */
    @Override
    public void initialize() {
        super.initialize();
        ReportFilter custFilterCont = this.getControl("reportfilterap");
        custFilterCont.addSearchListener(this);
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
    }

    /**
     * Pre-fills the filter from the parent report's link context, shows only the dimensions the
     * body system defines, and runs the first search. Each dimension value comes either from an
     * explicit custom parameter or from the clicked cell's row, column and page dimensions,
     * through getDimValByFormParam.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // When the form is opened directly rather than linked (no parent page, or at most one
        // custom parameter), the filter is left empty and no search starts. getDimValByFormParam
        // depends on this guard, because it reads the link parameters without null checks.
        if (Objects.isNull(formShowParameter.getParentPageId())
                || Objects.isNull(formShowParameter.getCustomParams())
                || formShowParameter.getCustomParams().size() <= 1) {
            // 初始化入口打开报表 不进行初始化
            return;
        }
        // The bodysystem parameter must be a Long, or this cast fails. The body system and report
        // type are then locked so the link scope stays fixed.
        Long systemId = (Long) formShowParameter.getCustomParam("bodysystem");
        this.getModel().setValue("bodysystem", systemId);
        this.getModel().setValue("reporttype", formShowParameter.getCustomParam("reporttype"));
        this.getView().setEnable(false, "bodysystem", "reporttype");

        // 期间
        List<Long> periodList = (List<Long>) formShowParameter.getCustomParam("period");
        // Period values passed in by the caller take precedence; only an empty or missing list
        // falls back to the clicked cell's dimensions. The get(0) call requires the body system to
        // have at least one period dimension.
        if (CollectionUtils.isEmpty(periodList)) {
            // 联查枢纽的设置 从维度-成员的选择和表格的列表头等参数中获取
            periodList = this.getDimValByFormParam(getDimIdByDimType(systemId, DimensionType.PERIOD).get(0), DimensionType.PERIOD);
        }
        // Multi-select basedata fields take an array of ids, so each list is converted to Long[]
        // before setting it.
        this.getModel().setValue("period", periodList.toArray(new Long[0]));
        // 联查枢纽的设置 从维度-成员的选择和表格的行列表头等参数中获取
        List<Long> reportOrgList = (List<Long>) formShowParameter.getCustomParam("org");
        // Same precedence as for period: explicit org ids first, then the cell's org dimension.
        if (CollectionUtils.isEmpty(reportOrgList)) {
            reportOrgList = this.getDimValByFormParam(getDimIdByDimType(systemId, DimensionType.ORG).get(0), DimensionType.ORG);
        }
        this.getModel().setValue("org", reportOrgList.toArray(new Long[0]));

        // Subjects and currency have no explicit parameter and always come from the cell context.
        // As with period and org, get(0) needs at least one dimension of each type in the body
        // system.
        List<Long> subjectValList = this.getDimValByFormParam(getDimIdByDimType(systemId, DimensionType.SUBJECTS).get(0), DimensionType.SUBJECTS);
        this.getModel().setValue("subjects", subjectValList.toArray(new Long[0]));

        List<Long> currencyValList = this.getDimValByFormParam(getDimIdByDimType(systemId, DimensionType.CURRENCY).get(0), DimensionType.CURRENCY);
        this.getModel().setValue("currency", currencyValList.toArray(new Long[0]));

        // 交易对手
        Boolean companyVisibleFlag = Boolean.FALSE;
        // The counterparty dimension is optional per body system. When it exists, its first
        // dimension supplies both the values and the field caption; otherwise the field stays
        // hidden.
        List<DynamicObject> companyDimDyList = this.getDimInfoByDimType(systemId, DimensionType.COMPANY);
        if (EmptyUtil.isNoEmpty(companyDimDyList)) {
            List<Long> companyValList = this.getDimValByFormParam(companyDimDyList.get(0).getLong("id"), DimensionType.COMPANY);
            this.getModel().setValue("company", companyValList.toArray(new Long[0]));
            BasedataEdit customFilterDim = this.getControl("company");
            customFilterDim.setCaption(new LocaleString(companyDimDyList.get(0).getString("name")));
            companyVisibleFlag = Boolean.TRUE;
        }
        this.getView().setVisible(companyVisibleFlag, "company");

        // 结算方式
        Boolean settlementVisibleFlag = Boolean.FALSE;
        // Settlement method follows the same optional pattern as counterparty.
        List<DynamicObject> settlementDimDyList = this.getDimInfoByDimType(systemId, DimensionType.SETTLEMENT_TYPE);
        if (EmptyUtil.isNoEmpty(settlementDimDyList)) {
            List<Long> settlementValList = this.getDimValByFormParam(settlementDimDyList.get(0).getLong("id"), DimensionType.SETTLEMENT_TYPE);
            this.getModel().setValue("settlement", settlementValList.toArray(new Long[0]));
            BasedataEdit customFilterDim = this.getControl("settlement");
            customFilterDim.setCaption(new LocaleString(settlementDimDyList.get(0).getString("name")));
            settlementVisibleFlag = Boolean.TRUE;
        }
        this.getView().setVisible(settlementVisibleFlag, "settlement");

        // 自定义维度
        this.getView().setVisible(Boolean.FALSE, ReportLinkExecRecordProp.CUSTOM_DIM_FIELDS.toArray(new String[0]));
        // All custom fields are hidden first; then only those backed by a custom dimension are
        // shown again.
        List<DynamicObject> customDimDOList = this.getDimInfoByDimType(systemId, DimensionType.CUSTOM);
        if (EmptyUtil.isNoEmpty(customDimDOList)) {
            // The custom dimensions are matched to the field keys by position, bounded by both
            // list sizes. For example, two custom dimensions would fill and show only the first
            // two field keys, and any dimensions beyond the field count are ignored.
            for (int i = 0; i < customDimDOList.size() && i < ReportLinkExecRecordProp.CUSTOM_DIM_FIELDS.size(); i++) {
                Long customDimId = customDimDOList.get(i).getLong("id");
                String customDimFieldKey = ReportLinkExecRecordProp.CUSTOM_DIM_FIELDS.get(i);
                this.getView().setVisible(Boolean.TRUE, customDimFieldKey);
                List<Long> dimValList = this.getDimValByFormParam(customDimId, DimensionType.CUSTOM);
                this.getModel().setValue(customDimFieldKey, dimValList.toArray(new Long[0]));
                BasedataEdit customFilterDim = this.getControl(customDimFieldKey);
                customFilterDim.setCaption(new LocaleString(customDimDOList.get(i).getString("name")));
                // Records which dimension id each filter field stands for.
                // initMultipleListFilterVal4F7Select and setCustomDimQueryParam read this entry
                // back by the same key.
                this.getPageCache().put(customDimFieldKey, String.valueOf(customDimId));
                // The limit_ prefixed copy lets getCustomDimValByRecordDTO find the dimension for
                // the entry columns limit_custom1 to limit_custom3. Fields without a dimension get
                // no entry, so lookups for them return null.
                this.getPageCache().put("limit_" + customDimFieldKey, String.valueOf(customDimId));
            }
        }
        // Starts the first query right after the filter has been filled. At this point
        // queryexecrecord is normally false, so search takes the full limit-loading path.
        ReportFilter control = this.getControl("reportfilterap");
        control.search();
    }

    /**
     * Narrows each F7 picker to members of the matching dimension type in the current body system,
     * before the list opens.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        // The three custom fields share one dimension type. They are told apart inside
        // initMultipleListFilterVal4F7Select through the page cache, keyed by the field name.
        switch (fieldKey) {
            case "period":
                this.initMultipleListFilterVal4F7Select(beforeF7SelectEvent, DimensionType.PERIOD);
                break;
            case "org":
                this.initMultipleListFilterVal4F7Select(beforeF7SelectEvent, DimensionType.ORG);
                break;
            case "subjects":
                this.initMultipleListFilterVal4F7Select(beforeF7SelectEvent, DimensionType.SUBJECTS);
                break;
            case "currency":
                this.initMultipleListFilterVal4F7Select(beforeF7SelectEvent, DimensionType.CURRENCY);
                break;
            case "company":
                this.initMultipleListFilterVal4F7Select(beforeF7SelectEvent, DimensionType.COMPANY);
                break;
            case "settlement":
                this.initMultipleListFilterVal4F7Select(beforeF7SelectEvent, DimensionType.SETTLEMENT_TYPE);
                break;
            case "custom1":
            case "custom2":
            case "custom3":
                this.initMultipleListFilterVal4F7Select(beforeF7SelectEvent, DimensionType.CUSTOM);
                break;
            default:
                break;
        }
    }


    /**
     * A change of flow clears the chosen subjects, because the subject picker is filtered by flow,
     * and the old picks may not belong to the new flow.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            case "flow":
                this.getModel().setValue("subjects",null);
            default:
                break;
        }
    }

    /**
     * Runs before each report query and decides what the report list will show. If execution
     * records are being queried, it only passes on the selected limit rows. Otherwise it validates
     * the filter, reloads the limit entry, and turns the same query into an execution-record query
     * for every loaded row.
     */
    public void search(SearchEvent searchEvent) {
        ReportQueryParam reportQueryParam = searchEvent.getRepotParam();
        // This path is taken after a row click, or after the first phase below has set the flag.
        // The report then fetches execution records for exactly the rows selected in limit_entry.
        if (isQueryExecRecord(reportQueryParam)) {
            // 执行记录联查
            List<Long> reportDataIds = this.getSelectedReportDataIds();
            // An empty list is passed on as is when no row is selected.
            reportQueryParam.getCustomParam().put("reportdataids", reportDataIds);
            return;
        }
        // The left side of the pair carries a validation message, and the right side the built
        // query. When a message is present, the right side is null, so the code must stop here.
        Pair<String, LinkExecRecordParamDTO> buildPair = buildQueryParam(reportQueryParam);
        if (EmptyUtil.isNoEmpty(buildPair.getLeft())) {
            this.getView().showErrorNotification(buildPair.getLeft());
            return;
        }
        // Custom-dimension selections are added here, not in buildQueryParam, because mapping them
        // to dimension ids needs this instance's page cache.
        this.setCustomDimQueryParam(reportQueryParam, buildPair.getValue());

        // Old limit rows are removed before loading. Otherwise the controller's rows would be
        // added after the stale ones, and the reportdataid selection would mix the two queries.
        this.clearEntryData();
        // The controller is created with this plugin as its view, and initializeLimitEntry is that
        // view's method for filling limit_entry from the loaded records.
        this.getOrCreateReportController().loadLimitRecords(buildPair.getValue());

        // All freshly loaded rows are selected, so the execution-record phase covers the whole
        // limit result by default.
        this.selectAllLimitEntryRow();
        // Passing true rewrites this same query parameter, without starting a second search. The
        // report therefore queries execution records for the selected rows in one round.
        this.afterSelectLimitEntryRow(true, reportQueryParam);
    }


    /**
     * Writes one limit_entry row per record. It then sets which custom-dimension and detail-plan
     * columns are visible, and makes the grid read-only.
     */
    @Override
    public void initializeLimitEntry(List<LimitRecordDTO> limitRecordDTOList, LinkExecRecordParamDTO queryParam) {
        // Detail-plan columns are filled and shown only when the plan query scope is DETAIL.
        boolean detailPlanQueryScope = TemplateType.DETAIL == queryParam.getPlanQueryScope();
        // Even with no records, the column visibility is still set, so headers match the current
        // body system and scope.
        if (CollectionUtils.isEmpty(limitRecordDTOList)) {
            this.setLimitEntryCustomDimFieldVisible(queryParam.getBodySystemId());
            this.setLimitEntryDetailPlanFieldVisible(detailPlanQueryScope, queryParam.getBodySystemId());
            return;
        }

        // The batch call returns the new row indexes; rows[i] is the row for the i-th record.
        int[] rows = this.getModel().batchCreateNewEntryRow("limit_entry", limitRecordDTOList.size());
        for (int i = 0; i < limitRecordDTOList.size(); i++) {
            LimitRecordDTO recordDTO = limitRecordDTOList.get(i);
            // Each main dimension value is looked up by type within the record's dimension list
            // and the value list that goes with it.
            this.getModel().setValue("limit_org",
                    DimensionInfoHelper.getMainDimVal(recordDTO.getDimList(), recordDTO.getDimValList(), DimensionType.ORG), rows[i]);
            this.getModel().setValue("limit_period",
                    DimensionInfoHelper.getMainDimVal(recordDTO.getDimList(), recordDTO.getDimValList(), DimensionType.PERIOD), rows[i]);
            this.getModel().setValue("limit_subject",
                    DimensionInfoHelper.getMainDimVal(recordDTO.getDimList(), recordDTO.getDimValList(), DimensionType.SUBJECTS), rows[i]);
            this.getModel().setValue("limit_currency",
                    DimensionInfoHelper.getMainDimVal(recordDTO.getDimList(), recordDTO.getDimValList(), DimensionType.CURRENCY), rows[i]);
            this.getModel().setValue("limit_company",
                    DimensionInfoHelper.getMainDimVal(recordDTO.getDimList(), recordDTO.getDimValList(), DimensionType.COMPANY), rows[i]);
            this.getModel().setValue("limit_settlement",
                    DimensionInfoHelper.getMainDimVal(recordDTO.getDimList(), recordDTO.getDimValList(), DimensionType.SETTLEMENT_TYPE), rows[i]);
            // The custom values are found through the limit_-prefixed page-cache keys, so a column
            // with no configured dimension gets null.
            this.getModel().setValue("limit_custom1", this.getCustomDimValByRecordDTO(recordDTO, "limit_custom1"), rows[i]);
            this.getModel().setValue("limit_custom2", this.getCustomDimValByRecordDTO(recordDTO, "limit_custom2"), rows[i]);
            this.getModel().setValue("limit_custom3", this.getCustomDimValByRecordDTO(recordDTO, "limit_custom3"), rows[i]);
            this.getModel().setValue("limit_planamt", recordDTO.getPlanAmt(), rows[i]);
            this.getModel().setValue("limit_lockamt", recordDTO.getLockAmt(), rows[i]);
            this.getModel().setValue("limit_actamt", recordDTO.getActAmt(), rows[i]);
            this.getModel().setValue("limit_useamt", recordDTO.getUseAmt(), rows[i]);
            // This id is what getSelectedReportDataIds later reads to say which records the
            // execution-record query covers.
            this.getModel().setValue("limit_reportdataid", recordDTO.getId(), rows[i]);
            this.getModel().setValue("limit_billno", recordDTO.getReportId(), rows[i]);
            this.getModel().setValue("limit_amtbase", recordDTO.getLimitCurrencyId(), rows[i]);

            // The detail dimensions are read by their detail type from the record's DETAILDIM
            // entries.
            if (detailPlanQueryScope) {
                Object opUserTypeVal = DimensionInfoHelper.getDimVal(recordDTO.getDimList(), recordDTO.getDimValList(),
                        DimensionType.DETAILDIM, DetailDimType.CONNTERPARTY_TYPE);
                this.getModel().setValue("limit_opusertype", opUserTypeVal, rows[i]);
                // The counterparty name is set only when a counterparty type was found; otherwise
                // that cell keeps its default.
                if (EmptyUtil.isNoEmpty(opUserTypeVal)) {
                    this.getModel().setValue("limit_opusername",
                            DimensionInfoHelper.getDimVal(recordDTO.getDimList(), recordDTO.getDimValList(),
                                    DimensionType.DETAILDIM, DetailDimType.COUNTERPARTY_NAME),
                            rows[i]);
                }
                this.getModel().setValue("limit_bankcate",
                        DimensionInfoHelper.getDimVal(recordDTO.getDimList(), recordDTO.getDimValList(),
                                DimensionType.DETAILDIM, DetailDimType.BANK_CATE),
                        rows[i]);
                this.getModel().setValue("limit_businesspartner",
                        DimensionInfoHelper.getDimVal(recordDTO.getDimList(), recordDTO.getDimValList(),
                                DimensionType.DETAILDIM, DetailDimType.BUSINESS_PARTNER),
                        rows[i]);
                this.getModel().setValue("limit_contractno",
                        DimensionInfoHelper.getDimVal(recordDTO.getDimList(), recordDTO.getDimValList(),
                                DimensionType.DETAILDIM, DetailDimType.CONTRACT_NO),
                        rows[i]);
                this.getModel().setValue("limit_contractname",
                        DimensionInfoHelper.getDimVal(recordDTO.getDimList(), recordDTO.getDimValList(),
                                DimensionType.DETAILDIM, DetailDimType.CONTRACT_NAME),
                        rows[i]);
                this.getModel().setValue("limit_plandate",
                        DimensionInfoHelper.getDimVal(recordDTO.getDimList(), recordDTO.getDimValList(),
                                DimensionType.DETAILDIM, DetailDimType.PLAN_DATE),
                        rows[i]);
                this.getModel().setValue("limit_bankaccount",
                        DimensionInfoHelper.getDimVal(recordDTO.getDimList(), recordDTO.getDimValList(),
                                DimensionType.DETAILDIM, DetailDimType.BANK_ACCOUNT),
                        rows[i]);
                // The extension columns take the display name of the value rather than the raw
                // value used for the columns above.
                this.getModel().setValue("limit_detailext1",
                        DimensionInfoHelper.getDimValDisplayName(recordDTO.getDimList(), recordDTO.getDimValList(),
                                DimensionType.DETAILDIM, DetailDimType.EXTRA_1),
                        rows[i]);
                this.getModel().setValue("limit_detailext2",
                        DimensionInfoHelper.getDimValDisplayName(recordDTO.getDimList(), recordDTO.getDimValList(),
                                DimensionType.DETAILDIM, DetailDimType.EXTRA_2),
                        rows[i]);
                this.getModel().setValue("limit_detailext3",
                        DimensionInfoHelper.getDimValDisplayName(recordDTO.getDimList(), recordDTO.getDimValList(),
                                DimensionType.DETAILDIM, DetailDimType.EXTRA_3),
                        rows[i]);
                this.getModel().setValue("limit_detailext4",
                        DimensionInfoHelper.getDimValDisplayName(recordDTO.getDimList(), recordDTO.getDimValList(),
                                DimensionType.DETAILDIM, DetailDimType.EXTRA_4),
                        rows[i]);
                this.getModel().setValue("limit_detailext5",
                        DimensionInfoHelper.getDimValDisplayName(recordDTO.getDimList(), recordDTO.getDimValList(),
                                DimensionType.DETAILDIM, DetailDimType.EXTRA_5),
                        rows[i]);
                this.getModel().setValue("limit_detailext6",
                        DimensionInfoHelper.getDimValDisplayName(recordDTO.getDimList(), recordDTO.getDimValList(),
                                DimensionType.DETAILDIM, DetailDimType.EXTRA_6),
                        rows[i]);
                this.getModel().setValue("limit_detailext7",
                        DimensionInfoHelper.getDimValDisplayName(recordDTO.getDimList(), recordDTO.getDimValList(),
                                DimensionType.DETAILDIM, DetailDimType.EXTRA_7),
                        rows[i]);
                this.getModel().setValue("limit_detailext8",
                        DimensionInfoHelper.getDimValDisplayName(recordDTO.getDimList(), recordDTO.getDimValList(),
                                DimensionType.DETAILDIM, DetailDimType.EXTRA_8),
                        rows[i]);
            }
        }
        // Visibility is set after the rows are written, so the grid shows the columns for this
        // body system and scope.
        this.setLimitEntryCustomDimFieldVisible(queryParam.getBodySystemId());
        this.setLimitEntryDetailPlanFieldVisible(detailPlanQueryScope, queryParam.getBodySystemId());
        // The limit rows serve as a read-only selector for execution records.
        this.getView().setEnable(false, "limit_entry");
    }

    /**
     * After data binding, the custom-dimension columns are aligned with the body system named in
     * the show parameters, and every limit row is selected again.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Long systemId = (Long) this.getView().getFormShowParameter().getCustomParam("bodysystem");
        this.setLimitEntryCustomDimFieldVisible(systemId);
        this.selectAllLimitEntryRow();
    }

    /**
     * Clicking a limit row re-queries execution records for the rows now selected; the limit entry
     * itself is not reloaded.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        // false means afterSelectLimitEntryRow sets the model flag and starts a new search,
        // instead of editing a query already in progress.
        this.afterSelectLimitEntryRow( false, this.getQueryParam());
    }

    /**
     * Runs follow-up actions after form operations.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        switch (opKey) {
            // 查看明细事件
            case "linkexecdetail":
                // Opens the execute-plan records behind the first selected execution-record row.
                this.dealLinkExecDetailOp();
                break;
            // 基于原有联查范围再查询执行记录
            case "againsearch":
                // Reruns the query with the current filter. Because afterQuery resets
                // queryexecrecord after every query, this normally takes the full limit-reload
                // path in search.
                ReportFilter control = this.getControl("reportfilterap");
                control.search();
                break;
            default:
                break;
        }
    }

    /**
     * Resetting the flag means the next search started from the filter reloads the limit records.
     * A row click has to set the flag again itself.
     */
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        // 查询结束后重置queryexecrecord字段为false
        this.getModel().setValue("queryexecrecord", false);
    }


    @Override
    public void showErrMessage(List<String> errorList) {
    }

    @Override
    public void showSuccessMessage(String successMessage) {
    }

    /**
     * Selects every limit row by index, from 0 to size minus 1. An empty entry is left alone.
     */
    private void selectAllLimitEntryRow() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("limit_entry");
        if (EmptyUtil.isEmpty(entryEntity)) {
            return;
        }
        int[] rows = IntStream.range(0, entryEntity.size()).toArray();
        EntryGrid entryGrid = this.getControl("limit_entry");
        entryGrid.selectRows(rows, 0);
    }

    /**
     * Reads the current selection and shows the result panel for the chosen show type. It then
     * either marks the given query as an execution-record query, or sets the flag and starts a
     * fresh search.
     */
    private void afterSelectLimitEntryRow(boolean isSearchInvoke, ReportQueryParam reportQueryParam) {
        List<Long> reportDataIds = this.getSelectedReportDataIds();
        // The selection is read before anything else changes. Only the panel matching the show
        // type is switched on; other show types leave the panels as they are.
        this.clearEntryDataByShowType( getExecRecordShowType(reportQueryParam));
        // During a running search, the filter item and the custom parameters of that same query
        // are changed in place, so no second search is needed.
        if (isSearchInvoke) {
            reportQueryParam.getFilter().getFilterItem("queryexecrecord").setValue(true);
            reportQueryParam.getCustomParam().put("reportdataids", reportDataIds);
            return;
        }
        // Outside a search, the flag is set on the model, so the search started below takes the
        // execution-record path in search.
        this.getModel().setValue("queryexecrecord", true);
        // 按选中行联查执行记录 触发查询后由search处理
        ReportFilter control = this.getControl("reportfilterap");
        control.search();
    }

    /**
     * Creates the controller on first use and reuses it for the life of this plugin instance.
     */
    protected IReportLinkExecRecordManageController getOrCreateReportController() {
        if (null == iReportLinkExecRecordManageController) {
            iReportLinkExecRecordManageController = new ReportLinkExecRecordManageController(this);
        }
        return iReportLinkExecRecordManageController;
    }

    /**
     * 获取维度id
     *
     * @param systemId 体系id
     * @param dimType  维度类型
     */
    private List<Long> getDimIdByDimType(Long systemId, DimensionType dimType) {
        // Maps the cached dimension objects to their ids, in the order they were loaded. The list
        // is empty when the body system has no dimension of that type.
        List<DynamicObject> dimArr = this.getDimInfoByDimType(systemId, dimType);
        return dimArr.stream().map(dim -> dim.getLong("id"))
                .collect(Collectors.toList());
    }

    /**
     * 获取维度信息
     *
     * @param systemId 体系id
     * @param dimType  维度类型
     */
    private List<DynamicObject> getDimInfoByDimType(Long systemId, DimensionType dimType) {
        // The dimensions are loaded once per plugin instance, using the systemId of the first
        // call. Later calls reuse the cached map whatever systemId they pass.
        if (null == this.dimTypeAndDimMap) {
            QFilter qFilter = new QFilter("bodysystem", "=", systemId);
            DynamicObject[] dimDyArr = TmcDataServiceHelper.load("fpm_dimension", String.join(",", "id", "name", "basedata"), qFilter.toArray());
            // The map groups dimensions by their basedata value, which is compared with
            // DimensionType.getNumber() below.
            this.dimTypeAndDimMap = new HashMap<>(1 << 3, 1.0F);
            Arrays.stream(dimDyArr).forEach(dy -> {
                // Several dimensions can share one type; custom dimensions, for example, keep
                // their load order, and that order fixes their position in CUSTOM_DIM_FIELDS.
                List<DynamicObject> dimDyList = this.dimTypeAndDimMap.computeIfAbsent(dy.getString("basedata"), key -> new ArrayList<>(1));
                dimDyList.add(dy);
            });
        }
        // A missing type yields a new empty list. Callers check for emptiness or call get(0), and
        // must not rely on writing into the result.
        return this.dimTypeAndDimMap.getOrDefault(dimType.getNumber(), new ArrayList<>(0));
    }

    /**
     * Finds the clicked cell's values for one dimension. It tries the row-header dimensions first,
     * then the column headers, and at last the page dimension members. A match by dimension id
     * stops the search at the first level that yields any values.
     */
    private List<Long> getDimValByFormParam(Long dimId, DimensionType dimType) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Each entry maps keys to JSON objects that are read as ReportCalcVal. Only entries whose
        // dimension id equals dimId supply values, which must be Long.
        List<Map<String, JSONObject>> selectedRowDimList = (List<Map<String, JSONObject>>) formShowParameter.getCustomParam("selectedRowDimList");
        List<Long> dimValList = selectedRowDimList.stream()
                .map(Map::values)
                .flatMap(Collection::stream)
                .map(jsonObject -> jsonObject.toJavaObject(ReportCalcVal.class))
                .filter(obj -> dimId.compareTo(obj.getDimensionId()) == 0)
                .map(obj -> (Long) obj.getValue())
                .collect(Collectors.toList());

        // Column headers are consulted only when no row header carries this dimension.
        if (CollectionUtils.isEmpty(dimValList)) {
            List<Map<String, JSONObject>> selectedColDimList = (List<Map<String, JSONObject>>) formShowParameter.getCustomParam("selectedColDimList");
            dimValList = selectedColDimList.stream()
                    .map(Map::values)
                    .flatMap(Collection::stream)
                    .map(jsonObject -> jsonObject.toJavaObject(ReportCalcVal.class))
                    .filter(obj -> dimId.compareTo(obj.getDimensionId()) == 0)
                    .map(obj -> (Long) obj.getValue())
                    .collect(Collectors.toList());
        }
        // Page members carry no dimension id, so each member's dimtype is loaded and compared with
        // the requested type, one lookup per member until a match is found.
        if (CollectionUtils.isEmpty(dimValList)) {
            List<Long> pageDimMemberIds = (List<Long>) formShowParameter.getCustomParam("pageDimMemberIds");
            // 过滤组织
            List<Long> reportOrgList = (List<Long>) formShowParameter.getCustomParam("org");
            reportOrgList = Objects.isNull(reportOrgList) ? new ArrayList<>(0) : reportOrgList;
            // Org ids passed in explicitly are dropped first, so an org page member is not taken
            // for another dimension type. This removes them from the list held in the show
            // parameters.
            pageDimMemberIds.removeIf(reportOrgList::contains);

            // At most one page member is added, because the stream stops at the first member whose
            // type matches.
            Optional<Long> dimValOpt = pageDimMemberIds.stream().filter(pageDimMemberId -> {
                String dimTypeStr = TmcDataServiceHelper.loadSingle(pageDimMemberId, "fpm_member", "dimtype").getString("dimtype");
                return dimType.getNumber().equals(dimTypeStr);
            }).findAny();
            if(dimValOpt.isPresent()) {
                dimValList.add(dimValOpt.get());
            }
        }
        return dimValList;
    }


    /**
     * Builds the F7 list filter: members of the current body system and of the given dimension
     * type, with extra conditions for custom dimensions, subjects and period.
     */
    private void initMultipleListFilterVal4F7Select(BeforeF7SelectEvent beforeF7SelectEvent, DimensionType dimensionType) {
        Long systemId = (Long) this.getView().getFormShowParameter().getCustomParam("bodysystem");
        QFilter qFilter = new QFilter("bodysystem", "=", systemId)
                .and("dimtype", "=", dimensionType.getNumber());
        // For a custom field, the dimension id stored for this field key in afterCreateNewData
        // narrows the list to that one custom dimension.
        if (dimensionType == DimensionType.CUSTOM) {
            String fieldKey = beforeF7SelectEvent.getProperty().getName();
            Long customDimId = Long.valueOf(this.getPageCache().get(fieldKey));
            qFilter.and("dimension", "=", customDimId);
        }
        // Subjects are limited by the chosen flow unless no flow is set or it is NONLIMIT, which
        // shows subjects of all flows.
        if(dimensionType == DimensionType.SUBJECTS) {
            String flow = (String)this.getModel().getValue("flow");
            if(Objects.nonNull(flow)&&!Objects.equals(FlowEnum.NONLIMIT.getValue(),flow)){
                qFilter.and("flow","=",flow);
            }
        }
        // Periods are limited to the chosen report type and its reporting cycle. A report type
        // must be set, since its fields are read without a null check.
        if(dimensionType==DimensionType.PERIOD){
            DynamicObject reportTypeDy=(DynamicObject)this.getModel().getValue("reporttype");
            qFilter.and("reporttype", "=",reportTypeDy.getPkValue());
            String periodType=reportTypeDy.getString("orgreportcycle");
            // A MONTH_WEEK cycle also admits YEAR_WEEK periods; every other cycle admits only
            // periods of its own type.
            if (PeriodType.MONTH_WEEK.getNumber().equals(periodType)){
                qFilter.and("periodtype","in", new Object[]{PeriodType.MONTH_WEEK.getNumber(),PeriodType.YEAR_WEEK.getNumber()});
            }else{
                qFilter.and("periodtype","in", new Object[]{periodType});
            }
        }

        // The F7 form is taken to be a list form, so the cast holds and its filter parameter can
        // be replaced.
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * Reads the showtype filter value and maps it to the matching enum by its number.
     */
    public static ExecRecordShowTypeEnum getExecRecordShowType(ReportQueryParam reportQueryParam) {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        String execRecordShowType = filterInfo.getString("showtype");
        return ITypeEnum.getByNumber(execRecordShowType, ExecRecordShowTypeEnum.class);
    }

    /**
     * Turns the filter values into the controller's query DTO, or returns a message when a
     * required field is empty. Only the left side is set on failure and only the right side on
     * success.
     */
    public static Pair<String, LinkExecRecordParamDTO> buildQueryParam(ReportQueryParam reportQueryParam) {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        LinkExecRecordParamDTO queryParam = new LinkExecRecordParamDTO();
        // 体系id
        FilterItemInfo systemFilterItem = filterInfo.getFilterItem("bodysystem");
        // The body system and report type filters must hold objects; they are read without a null
        // check.
        queryParam.setBodySystemId(((DynamicObject) systemFilterItem.getValue()).getLong("id"));
        // 报表类型
        FilterItemInfo reportTypeFilterItem = filterInfo.getFilterItem("reporttype");
        DynamicObject reportTypeDy = (DynamicObject) reportTypeFilterItem.getValue();
        queryParam.setReportTypeId(reportTypeDy.getLong("id"));

        // 期间
        FilterItemInfo periodFilterItem = filterInfo.getFilterItem("period");
        // 组织
        FilterItemInfo orgFilterItem = filterInfo.getFilterItem("org");
        // Period and org are required; a missing value in either one stops the build with the
        // localized message.
        if (Objects.isNull(periodFilterItem.getValue()) || Objects.isNull(orgFilterItem.getValue())) {
            return Pair.of(ResManager.loadKDString("必录项不能为空",
                    "ReportLinkExecRecordPlugin_0",
                    "tmc-fpm-formplugin", new Object[0]), null);
        }
        // Each multi-select value is a collection of basedata objects, reduced to ids in the same
        // order. For example, two selected periods with ids 101 and 102 give periodIds [101, 102].
        List<Long> periodIds = ((DynamicObjectCollection) periodFilterItem.getValue()).stream()
                .map(dy -> dy.getLong("id"))
                .collect(Collectors.toList());
        queryParam.setPeriodIds(periodIds);
        List<Long> orgIds = ((DynamicObjectCollection) orgFilterItem.getValue()).stream()
                .map(dy -> dy.getLong("id"))
                .collect(Collectors.toList());
        queryParam.setOrgIds(orgIds);

        // 流向
        String flow = filterInfo.getFilterItem("flow").getString();
        // An empty flow is treated as NONLIMIT, so the controller always receives a flow value.
        flow = EmptyUtil.isEmpty(flow) ? FlowType.NONLIMIT.getNumber() : flow;
        queryParam.setFlow(flow);
        // 科目
        Object subjectDyColl = filterInfo.getFilterItem("subjects").getValue();
        // The optional dimensions are set only when their filter value is non-null; otherwise the
        // DTO keeps whatever default it has.
        if (Objects.nonNull(subjectDyColl)) {
            List<Long> subjectIds = ((DynamicObjectCollection) subjectDyColl).stream()
                    .map(dy -> dy.getLong("id"))
                    .collect(Collectors.toList());
            queryParam.setSubjectIds(subjectIds);
        }
        // 币种
        Object currencyDyColl = filterInfo.getFilterItem("currency").getValue();
        if (Objects.nonNull(currencyDyColl)) {
            List<Long> currencyIds = ((DynamicObjectCollection) currencyDyColl).stream()
                    .map(dy -> dy.getLong("id"))
                    .collect(Collectors.toList());
            queryParam.setCurrencyIds(currencyIds);
        }
        // 交易对手
        Object companyDyColl = filterInfo.getFilterItem("company").getValue();
        if (Objects.nonNull(companyDyColl)) {
            List<Long> companyIds = ((DynamicObjectCollection) companyDyColl).stream()
                    .map(dy -> dy.getLong("id"))
                    .collect(Collectors.toList());
            queryParam.setCompanyIds(companyIds);
        }
        // 结算方式
        Object settlementDyColl = filterInfo.getFilterItem("settlement").getValue();
        if (Objects.nonNull(settlementDyColl)) {
            List<Long> settlementIds = ((DynamicObjectCollection) settlementDyColl).stream()
                    .map(dy -> dy.getLong("id"))
                    .collect(Collectors.toList());
            queryParam.setSettlementMethodIds(settlementIds);
        }
        // 金额单位
        String amountUnitNumber = filterInfo.getString("amountunit");
        // The amount unit is resolved from its number, the same way as the plan scope and show
        // type below.
        queryParam.setAmountUnit(AmountUnit.getByNumber(amountUnitNumber));
        // 方案查询
        String planQueryScope = filterInfo.getString("planqueryscope");
        // The result decides in initializeLimitEntry whether the detail-plan columns are filled.
        queryParam.setPlanQueryScope(TemplateType.getByNumber(planQueryScope));

        // 执行记录显示类型
        queryParam.setExecRecordShowType(getExecRecordShowType(reportQueryParam));
        // A null left side tells search that validation passed.
        return Pair.of(null, queryParam);
    }

    /**
     * Hides all sixteen detail-plan columns. When isShow is true, it shows again those the body
     * system marks as shown, and titles them with the configured names.
     */
    private void setLimitEntryDetailPlanFieldVisible(boolean isShow, Long bodySystemId) {
        this.getView().setVisible(Boolean.FALSE, "limit_opusertype", "limit_opusername", "limit_bankcate",
                "limit_businesspartner", "limit_contractno", "limit_contractname", "limit_plandate",
                "limit_bankaccount", "limit_detailext1", "limit_detailext2", "limit_detailext3", "limit_detailext4",
                "limit_detailext5", "limit_detailext6", "limit_detailext7", "limit_detailext8");
        if (isShow) {
            // Loads the detail-plan field settings of this body system that are flagged isshow.
            DynamicObject[] detailDims = TmcDataServiceHelper.load("fpm_detailplanfields",
                    String.join(",", "detaildimtype", "name"),
                    new QFilter("bodysys", "=", bodySystemId)
                            .and("isshow", "=", Boolean.TRUE).toArray());
            if (EmptyUtil.isNoEmpty(detailDims)) {
                Arrays.stream(detailDims).forEach(detailDim -> {
                    // Each setting's detaildimtype is mapped to an entry column through
                    // detailPlanFieldMap.
                    String curDetailField = ReportLinkExecRecordProp.detailPlanFieldMap.get(detailDim.getString("detaildimtype"));
                    // A type with no mapped column is skipped, and its column stays hidden.
                    if (EmptyUtil.isEmpty(curDetailField)) {
                        return;
                    }
                    this.getView().setVisible(Boolean.TRUE, curDetailField);
                    EntryGrid grid = this.getControl("limit_entry");
                    grid.setColumnProperty(curDetailField, "header", new LocaleString(detailDim.getString("name")));
                });
            }
        }
    }

    /**
     * 联查结果的自定义维度设置
     *
     * @param bodySystemId 体系id
     */
    private void setLimitEntryCustomDimFieldVisible(Long bodySystemId) {
        // Hides every custom-dimension column first, so that columns left over from another body
        // system do not stay visible.
        for (String customDimFieldKey : ReportLinkExecRecordProp.CUSTOM_DIM_FIELDS) {
            this.getView().setVisible(Boolean.FALSE, String.format("limit_%s", customDimFieldKey));
        }
        // Columns are matched to custom dimensions by position, bounded by both sizes, in the same
        // order as the filter fields in afterCreateNewData, and each header is set to its
        // dimension's name.
        List<DynamicObject> customDimDOList = this.getDimInfoByDimType(bodySystemId, DimensionType.CUSTOM);
        if (EmptyUtil.isNoEmpty(customDimDOList)) {
            for (int i = 0; i < customDimDOList.size() && i < ReportLinkExecRecordProp.CUSTOM_DIM_FIELDS.size(); i++) {
                String customDimFieldKey = String.format("limit_%s", ReportLinkExecRecordProp.CUSTOM_DIM_FIELDS.get(i));
                this.getView().setVisible(Boolean.TRUE, customDimFieldKey);
                EntryGrid grid = this.getControl("limit_entry");
                grid.setColumnProperty(customDimFieldKey, "header", new LocaleString(customDimDOList.get(i).getString("name")));
            }
        }
        // Counterparty and settlement columns are shown only when the body system defines those
        // dimensions, and take the name of the first one as their header.
        this.getView().setVisible(Boolean.FALSE, "limit_company", "limit_settlement");
        List<DynamicObject> companyDimDyList = this.getDimInfoByDimType(bodySystemId, DimensionType.COMPANY);
        if (EmptyUtil.isNoEmpty(companyDimDyList)) {
            this.getView().setVisible(Boolean.TRUE, "limit_company");
            EntryGrid grid = this.getControl("limit_entry");
            grid.setColumnProperty("limit_company", "header", new LocaleString(companyDimDyList.get(0).getString("name")));
        }
        List<DynamicObject> settlementDimDyList = this.getDimInfoByDimType(bodySystemId, DimensionType.SETTLEMENT_TYPE);
        if (EmptyUtil.isNoEmpty(settlementDimDyList)) {
            this.getView().setVisible(Boolean.TRUE, "limit_settlement");
            EntryGrid grid = this.getControl("limit_entry");
            grid.setColumnProperty("limit_settlement", "header", new LocaleString(settlementDimDyList.get(0).getString("name")));
        }
    }

    /**
     * Builds a map from custom dimension id to the member ids chosen in its filter field, and sets
     * it on the query DTO.
     */
    private void setCustomDimQueryParam(ReportQueryParam reportQueryParam, LinkExecRecordParamDTO queryParam) {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        Map<Long, List<Long>> customDimMemberMap = new HashMap<>(4, 1.0F);
        // Only fields with a non-empty selection add an entry. With no custom selection, the DTO
        // gets an empty map.
        for (String customDimField : ReportLinkExecRecordProp.CUSTOM_DIM_FIELDS) {
            DynamicObjectCollection customDimValDyColl = (DynamicObjectCollection) filterInfo.getFilterItem(customDimField).getValue();
            if (EmptyUtil.isEmpty(customDimValDyColl)) {
                continue;
            }
            List<Long> customDimValList = customDimValDyColl.stream()
                    .map(dy -> dy.getLong("id"))
                    .collect(Collectors.toList());
            // The page cache holds an id only for fields that have a custom dimension; a non-empty
            // selection on such a field implies the entry exists.
            Long customDimId = Long.valueOf(this.getPageCache().get(customDimField));
            customDimMemberMap.put(customDimId, customDimValList);
        }
        // Two fields mapped to the same dimension id would overwrite each other here; the last
        // field in CUSTOM_DIM_FIELDS order wins.
        queryParam.setCustomDimension(customDimMemberMap);
    }

    /**
     * Returns the record's value for the custom dimension behind an entry column, or null when the
     * column has no dimension or the record lacks it.
     */
    private Long getCustomDimValByRecordDTO(LimitRecordDTO recordDTO, String customField) {
        // The limit_-prefixed key is written in afterCreateNewData; when the form was not opened
        // from a link, it is absent.
        String customDimIdStr = this.getPageCache().get(customField);
        if (EmptyUtil.isEmpty(customDimIdStr)) {
            return null;
        }
        Long customDimId = Long.valueOf(customDimIdStr);
        // The dimension list and the value list are parallel. The index of the custom dimension
        // with a matching id is used to read the value.
        OptionalInt dimValIdxOpt = IntStream.range(0, recordDTO.getDimList().size())
                .filter(idx -> DimensionType.CUSTOM == recordDTO.getDimList().get(idx).getDimType())
                .filter(idx -> customDimId.compareTo(recordDTO.getDimList().get(idx).getDimensionId()) == 0)
                .findAny();
        // The value at that index must be a Long, or the cast fails.
        return dimValIdxOpt.isPresent() ? (Long) recordDTO.getDimValList().get(dimValIdxOpt.getAsInt()) : null;
    }


    /**
     * Clears the limit rows and hides both result panels before a new limit load.
     */
    private void clearEntryData() {
        this.getModel().deleteEntryData("limit_entry");
        // Both panels stay hidden until clearEntryDataByShowType shows the one that matches the
        // show type.
        this.getView().setVisible(Boolean.FALSE, "flexpanelap2", "flexpanelap3");
    }

    /**
     * Shows the panel for the bill-summary view or the detail view, and hides the other. Any other
     * show type changes neither panel.
     */
    private void clearEntryDataByShowType(ExecRecordShowTypeEnum showType) {
        if (ExecRecordShowTypeEnum.BUSINESS_BILL_SUM == showType) {
            this.getView().setVisible(Boolean.TRUE, "flexpanelap2");
            this.getView().setVisible(Boolean.FALSE, "flexpanelap3");
        }
        if (ExecRecordShowTypeEnum.EXEC_RECORD_DETAIL == showType) {
            this.getView().setVisible(Boolean.FALSE, "flexpanelap2");
            this.getView().setVisible(Boolean.TRUE, "flexpanelap3");
        }
    }

    /**
     * Reads the queryexecrecord filter item, which decides which path search takes.
     */
    public static boolean isQueryExecRecord(ReportQueryParam reportQueryParam) {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        FilterItemInfo queryExecRecordFilterItem = filterInfo.getFilterItem("queryexecrecord");
        // The item must exist in the filter, since it is read without a null check.
        return queryExecRecordFilterItem.getBoolean();
    }

    /**
     * Collects the limit_reportdataid of each selected row, in the order the grid reports them.
     * The list is empty when nothing is selected.
     */
    private List<Long> getSelectedReportDataIds() {
        EntryGrid limitEntryGrid = this.getControl("limit_entry");
        // Only rows selected in the grid count, not every row in the entry.
        int[] selectedRows = limitEntryGrid.getSelectRows();
        List<Long> reportDataIds = new ArrayList<>(selectedRows.length);
        for (int row : selectedRows) {
            // A row whose id was never set contributes null to the list.
            Long reportDataId = (Long) limitEntryGrid.getModel().getValue("limit_reportdataid", row);
            reportDataIds.add(reportDataId);
        }
        return reportDataIds;
    }

    /**
     * Opens the execute-plan records linked to the first selected execution-record row. These are
     * the plans for its business bill that hold its report data, plus the plans of any associated
     * bills.
     */
    private void dealLinkExecDetailOp() {
        ReportList reportList = this.getControl("reportllistap");
        // Only the first selected row is used, and nothing happens without a selection.
        int[] rows = reportList.getEntryState().getSelectedRows();
        if (rows.length == 0) {
            return;
        }
        // The row must carry exec_bizbillid, exec_reportdataid and exec_assocbizbillid; these
        // fields tie it to execute plans.
        DynamicObject rowData = reportList.getReportModel().getRowData(rows[0]);
        Long bizBillId = rowData.getLong("exec_bizbillid");
        Long reportDataId = rowData.getLong("exec_reportdataid");
        Long bodySystemId = ((DynamicObject) this.getModel().getValue("bodysystem")).getLong("id");
        // Non-deleted execute plans of this body system and business bill are matched; only those
        // whose hold entries reference this report data id are kept.
        QFilter qFilter = new QFilter("bodysys", "=", bodySystemId)
                .and("deleteflag", "=", "0")
                .and("bizbillid", "=", bizBillId)
                .and(String.join(".", "hold_entryentity", "hold_reportdataid"), "=", reportDataId);
        DynamicObject[] arr = TmcDataServiceHelper.load("fpm_executeplan", "id", qFilter.toArray());
        // Associated bills come as one string of ids separated by semicolons. For example, "11;12"
        // becomes [11, 12], and each part must parse as a long.
        String assocBizBillIdsStr = rowData.getString("exec_assocbizbillid");
        DynamicObject[] assocBizBillExecPlanArr = new DynamicObject[0];
        if (EmptyUtil.isNoEmpty(assocBizBillIdsStr)) {
            // Plans for the associated bills are matched by bill id alone, without the report data
            // condition used above.
            String[] assocBizBillIdStrArr = assocBizBillIdsStr.split(";");
            List<Long> assocBizBillIds = Arrays.stream(assocBizBillIdStrArr).map(Long::valueOf).collect(Collectors.toList());
            QFilter assocBillQFilter = new QFilter("bodysys", "=", bodySystemId)
                    .and("deleteflag", "=", "0")
                    .and("bizbillid", "in", assocBizBillIds);
            assocBizBillExecPlanArr = TmcDataServiceHelper.load("fpm_executeplan", "id", assocBillQFilter.toArray());
        }
        // The link list opens only when at least one plan was found; otherwise the operation ends
        // with no feedback.
        if (EmptyUtil.isNoEmpty(arr) || EmptyUtil.isNoEmpty(assocBizBillExecPlanArr)) {
            List<Object> pks = Arrays.stream(arr).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            // The ids of the direct plans come first, then those of the associated bills, and the
            // linked list shows exactly this set.
            Arrays.stream(assocBizBillExecPlanArr).map(DataEntityBase::getPkValue).forEach(pks::add);
            // Opens the execute-plan list in link-search mode, restricted to the collected primary
            // keys.
            this.getView().showForm(LinkSearchSubFormHelper.createLinkSearchFormShow(
                    LinkSearchSubFormHelper.LinkSearchFormParam.builder()
                            .formId("fpm_executeplan")
                            .searchFormNumber("fpm_executeplan")
                            .listFormId("bos_list")
                            .searchIds(pks)
                            .listForm("fpm_executeplan")
                            .linkSearchSubTypeEnum(LinkSearchSubTypeEnum.DEFAULT_BILL_IMPL)
                            .linkSearch(true)
                            .caption(ResManager.loadKDString("联查执行记录明细", "ReportPlanSumShowUtil_5", "tmc-fpm-formplugin", new Object[0]))
                            .build()));
        }
    }

}
