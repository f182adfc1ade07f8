/*
 * Drives a three-level tree list of fund plan reports: report types at the top,
 * period-organization pairs below them, and templates as leaves, with the bill list beside it
 * filtered by the selected node. Filter-panel searches and the list's setFilter both pass through
 * setBodySystem, which stores the body-system id and the serialized query filters in the page
 * cache. loadTreeNodeList reads those cache entries back when it builds each level, so the tree
 * only reflects filters stored before it is refreshed. The "pageType" parameter is cached when the
 * form binds, and when it is "write" tree nodes are limited to organizations the user is
 * authorized for. The "param_from_link_search_child" flag hides the filter and action controls and
 * narrows list filters to those passed in when the list was opened. Operation hooks check and run
 * Excel export, open a declare-time modal, and force tree refreshes.
 */
package kd.tmc.fpm.formplugin.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.property.TmcTreeNodeProp;
import kd.tmc.fbp.common.property.TmcTreeNodeRefProp;
import kd.tmc.fbp.common.property.TmcTreeNodeTypeProp;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.tree.AbstractTmcTreeList;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.spread.export.excel.impl.AbsReportFormsExportExcel;
import kd.tmc.fpm.business.spread.export.excel.impl.ReportPlanFormsExportImpl;
import kd.tmc.fpm.common.helper.FpmHelper;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.formplugin.helper.LinkSearchSubFormHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * @desc 树形列表:报表编制页面,资金计划编制报表查询页面
 */
public class ReportTreeList extends AbstractTmcTreeList {

    private static final Log logger = LogFactory.getLog(ReportTreeList.class);
    /**
     * Both the page-cache key and the custom-parameter name for the page type. The value "write"
     * turns on organization authorization filtering in loadTreeNodeList, and the value is passed
     * on to report forms opened from hyperlinks.
     */
    private static final String CACHE_KEY_PAGETYPE = "pageType";

    public static final String COMMA = ",";

    /**树节点类型*/
    //报表类型
    protected static final TmcTreeNodeTypeProp NODE_TYPE = new TmcTreeNodeTypeProp("type", TmcTreeNodeTypeProp.ROOT, TmcTreeNodeTypeProp.LeafMode.NON_LEAF);
    //编报期间-编制组织
    protected static final TmcTreeNodeTypeProp NODE_PERIOD_ORG = new TmcTreeNodeTypeProp("periodorg", NODE_TYPE, TmcTreeNodeTypeProp.LeafMode.NON_LEAF);
    //编制模板
    protected static final TmcTreeNodeTypeProp NODE_TEMPLATE = new TmcTreeNodeTypeProp("template", NODE_PERIOD_ORG, TmcTreeNodeTypeProp.LeafMode.LEAF);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Copied into the page cache so that loadTreeNodeList and billListHyperLinkClick can read
        // it from there.
        String pageType = (String) this.getView().getFormShowParameter().getCustomParam(CACHE_KEY_PAGETYPE);
        getPageCache().put(CACHE_KEY_PAGETYPE,pageType);
        Boolean isFormLinkSearchChild = (Boolean)this.getView().getFormShowParameter().getCustomParam("param_from_link_search_child");
        // In link-search-child mode, the filter container, submit, audit and two bar items are
        // hidden, and the left split panel holding the tree is collapsed, so only the list stays
        // visible.
        if (Objects.nonNull(isFormLinkSearchChild) && isFormLinkSearchChild) {
            this.getView().setVisible(Boolean.FALSE, "filtercontainerap", "submit", "audit", "baritemap", "baritemap3");
            SplitContainer splitContainer = this.getControl("splitcontainerap");
            splitContainer.hidePanel(SplitDirection.left,true);
        }
        Boolean isVisible = (Boolean) this.getView().getFormShowParameter().getCustomParam("okBtnVisible");
        // Only an explicit FALSE hides the OK button; a missing parameter (null) leaves it
        // visible.
        if(Objects.equals(Boolean.FALSE,isVisible)){
            this.getView().setVisible(false,"btnok");
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args){
        super.filterContainerSearchClick(args);
    }

    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        // After a search, the filter container's client filters are stored through setBodySystem
        // and the tree is rebuilt from its root. If there is no tree list view, it returns early
        // and the cache is left unchanged.
        super.filterContainerAfterSearchClick(args);
        logger.info("begin in filterContainerAfterSearchClick ...");
        if (this.getTreeListView() == null) {
            logger.info("this.getTreeListView()==null return filterContainerAfterSearchClick");
            return;
        }
        logger.info("setBodySystem ...");
        FilterContainer tFilterContainer = this.getControl("filtercontainerap");
        // setBodySystem may append a bodysys.id filter to this list, so the container's own filter
        // list is changed as well.
        List<QFilter> tQFilters = tFilterContainer.getContext().getClientQueryFilterParameter().getQFilters();
        setBodySystem(tQFilters);
        logger.info("forceRefreshTree ...");
        forceRefreshTree();

        logger.info("end in filterContainerAfterSearchClick ...");
    }

    /**
     * Mutates the given list. If a "bodysys.id" filter is present, its value is cached as
     * "bodysystem". Otherwise a filter limiting bodysys.id to the ids from
     * ModelHelper.getModelQFilterByOrgAuth is appended and the cached id is removed, so
     * loadTreeNodeList falls back to body system 0.
     */
    private void setBodySystem(List<QFilter> tQFilters) {
        List<String> qFilterStrList = new ArrayList<>(tQFilters.size());
        QFilter qFilterByKey = FpmHelper.getQFilterByKey(tQFilters, "bodysys.id");
        if (qFilterByKey != null) {
            getPageCache().put("bodysystem",qFilterByKey.getValue().toString());
        } else {
            // Casts the filter value to a list of ids, so that helper's filter is expected to hold
            // a list of model ids.
            List<Long> modelId = (List<Long>) ModelHelper.getModelQFilterByOrgAuth().getValue();
            tQFilters.add(new QFilter("bodysys.id","in",modelId));
            getPageCache().remove("bodysystem");
        }

        // Every filter, including one appended just above, is serialized so that loadTreeNodeList
        // can rebuild it with QFilter.fromSerializedString in a later request.
        for (QFilter tQFilter : tQFilters) {
            qFilterStrList.add(tQFilter.toSerializedString());
        }
        if(qFilterStrList.size()!=0) {
            getPageCache().put("qFilters", JSON.toJSONString(qFilterStrList));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // changedeclaretime asks for strict validation, refresh sets isRefresh before the
        // operation runs, and exportexcel is checked here and cancelled with an error notification
        // if a check fails.
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (Objects.equals(operateKey, "changedeclaretime")) {
            FormOperate operate = (FormOperate) args.getSource();
            operate.getOption().setVariableValue("strictvalidation", String.valueOf(true));

        } else if(Objects.equals(operateKey, "refresh")){
            isRefresh = true;
        }else if ("exportexcel".equals(operateKey)) {
            String errMsg = null;
            // Going over 300 selected rows only records the message; the period check below still
            // runs and can replace it, so when both checks fail only the period message is shown.
            if (args.getListSelectedData().size() > 300) {
                errMsg = ResManager.loadKDString("当前仅支持小于 300 条的编制数据进行导出。", "ReportTreeList_0", "tmc-fpm-formplugin", new Object[0]);
            }
            // If nothing is selected, this shows a tip and returns an empty list, so no reports
            // are loaded and no periods are found.
            List<Long> selectedIdList = getSelectedIdList();
            DynamicObject[] reports = TmcDataServiceHelper.load(selectedIdList.toArray(new Object[0]), EntityMetadataCache.getDataEntityType("fpm_report"));
            // Reports without a period map to 0L, so that counts as a distinct period. Example:
            // reports with periods 101, 101 and none give the set {101, 0}, which has size 2, so
            // the export is cancelled.
            Set<Long> periodIds = Arrays.stream(reports).filter(Objects::nonNull).map(report -> Optional.ofNullable(report.getDynamicObject("reportperiod"))
                    .map(period -> period.getLong("id")).orElseGet(() -> 0L)).collect(Collectors.toSet());
            if(periodIds.size() > 1){
                errMsg = ResManager.loadKDString("批量引出数据失败，仅支持批量引出同一个编报期间的资金计划编制表，请再次确认需要引出的资金计划表范围", "ReportTreeList_2", "tmc-fpm-formplugin");
            }
            if (EmptyUtil.isNoEmpty(errMsg)) {
                args.setCancel(true);
                this.getView().showErrorNotification(errMsg);
            }
        }
    }

    /**
     * Clearing the root's children discards the cached nodes. Querying the root's children again
     * makes loadTreeNodeList run for the ROOT level. The root is then made the current node.
     */
    private void forceRefreshTree() {
        getTreeModel().getRoot().setChildren(null);
        getTreeListView().getTreeView().queryTreeNodeChildren("", getTreeModel().getRoot().getId());
        getTreeModel().setCurrentNodeId(getTreeModel().getRoot().getId());
    }

    /**
     * Set to true by the refresh operation in both the before and after hooks. While it is true,
     * setFilter drops one period or template filter.
     */
    boolean isRefresh = false;
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String operateKey = event.getOperateKey();
        if (Objects.equals(operateKey, "refresh")) {
            isRefresh = true;
            // The tree is rebuilt from the cached filters before the list view refreshes.
            this.forceRefreshTree();
            this.getTreeListView().refresh();
        } else if (Objects.equals(operateKey, "changedeclaretime")
                && event.getOperationResult().isSuccess()) {
            this.changeDeclareTime();
        } else if ("exportexcel".equals(operateKey) && event.getOperationResult().isSuccess()) {
            List<Long> selectedIdList = getSelectedIdList();
            IFormView view = getView();
            try {
                // The selected ids are passed as a set, so duplicate ids collapse. item1 of the
                // result is the success flag; item2 is given to view.download on success and shown
                // as an error otherwise.
                AbsReportFormsExportExcel exportExcel = new ReportPlanFormsExportImpl(new HashSet<>(selectedIdList));
                Tuple<Boolean, String> exportResult = exportExcel.export();
                if (exportResult.item1) {
                    view.download(exportResult.item2);
                } else {
                    view.showErrorNotification(exportResult.item2);
                }
            } catch (Exception e) {
                // The exception is logged and then rethrown, so the failure still reaches the
                // framework.
                logger.error(e.getMessage(), e);
                throw e;
            }
        }
    }


    /**
     * @desc 报表申报时间变更
     */
    private void changeDeclareTime() {

        // The primary keys of the selected rows go to the fpm_modifydeclaretime modal in edit
        // status under the same app. The callback action id must match the string checked in
        // closedCallBack exactly.
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        Object[] primaryKeys = selectedRows.getBillListSelectedRowCollection().getPrimaryKeyValues();

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setAppId(getView().getFormShowParameter().getAppId());
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("fpm_modifydeclaretime");
        showParameter.setCustomParam("modify_declare_time", primaryKeys);
        showParameter.setCloseCallBack(new CloseCallBack(this, "closecallback_decalre_time"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if (actionId.equals("closecallback_decalre_time")) {
            Object returnData = event.getReturnData();
            // Only the exact return value "success" triggers the refresh operation and the success
            // notification. Any other value, including null, does nothing. The invoked refresh
            // runs back through beforeDoOperation and afterDoOperation.
            if (Objects.equals(returnData, "success")) {
                this.getView().invokeOperation("refresh");
                this.getView().showSuccessNotification(ResManager.loadKDString("更新成功", "ReportTreeList_1", "tmc-fpm-formplugin", new Object[0]));
            }
        }
    }

    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        // Added on every call, so the list only ever shows reports whose reportplantype is
        // reportplan.
        qFilters.add(new QFilter("reportplantype", "=", "reportplan"));
        // After a refresh, only the first filter whose property starts with reportperiod or
        // template is removed, and the name and startdate filters are skipped. Example: from
        // [reportperiod.id in (...), template.id = 5], only the reportperiod.id filter is removed.
        if (isRefresh) {
            String reportPeriodStartDateProp = "reportperiod.startdate";
            String reportPeriodNameProp = "reportperiod.name";
            String templateNameProp = "template.name";
            Optional<QFilter> first = qFilters.stream().filter(item -> !item.getProperty().equals(reportPeriodNameProp))
                    .filter(item -> !item.getProperty().equals(templateNameProp))
                    .filter(item -> !item.getProperty().equals(reportPeriodStartDateProp))
                    .filter(item -> item.getProperty().startsWith("reportperiod") || item.getProperty().startsWith("template"))
                    .findFirst();
            if(first.isPresent()){
                QFilter qFilter = first.get();
                qFilters.remove(qFilter);
            }
        }
        // Stores the list's filters, including the reportplantype filter, for the tree. It may
        // also append a bodysys.id filter to this event's list.
        setBodySystem(qFilters);

        ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        Boolean isFormLinkSearchChild = (Boolean) formShowParameter.getCustomParam("param_from_link_search_child");
        if (Objects.nonNull(isFormLinkSearchChild) && isFormLinkSearchChild) {
            Object source = e.getSource();
            // Filters from the bill list's filter, client-query and query parameters are gathered,
            // and the filters passed in when the list was opened are taken back out of that set.
            // What remains is removed from the event. Matching uses QFilter equality, and filters
            // found in none of those sets stay.
            if(source instanceof BillList){
                // 客户端列表筛选条件
                BillList billList = (BillList) source;
                List<QFilter> needRemoveList = new ArrayList<>();
                FilterParameter filterParameter = billList.getFilterParameter();
                if (CollectionUtils.isNotEmpty(filterParameter.getQFilters())) {
                    needRemoveList.addAll(filterParameter.getQFilters());
                }
                FilterParameter clientQueryFilterParameter = billList.getClientQueryFilterParameter();
                if (CollectionUtils.isNotEmpty(clientQueryFilterParameter.getQFilters())) {
                    needRemoveList.addAll(clientQueryFilterParameter.getQFilters());
                }
                FilterParameter queryFilterParameter = billList.getQueryFilterParameter();
                if (CollectionUtils.isNotEmpty(queryFilterParameter.getQFilters())) {
                    needRemoveList.addAll(queryFilterParameter.getQFilters());
                }
                // 保留打开列表时传入的过滤条件
                ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
                if (CollectionUtils.isNotEmpty(listFilterParameter.getQFilters())) {
                    needRemoveList.removeAll(listFilterParameter.getQFilters());
                }
                e.getQFilters().removeAll(needRemoveList);
            }else{
                // Keeps only filters whose property appears among the opening filters. Matching is
                // by property name only, so a different value on the same property survives. This
                // applies to the filters added above as well, so the reportplantype and bodysys.id
                // filters stay only if those properties were passed in.
                ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
                Set<String> collect = listFilterParameter.getQFilters().stream().map(QFilter::getProperty).collect(Collectors.toSet());
                qFilters.removeIf(next -> !collect.contains(next.getProperty()));
            }
        }


    }


    /* ---------- start [0]基类功能实现 ---------*/

    @Override
    protected List<TmcTreeNodeTypeProp> getTreeNodeTypeList() {
        // Ordered from root to leaf; each type's parent is the one listed before it.
        return Arrays.asList(NODE_TYPE, NODE_PERIOD_ORG,NODE_TEMPLATE);
    }

    /**
     * Rebuilds the cached filters, drops the period-name and template-name filters, and adds a
     * base filter on the cached body-system id. It then queries fpm_report differently for each
     * level of currNode. Node reference values are read back as strings and parsed with
     * Long.valueOf.
     */
    @Override
    protected List<TmcTreeNodeRefProp> loadTreeNodeList(TmcTreeNodeProp currNode) {

        String bodySys = getPageCache().get("bodysystem");
        String pageType = getPageCache().get(CACHE_KEY_PAGETYPE);
        // Stays 0 when no body system is cached, for example after a search without a bodysys.id
        // filter.
        long bodySysId = 0;
        if (!StringUtils.isEmpty(bodySys)) {
            bodySysId = Long.parseLong(bodySys);
        }

        List<TmcTreeNodeRefProp> modelList = new ArrayList<>();
        QFilter baseQFilter = new QFilter("bodysys.id", "=", bodySysId);
        //过滤和搜索匹配的报表
        String qFiltersStr = getPageCache().get("qFilters");
        List<String> qFilterStrList = JSONArray.parseArray(qFiltersStr, String.class);
        List<QFilter> qFilters = new ArrayList<>(16);
        // When there is no parsed list, the tree is filtered only by the base filter added below.
        if (qFilterStrList != null) {
            for (String qFilterStr : qFilterStrList) {
                QFilter qFilter = QFilter.fromSerializedString(qFilterStr);
                qFilters.add(qFilter);
            }
        }
        String reportPeriodNameProp = "reportperiod.name";
        String templateNameProp = "template.name";
        qFilters.removeIf(item -> item.getProperty().equals(reportPeriodNameProp) || item.getProperty().equals(templateNameProp));
        //报表编制界面,只显示有权限的数据
        if ("write".equals(pageType)) {
            List<Long> orgIdList = listAuthedReportOrgId(bodySysId);
            baseQFilter.and(new QFilter("reportorg", "in", orgIdList));
        }

        qFilters.add(baseQFilter);

        TmcTreeNodeTypeProp nodeType = currNode.getNodeType();
        if (TmcTreeNodeTypeProp.ROOT.equals(nodeType)) {
            DynamicObject[] reports = BusinessDataServiceHelper.load("fpm_report",String.join(",","id","reportperiod","reportorg"),qFilters.toArray(new QFilter[0]));

            // Reports without a period are skipped. Their period ids are then used to look up each
            // period member's reporttype.
            Object[] reportPeriodIds = Arrays.stream(reports).filter(r->Objects.nonNull(r.getDynamicObject("reportperiod"))).map(r -> r.getDynamicObject("reportperiod").getPkValue()).toArray();
            DynamicObject[] periodMembers = BusinessDataServiceHelper.load("fpm_member","reporttype",new QFilter("id","in",reportPeriodIds).toArray());
            // Report types are de-duplicated with DynamicObject equality. Each one becomes a
            // top-level node whose reference is the report type's primary key.
            DynamicObject[] reportTypes = Arrays.stream(periodMembers).map(p -> p.getDynamicObject("reporttype")).filter(Objects::nonNull).distinct().toArray(DynamicObject[]::new);

            for (DynamicObject orgReportType : reportTypes) {
                TmcTreeNodeRefProp tmcTreeNodeRefProp = new TmcTreeNodeRefProp();
                tmcTreeNodeRefProp.setNodeName(orgReportType.getString("name"));
                tmcTreeNodeRefProp.setNodeType(NODE_TYPE);
                tmcTreeNodeRefProp.setRefEntityPkValue(orgReportType.getPkValue());
                modelList.add(tmcTreeNodeRefProp);
            }

        } else if (NODE_TYPE.equals(nodeType)) {
            // Called with the node's own type, this returns the current node's reference, which is
            // the report type id stored as a string.
            String reportTypeId = (String) currNode.getParentRefEntityPkValue(nodeType);
            qFilters.add(new QFilter("reportperiod.reporttype", "=", Long.valueOf(reportTypeId)));
            DynamicObject[] reports = BusinessDataServiceHelper.load("fpm_report","reportperiod.name, reportorg.name",qFilters.toArray(new QFilter[0]));
            // One report is kept for each period-and-organization pair, keyed by the concatenated
            // ids. Example: two reports with period 101 and organization 7 but different templates
            // give the key "1017" once, so they produce one node. The nodes are then sorted by
            // period number.
            List<DynamicObject> reportLst = Arrays.stream(reports).filter(Objects::nonNull)
                    .filter(distinctByKey(o -> String.format("%s%s", o.getString("reportperiod.id"), o.getString("reportorg.id"))))
                    .sorted((a, b) -> {
                        String numberA = a.getDynamicObject("reportperiod").getString("number");
                        String numberB = b.getDynamicObject("reportperiod").getString("number");
                        return numberA.compareTo(numberB);
                    })
                    .collect(Collectors.toList());

            for (DynamicObject report : reportLst) {
                TmcTreeNodeRefProp tmcTreeNodeRefProp = new TmcTreeNodeRefProp();
                tmcTreeNodeRefProp.setNodeName(String.format("%s-%s", report.getString("reportperiod.name"), report.getString("reportorg.name")));
                tmcTreeNodeRefProp.setNodeType(NODE_PERIOD_ORG);
                // The node's reference is the primary key of the report kept for the pair, not a
                // period or organization id. The levels below reload that report to recover the
                // pair.
                tmcTreeNodeRefProp.setRefEntityPkValue(report.getPkValue());
                modelList.add(tmcTreeNodeRefProp);
            }
        } else if (NODE_PERIOD_ORG.equals(nodeType)) {
            String reportTypeId = (String) currNode.getParentRefEntityPkValue(nodeType);
            // The name says report type, but at this level the reference is the representative
            // report's primary key. If that report no longer exists, no template nodes are
            // returned.
            DynamicObject report = BusinessDataServiceHelper.loadSingle(Long.valueOf(reportTypeId), "fpm_report");
            if (Objects.nonNull(report)) {
                Long reportPeriodId = (Long) report.getDynamicObject("reportperiod").getPkValue();
                Long reportOrgId = (Long) report.getDynamicObject("reportorg").getPkValue();

                qFilters.add(new QFilter("reportperiod", "=", reportPeriodId).and("reportorg", "=", reportOrgId));
                DynamicObject[] reports = BusinessDataServiceHelper.load("fpm_report","template",qFilters.toArray(new QFilter[0]));
                // Each report for the pair that has a template becomes a leaf. Templates are not
                // de-duplicated, so two reports sharing a template give two leaves.
                List<DynamicObject> templates = Arrays.stream(reports).map(r -> r.getDynamicObject("template")).filter(Objects::nonNull).collect(Collectors.toList());

                for (DynamicObject template : templates) {
                    TmcTreeNodeRefProp tmcTreeNodeRefProp = new TmcTreeNodeRefProp();
                    tmcTreeNodeRefProp.setNodeName(template.getString("name"));
                    tmcTreeNodeRefProp.setNodeType(NODE_TEMPLATE);
                    tmcTreeNodeRefProp.setRefEntityPkValue(template.getPkValue());
                    modelList.add(tmcTreeNodeRefProp);
                }

            }


        }

        return modelList;
    }

    @Override
    protected QFilter getBillListFilter(TmcTreeNodeProp currNode) {
        // A node without a reference gets the always-true filter "1 = 1". A period-organization or
        // template node whose representative report cannot be loaded gets null.
        QFilter filter = null;
        Object refId = currNode.getRefEntityPkValue();
        if (refId == null) {
            filter = new QFilter("1", "=", 1);
        } else {
            TmcTreeNodeTypeProp nodeType = currNode.getNodeType();
            if (NODE_TYPE.equals(nodeType)) {
                filter = new QFilter("reportperiod.reporttype", "=", Long.valueOf((String) refId));
            } else if(NODE_PERIOD_ORG.equals(nodeType)) {
                // The representative report behind the node is reloaded to turn its reference back
                // into the period and organization to filter on.
                DynamicObject parent = BusinessDataServiceHelper.loadSingle(Long.valueOf((String) refId), "fpm_report",String.join(",","reportperiod","reportorg"));
              if(Objects.nonNull(parent)){
                  QFilter reportPeriodFilter = new QFilter("reportperiod", "=", parent.getDynamicObject("reportperiod").getPkValue());
                  QFilter reportOrgFilter = new QFilter("reportorg","=",parent.getDynamicObject("reportorg").getPkValue());
                  filter = reportPeriodFilter.and(reportOrgFilter);
              }
            }else if(NODE_TEMPLATE.equals(nodeType)){
                // For a template leaf, period and organization come from the report referenced by
                // its period-organization ancestor, combined with the template id.
                String parentPkValue = (String) currNode.getParentRefEntityPkValue(NODE_PERIOD_ORG);
                DynamicObject parent = BusinessDataServiceHelper.loadSingle(Long.valueOf(parentPkValue), "fpm_report",String.join(",","reportorg","reportperiod"));
                if(Objects.nonNull(parent)){
                    QFilter reportPeriodFilter = new QFilter("reportperiod", "=", parent.getDynamicObject("reportperiod").getPkValue());
                    QFilter reportOrgFilter = new QFilter("reportorg","=",parent.getDynamicObject("reportorg").getPkValue());
                    filter = new QFilter("template","=",Long.valueOf((String) refId)).and(reportPeriodFilter).and(reportOrgFilter);
                }
            }
        }
        logger.info(String.format("过滤条件，%s",JSON.toJSONString(filter)));
        return filter;
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs event) {
        // Opens the clicked report in fpm_reportplan in edit status in a new main tab, passing
        // report_id and the cached page type, with the bill number as caption. The event is
        // cancelled on both paths so the default hyperlink action does not run.
        super.billListHyperLinkClick(event);
        BillList billList = this.getControl("billlistap");
        ListSelectedRow selectRow = billList.getCurrentSelectedRowInfo();
        Long reportId = (Long)selectRow.getPrimaryKeyValue();

        FormShowParameter showParameter = new FormShowParameter();
        String appId = this.getView().getFormShowParameter().getAppId();
        showParameter.setAppId(appId);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("fpm_reportplan");
        showParameter.setCustomParam("report_id", reportId);
        showParameter.setCustomParam(CACHE_KEY_PAGETYPE, getPageCache().get(CACHE_KEY_PAGETYPE));
        Boolean fromLinkSearchChild = (Boolean)this.getView().getFormShowParameter().getCustomParam("param_from_link_search_child");
        // In link-search-child mode, the full report is loaded and opened through
        // LinkSearchSubFormHelper with an edit OperationStatus instead of the tab built above.
        if (Objects.nonNull(fromLinkSearchChild) && fromLinkSearchChild) {
            DynamicObject childReportDy = BusinessDataServiceHelper.loadSingle(reportId, "fpm_report");
            Map<String, Object> customParams = new HashMap<>();
            customParams.put("OperationStatus", OperationStatus.EDIT.name());
            LinkSearchSubFormHelper.showForm(this.getView(),childReportDy,"fpm_reportplan", customParams);
            event.setCancel(true);
            return;
        }
        showParameter.setCaption(selectRow.getBillNo());
        this.getView().showForm(showParameter);
        event.setCancel(true);
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        // Only logs the tree-list filters built by the base class.
        super.buildTreeListFilter(e);
        List<QFilter> filters = e.getFilters();
        logger.info(String.format("过滤条件，%s", JSON.toJSONString(filters)));
    }


    /**
     * Returns a stateful predicate backed by its own map, so each call starts fresh. putIfAbsent
     * returns null only the first time a key is seen, so only the first element per key passes.
     * Elements whose key is null are rejected.
     */
    private <T> Predicate<T> distinctByKey(Function<? super T, Object> key) {
        Map<Object, Boolean> map = new ConcurrentHashMap<>();
        return t -> {
            Object mapKey = key.apply(t);
            if (null == mapKey) {
                return false;
            }
            return map.putIfAbsent(mapKey, Boolean.TRUE) == null;
        };
    }

    /* ---------- end [0]基类功能实现 ---------*/
    protected List<Long> getSelectedIdList() {
        // Reads the primary keys of the rows selected in billlistap. An empty selection shows a
        // tip and returns an empty list.
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        List<Long> idList = new ArrayList<>(selectedRows.size());
        if (selectedRows.size() <= 0) {
            // 请选择要执行的数据!
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据!", "ReportTreeList_3", "tmc-fbp-formplugin", new Object[0]));
        } else {
            Iterator rowIterator = selectedRows.iterator();
            while (rowIterator.hasNext()) {
                ListSelectedRow listSelectedRowValue = (ListSelectedRow) rowIterator.next();
                idList.add((Long) listSelectedRowValue.getPrimaryKeyValue());
            }
        }

        //适配单元测试,从页面缓存读取选中的id
        String property = System.getProperty("unit_test");
        // Only when the system property unit_test equals "tmc" and the page cache has "ids" is the
        // selection replaced by the JSON list stored there.
        if (EmptyUtil.isNoEmpty(property) && "tmc".equals(property)) {
            if (this.getPageCache().getAll().containsKey("ids")) {
                idList = SerializationUtils.fromJsonString(this.getPageCache().get("ids"), List.class);
            }
        }
        return idList;
    }

    private void showExportProgress(List<Long> selectedIdList) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fpm_exportprogress");
        showParameter.setAppId("fpm");
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> params = new HashMap<>(4);
        params.put("ids", FpmSerializeUtil.serialize(selectedIdList));
        showParameter.setCustomParams(params);
        this.getView().showForm(showParameter);
    }

    /**
     * 当前用户有权限的编制组织对应的组织维度成员id
     */
    private List<Long> listAuthedReportOrgId(Long bodySysId){
        // 根据体系找到组织维度
        List<Long> orgIdList = new ArrayList<>(0);
        // Finds the body system's organization dimension and loads all of its members. It keeps
        // the members whose sourceid is among the organizations the user is authorized for on
        // fpm_report in this app. Member ids are returned, not organization ids. Example: members
        // (11, source 500) and (12, source 600) with authorized {500} give [11]. The list is empty
        // when the dimension or its members are missing.
        QFilter qFilter = new QFilter("bodysystem", "=", bodySysId).and("basedata","=", DimensionType.ORG.getNumber());
        DynamicObject orgDimDy = QueryServiceHelper.queryOne("fpm_dimension","id",qFilter.toArray());
        // 查询这个维度下全量成员
        if(Objects.nonNull(orgDimDy)){
            DynamicObjectCollection orgMemberColl = QueryServiceHelper.query("fpm_member", String.join(",","id","sourceid"),
                    new QFilter("bodysystem","=",bodySysId).and("dimension","=",orgDimDy.getLong("id")).toArray());
            if(EmptyUtil.isNoEmpty(orgMemberColl)){
                List<Long> orgIds = ModelHelper.getAuthorizedOrgAndViewType(RequestContext.get().getCurrUserId(),this.getView().getFormShowParameter().getAppId(),
                        "fpm_report", "47150e89000000ac");
                Set<Long> orgIdSet = new HashSet<>(orgIds);
                orgIdList = orgMemberColl.stream().filter(item->{
                    Long sourceId = item.getLong("sourceid");
                    return orgIdSet.contains(sourceId);
                }).map(item -> item.getLong("id")).collect(Collectors.toList());
            }
        }
        return orgIdList;
    }


}
