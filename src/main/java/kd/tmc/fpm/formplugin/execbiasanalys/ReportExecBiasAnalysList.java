/*
 * A list page for execution bias analysis records that does two jobs: it exports the selected
 * records to Excel, and it fills the filter panel's body system and report org choices from what
 * the current user is authorized to see. After the "exportexcel" operation succeeds,
 * exportSumPlanData builds a SumPlanHeader for each record taken from a summary plan and hands the
 * records to ExecBiasPlanFormsExportImpl. The filter handlers share the currModelId field and the
 * page cache keys "filterMode", "init", "currModelId" and "tipFlag". filterContainerInit must run
 * before filterContainerSearchClick, because the search handler reuses the init arguments it
 * stores, and setFilter reads the "tipFlag" that the search handler writes.
 */
package kd.tmc.fpm.formplugin.execbiasanalys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListCache;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.CheckSubLimitType;
import kd.tmc.fpm.business.domain.enums.SourceBillType;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.spread.export.excel.impl.AbsReportFormsExportExcel;
import kd.tmc.fpm.business.spread.export.excel.impl.ExecBiasPlanFormsExportImpl;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;
import kd.tmc.fpm.common.enums.SummaryConfigCheckSubLimitEnum;
import kd.tmc.fpm.common.helper.ModelHelper;

public class ReportExecBiasAnalysList extends AbstractListPlugin implements IReportVerifyView {

    private static final Log logger = LogFactory.getLog(ReportExecBiasAnalysList.class);

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // The export runs only after the operation has returned a successful result; a missing or
        // failed result leaves the page unchanged.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        switch (operateKey) {
            case "exportexcel":
                exportSumPlanData();
                break;
            default:
                break;
        }
    }

    /**
     * Loads every selected analysis record, builds a header for each one whose source bill is a
     * summary plan, and passes the selected ids, a single body system id and those headers to the
     * Excel exporter.
     */
    private void exportSumPlanData() {
        ListSelectedRowCollection selectedRows = getSelectedRows();
        // Each primary key is cast to Long, so the list's keys must be Long values or this cast
        // fails.
        List<Long> selectedIdList = selectedRows.stream().map(c -> (Long) c.getPrimaryKeyValue()).collect(Collectors.toList());
        DynamicObject[] execBiasAnalyS = TmcDataServiceHelper.load(selectedIdList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_execbiasanalys"));
        // Keyed by the analysis record's own id, not the summary plan id; records of any other
        // source bill type get no entry.
        Map<Long, SumPlanHeader> reportHeaderMap = new HashMap<>(1);
        // 取最后一条记录的体系
        Long systemId = null;
        for (DynamicObject execBiasAnaly : execBiasAnalyS) {
            String sourceBillTypeVal = execBiasAnaly.getString("sourcebilltype");
            SourceBillType sourceBillType = SourceBillType.getStatusByVal(sourceBillTypeVal);
            if (sourceBillType == SourceBillType.SUMPLAN) {
                // The dotted path reads the id of the referenced source bill, and the full summary
                // plan is then loaded by that id.
                Long reportId = execBiasAnaly.getLong(String.join(".", "sourcebill", "id"));
                DynamicObject sumPlan = TmcDataServiceHelper.loadSingle(reportId, "fpm_reportplansum");
                SumPlanHeader sumPlanHeader = getSumPlanHeader(sumPlan);
                reportHeaderMap.put(execBiasAnaly.getLong("id"), sumPlanHeader);
            }
            // This is overwritten on every pass, so the body system of the last loaded record
            // wins: for records in systems A, A and B, B is exported. With no records it stays
            // null.
            systemId = (Long) execBiasAnaly.getDynamicObject("bodysys").getPkValue();
        }
        try {
            AbsReportFormsExportExcel exportExcel = new ExecBiasPlanFormsExportImpl(new HashSet<>(selectedIdList), systemId, null, reportHeaderMap);
            // item1 reports success; item2 is handed to the download on success and shown as an
            // error message otherwise.
            Tuple<Boolean, String> exportResult = exportExcel.export();
            if (exportResult.item1) {
                this.getView().download(exportResult.item2); // 下载
            } else {
                this.getView().showErrorNotification(exportResult.item2); // 只显示
            }
        } catch (Exception e) {
            // Exceptions are only logged, so the user sees no notification in this case.
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * 构建汇总计划表头
     * @param sumPlan 汇总计划
     * @return SumPlanHeader
     */
    private SumPlanHeader getSumPlanHeader(DynamicObject sumPlan) {
        // The body system and report org pick the summary configuration and the org-specific entry
        // within it that decide whether approved amounts are shown.
        Long systemId = (Long) sumPlan.getDynamicObject("bodysys").getPkValue();
        Long reportOrgId = (Long) sumPlan.getDynamicObject("reportorg").getPkValue();
        // 数据状态
        SumPlanHeader sumPlanHeader = new SumPlanHeader();
        boolean offsetOrNot = sumPlan.getBoolean("offsetornot");
        // An offset plan gets data status 2 and any other plan gets 1.
        sumPlanHeader.setDataStatus(offsetOrNot ? 2 : 1);
        // 汇总参数
        // 报表类型
        Long reportTypeId = (Long) sumPlan.getDynamicObject("reporttype").getPkValue();
        // 报表类型，报表类型对象的id字段
        String reportTypeProp = String.join(".", "sumreporttype", "fbasedataid", "id");
        QFilter qFilter = new QFilter("bodysys", QCP.equals, systemId);
        // If the plan has no report type, configurations are matched on body system and enabled
        // state only.
        if (EmptyUtil.isNoEmpty(reportTypeId)) {
            qFilter = qFilter.and(reportTypeProp, QCP.equals, reportTypeId);
        }
        qFilter = qFilter.and("enable", QCP.equals, "1");
        DynamicObject[] loads = TmcDataServiceHelper.load("fpm_summaryconfig", "id", new QFilter[]{qFilter});
        List<SumPlanParamConfig> sumPlanParamConfigList = ConverterUtils.convert(SumPlanParamConfig.class, Arrays.asList(loads), true);
        boolean showlimit = false;
        if (!EmptyUtil.isEmpty(sumPlanParamConfigList)) {
            // Only the first matching configuration is read, even when several are enabled for the
            // same body system and report type.
            SumPlanParamConfig sumPlanParamConfig = sumPlanParamConfigList.get(0);
            List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
            for (SumPlanParamConfigInfo sumPlanParamConfigInfo : configInfoList) {
                // Entries for other org members are skipped; the first entry for this report org
                // that has the sum-and-check-main-limit type turns the flag on.
                if (!reportOrgId.equals(sumPlanParamConfigInfo.getOrgMemberId())) {
                    continue;
                }
                CheckSubLimitType checkSubLimitType = sumPlanParamConfigInfo.getCheckSubLimitType();
                if (SummaryConfigCheckSubLimitEnum.SUM_AND_CHECK_MAIN_LIMIT.getValue().equals(checkSubLimitType.getNumber())) {
                    showlimit = true;
                    break;
                }
            }
            String planStatus = sumPlan.getString("planstatus");
            // An effective plan never shows approved amounts, whatever the configuration says.
            // When no configuration matches, the status is not checked and the flag stays false.
            if (ReportPlanStatusEnum.EFFECTIVE.getValue().equals(planStatus)) {
                showlimit = false;
            }
        }
        sumPlanHeader.setShowApprovedAmt(showlimit);
        return sumPlanHeader;
    }

    @Override
    public void showVerifyResultDialog(Map<String, String> customShowParameter) {
        // Opens the rule-check notification form as a modal dialog and copies every given entry
        // into its custom parameters.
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
    public void showSuccessMessage(String s) {

    }

    /**
     * Set in filterContainerInit so that filterContainerSearchClick can rebuild the same common
     * filter columns later.
     */
    private FilterContainerInitArgs initArgs;
    
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        this.initArgs = args;
        String filterMode = this.getFilterMode();
        // Changing the filter mode clears the "init" marker, so the items are built again for the
        // new mode. For example, a cached "0" and a current "1" force a rebuild; the same mode
        // builds only once per page.
        if(!Objects.equals(this.getPageCache().get("filterMode"),filterMode)) {
            this.getPageCache().remove("init");
        }
        this.getPageCache().put("filterMode", filterMode);


        if(this.getPageCache().get("init") == null) {
            this.getPageCache().put("init", "true");
            this.initFilterItem(args);
        }
    }

    /**
     * Falls back to 0 when the list cache holds no mode and returns a string so it compares
     * directly with the cached value.
     */
    protected String getFilterMode() {
        ListCache listCache = new ListCache(this.getPageCache());
        Integer filterMode = (Integer)listCache.getFilterMode().orElse(0);
        return String.valueOf(filterMode);
    }
    /**
     * The currently chosen body system id. It is first set from the first authorized system, then
     * from the search value or the page cache, so it can hold a Long or a String.
     */
    Object currModelId = null;

    /**
     * Finds the org ids the user is authorized for on "fpm_report" in this app, then the ORG-type
     * members for those orgs whose body system is enabled. orgIdList holds member ids, not source
     * org ids.
     */
    private void initFilterItem(FilterContainerInitArgs args) {
        String appId = this.getView().getFormShowParameter().getAppId();
        List<Long> orgIds = ModelHelper.getAuthorizedOrgAndViewType(RequestContext.get().getCurrUserId(), appId, "fpm_report", "47150e89000000ac");
        QFilter qFilter = new QFilter("sourceid", "in", orgIds);
        qFilter.and("bodysystem.enable", "=", "1");
        qFilter.and("dimtype", "=", DimsionEnums.ORG.getNumber());
        DynamicObjectCollection orgMemberColl = QueryServiceHelper.query("fpm_member", "id,bodysystem", new QFilter[]{qFilter});
        List<Object> orgIdList = orgMemberColl.stream().map(item -> item.getLong("id")).distinct().collect(Collectors.toList());

        List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumns) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            if (fieldName.startsWith("bodysys")) {
                List<Object> bodySystemIdList = orgMemberColl.stream().map(item -> item.getLong("bodysystem")).distinct().collect(Collectors.toList());
                // Body systems are loaded from the distinct systems referenced by the authorized
                // members.
                DynamicObject[] authModelData = TmcDataServiceHelper.load(bodySystemIdList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_bodysysmanage"));

                if(authModelData.length>0) {
                    // An existing choice is kept; only an unset value takes the first loaded
                    // system.
                    if (currModelId == null  || StringUtils.isEmpty(currModelId.toString())) {
                        currModelId = authModelData[0].get("id");
                    }
                    this.getPageCache().put("currModelId", currModelId.toString());
                    if (Objects.equals(this.getView().getFormShowParameter().getCustomParam("viewtype"), "f7")) {
                        // In F7 view mode this returns from the whole method, so no default, no
                        // combo items and no later column, including reportorg, are set.
                        return;
                    }
                    commonFilterColumn.setDefaultValue(currModelId.toString());
                }
                
                // With no authorized systems, this sets an empty item list and no default.
                commonFilterColumn.setComboItems(this.initModelItemsList(authModelData));
            }

            // Report org options depend on currModelId, so they reflect the system chosen by a
            // bodysys column handled earlier in this loop or by an earlier call.
            if (fieldName.startsWith("reportorg")) {
                commonFilterColumn.setDefaultValue( "");
                List<QFilter> qFilterList = new ArrayList(2);
                qFilterList.add(new QFilter("enable", "=", "1"));
                qFilterList.add(new QFilter("id", "in", orgIdList));
                // With no system chosen, the report org choices are emptied and the remaining
                // columns are not processed.
                if (currModelId == null ||  StringUtils.isEmpty(currModelId.toString())) {
                    commonFilterColumn.setComboItems(new ArrayList());
                    return;
                }else {
                    qFilterList.add(new QFilter("bodysystem.id", "=", Long.valueOf(currModelId.toString())));
                    qFilterList.add(new QFilter("dimtype", "=", DimsionEnums.ORG.getNumber()));
                }
                commonFilterColumn.setComboItems(this.initMemberItemsList(qFilterList.toArray(new QFilter[0])));
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {

        // Reset on each search, so an earlier rejected date range stops blanking the list once a
        // valid search is made.
        this.getPageCache().put("tipFlag", "false");
        Map<String, List<Map<String, List<Object>>>> filterValue = args.getFilterValues();
        List<Map<String, List<Object>>> customFilterList = filterValue.get("customfilter");
        if(customFilterList != null){
            for (Map<String, List<Object>> map : customFilterList) {

                // An empty FieldName or Value list yields an empty string instead of an index
                // error.
                String fieldName = map.get("FieldName").size() > 0 ? map.get("FieldName").get(0).toString(): "";
                String value = map.get("Value").size() > 0 ? map.get("Value").get(0).toString() : "";

                // Any body system field updates both the field and the cache, so later F7 selects
                // and the rebuild below use the new system.
                if(fieldName.startsWith("model") || fieldName.startsWith("bodysys") || fieldName.startsWith("bodysysmanage") ) {
                    currModelId = value;
                    this.getPageCache().put("currModelId", currModelId.toString());
                }
                // 申报开始日期的区间不能超过365天
                if (fieldName.startsWith("declarestartdate")) {
                    this.getPageCache().put("tipFlag", "false");
                    // Both range ends are parsed as yyyy-MM-dd. A range of 366 days shows the tip,
                    // sets tipFlag to "true" and skips the rebuild, and setFilter then empties the
                    // list.
                    if(map.get("Value").size() > 1) {
                        Object startDateStr = map.get("Value").get(0);
                        Object endDateStr = map.get("Value").get(1);
                        Date startDate = DateUtils.stringToDate((String) startDateStr, "yyyy-MM-dd");
                        Date endDate = DateUtils.stringToDate((String) endDateStr, "yyyy-MM-dd");
                        int diffDays = DateUtils.getDiffDays(startDate, endDate);
                        if (diffDays > 365) {
                            this.getView().showTipNotification(ResManager.loadKDString("申报开始日期自定义时间不能超过365天。", "ReportPlanList_0", "tmc-fbp-formplugin", new Object[0]));
                            this.getPageCache().put("tipFlag", "true");
                            return;
                        }
                    }
                }

            }
        }

        // Rebuilds the combo items so the report org options follow the newly chosen body system.
        this.initFilterItem(this.initArgs);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String appId = this.getView().getFormShowParameter().getAppId();
        // The authorized members are queried again on every F7 open instead of being reused from
        // initFilterItem.
        List<Long> orgIds = ModelHelper.getAuthorizedOrgAndViewType(RequestContext.get().getCurrUserId(), appId, "fpm_report", "47150e89000000ac");
        QFilter qFilter = new QFilter("sourceid", "in", orgIds);
        qFilter.and("bodysystem.enable", "=", "1");
        qFilter.and("dimtype", "=", DimsionEnums.ORG.getNumber());
        DynamicObjectCollection orgMemberColl = QueryServiceHelper.query("fpm_member", "id,bodysystem", new QFilter[]{qFilter});
        List<Object> orgIdList = orgMemberColl.stream().map(item -> item.getLong("id")).distinct().collect(Collectors.toList());

        // Read back from the page cache as a string, replacing any value held in the field.
        currModelId = this.getPageCache().get("currModelId");
        String fieldName = args.getFieldName();
        if (fieldName.startsWith("model") || fieldName.startsWith("bodysys") || fieldName.startsWith("bodysysmanage") ) {
                List<Object> bodySystemIdList = orgMemberColl.stream().map(item -> item.getLong("bodysystem")).distinct().collect(Collectors.toList());
                    // The body system F7 is limited to the systems referenced by the user's
                    // authorized org members.
                    args.getQfilters().addAll(Collections.singleton(new QFilter("id", "in", bodySystemIdList)));
        }
        if (fieldName.startsWith("reportorg")) {

            List<QFilter> qFilterList = new ArrayList(2);
            qFilterList.add(new QFilter("id", "in", orgIdList));
            qFilterList.add(new QFilter("enable", "=", "1"));
            
            if (currModelId != null &&  !StringUtils.isEmpty(currModelId.toString())) {
                qFilterList.add(new QFilter("bodysystem", "=", Long.valueOf(currModelId.toString())));
            }else {
                // 没有选择体系不能出来数据。
                qFilterList.add(new QFilter("bodysystem", "=", -1));
            }
            qFilterList.add(new QFilter("dimtype", "=", DimsionEnums.ORG.getNumber()));
            // Clearing first means only these filters apply, replacing any the base class or
            // earlier handlers added for this field.
            args.getQfilters().clear();
            args.getQfilters().addAll(qFilterList);
        }

    }

    /**
     * Turns each body system into an item whose caption is its name and whose value is its id as a
     * string; null or empty input gives an empty list.
     */
    private List<ComboItem> initModelItemsList(DynamicObject[] authModelData) {
        List<ComboItem> items = new ArrayList(10);

        if (authModelData != null && authModelData.length > 0) {
            DynamicObject[] models = authModelData;
            int count = authModelData.length;

            for (int i = 0; i < count; ++i) {
                DynamicObject model = models[i];
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(model.getString("name")));
                item.setValue(model.getString("id"));
                items.add(item);
            }

        }

        return items;
    }

    /**
     * Loads the members that match every given filter and maps each one to an item, using the same
     * name and id pattern as the body system items.
     */
    private List<ComboItem> initMemberItemsList(QFilter[] qFilterArr) {
        List<ComboItem> items = new ArrayList(10);
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_member", "id,name", qFilterArr);
        if (load != null && load.length > 0) {

            DynamicObject[] dims = load;
            int count = load.length;

            for (int i = 0; i < count; ++i) {
                DynamicObject dim = dims[i];
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(dim.getString("name")));
                item.setValue(dim.getString("id"));
                items.add(item);
            }

        }

        return items;
    }

    @Override
    public void setFilter(SetFilterEvent e) {

        List<QFilter> qFilters = e.getQFilters();
        // 数据权限
        qFilters.add(new QFilter("reportorg",QCP.in, ModelHelper.listReportOrgIdByAuthOrg(this.getView().getFormShowParameter().getAppId())));
        if (getPageCache().get("tipFlag") != null && "true".equals(getPageCache().get("tipFlag"))) {
            // The condition 1 != 1 matches no row, so the list stays empty while the last search
            // has a rejected date range.
            qFilters.add(new QFilter("1","!=", 1));
        }
    }
}
