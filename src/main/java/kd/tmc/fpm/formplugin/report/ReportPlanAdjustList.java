/*
 * Runs the plan adjustment list: it limits rows to report orgs the user may see and to rows with
 * no custom page link, and builds the body system and report org filter choices. The current body
 * system is kept in currModelId and in the page cache key "currModelId", so the report org combo
 * and F7 follow it. Submitting takes two steps: a confirmation, then rule checks through the
 * verify controller, then "submit". Audit first checks adjusted available amounts, and after a Yes
 * it runs audit again with a page cache flag so the check is skipped once. "upsearch" opens the
 * main report of the focused row.
 */
package kd.tmc.fpm.formplugin.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListCache;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.ReportDataSourceType;
import kd.tmc.fpm.business.helper.ReportChangeCheckHelper;
import kd.tmc.fpm.business.mvc.controller.IReportVerifyController;
import kd.tmc.fpm.business.mvc.controller.impl.ReportVerifyControllerImpl;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckDTO;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.formplugin.helper.LinkSearchSubFormHelper;
import kd.tmc.fpm.formplugin.helper.ReportShowHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 计划调整单list
 */
public class ReportPlanAdjustList extends AbstractListPlugin implements IReportVerifyView{

    private final static Log logger = LogFactory.getLog(ReportPlanAdjustList.class);
    /**
     * Saved by filterContainerInit so filterContainerSearchClick can rerun initFilterItem with the
     * same container event.
     */
    private FilterContainerInitArgs initArgs;
    /**
     * Created on first use by getReportVerifyController, so read it through that getter, not
     * directly.
     */
    private IReportVerifyController verifyController; // 报表校验控制器

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // A null operation result or a failed operation skips the follow-up action.
        if (afterDoOperationEventArgs.getOperationResult() != null
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            switch (operateKey) {
                case "upsearch": // 向上追溯
                    trackUp();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 追溯当前选中行对应的主报表
     */
    private void trackUp() {
        // Reads the focused row's primary key, fetches that adjust record's mainreportid, and
        // opens that report through ReportShowHelper with the flag false.
        BillList billList = (BillList)getControl("billlistap");
        ListSelectedRow selectRow = billList.getCurrentSelectedRowInfo();
        Long recordId = (Long) selectRow.getPrimaryKeyValue();
        DynamicObject dbData = QueryServiceHelper.queryOne("fpm_reportplan_adjust", "mainreportid", new QFilter[]{
                new QFilter("id", "=", recordId)
        });
        ReportShowHelper.showReportPlanView(getView(), dbData.get("mainreportid"), false);
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 隐藏过滤容器及删除、提交等按钮
        LinkSearchSubFormHelper.hideControl(this.getView(), "filtercontainerap", "tbldel", "submit", "tblcheck");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        qFilters.add(new QFilter("reportorg", "in",
                ModelHelper.listReportOrgIdByAuthOrg(this.getView().getFormShowParameter().getAppId())));
        // When the page cache flag tipFlag is "true", the condition 1 != 1 is added, and no row
        // can match it, so the list shows nothing.
        if (getPageCache().get("tipFlag") != null && "true".equals(this.getPageCache().get("tipFlag"))) {
            qFilters.add(new QFilter("1", "!=", 1));
        }
        // 仅保留未关联个性化页面的数据
        QFilter qFilter = new QFilter(String.join(".", "adjust_entryentity", "adjust_custompage1"), "is null", null)
                .or(new QFilter(String.join(".", "adjust_entryentity", "adjust_custompage1"), "=", 0L)
                        .and(new QFilter(String.join(".", "adjust_entryentity", "adjust_custompage2"), "=", 0L)));
        // The condition is: custompage1 is null, or custompage1 and custompage2 are both 0. A row
        // with custompage1 = 0 and custompage2 = 5 is therefore dropped.
        qFilters.add(qFilter);
        ListShowParameter formShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        LinkSearchSubFormHelper.removeListFilterContainerFilters(formShowParameter, e);
    }

    /**
     * Holds the selected body system id, either as the loaded id value or as a String from the
     * search click or the page cache, so it is always read through toString().
     */
    Object currModelId = null;

    /**
     * Filter items are built once per filter mode. With the same mode again, "init" is already set
     * and nothing is rebuilt. With a new mode, "init" is removed first, so initFilterItem runs
     * again.
     */
    public void filterContainerInit(FilterContainerInitArgs args) {
        this.initArgs = args;
        String filterMode = this.getFilterMode();
        if (!Objects.equals((this.getPageCache().get("filterMode")), filterMode)) {
            this.getPageCache().remove("init");
        }
        this.getPageCache().put("filterMode", filterMode);
        if (null == this.getPageCache().get("init")) {
            this.getPageCache().put("init", "true");
            this.initFilterItem(args);
        }
    }

    protected String getFilterMode() {
        ListCache listCache = new ListCache(this.getPageCache());
        // -1 stands in when the list cache holds no filter mode.
        Integer filterMode = (Integer) listCache.getFilterMode().orElse(-1);
        return String.valueOf(filterMode);
    }

    /**
     * Finds enabled org-dimension fpm_member rows whose sourceid is an org the user is authorized
     * for. Their member ids feed the report org combo and their bodysystem ids feed the body
     * system combo.
     */
    private void initFilterItem(FilterContainerInitArgs args) {
        String appId = this.getView().getFormShowParameter().getAppId();
        List<Long> orgIds = ModelHelper.getAuthorizedOrgAndViewType(RequestContext.get().getCurrUserId(), appId,
                "fpm_reportplan_adjust", "47150e89000000ac");
        QFilter qFilter = new QFilter("sourceid", "in", orgIds);
        qFilter.and("bodysystem.enable", "=", "1");
        qFilter.and("dimtype", "=", DimsionEnums.ORG.getNumber());
        DynamicObjectCollection orgMemberColl = QueryServiceHelper.query("fpm_member", "id,bodysystem",
                new QFilter[] { qFilter });
        List<Object> orgIdList = (List) orgMemberColl.stream().map(item -> item.getLong("id")).distinct()
                .collect(Collectors.toList());
        Iterator columnIterator = args.getFilterContainerInitEvent().getCommonFilterColumns().iterator();
        while (columnIterator.hasNext()) {
            FilterColumn filterColumn = (FilterColumn) columnIterator.next();
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            if (fieldName.startsWith("bodysys")) {
                List<Object> bodySystemIdList = (List) orgMemberColl.stream()
                        .map(item -> item.getLong("bodysystem")).distinct().collect(Collectors.toList());
                DynamicObject[] authModelData = TmcDataServiceHelper.load(bodySystemIdList.toArray(),
                        MetadataServiceHelper.getDataEntityType("fpm_bodysysmanage"));
                // Models are sorted by number. With no current id, the first one becomes the
                // default, so for numbers "B02" and "A01" the id of "A01" is chosen.
                if (authModelData.length > 0) {
                    authModelData = Arrays.stream(authModelData)
                            .sorted(Comparator.comparing(model -> model.getString("number")))
                            .toArray(DynamicObject[]::new);
                    if (this.currModelId == null || StringUtils.isEmpty(currModelId.toString())) {
                        this.currModelId = authModelData[0].get("id");
                    }
                    // Caching the id here lets filterContainerBeforeF7Select read it later.
                    this.getPageCache().put("currModelId", currModelId.toString());
                    // In the "f7" view type the method returns at this point. It sets no default
                    // and no combo items, and it leaves the remaining columns untouched.
                    if (Objects.equals(this.getView().getFormShowParameter().getCustomParam("viewtype"), "f7")) {
                        return;
                    }
                    commonFilterColumn.setDefaultValue(this.currModelId.toString());
                }
                // If no body system was found, this sets an empty combo list.
                commonFilterColumn.setComboItems(this.initModelItemsList(authModelData));
            }
            if (fieldName.startsWith("reportorg")) {
                commonFilterColumn.setDefaultValue("");
                List<QFilter> qFilterList = new ArrayList(2);
                qFilterList.add(new QFilter("enable", "=", "1"));
                qFilterList.add(new QFilter("id", "in", orgIdList));
                // With a body system chosen, the report org choices are the authorized members of
                // that body system. The continue goes on to the remaining columns.
                if (this.currModelId != null && !StringUtils.isEmpty(currModelId.toString())) {
                    qFilterList.add(new QFilter("bodysystem.id", "=", Long.valueOf(this.currModelId.toString())));
                    qFilterList.add(new QFilter("dimtype", "=", DimsionEnums.ORG.getNumber()));
                    commonFilterColumn.setComboItems(this.initMemberItemsList(qFilterList.toArray(new QFilter[0])));
                    continue;
                } else {
                    commonFilterColumn.setComboItems(new ArrayList());
                }
                // With no body system, the report org combo is emptied and the loop stops here.
                return;
            }
        }
    }
    /**
     * A custom filter on a model or body system field replaces currModelId and its cached copy.
     * The filter items are then rebuilt, so the report org choices follow the new body system.
     */
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        Map<String, List<Map<String, List<Object>>>> filterValue = args.getFilterValues();
        List<Map<String, List<Object>>> customFilterList = (List) filterValue.get("customfilter");
        if (customFilterList != null) {
            Iterator filterIterator = customFilterList.iterator();
            while (filterIterator.hasNext()) {
                Map<String, List<Object>> map = (Map) filterIterator.next();
                // An empty FieldName or Value list gives "". An empty value makes currModelId "",
                // and initFilterItem then falls back to the first model by number.
                String fieldName = map.get("FieldName").size() > 0
                        ? map.get("FieldName").get(0).toString()
                        : "";
                String value = map.get("Value").size() > 0 ? map.get("Value").get(0).toString() : "";
                if (fieldName.startsWith("model") || fieldName.startsWith("bodysys")
                        || fieldName.startsWith("bodysysmanage")) {
                    this.currModelId = value;
                    this.getPageCache().put("currModelId", this.currModelId.toString());
                }
            }
        }
        this.initFilterItem(this.initArgs);
    }

    /**
     * The lookup is recomputed on every F7 open, and currModelId is taken from the page cache as
     * last stored by initFilterItem or a search click.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String appId = this.getView().getFormShowParameter().getAppId();
        List<Long> orgIds = ModelHelper.getAuthorizedOrgAndViewType(RequestContext.get().getCurrUserId(), appId,
                "fpm_reportplan_adjust", "47150e89000000ac");
        QFilter qFilter = new QFilter("sourceid", "in", orgIds);
        qFilter.and("bodysystem.enable", "=", "1");
        qFilter.and("dimtype", "=", DimsionEnums.ORG.getNumber());
        DynamicObjectCollection orgMemberColl = QueryServiceHelper.query("fpm_member", "id,bodysystem", new QFilter[]{qFilter});
        List<Object> orgIdList = orgMemberColl.stream().map((item) -> {
            return item.getLong("id");
        }).distinct().collect(Collectors.toList());
        this.currModelId = this.getPageCache().get("currModelId");
        String fieldName = args.getFieldName();
        if (fieldName.startsWith("model") || fieldName.startsWith("bodysys") || fieldName.startsWith("bodysysmanage")) {
            List<Object> bodySystemIdList = orgMemberColl.stream().map((item) -> {
                return item.getLong("bodysystem");
            }).distinct().collect(Collectors.toList());
            // Body system F7s are limited to the body systems of the authorized org members, and
            // these filters are added to the existing ones.
            args.getQfilters().addAll(Collections.singleton(new QFilter("id", "in", bodySystemIdList)));
        }

        if (fieldName.startsWith("reportorg")) {
            List<QFilter> qFilterList = new ArrayList(2);
            qFilterList.add(new QFilter("id", "in", orgIdList));
            qFilterList.add(new QFilter("enable", "=", "1"));
            if (this.currModelId != null && !StringUtils.isEmpty(this.currModelId.toString())) {
                qFilterList.add(new QFilter("bodysystem", "=", Long.valueOf(this.currModelId.toString())));
            } else {
                // -1 is used as the body system id when none is cached.
                qFilterList.add(new QFilter("bodysystem", "=", -1));
            }

            qFilterList.add(new QFilter("dimtype", "=", DimsionEnums.ORG.getNumber()));
            // The existing F7 filters, including any added by the superclass, are replaced by the
            // report org filters.
            args.getQfilters().clear();
            args.getQfilters().addAll(qFilterList);
        }

    }

    /**
     * Each model becomes a combo item with its name as caption and its id as value. A null or
     * empty array gives an empty list.
     */
    private List<ComboItem> initModelItemsList(DynamicObject[] authModelData) {
        List<ComboItem> items = new ArrayList(10);
        if (authModelData != null && authModelData.length > 0) {
            DynamicObject[] models = authModelData;
            int modelCount = authModelData.length;
            for (int index = 0; index < modelCount; ++index) {
                DynamicObject model = models[index];
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(model.getString("name")));
                item.setValue(model.getString("id"));
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Same mapping for the fpm_member rows that match the given filters.
     */
    private List<ComboItem> initMemberItemsList(QFilter[] qFilterArr) {
        List<ComboItem> items = new ArrayList(10);
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_member", "id,name", qFilterArr);
        if (load != null && load.length > 0) {
            DynamicObject[] members = load;
            int memberCount = load.length;
            for (int index = 0; index < memberCount; ++index) {
                DynamicObject dim = members[index];
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(dim.getString("name")));
                item.setValue(dim.getString("id"));
                items.add(item);
            }
        }
        return items;
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String key = op.getOperateKey();
        switch (key) {
            // This operation is always cancelled. A Yes in confirmCallBack starts
            // "dataverifysubmit" instead.
            case "submitadjustplan":
                String  notifyMessage= ResManager.loadKDString("提交前请确认主附表中所需调整的资金计划科目均已调整，是否继续提交？",
                        "ReportPlanAdjustPlugin_1", "tmc-fpm-formplugin", new Object[0]);
                this.getView().showConfirm("",  notifyMessage, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("submit", this));
                args.setCancel(true);
                break;
            case "dataverifysubmit": // 数据校验并提交
                // 初始化需要解析的数据，并进行有效的数据过滤
                List<ReportRuleCheckDTO> dataVerifySubmitRuleFilter = this.initRuleCheckDTO().stream()
                        .filter(item -> this.getReportVerifyController().loadRule(item, args))
                        .collect(Collectors.toList());
                // One DTO is built per original report, and only the DTOs for which loadRule
                // returns true are checked. Checking stops at the first rule that cancels the
                // operation.
                if (!CollectionUtils.isEmpty(dataVerifySubmitRuleFilter)) {
                    for (ReportRuleCheckDTO checkDTO : dataVerifySubmitRuleFilter) {
                        this.getReportVerifyController().ruleCheck(checkDTO, args);
                        if (args.isCancel()) {
                            break;
                        }
                    }
                }
                // "submit" runs only when no rule check cancelled the operation.
                if (!args.isCancel()) {
                    // 触发提交操作
                    this.getView().invokeOperation("submit");
                }
                break;

            case "audit":
                // confirmCallBack sets "1" after a Yes. The flag is reset to "0" and audit runs
                // without a second amount check.
                String confirmAudit = this.getView().getPageCache().get("confirmAudit");
                if ("1".equals(confirmAudit)) {
                    this.getView().getPageCache().put("confirmAudit", "0");
                    break;
                }
                Object[] idS = getSelectedRows().getPrimaryKeyValues();
                DynamicObject[] ids = TmcDataServiceHelper.load(idS, MetadataServiceHelper.getDataEntityType("fpm_reportplan_adjust"));
                Pair<Boolean, String> checkResult = ReportChangeCheckHelper.checkAdjustedAvailableAmt(Arrays.asList(ids));
                // When the check fails, its text plus a continue prompt is shown and audit is
                // cancelled. A Yes then sets the flag and invokes audit again.
                if (!checkResult.getLeft()) {
                    String msg = ResManager.loadKDString("%s是否继续？",
                            "ReportPlanAdjustPlugin_2", "tmc-fpm-formplugin", checkResult.getRight());
                    this.getView().showConfirm("", msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("audit", this));
                    args.setCancel(true);
                }
                break;
        }

    }


    // 初始化需要进行解析校验的数据
    private List<ReportRuleCheckDTO> initRuleCheckDTO() {
        // Each selected adjust record yields one DTO per id in its comma-separated
        // originalreportids. For example, "101,102" gives two DTOs that share the record id, org
        // and period. An empty value yields none, and a piece that is not a plain number, such as
        // " 102", makes Long.valueOf throw NumberFormatException.
        List<ReportRuleCheckDTO> result = new ArrayList<>();
        // 根据选择的行加载调整单
        DynamicObject[] planChange = TmcDataServiceHelper.load(getSelectedRows().getPrimaryKeyValues(),
                MetadataServiceHelper.getDataEntityType("fpm_reportplan_adjust"));
        for(DynamicObject plan : planChange) {
            String originalReportIds = plan.getString("originalreportids");
            if(!StringUtils.isEmpty(originalReportIds)) {
                Object[] originalReportIdArr = Arrays.stream(originalReportIds.split(",")).map(Long::valueOf).toArray();
                for(Object reportId : originalReportIdArr) {
                    // 报表组织信息
                    DynamicObject reportOrg = plan.getDynamicObject("reportorg");
                    // 报表期间信息
                    DynamicObject reportPeriod = plan.getDynamicObject("reportperiod");
                    // 报表类型信息
                    DynamicObject reportType = reportPeriod.getDynamicObject("reporttype");
                    // 构建待校验的规则对象
                    ReportRuleCheckDTO checkDTO = new ReportRuleCheckDTO();
                    checkDTO.setReportId((Long) reportId);
                    checkDTO.setRecordId((Long) plan.getPkValue());
                    checkDTO.setOrgId((Long) reportOrg.getPkValue());
                    checkDTO.setOrgName(reportOrg.getString("name"));
                    checkDTO.setReportTypeId((Long) reportType.getPkValue());
                    checkDTO.setReportPeriodId((Long) reportPeriod.getPkValue());
                    checkDTO.setReportPeriodName(reportPeriod.getString("name"));
                    // Marks these DTOs as coming from a plan change, with batch commit set to
                    // true.
                    checkDTO.setDataSourceType(ReportDataSourceType.REPORT_PLAN_CHANGE);
                    checkDTO.setBatchCommit(true);
                    // 添加待执行规则信息
                    result.add(checkDTO);
                }
            }
        }
        return result;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        // Links the two confirmations: Yes on "submit" starts rule checking, and Yes on "audit"
        // sets the skip flag and runs audit again. No does nothing.
        if (Objects.equals(callBackId, "submit") && MessageBoxResult.Yes.equals(result)) {
            // 数据校验通过后提交
            this.getView().invokeOperation("dataverifysubmit");
        }
        if (Objects.equals(callBackId, "audit") && MessageBoxResult.Yes.equals(result)) {
            this.getView().getPageCache().put("confirmAudit", "1");
            this.getView().invokeOperation("audit");
        }
    }

    @Override
    public void showSuccessMessage(String message) {

    }

    @Override
    public void showErrMessage(List<String> list) {

    }

    /**
     * The verify controller calls this to show the rule check result in a modal
     * fpm_reportrulechecknotify form, passing the given entries as custom parameters.
     */
    @Override
    public void showVerifyResultDialog(Map<String, String> customShowParameter) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("fpm_reportrulechecknotify"); // 报表校验提示
        parameter.getCustomParams().putAll(customShowParameter);
        this.getView().showForm(parameter);
    }

    /**
     * One controller per plugin instance, built with this plugin as its view.
     */
    protected IReportVerifyController getReportVerifyController() {
        if (null == verifyController) {
            verifyController = new ReportVerifyControllerImpl(this);
        }
        return verifyController;
    }
}
