/*
 * List plugin for in/out plan collect bills that adds the period names of linked plan reports to
 * entry rows, routes toolbar operations to dialogs and finishes them in close callbacks, and fills
 * the body-system filter. A custom list data provider reads the link table and then the report and
 * period tables, and writes a comma-joined period text into each entry row. The abandon and
 * cron-generate operations each open a modal form whose close-callback key equals the operate key,
 * so closedCallBack picks the follow-up step by that key. The page cache holds the once-only
 * filter-init flag, the chosen model id and a copy marker.
 */
package kd.tmc.fpm.formplugin.inoutpool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.TextProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;
import kd.tmc.fpm.business.opservice.inoutpool.CronPlanCollectGenerateBillService;
import kd.tmc.fpm.common.enums.BillStatusEnum;
import kd.tmc.fpm.common.enums.InoutCollectApplyStatusEnum;
import kd.tmc.fpm.common.enums.InoutCollectApprovalStatusEnum;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.formplugin.helper.CronGenerateHelper;
import kd.tmc.fpm.formplugin.helper.InoutCollectSearchHelper;
import kd.tmc.fpm.formplugin.helper.LinkSearchSubFormHelper;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 收支计划采集单列表插件
 */
public class InOutPlanCollectList extends AbstractTmcBillBaseList implements BeforeBindDataListener {

    /**
     * Body-system id used as the filter default. It is filled from the first loaded body-system
     * record when it is null or empty, and is mirrored to the page cache key "currModelId".
     */
    Object currModelId = null;

    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getControl("billlistap");
        // Registering this plugin as a before-bind listener is what makes
        // beforeBindData(BeforeBindDataEvent) run for the bill list control.
        billList.addBeforeBindDataListener(this);
    }

    @Override
    public void beforeBindData(BeforeBindDataEvent beforeBindDataEvent) {
        super.beforeBindData(beforeBindDataEvent);
        // Each call adds one more create-provider listener to the control. Every such listener
        // installs a new BillListDataProvider, as beforeCreateListDataProvider also does.
        BillList billList = this.getControl("billlistap");
        /* Replace the list data provider to show the periods of the related plan reports. */
        billList.addCreateListDataProviderListener(args -> args.setListDataProvider(new BillListDataProvider()));
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        /* Replace the list data provider to show the periods of the related plan reports. */
        args.setListDataProvider(new BillListDataProvider());
    }

    /**
     * List data provider that fills in the periods of the related plan reports for entry rows
     */
    public static class BillListDataProvider extends ListDataProvider {
        /**
         * Loads the page through the parent provider and then runs two lookups: entry id to linked
         * report ids, then report id to period name. It writes the joined names into each row that
         * has a positive entry id. Example: entry 11 linked to reports 5 and 6 with periods "P1"
         * and "P2" gets "P1,P2".
         */
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection allRows = super.getData(start, limit);
            if (CollectionUtils.isEmpty(allRows)) {
                return allRows;
            }
            // Header ids are turned into decimal text because they are spliced into the SQL IN
            // list. A header id repeats once for each of its entry rows.
            List<String> rowIds = allRows.stream().map(item -> Long.valueOf(item.getLong("id")).toString()).collect(Collectors.toList());
            Map<Long, List<Long>> inoutIdMap = getInoutIdKeyReportIdMap(rowIds);
            Map<Long, String> inoutIdReportPeriodMap = getReportIdKeyPeriodMap(rowIds, inoutIdMap);
            // With no links or no period names, rows are returned without the period column being
            // added or set.
            if (MapUtils.isEmpty(inoutIdMap) || MapUtils.isEmpty(inoutIdReportPeriodMap)) {
                return allRows;
            }
            for (DynamicObject row : allRows) {
                // Rows whose type has no entry id property come from a list that shows no entry
                // fields, so there is nothing to match against the link map.
                boolean hasEntry = row.getDataEntityType().getProperties().containsKey("entryentity.id");
                if (!hasEntry) {
                    continue;
                }
                long entryId = row.getLong("entryentity.id");
                // An entry id of zero or less means the row carries no entry line, so no link
                // lookup is attempted.
                if (entryId <= 0) {
                    continue;
                }
                // 行上没有期间列时补充该属性
                if (!row.getDataEntityType().getProperties().containsKey("entryentity.list_relperiod")) {
                    TextProp reportPeriodCol = new TextProp();
                    reportPeriodCol.setName("entryentity.list_relperiod");
                    row.getDataEntityType().getProperties().add(reportPeriodCol);
                }
                List<Long> rowRelReportIds = inoutIdMap.get(entryId);
                // Entries with no linked report keep the period property unset.
                if (CollectionUtils.isNotEmpty(rowRelReportIds)) {
                    List<String> periodName = rowRelReportIds.stream().map(inoutIdReportPeriodMap::get).collect(Collectors.toList());
                    row.set("entryentity.list_relperiod", String.join(",", periodName));
                }

            }
            return allRows;
        }

        /**
         * Flattens every linked report id and queries the report table joined to the member table.
         * This maps each report id to its period member's name. An empty id list returns an empty
         * map before any SQL is built, which avoids an empty IN clause.
         */
        private Map<Long, String> getReportIdKeyPeriodMap(List<String> rowIds, Map<Long, List<Long>> inoutIdMap) {
            String id = "fid";
            String name = "fname";
            Map<Long, String> inoutIdReportPeriodMap = new HashMap<>(rowIds.size());
            List<String> reportIds = inoutIdMap.values().stream().flatMap(Collection::stream).map(Object::toString).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(reportIds)) {
                return inoutIdReportPeriodMap;
            }
            // The period name is read only for the zh_CN locale row of the member table, whatever
            // the current user's language is.
            String reportQuerySql = "select a.fid, b.fname from t_fpm_report a,t_fpm_member_l b where a.freportperiod = b.fid and b.flocaleid = 'zh_CN' and a.fid in (" + String.join(",", reportIds) + ");";
            try (DataSet queryDataSet = DB.queryDataSet("selectReportPeriod", DBRouteConst.TMC, reportQuerySql)) {
                for (Row row : queryDataSet) {
                    Long reportId = row.getLong(id);
                    // putIfAbsent keeps the first name returned for a report id if the join yields
                    // several rows.
                    inoutIdReportPeriodMap.putIfAbsent(reportId, row.getString(name));
                }
            }
            return inoutIdReportPeriodMap;
        }

        /**
         * Queries the link table by header fid and groups report ids under their entry id. Rows
         * (11,5) and (11,6) give {11:[5,6]}. rowIds is non-empty here because getData returns
         * earlier on an empty page.
         */
        private Map<Long, List<Long>> getInoutIdKeyReportIdMap(List<String> rowIds) {
            String id = "fentryid";
            String reportId = "frelateplanreportid";
            String inoutQuerySql = "select " + id + ", " +
                    reportId + " from t_fpm_collectrelatereport where fid in (" +
                    String.join(",", rowIds) + ");";
            Map<Long, List<Long>> inoutIdMap = new HashMap<>(rowIds.size());

            // try-with-resources closes the DataSet after iteration.
            try (DataSet queryDataSet = DB.queryDataSet("selectRelReportId", DBRouteConst.TMC, inoutQuerySql)) {
                for (Row row : queryDataSet) {
                    Long inoutId = row.getLong(id);
                    List<Long> reportIds = inoutIdMap.computeIfAbsent(inoutId, v -> new ArrayList<>());
                    reportIds.add(row.getLong(reportId));
                }
            }
            return inoutIdMap;
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // The "init" flag in the page cache lets filter items be built once per page, and later
        // filter-container inits skip the work.
        if (getPageCache().get("init") == null) {
            getPageCache().put("init", "true");
            initFilterItem(args);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        switch (operateKey) {
            // 执行智能采集
            case "intelligentcollect":
                intelligentCollect(args);
                break;
            // 生成收支计划采集单
            case "crongenerate":
                showView(operateKey, "fpm_cronplangenerate", ResManager.loadKDString("生成收支计划采集单", "InOutPlanCollectList_0", "tmc-fpm-formplugin", new Object[0]));
                break;
            // The dialog opens only if at least one selected bill passes canAbandon. The actual
            // change happens in abandonBill after the reason is returned.
            case "abandon":
                needAbandonAndShowForm();
                break;
            case "copy":
                getPageCache().put("FROM_COPY", "FROM_COPY");
                break;
            case "approvalrecord":
                // 审批记录
                InoutCollectSearchHelper.approvalRecord((IListView) getView());
                break;
            case "upsearch":
                /* 联查上游 */
                InoutCollectSearchHelper.upSearch((IListView) this.getView());
                break;
            case "downsearch":
                /* 联查下游 */
                InoutCollectSearchHelper.downSearch((IListView) this.getView());
                break;
            case "viewcollectlog":
                /* 查看采集日志 */
                openCollectLog();
                break;
            default:
                break;
        }

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        if (!StringUtils.equals(itemKey, "bar_approval")) {
            return;
        }
        evt.setCancel(true);
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("batchop_batchsize", String.valueOf(Integer.MAX_VALUE));
        this.getView().invokeOperation("approval", operateOption);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Adds nothing beyond the parent's handling.
        super.itemClick(evt);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The cast assumes this plugin runs on a list view opened with a ListShowParameter.
        ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // 用于从链查查询展示，还原过滤条件，使默认过滤条件失效
        LinkSearchSubFormHelper.removeListFilterContainerFilters(formShowParameter, e);
    }

    /**
     * 隐藏按钮和过滤容器
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The filter container and these toolbar keys are passed to the link-search helper, which
        // decides from the show parameter what is hidden.
        LinkSearchSubFormHelper.hideControl(this.getView(),
            "filtercontainerap",
            "bar_new",
            "bar_submit",
            "bar_audit",
            "bar_generatebill",
            "bar_del",
            "bar_approval",
            "bar_linksearch",
            "baritemap");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        final String actionId = closedCallBackEvent.getActionId();
        switch (actionId){
            case "crongenerate":
                doGenerateCollectBill(closedCallBackEvent);
                break;
            case "abandon":
                abandonBill(closedCallBackEvent);
                break;
            default:break;
        }
    }

    /**
     * Opens the collect-log list in a new main tab, with no close callback.
     */
    private void openCollectLog() {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("fpm_collectlog");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(listShowParameter);
    }

    /**
     * Pre-check for abandoning. It loads the selected bills and appends each one that fails
     * canAbandon as 【billno】 followed by a comma, while counting those that pass. With mixed
     * input, for example A passing and B failing, the reason dialog still opens, and B is reported
     * after the save in abandonBill.
     */
    private void needAbandonAndShowForm() {
        DynamicObject[] load = getSelectedInoutCollectBills();
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("当前所选收支计划采集单", "InOutPlanCollectList_5", "tmc-fpm-formplugin"));
        int count = 0;
        for (DynamicObject dynamicObject : load) {
            if (!canAbandon(dynamicObject)) {
                sb.append("【").append(dynamicObject.getString("billno")).append("】").append(",");
            } else {
                count++;
            }
        }
        if (count == 0) {
            // Drops the trailing comma left by the last appended bill number before the failure
            // text is added.
            sb.deleteCharAt(sb.length() - 1);
            sb.append(ResManager.loadKDString("废弃失败，仅支持针对未废弃的已审核且不是(已报批或已申报)状态下收支计划采集单进行废弃处理，请确认。", "InOutPlanCollectList_8", "tmc-fpm-formplugin"));
            this.getView().showTipNotification(sb.toString());
            return;
        }
        showView("abandon", "fpm_abandonreason", ResManager.loadKDString("请填写废弃原因", "InOutPlanCollectList_6", "tmc-fpm-formplugin"));
    }

    /**
     * Reloads the selected bills from storage by primary key, with only the status, reason and
     * number fields. Status checks then use stored values rather than the list's row data. The Set
     * removes duplicate keys.
     */
    private DynamicObject[] getSelectedInoutCollectBills() {
        IListView listView = (IListView)this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        Set<Object> pkSet = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
        String selectFields = String.join(",",
            "abandonstatus",
            "abandonreason",
            "applystatus",
            "billstatus",
            "billno",
            "approvalstatus");
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_inoutcollect",
            selectFields,
            new QFilter[]{new QFilter("id", "in", pkSet)});
        return load;
    }

    /**
     * A bill is abandonable only when it is not already abandoned, is audited, its approval status
     * is not APPROVED and its apply status is not APPLIED. The first failing check returns false.
     */
    private boolean canAbandon(DynamicObject dynamicObject) {
        if (dynamicObject.getBoolean("abandonstatus")) {
            return false;
        }
        String billStatus = dynamicObject.getString("billstatus");
        if (!StringUtils.equals(billStatus, BillStatusEnum.AUDITED.getCode())) {
            return false;
        }
        String approvalStatus = dynamicObject.getString("approvalstatus");
        if (StringUtils.equals(approvalStatus, InoutCollectApprovalStatusEnum.APPROVED.getCode())) {
            return false;
        }
        String applyStatus = dynamicObject.getString("applystatus");
        if (StringUtils.equals(applyStatus, InoutCollectApplyStatusEnum.APPLIED.getCode())) {
            return false;
        }
        return true;
    }

    /**
     * Runs after the reason dialog closes. Return data that is not a DynamicObject, such as null,
     * means nothing is done. The selection is reloaded and rechecked, so bills whose state changed
     * since the pre-check are skipped.
     */
    private void abandonBill(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        if (!(returnData instanceof DynamicObject)) {
            return;
        }

        DynamicObject abandonReasonDy = (DynamicObject)returnData;
        String reason = abandonReasonDy.getString("abandonreason");

        DynamicObject[] inoutCollectBills = getSelectedInoutCollectBills();
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("当前所选收支计划采集单", "InOutPlanCollectList_5", "tmc-fpm-formplugin"));

        List<DynamicObject> abandonList = new ArrayList<>(inoutCollectBills.length);
        for (int i = 0; i < inoutCollectBills.length; i++) {
            DynamicObject dynamicObject = inoutCollectBills[i];
            if (!canAbandon(dynamicObject)) {
                sb.append("【").append(dynamicObject.getString("billno")).append("】").append(",");
            } else {
                // Passing bills get abandonstatus "1" and the entered reason, and are saved
                // together through the "save" operation.
                dynamicObject.set("abandonstatus","1");
                dynamicObject.set("abandonreason",reason);
                abandonList.add(dynamicObject);
            }
        }
        OperationResult operationResult =
            TmcOperateServiceHelper.execOperate("save", "fpm_inoutcollect",
                abandonList.toArray(new DynamicObject[0]), OperateOption.create());

        // The list is refreshed only on a successful save. A failed save shows nothing from this
        // method.
        if (operationResult.isSuccess()) {
            getView().invokeOperation("refresh");
            // A size mismatch means at least one bill failed canAbandon. The buffer then ends with
            // a comma, which is removed before the message.
            if (abandonList.size() != inoutCollectBills.length) {
                sb.deleteCharAt(sb.length() - 1);
                sb.append(ResManager.loadKDString("废弃失败，仅支持针对未废弃的已审核且不是(已报批或已申报)状态下收支计划采集单进行废弃处理，请确认。", "InOutPlanCollectList_8", "tmc-fpm-formplugin"));
                this.getView().showTipNotification(sb.toString());
            }
        }
    }

    /**
     * Reads the future-day count and the chosen apply orgs from the dialog result, then finds
     * enabled fpm_cronplanmaintain templates for those orgs. With none found, it lists the org
     * names and stops. Otherwise it passes days and template ids as operation variables. Example:
     * 7 days and templates 101 and 102 give "7" and "101,102".
     */
    private void doGenerateCollectBill(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        if (!DynamicObject.class.isInstance(returnData)) {
            return;
        }
        DynamicObject dynamicObject = (DynamicObject)returnData;
        int days = dynamicObject.getInt("futuredays");
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("applyorgrange");
        Set<Object> applyOrgRange =
            dynamicObjectCollection.stream().map(dy -> dy.getDynamicObject("fbasedataid"))
                .map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("applyorg", "in", applyOrgRange).and("enable", "=", "1");
        DynamicObject[] load =
            TmcDataServiceHelper.load("fpm_cronplanmaintain", "id", new QFilter[]{qFilter});
        if (load == null || load.length == 0) {
            String applyOrgNames = dynamicObjectCollection.stream().map(dy -> dy.getDynamicObject("fbasedataid"))
                .map(dy -> dy.getString("name")).collect(Collectors.joining(","));
            this.getView().showTipNotification(ResManager.loadKDString("申请组织【%s】下没有可用的模板", "InOutPlanCollectList_9", "tmc-fpm-formplugin", applyOrgNames));
            return;
        }
        String templateIdStr =
            Arrays.stream(load).map(DataEntityBase::getPkValue).filter(EmptyUtil::isNoEmpty).map(String::valueOf)
                .collect(Collectors.joining(","));
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("GENERATE_OPERATOR_VARIABLE_DAYS", days + "");
        operateOption.setVariableValue("GENERATE_OPERATOR_VARIABLE_TEMPLATE_ID", templateIdStr);
        doGenerateBill(operateOption);
        // The refresh runs after the generate service finishes, because doGenerateBill runs the
        // service synchronously.
        getView().invokeOperation("refresh");
    }

    /**
     * Runs the generate service in this request instead of through an operation. It gives the
     * service a fresh OperationResult and the option variables, calls process with null, and shows
     * the resulting result through the helper.
     */
    private void doGenerateBill(OperateOption operateOption) {
        CronPlanCollectGenerateBillService cronPlanCollectGenerateBillService =
            new CronPlanCollectGenerateBillService();
        cronPlanCollectGenerateBillService.setOperationResult(new OperationResult());
        cronPlanCollectGenerateBillService.setOperationVariable(operateOption.getVariables());
        cronPlanCollectGenerateBillService.process(null);
        CronGenerateHelper.showMessage(this.getView(), cronPlanCollectGenerateBillService.getOperationResult());
    }

    /**
     * Opens formId as a modal whose close callback carries key. closedCallBack switches on that
     * key, so keys must match its cases.
     */
    private void showView(String key, String formId, String caption) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, key));
        showParameter.setCaption(caption);
        getView().showForm(showParameter);
    }

    /**
     * Cancelling the operation keeps the intelligentcollect operation itself from executing. The
     * work is left to the opened fpm_execsmartcollect form.
     */
    private void intelligentCollect(BeforeDoOperationEventArgs args) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fpm_execsmartcollect");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "intelligentcollect"));
        showParameter.setCaption(ResManager.loadKDString("执行智能采集", "InOutPlanCollectList_10", "tmc-fpm-formplugin"));
        getView().showForm(showParameter);
        args.setCancel(true);
    }

    /**
     * Builds the body-system filter. It gets the orgs the user may access for fpm_report, queries
     * fpm_member rows for those orgs whose body system is enabled, and loads the distinct body
     * systems. It sets the first one as the default, unless one is already chosen, and fills the
     * combo items.
     */
    private void initFilterItem(FilterContainerInitArgs args) {
        // 获取当前用户有权限的组织
        List<Long> orgIds = ModelHelper.getAuthorizedOrgAndViewType(RequestContext.get().getCurrUserId(), "fpm", "fpm_report", "47150e89000000ac");
        QFilter qFilter = new QFilter("sourceid", "in", orgIds);
        qFilter.and("bodysystem.enable", "=", "1");
        DynamicObjectCollection orgMemberColl = QueryServiceHelper.query("fpm_member", "id,bodysystem", new QFilter[] {qFilter});
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // Only common filter columns whose field name starts with "bodysys" are filled, and
            // any other columns are left untouched.
            if (fieldName.startsWith("bodysys")) {
                // Several members can share one body system, so distinct keeps each id once before
                // loading.
                List<Object> bodySystemIdList = orgMemberColl.stream().map(item -> item.getLong("bodysystem")).distinct().collect(Collectors.toList());
                DynamicObject[] authModelData = TmcDataServiceHelper.load(bodySystemIdList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_bodysysmanage"));
                if (authModelData.length > 0) {
                    if (currModelId == null || StringUtils.isEmpty(currModelId.toString())) {
                        currModelId = authModelData[0].get("id");
                    }
                    // 缓存当前体系
                    getPageCache().put("currModelId", currModelId.toString());
                    // F7 打开时不设置默认值
                    if (Objects.equals(getView().getFormShowParameter().getCustomParam("viewtype"), "f7")) {
                        // Returning here, when opened as F7, leaves this column's combo items
                        // unset and skips any later filter columns.
                        return;
                    }
                    commonFilterColumn.setDefaultValue(currModelId.toString());
                }
                commonFilterColumn.setComboItems(initModelItemsList(authModelData));
            }
        }
    }

    /**
     * Maps each loaded body-system record to a combo item, with its name as caption and its id
     * text as value. A null or empty array gives an empty list.
     */
    private List<ComboItem> initModelItemsList(DynamicObject[] authModelData) {
        List<ComboItem> items = new ArrayList<>(10);
        // 下拉列表数据赋值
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
}
