/*
 * Lists fund-plan templates of planning and summary use, opens their base-info, design and view
 * pages, and assigns reporting organisations to one template at a time. Assignment runs from the
 * assignop operation to a member-tree picker, whose close callback passes the chosen ids to
 * doAssign; doAssign runs validateAssignOrgs and only then rewrites and saves the template's user
 * collection. validateAssignOrgs runs report-type, summary-node, disabled-member, existing-report,
 * summary-range, upstream/downstream and uniqueness checks in turn, returning a (passed, message)
 * pair at the first failure. The model picked in the list filter is shared with later pages
 * through the page cache key modelId, which setFilter writes or removes.
 */
package kd.tmc.fpm.formplugin.template;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateBaseInfo;
import kd.tmc.fpm.business.domain.service.impl.TemplateService;
import kd.tmc.fpm.business.helper.SumPlanRelationHelper;
import kd.tmc.fpm.business.mvc.converter.TemplatePOConverter;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.service.dto.TemplateParamDTO;
import kd.tmc.fpm.common.bean.TreeDataSelectedPluginParam;
import kd.tmc.fpm.common.enums.DimensionMemberScopeEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.OrgControlEnum;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;
import kd.tmc.fpm.common.enums.RowColType;
import kd.tmc.fpm.common.enums.TemplateTypeEnum;
import kd.tmc.fpm.common.enums.TemplateUsesEnum;
import kd.tmc.fpm.common.enums.TreeDataSelectedType;
import kd.tmc.fpm.common.helper.FpmHelper;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.common.result.TreeDataSelectedReturnData;
import kd.tmc.fpm.formplugin.domain.TemplateBaseInfoReturnData;
import kd.tmc.fpm.formplugin.helper.DimMemberHelper;
import kd.tmc.fpm.formplugin.helper.SumPlanHelper;

import org.apache.commons.lang3.tuple.Pair;

public class TemplateManageList extends AbstractTmcBillBaseList {
    /**
     * Callback id for the detail and fixed template pages; when either closes, closedCallBack
     * invokes refresh on the list.
     */
    private static final String CLOSE_CALL_KEY_TEMPLATE = "CLOSE_CALL_KEY_TEMPLATE";
    /**
     * Callback id for the organisation member tree opened by showAssignF7; its return data carries
     * the chosen member ids as strings, which closedCallBack passes to doAssign.
     */
    private static final String CLOSE_CALL_KEY_ASSIGN = "CLOSE_CALL_KEY_ASSIGN";

    /**
     * Allows assign and copy on at most one selected row, because doAssign and the copy branch of
     * afterDoOperation each work with a single template; with two or more rows a tip is shown and
     * the operation is cancelled. An empty selection is not blocked here.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate)args.getSource();

        if ("assignop".equals(operate.getOperateKey())) {
            List<Long> selectedIdList = getSelectedIdList();
            if (selectedIdList.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("仅可针对一条记录进行分配，暂不支持多个模板同时分配", "TemplateManageList_1", "tmc-fpm-formplugin"));
                args.setCancel(true);
            }
        } else if ("copyop".equals(operate.getOperateKey())) {
            List<Long> selectedIdList = getSelectedIdList();
            if (selectedIdList.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("仅可针对一条记录进行复制", "TemplateManageList_3", "tmc-fpm-formplugin"));
                args.setCancel(true);
            }
        }
    }

    /**
     * When pageType is popup_view, the value billListHyperLinkClick sets on the sub-template
     * popup, the btnok control is hidden before data is bound.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String pageType = (String) this.getView().getFormShowParameter().getCustomParam("pageType");
        if ("popup_view".equals(pageType)) {
            this.getView().setVisible(false, new String[]{"btnok"});
        }
    }

    /**
     * Handles the confirm box raised in afterDoOperation, whose callback id is the operation key
     * releaseconfirm; a Cancel result returns at once, and only a Yes result on that id starts the
     * releaseop operation.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        final String confirmId = messageBoxClosedEvent.getCallBackId();

        if (MessageBoxResult.Cancel == messageBoxClosedEvent.getResult()) {
            return;
        }

        if ("releaseconfirm".equals(confirmId) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            this.getView().invokeOperation("releaseop");
        }
    }

    /**
     * Opens the next page for the finished operation and then refreshes the bill list for every
     * key, whatever the result. Assign, assign query and release confirm go on only on success;
     * new and copy go on regardless of success.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        final String operateKey = args.getOperateKey();
        final OperationResult operationResult = args.getOperationResult();

        if ("newop".equals(operateKey)) {
            // 新增
            showTemplatePage(OperationStatus.ADDNEW, null);
        } else if ("assignop".equals(operateKey) && operationResult.isSuccess()) {
            // 分配
            showAssignF7();
        } else if ("assignquery".equals(operateKey) && operationResult.isSuccess()) {
            // 分配查询
            showAssignReport();
        } else if ("copyop".equals(operateKey)) {
            // 复制
            BillList billList = getControl("billlistap");
            // For copy, the current row's primary key is the source template; showTemplatePage
            // with ADDNEW and a non-null id opens the detail or fixed design page in a new tab
            // with that id, not the base-info dialog.
            ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
            Long templateId = (Long) currentSelectedRowInfo.getPrimaryKeyValue();
            showTemplatePage(OperationStatus.ADDNEW, templateId);
        } else if ("releaseconfirm".equals(operateKey) && operationResult.isSuccess()) {
            // The confirm box reuses the operation key as its callback id, so confirmCallBack sees
            // releaseconfirm and can invoke releaseop.
            getView().showConfirm(ResManager.loadKDString("模板发布后不允许进行修改。请再次确认模板是否已完成配置并发布？", "TemplateManageList_8", "tmc-fpm-formplugin"),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(operateKey, this));
        }

        // 刷新列表
        BillList billList = this.getControl("billlistap");
        billList.refresh();
    }

    /**
     * Limits the list to templates whose model is among the authorised model ids and whose use is
     * planning or summary, and records the model chosen in the filter panel for pages opened
     * later.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        List<QFilter> qFilters = e.getQFilters();
        List<Long> modelIdList = ModelHelper.getAuthModelId();

        // 获取预算体系信息
        QFilter qFilterByKey = FpmHelper.getQFilterByKey(qFilters, "model.id");
        if (Objects.nonNull(qFilterByKey)) {
            // The model chosen in the list filter is kept in the page cache for new templates, the
            // assignment tree and the assignment report. Without a model filter it is removed, and
            // showAssignF7 then uses the model of the selected template.
            getView().getPageCache().put("modelId", qFilterByKey.getValue().toString());
        } else {
            getView().getPageCache().remove("modelId");
        }

        // The two filters are added after the model lookup above, so the cached modelId comes only
        // from a model filter already in the list, never from the authorised-model filter added
        // here.
        qFilters.add(new QFilter("model.id", "in", modelIdList));
        qFilters.add(new QFilter("templateuses","in",new String[]{TemplateUsesEnum.PLANING.getValue(),TemplateUsesEnum.SUMMARY.getValue()}));
    }

    /**
     * 超链接点击
     * @param args
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The template id is read from the list's current selected row before branching on the
        // clicked field.
        final String fieldName = args.getFieldName();
        BillList billList = this.getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        Long templateId = (Long) currentSelectedRowInfo.getPrimaryKeyValue();

        if ("number".equals(fieldName)) {
            // 超链接模板编码点击事件
            boolean isF7Into = ((ListShowParameter) this.getView().getFormShowParameter()).isLookUp();
            // A list opened as a lookup opens the template in VIEW status; a normal list opens it
            // in EDIT status.
            OperationStatus opStatus = OperationStatus.EDIT;
            if (isF7Into) {
                opStatus = OperationStatus.VIEW;
            }
            showTemplatePage(opStatus, templateId);
            // Cancelling stops the list's own hyperlink handling once the page has been opened
            // here.
            args.setCancel(true);
        } else if ("subtemplatecount".equals(fieldName)) {
            // The full template is loaded to read the sub-template reference on each subject
            // entry.
            DynamicObject templateType = TmcDataServiceHelper.loadSingle(templateId, "fpm_template");

            DynamicObjectCollection subjectEntryColl = templateType.getDynamicObjectCollection("subjecttentry");
            // Collects the distinct primary keys of sub-templates referenced by subject entries,
            // skipping entries without one; two entries pointing to the same sub-template count
            // once.
            Set<Object> idSet = subjectEntryColl.stream().filter(e -> e.getDynamicObject("subtemplate") != null)
                    .map(e -> e.getDynamicObject("subtemplate").getPkValue())
                    .collect(Collectors.toSet());
            // Exactly one sub-template opens straight in EDIT status; any other count, none
            // included, shows a modal single-select lookup list limited to the collected ids.
            if (idSet.size() == 1) {
                showTemplatePage(OperationStatus.EDIT, (Long) idSet.iterator().next());
            } else {
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setBillFormId("fpm_template");
                FormConfig formConfig = FormMetadataCache.getListFormConfig("fpm_template");
                String f7ListFormId = formConfig.getF7ListFormId();
                showParameter.setFormId(f7ListFormId);
                showParameter.setLookUp(true);
                showParameter.setShowApproved(false);
                showParameter.setShowTitle(false);
                showParameter.setMultiSelect(false);
                showParameter.setCaption(ResManager.loadKDString("关联子表模板详情", "TemplateManageList_0", "tmc-fpm-formplugin"));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // On close the selected rows come back to closedCallBack under the
                // subtemplatecount id, which opens the first of them.
                showParameter.setCloseCallBack(new CloseCallBack(this, "subtemplatecount"));
                // popup_view is the pageType value that beforeBindData checks to hide btnok.
                showParameter.setCustomParam("pageType", "popup_view");

                // Only the collected sub-template ids are shown; the modal below is sized 900 by
                // 550.
                QFilter qFilter = new QFilter("id","in",idSet);
                showParameter.getListFilterParameter().setFilter(qFilter);

                StyleCss css = new StyleCss();
                css.setHeight("550");
                css.setWidth("900");
                showParameter.getOpenStyle().setInlineStyleCss(css);
                this.getView().showForm(showParameter);
            }
            args.setCancel(true);
        }
    }

    /**
     * Only ADDNEW with a null id opens the base-info dialog for a brand-new template; ADDNEW with
     * an id, as in copy, and EDIT or VIEW all take the second branch, which opens the page for the
     * template's type in a new main tab with the id as a custom parameter.
     */
    private void showTemplatePage(OperationStatus status, Long templateId) {
        // 单据新增与编辑界面
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setAppId("fpm");
        showParameter.setStatus(status);
        if (OperationStatus.ADDNEW.equals(status) && templateId == null) {
            showParameter.setFormId("fpm_templatebaseinfo");
            showParameter.setCustomParam("source", TemplateManageList.class.getName());
            // Passes the model cached by setFilter; it is null when the list has no model filter.
            showParameter.setCustomParam("modelId", getView().getPageCache().get("modelId"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The newop callback receives the base info entered in the dialog and opens the
            // matching design page.
            showParameter.setCloseCallBack(new CloseCallBack(this, "newop"));
        } else {
            // Only type and name are queried: type picks the form and name becomes the tab
            // caption.
            DynamicObject templateType = QueryServiceHelper.queryOne("fpm_template", "templatetype,name",
                    new QFilter[] {new QFilter("id", "=", templateId)});
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // A detail-type template opens fpm_template_detail; any other type value falls to
            // fpm_template_fixed.
            if (TemplateTypeEnum.DETAIL.getValue().equals(templateType.get("templatetype"))){
                showParameter.setFormId("fpm_template_detail");
            }else {
                showParameter.setFormId("fpm_template_fixed");
            }
            showParameter.setCaption(templateType.getString("name"));
            showParameter.setCustomParam("templateId", templateId);
            showParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_CALL_KEY_TEMPLATE));
        }
        this.getView().showForm(showParameter);
    }

    /**
     * Routes close callbacks by action id: returned base info opens a new design page, a picked
     * sub-template opens in EDIT, a closed template page refreshes the list, and a closed member
     * tree starts the assignment.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        final String actionId = closedCallBackEvent.getActionId();
        if ("newop".equals(actionId) && closedCallBackEvent.getReturnData() != null) {
            // The dialog's return data supplies both the view status and the base info for the
            // page opened next; a null return opens nothing.
            TemplateBaseInfoReturnData returnData = (TemplateBaseInfoReturnData) closedCallBackEvent.getReturnData();
            TemplateBaseInfo baseInfo = returnData.getTemplateBaseInfo();
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setAppId("fpm");
            showParameter.setStatus(returnData.getViewStatus());
            if (TemplateType.DETAIL == baseInfo.getTemplateType()){
                showParameter.setFormId("fpm_template_detail");
            }else if (TemplateType.FIXED == baseInfo.getTemplateType()){
                showParameter.setFormId("fpm_template_fixed");
            }
            // The base info is passed under the class name of TemplateBaseInfo as parameter key.
            showParameter.setCustomParam(TemplateBaseInfo.class.getName(), baseInfo);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_CALL_KEY_TEMPLATE));
            this.getView().showForm(showParameter);
        } else if ("subtemplatecount".equals(actionId)) {
            ListSelectedRowCollection selectedRowCollection = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            // Only the first returned row is opened; a null or empty return does nothing.
            if (selectedRowCollection != null && selectedRowCollection.size() > 0){
                showTemplatePage(OperationStatus.EDIT, (Long)selectedRowCollection.get(0).getPrimaryKeyValue());
            }
        } else if (CLOSE_CALL_KEY_TEMPLATE.equals(actionId)) {
            this.getView().invokeOperation("refresh");
        } else if (CLOSE_CALL_KEY_ASSIGN.equals(actionId)) {
            TreeDataSelectedReturnData returnData = (TreeDataSelectedReturnData)closedCallBackEvent.getReturnData();
            if(returnData != null){
                Set<String> rightTreeIdSet = returnData.getRightTreeIdSet();
                if (rightTreeIdSet != null) {
                    // Member ids come back as strings and are turned into Longs before doAssign
                    // loads the members; an empty set still calls doAssign, with no ids.
                    Set<Long> idSet = rightTreeIdSet.stream().map(item -> Long.valueOf(item)).collect(Collectors.toSet());
                    doAssign(idSet.toArray());
                }
            }
        }
    }

    /**
     * Loads the full entities of the rows selected in the list; doAssign uses only the first,
     * relying on beforeDoOperation to have held assignop to one row.
     */
    private DynamicObject[] getSelectTemplate(){
        List<Long> selectedIdList = getSelectedIdList();
        DynamicObject[] templates = TmcDataServiceHelper.load(selectedIdList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_template"));
        return templates;
    }
    
    /**
     * Validation must run before the user collection is cleared, because validateAssignOrgs
     * compares the template's current user entries with the new ids to find organisations being
     * removed. A failed check shows its message and leaves the template unchanged; on success the
     * collection is replaced as a whole, so organisations left out of the new selection are
     * unassigned.
     */
    private void doAssign(Object[] primaryKeyValues) {
        //所选的编报主体数据
        DynamicObject[] orgMembers = TmcDataServiceHelper.load(primaryKeyValues, EntityMetadataCache.getDataEntityType("fpm_member"));
        //当前页面选中的待分配的模板数据
        DynamicObject selectTemplate = getSelectTemplate()[0];
        //校验选中的模板与用户所选编报主体是否允许分配
        Pair<Boolean, String> validateResult = validateAssignOrgs(orgMembers, primaryKeyValues, selectTemplate);
        if (!validateResult.getLeft()) {
            getView().showErrorNotification(validateResult.getRight());
            return;
        }

        DynamicObjectCollection assignOrgs = selectTemplate.getDynamicObjectCollection("user");
        assignOrgs.clear();

        // generateMultiPropValue builds the multi-select entries for the user property from the
        // loaded members, which are then added to the emptied collection.
        DynamicObjectCollection generateMultiPropValue = TmcDataServiceHelper.generateMultiPropValue(selectTemplate, "user", orgMembers);
        assignOrgs.addAll(generateMultiPropValue);

        // 更新模板信息
        SaveServiceHelper.save(new DynamicObject[] {selectTemplate});

        getView().showSuccessNotification(ResManager.loadKDString("分配成功", "TemplateManageList_2", "tmc-fpm-formplugin"));
    }

    /**
     * Returns (true, "") when the organisations may be assigned, otherwise (false, message) from
     * the first failing check. Checks run in this order: report types disabled in the model,
     * summary audit nodes for main planning templates, disabled members, removed organisations
     * that already have reports, summary assignment range, upstream and downstream combinations,
     * and uniqueness against other enabled templates of the same use that already hold a chosen
     * organisation.
     */
    private Pair<Boolean, String> validateAssignOrgs(DynamicObject[] orgMembers, Object[] primaryKeyValues, DynamicObject selectTemplate) {
        String parentProp = String.join(".", "parent", "id");
        String selectFields = String.join(",", "id", parentProp);
        // Loads every member whose parent is a chosen id and groups them as parent id to a map of
        // child id to child, e.g. chosen org 10 with children 11 and 12 gives {10: {11: child, 12:
        // child}}; getAssignedRange reads it for direct-sub-level scope.
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_member", selectFields, new QFilter[]{ new QFilter("parent", "in", primaryKeyValues)});
        Map<Long, Map<Long, DynamicObject>> parentGroupByMap = Arrays.stream(load).collect(Collectors.groupingBy(dy -> dy.getLong(parentProp), Collectors.mapping(Function.identity(), Collectors.toMap(dy -> ((Long) dy.getPkValue()), Function.identity()))));

        //体系分配的编报类型
        DynamicObject model = selectTemplate.getDynamicObject("model");
        DynamicObjectCollection modelReportTypeColl = model.getDynamicObjectCollection("applyrereportentry");

        //模板使用的编报类型，如果全部在体系分配的编报类型中被禁用，该模板是不允许分配的
        DynamicObjectCollection reportTypeList = selectTemplate.getDynamicObjectCollection("reporttype");
        DynamicObjectCollection reportTypeEntry = selectTemplate.getDynamicObjectCollection("reporttypeentry");
        // Report type ids come from two places, the reporttype multi-select and the
        // reporttypeentry rows, and each list is matched against the model's applyrereportentry
        // rows separately.
        List<Long> entryReportTypeIds = reportTypeEntry.stream().map(item -> item.getLong("e_reporttype.id")).collect(Collectors.toList());
        List<Long> reportTypeIds = reportTypeList.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toList());
        // A model row counts as disabled when its status is anything other than enable, e.g. a
        // template using types A and B that the model marks both non-enable gives two disabled
        // rows for two ids.
        List<DynamicObject> disabledReportTypes = modelReportTypeColl.stream().filter(item -> reportTypeIds.contains(item.getLong("rerporttype.id")) && !"enable".equals(item.get("rereporttypestatus"))).collect(Collectors.toList());

        List<DynamicObject> disabledEntryReportTypes = modelReportTypeColl.stream().filter(item -> entryReportTypeIds.contains(item.getLong("rerporttype.id")) && !"enable".equals(item.get("rereporttypestatus"))).collect(Collectors.toList());
        // Fails only when both lists are wholly covered by disabled model rows, judged by counts;
        // with no report types in either list both comparisons are 0 == 0 and this branch is also
        // taken.
        if (reportTypeIds.size() == disabledReportTypes.size() && entryReportTypeIds.size() == disabledEntryReportTypes.size()) {
            return Pair.of(false, String.format(ResManager.loadKDString("模板引用的所有编报类型都被体系%s禁用。", "TemplateManageList_4", "tmc-fpm-formplugin"), model.get("name")));
        }

        // The use code maps to TemplateUsesEnum, or to null when the field is empty; it decides
        // the summary-node check below and filters the uniqueness query.
        TemplateUsesEnum templateUse = Optional.ofNullable(selectTemplate.getString("templateuses")).map(o -> TemplateUsesEnum.getTemplateUse(o)).orElseGet(() -> null);


        // 选中的模板为主模板时且为计划编制时，需要判断分配的编报主体是否是汇总审核节点
        Boolean isMainTable = selectTemplate.getBoolean("ismaintable");
        // Only a main template whose use is planning is checked against summary audit nodes.
        if (isMainTable && TemplateUsesEnum.PLANING == templateUse) {
            String errMsg = checkAssignNodeNotSumNode(selectTemplate, orgMembers);
            if (EmptyUtil.isNoEmpty(errMsg)) {
                return Pair.of(false, errMsg);
            }
        }

        //再次分配编报主体的存在，分配页面已过滤禁用状态的编报主体，这里再次校验
        StringJoiner sj = new StringJoiner(",");
        // Collects the names of chosen members whose enable flag is false; any such name fails the
        // whole assignment.
        for (DynamicObject orgMember : orgMembers) {
            boolean enable = orgMember.getBoolean("enable");
            if (!enable) {
                sj.add(orgMember.getString("name"));
            }
        }
        if (sj.length() != 0) {
            return Pair.of(false, String.format(ResManager.loadKDString("%s组织为禁用状态，暂不可进行模板分配，请确认后再次操作", "TemplateManageList_5", "tmc-fpm-formplugin"), sj.toString()));
        }

        // Organisations assigned now but absent from the new selection are the ones being removed,
        // e.g. current {1, 2, 3} and new {2, 4} leave {1, 3}.
        List<Object> removeOrgs = selectTemplate.getDynamicObjectCollection("user")
                .stream()
                .map(v -> v.getDynamicObject("fbasedataid").getPkValue())
                .collect(Collectors.toList());
        removeOrgs.removeAll(Arrays.asList(primaryKeyValues));
        if (removeOrgs != null && removeOrgs.size() > 0) {
            // Looks for fpm_report rows of this model and template for a removed organisation with
            // plan status INEFFECTIVE; if any exist the change is refused and the message lists
            // the removed organisations' names.
            QFilter tQFilter = new QFilter("bodysys", "=", selectTemplate.getLong("model.id"));
            tQFilter.and("template", "=", selectTemplate.getPkValue());
            tQFilter.and("reportorg", "in", removeOrgs);
            tQFilter.and("planstatus", "=", ReportPlanStatusEnum.INEFFECTIVE.getValue());

            if (TmcDataServiceHelper.exists("fpm_report", new QFilter[] {tQFilter})) {
                // 取消分配的组织已生成编报单据
                String removeOrgNames = selectTemplate.getDynamicObjectCollection("user").stream()
                        .map(v -> v.getDynamicObject("fbasedataid"))
                        .filter(v -> removeOrgs.contains(v.getPkValue()))
                        .map(v -> v.getString("name"))
                        .collect(Collectors.joining(","));
                return Pair.of(false,
                        String.format(ResManager.loadKDString("%s组织已分配并生成单据，不允许取消分配", "TemplateManageList_6", "tmc-fpm-formplugin"),
                                removeOrgNames));
            }
        }

        // 校验汇总模板的组织分配范围
        String sumPlanCheck = sumPlanCheck(orgMembers, selectTemplate);
        // An empty string from sumPlanCheck means pass; it checks only summary templates.
        if (EmptyUtil.isNoEmpty(sumPlanCheck)) {
            return Pair.of(Boolean.FALSE, sumPlanCheck);
        }

        // 检验模板上下游组合关系
        sumPlanCheck = this.checkTemplateUpperOrDownCombination(orgMembers, selectTemplate);
        // The combination check returns an empty string for templates that are not main templates;
        // other text is a failure message.
        if (EmptyUtil.isNoEmpty(sumPlanCheck)) {
            return Pair.of(Boolean.FALSE, sumPlanCheck);
        }

        // Candidates for a uniqueness clash are other enabled templates of the same use that
        // already hold any chosen organisation; only the fields the comparison reads are loaded.
        DynamicObject[] templatesFromDB = TmcDataServiceHelper.load("fpm_template", "id,currencymember,reporttype,dimsettingentry,dimsettingentry.dim,dimsettingentry.dimbdtype,dimsettingentry.plantemplatemember,user,subjectmember,templateuses,layoutentry.layoutdim,layoutentry.memberscope,dimsettingentry.dimbd", new QFilter[] {
                new QFilter("user.fbasedataid","in",primaryKeyValues), // 已分配过所选编报主体
                new QFilter("enable", "=", "1"), // 已启用
                new QFilter("id", "!=", selectTemplate.getPkValue()), // 不是本模板
                new QFilter("templateuses", "=", templateUse.getValue()) // 相同模板用途的
        });

        // With no candidate the assignment passes at once.
        if(templatesFromDB.length == 0) {
            return Pair.of(true, "");
        } else {
            // Id lists of currency, report type and subject members of the selected template are
            // built once and compared with each candidate.
            DynamicObjectCollection selectTemplateCurrencys = selectTemplate.getDynamicObjectCollection("currencymember");
            List<String> selectTemplateCurrencyIds = selectTemplateCurrencys.stream().map(v -> v.getDynamicObject("fbasedataid").getString("id")).collect(Collectors.toList());
            DynamicObjectCollection selectTemplateReportTypes = selectTemplate.getDynamicObjectCollection("reporttype");
            List<String> selectTemplateReportTypesIds = selectTemplateReportTypes.stream().map(v -> v.getDynamicObject("fbasedataid").getString("id")).collect(Collectors.toList());
            DynamicObjectCollection selectTemplateSubjects = selectTemplate.getDynamicObjectCollection("subjectmember");
            List<String> selectTemplateSubjectIds = selectTemplateSubjects.stream().map(v -> v.getDynamicObject("fbasedataid").getString("id")).collect(Collectors.toList());
            DynamicObjectCollection selectTemplateEntrys = selectTemplate.getDynamicObjectCollection("dimsettingentry");
            // 获取体系中的结算方式和公司维度
            Map<String,Long> dimensionMap = getDimByDimType(model.getPkValue());
            // getDimByDimType maps the settlement and company dimension numbers to their ids in
            // this model; for each dimension found, the member ids of every matching
            // dimsettingentry row of the selected template are gathered.
            Map<String, List<String>> dimensionIdsMap =  new HashMap<>(dimensionMap.size());
            dimensionMap.forEach((s, l) -> {
                List<String> ids = new ArrayList<>(0);
                selectTemplateEntrys.stream().filter(v -> l == v.getLong("dim"))
                        .map(v -> v.getDynamicObjectCollection("plantemplatemember"))
                        .forEach(v -> ids.addAll(v.stream().map(t -> t.getDynamicObject("fbasedataid").getString("id")).collect(Collectors.toList())));
                dimensionIdsMap.put(s,ids);
            });

            // A candidate clashes only if it overlaps the selected template in currency, report
            // type, subject and each settlement and company dimension, tried in that order; the
            // first range without overlap skips to the next candidate. Overlap follows
            // isExistRepeat, so two empty lists count as overlapping.
            for (DynamicObject templateFromDB : templatesFromDB) {
                boolean isLegal = false;
                DynamicObjectCollection currencys = templateFromDB.getDynamicObjectCollection("currencymember");
                List<String> templateFromDBCurrencyIds = currencys.stream().map(v -> v.getDynamicObject("fbasedataid").getString("id")).collect(Collectors.toList());
                isLegal = isExistRepeat(selectTemplateCurrencyIds,templateFromDBCurrencyIds);
                if (!isLegal){
                    continue;
                }

                DynamicObjectCollection templateFromDBReportTypes = templateFromDB.getDynamicObjectCollection("reporttype");
                List<String> templateFromDBReportIds = templateFromDBReportTypes.stream().map(v -> v.getDynamicObject("fbasedataid").getString("id")).collect(Collectors.toList());
                isLegal = isExistRepeat(selectTemplateReportTypesIds,templateFromDBReportIds);
                if (!isLegal){
                    continue;
                }

                DynamicObjectCollection subjectmembers = templateFromDB.getDynamicObjectCollection("subjectmember");
                List<String> templateFromDBSubjectIds = subjectmembers.stream().map(v -> v.getDynamicObject("fbasedataid").getString("id")).collect(Collectors.toList());
                isLegal = isExistRepeat(selectTemplateSubjectIds,templateFromDBSubjectIds);
                if (!isLegal){
                    continue;
                }

                Map<String,List<String>> dimensionFromDBIdsMap = new HashMap<>(dimensionMap.size());
                dimensionMap.forEach((s, l) -> {
                    List<String> templateFromDBDimSettingEntryIds = new ArrayList<>(0);
                    templateFromDBDimSettingEntryIds.addAll(templateFromDB.getDynamicObjectCollection("dimsettingentry")
                            .stream().filter(v -> l == v.getLong("dim"))
                            .map(v -> v.getDynamicObjectCollection("plantemplatemember"))
                            .map(v -> v.stream().map(t -> t.getDynamicObject("fbasedataid").getString("id")))
                            .flatMap(v -> v)
                            .collect(Collectors.toList()));
                    dimensionFromDBIdsMap.put(s, templateFromDBDimSettingEntryIds);
                });

                // 校验可选维度的成员范围
                Set<Map.Entry<String, List<String>>> entries = dimensionIdsMap.entrySet();
                // Runs over each dimension the model has; with none, isLegal keeps the true left
                // by the subject check.
                for (Map.Entry<String, List<String>> entry : entries) {
                    String key = entry.getKey();
                    isLegal = isExistRepeat(dimensionIdsMap.get(key), dimensionFromDBIdsMap.get(key));
                    if (!isLegal){
                        break;
                    }
                }
                if (!isLegal){
                    continue;
                }

                // For a candidate that overlaps on every range, each chosen organisation the
                // candidate already holds goes through hasSameOrgMember.
                DynamicObjectCollection templateFromDBUsers = templateFromDB.getDynamicObjectCollection("user");
                List<String> templateFromDBUserIds = templateFromDBUsers.stream().map(v -> v.getDynamicObject("fbasedataid").getString("id")).collect(Collectors.toList());

                for (DynamicObject orgMember : orgMembers) {
                    if(isExistRepeat(Collections.singletonList(orgMember.getString("id")),templateFromDBUserIds)){
                        Pair<Boolean, String> result = hasSameOrgMember(templateFromDB, orgMember, selectTemplate, parentGroupByMap);
                        // Only a hasSameOrgMember result of (false, non-empty message) reaches
                        // this generic message; another failing result is returned itself, and a
                        // passing result moves on to the next organisation and template.
                        // For a planning template hasSameOrgMember returns (false, ""),
                        // which also ends validation with that pair.
                        if (!result.getLeft() && (result.getLeft() || !EmptyUtil.isNoEmpty(result.getRight()))) {
                            // Reached when the result is (false, ""), the pair hasSameOrgMember
                            // gives when either template is not a summary template; the message
                            // names this organisation and the candidate's number.
                            return Pair.of(false, String.format(ResManager.loadKDString("分配保存失败，%1$s组织本次待关联的模板与历史已分配%2$s模板，在“组织+模板适用编报类型+币别范围+可选维度的成员范围+模板使用状态”在唯一性校验上不通过，请确认后再次操作", "TemplateManageList_7", "tmc-fpm-formplugin"), orgMember.getString("name"), templateFromDB.getString("number")));
                        }else if (!result.getLeft()) {
                            // A (false, non-empty) result, the shared-member conflict between two
                            // summary templates, is returned with its own message; a (true, "")
                            // result moves on.
                            return result;
                        }
                    }
                }
            }
            // Every candidate either missed on some range or passed the organisation check.
            return Pair.of(true, "");
        }
    }

    /**
     * 获取体系中的结算方式和公司维度
     * @param pkValue
     * @return
     */
    private Map<String,Long> getDimByDimType(Object pkValue){
        // Keys are the basedata numbers of the settlement and company dimensions; if two rows
        // share a number, the id read last wins.
        Map<String,Long> dimensionMap = new HashMap<>(0);
        DynamicObjectCollection dimensions = QueryServiceHelper.query("fpm_dimension", "id,basedata", new QFilter[]{new QFilter("bodysystem", "=", pkValue).and("basedata","in",Arrays.asList(DimsionEnums.SETLTMENT.getNumber(),DimsionEnums.COMPANY.getNumber()))});
        if (dimensions != null && dimensions.size()> 0) {
            dimensions.stream().forEach(v->dimensionMap.put(v.getString("basedata"),v.getLong("id")));
        }
        return dimensionMap;
    }

    /**
     * Returns true when any element of the second list is in the first, or when both lists are
     * empty, e.g. [a, b] and [b] give true, [a] and [c] false, [] and [] true, and [a] and []
     * false.
     */
    private static boolean isExistRepeat(List<String> firstArrayList, List<String> secondArrayList) {
        for (String e : secondArrayList) {
            if (firstArrayList.contains(e)) {
                return true;
            }
        }
        if (firstArrayList.size()< 1 && secondArrayList.size()< 1) {
            return true;
        }
        return false;
    }

    /**
     * Opens the organisation member tree for the selected template with its current organisations
     * preselected and only the range from getSumPlanOrgAssignRange enabled; the
     * CLOSE_CALL_KEY_ASSIGN key routes the result to doAssign.
     */
    private void showAssignF7() {
        // 组织分配界面
        String modelId = getPageCache().get("modelId");

        Long selectedId = getSelectedId();
        DynamicObject template = TmcDataServiceHelper.loadSingle(selectedId, EntityMetadataCache.getDataEntityType("fpm_template"));
        DynamicObjectCollection users = template.getDynamicObjectCollection("user");
        List<Object> userOrgIds = null;
        if (!CollectionUtils.isEmpty(users)) {
            userOrgIds = users.stream()
                    .map(v -> v.getDynamicObject("fbasedataid").getPkValue())
                    .collect(Collectors.toList());
        }

        // The model id is the one cached from the list filter when present, otherwise the selected
        // template's model; userOrgIds stays null when the template has no organisations.
        DimMemberHelper.buildMemberTreeCustomF7(
                DimMemberHelper.memberTreeCustomParamBuilder()
                        .filterDisable(true)
                        .modelId(modelId != null ? Long.valueOf(modelId) : (Long) template.getDynamicObject("model").getPkValue())
                        .plugin(this)
                        .dimensionEnum(DimsionEnums.ORG)
                        .key(CLOSE_CALL_KEY_ASSIGN)
                        .treeDataSelectedCascadeType(null)
                        .treeDataSelectedType(TreeDataSelectedType.NOTREESTRU)
                        .selectedIds(userOrgIds)
                        .enableSelectedIds(new ArrayList<>(getSumPlanOrgAssignRange(template)))
                        .applyFunction(formShowParameter -> {
                            // When the JSON-encoded TreeDataSelectedPluginParam is present on the
                            // tree page's parameter, its left-tree filter is parsed from the
                            // serialized string, serialized again and the parameter written back
                            // as JSON; when absent the parameter is left as it is.
                            String jsonString = (String) formShowParameter.getCustomParam(TreeDataSelectedPluginParam.class.getName());
                            if (EmptyUtil.isNoEmpty(jsonString)) {
                                TreeDataSelectedPluginParam customParam = JSON.parseObject(jsonString, TreeDataSelectedPluginParam.class);
                                QFilter qFilter = QFilter.fromSerializedString(customParam.getLeftTreeQFilterStr());
                                customParam.setLeftTreeQFilterStr(qFilter.toSerializedString());
                                formShowParameter.setCustomParam(TreeDataSelectedPluginParam.class.getName(), JSON.toJSONString(customParam));
                            }
                        })
                        .build());
    }

    /**
     * Opens the assignment report in a new tab with the cached model id as the system parameter;
     * it is null when the list has no model filter.
     */
    private void showAssignReport() {

        ReportShowParameter param = new ReportShowParameter();
        param.getCustomParams().put("system", getPageCache().get("modelId"));
        param.setFormId("fpm_templateassignrpt");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);
    }

    /**
     * 获取模板的分配组织的范围 {@link OrgControlEnum 体系配置 }
     *
     * @param template 当前的模板
     * @return 返回可分配的组织范围
     */
    private Set<Long> getSumPlanOrgAssignRange(DynamicObject template) {
        // Non-summary templates take their range from the model's orgcontrol setting; summary
        // templates take it from the org layout row of a main template.
        String templateUse = template.getString("templateuses");
        if (!Objects.equals(templateUse, TemplateUsesEnum.SUMMARY.getValue())) {
            // 编报模板
            Set<Long> orgIdScope = new HashSet<>(0);
            Long sysId = (Long) template.getDynamicObject("model").getPkValue();
            DynamicObject bodySystem = BusinessDataServiceHelper.loadSingle(sysId, "fpm_bodysysmanage", String.join(",", "id", "orgcontrol"));
            // Loads id, leaf flag and level of every org-dimension member in the template's model;
            // with none, an empty range is returned.
            DynamicObject[] orgMembers = BusinessDataServiceHelper.load("fpm_member", String.join(",", "id", "isleaf", "level"), new QFilter[]{new QFilter("bodysystem", "=", sysId), new QFilter("dimtype", "=", DimsionEnums.ORG.getNumber())});
            if (orgMembers.length == 0) {
                // 无组织维度，不进行计算
                return orgIdScope;
            }
            // ALL_STAGE allows every org member, LAST_STAGE only leaves, MID_STAGE only non-leaf
            // members above level 1, e.g. levels 1, 2 and 3 with 3 a leaf give just the level-2
            // member; any other value leaves the set empty.
            String orgControl = bodySystem.getString("orgcontrol");
            switch (OrgControlEnum.getEnumByCode(orgControl)) {
                case ALL_STAGE:
                    orgIdScope = Arrays.stream(orgMembers).map(item -> item.getLong("id")).collect(Collectors.toSet());
                    break;
                case LAST_STAGE:
                    orgIdScope = Arrays.stream(orgMembers).filter(item -> item.getBoolean("isleaf")).map(item -> item.getLong("id")).collect(Collectors.toSet());
                    break;
                case MID_STAGE:
                    // 非叶子节点&层级大于1
                    orgIdScope = Arrays.stream(orgMembers).filter(item -> !item.getBoolean("isleaf")).filter(item -> item.getInt("level") > 1).map(item -> item.getLong("id")).collect(Collectors.toSet());
                    break;
                default:
            }
            return orgIdScope;
        }
        // 汇总模板
        // 1.是否主模板，如果是子模板则无需进行分配
        if (!template.getBoolean("ismaintable")) {
            return Collections.emptySet();
        }

        // 2.按主模板组织维度的成员范围取可分配范围
        DynamicObjectCollection entryEntity = template.getDynamicObjectCollection("layoutentry");
        // A main summary template needs an org row in layoutentry; Optional.get throws when none
        // matches.
        DynamicObject orgDyEntry = entryEntity.stream().filter(dy -> Objects.equals(dy.getDynamicObject("layoutdim").getString("number"), DimsionEnums.ORG.getNumber())).findFirst().get();

        DimensionMemberScopeEnum memberScopeEnum = DimensionMemberScopeEnum.getDimensionMemberScopeEnumByValue(orgDyEntry.getString("memberscope"));
        return getSumPlanOrgAssignRange(template, memberScopeEnum, orgDyEntry);
    }

    /**
     * 获取汇总模板的分配组织的范围
     *
     * @param template
     * @param memberScopeEnum
     * @return
     */
    private Set<Long> getSumPlanOrgAssignRange(DynamicObject template, DimensionMemberScopeEnum memberScopeEnum, DynamicObject orgDyEntry) {
        // Direct-sub-level and sum-node-this-level scopes share one rule; fixed-member scope uses
        // its own SumPlanHelper call.
        switch (memberScopeEnum) {
            case DIRECT_SUB_LEVEL:
            case SUM_NODE_THIS_LEVEL:
                // 主模板引用的统计分析模板选择了固定成员时，以固定成员为基础
                Set<Long> allFixMemberRange = getOrgMemberRangeByStatTemplateMemberScope(template);
                // A non-empty union of fixed org members from the referenced statistics templates
                // is passed to SumPlanHelper to derive the range; an empty union falls through to
                // the model-wide audit organisations.
                if (!CollectionUtils.isEmpty(allFixMemberRange)) {
                    return SumPlanHelper.getCommonUpperAndIntersectAllAudit(allFixMemberRange, template);
                }
                // 取全局所有拥有报该汇总方案汇总审核权的编报主体
                return SumPlanHelper.getAllAuditOrgBySysId(template);
            case FIXED_MEMBER:
                // 获取汇总审核权计算最大范围
                return SumPlanHelper.getFixMemberCommonUpperAndIntersectAllAudit(template);
            default:
                // Any other scope gives no assignable organisation.
                return Collections.emptySet();
        }
    }

    /**
     * 获取所有引用模板的固定成员的并集
     *
     * @param template
     * @return
     */
    private Set<Long> getOrgMemberRangeByStatTemplateMemberScope(DynamicObject template) {
        // Unions the fixed org members of each referenced statistics template; a statistics
        // template whose org dimension uses another scope adds nothing, so the result can be
        // empty.
        List<DynamicObject> statAnalysisTemplate = getStatAnalysisTemplate(template);
        Set<Long> statFixOrgMemberIds = new HashSet<>(16);
        for (DynamicObject statTemp : statAnalysisTemplate) {
            DynamicObjectCollection dimSettingEntry = statTemp.getDynamicObjectCollection("dimsettingentry");
            // Each statistics template needs an org row in dimsettingentry, or Optional.get
            // throws.
            DynamicObject orgEntry = dimSettingEntry.stream().filter(dy -> Objects.equals(dy.getDynamicObject("dimbd").getString("number"), DimsionEnums.ORG.getNumber())).findFirst().get();
            String memberScope = orgEntry.getString("dimmemberscope");
            if (!Objects.equals(memberScope, DimensionMemberScopeEnum.FIXED_MEMBER.getValue())) {
                continue;
            }
            Set<Long> statFixOrgMemberIdSet = orgEntry.getDynamicObjectCollection("plantemplatemember").stream().map(dy -> dy.getDynamicObject("fbasedataid")).map(DataEntityBase::getPkValue).map(Long.class::cast).collect(Collectors.toSet());
            statFixOrgMemberIds.addAll(statFixOrgMemberIdSet);
        }
        return statFixOrgMemberIds;
    }

    /**
     * 获取模板中引用的统计分析模板
     *
     * @param template
     * @return
     */
    private List<DynamicObject> getStatAnalysisTemplate(DynamicObject template) {
        // Returns an empty list when no statistics templates are referenced; otherwise loads the
        // full entities by their distinct ids.
        DynamicObjectCollection dynamicObjectCollection = template.getDynamicObjectCollection("statanalysistemplate");
        if (EmptyUtil.isEmpty(dynamicObjectCollection)) {
            return Collections.emptyList();
        }
        Set<Long> statTemplateIds = dynamicObjectCollection.stream().map(dy -> dy.getDynamicObject("fbasedataid")).map(DataEntityBase::getPkValue).map(id -> (Long) id).collect(Collectors.toSet());
        return Arrays.stream(TmcDataServiceHelper.load(statTemplateIds.toArray(), EntityMetadataCache.getDataEntityType("fpm_template"))).collect(Collectors.toList());

    }

    /**
     * 分配的编报主体是否是汇总审核节点
     *
     * @param selectTemplate
     * @param orgMembers
     */
    private String checkAssignNodeNotSumNode(DynamicObject selectTemplate, DynamicObject[] orgMembers) {
        // Returns a message when a chosen member is a summary audit node in an enabled summary
        // config of the same model that covers one of the template's report types, else an empty
        // string. Only the first such config is reported, e.g. members {5, 6} against a config
        // whose audit rows list 6 and 9 report member 6.
        DynamicObject model = selectTemplate.getDynamicObject("model");
        Set<Object> reportTypes = selectTemplate.getDynamicObjectCollection("reporttype").stream().map(dy -> dy.getDynamicObject("fbasedataid")).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        String reportTypeProp = String.join(".", "sumreporttype", "fbasedataid", "id");
        QFilter qFilter = new QFilter("bodysys", "=", model.getPkValue()).and(reportTypeProp, "in", reportTypes).and("enable", "=", "1");

        String selectFields = String.join(",", "id", "name", "number", "sumreporttype", String.join(".", "treeentryentity", "sum_reportorg"), String.join(".", "treeentryentity", "sum_issumaudit"));
        DynamicObject[] summaryConfigs = TmcDataServiceHelper.load("fpm_summaryconfig", selectFields, new QFilter[]{qFilter});
        Map<Object, DynamicObject> memberMap = Arrays.stream(orgMembers).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
        for (DynamicObject summaryConfig : summaryConfigs) {
            DynamicObjectCollection summaryParamEntries = summaryConfig.getDynamicObjectCollection("treeentryentity");
            Set<Object> sumNodeMemberIds = summaryParamEntries.stream()
                    .filter(Objects::nonNull)
                    .filter(o -> o.getBoolean("sum_issumaudit"))
                    .map(o -> o.getDynamicObject("sum_reportorg").getPkValue())
                    .collect(Collectors.toSet());
            // retainAll runs on the audit node set, leaving only ids that are also chosen members;
            // memberMap itself is not changed.
            sumNodeMemberIds.retainAll(memberMap.keySet());
            if (!CollectionUtils.isEmpty(sumNodeMemberIds)) {
                String memberName = sumNodeMemberIds.stream().map(memId -> memberMap.get(memId)).filter(Objects::nonNull).map(dy -> dy.getString("name")).collect(Collectors.joining(","));
                // The message names only those report types of the config that the template also
                // uses.
                String reportTypeName = summaryConfig.getDynamicObjectCollection("sumreporttype").stream().map(dy -> dy.getDynamicObject("fbasedataid")).filter(dy -> reportTypes.contains(dy.getPkValue())).map(dy -> dy.getString("name")).collect(Collectors.joining(","));
                return String.format(ResManager.loadKDString("分配失败，编报主体【%1$s】在【%2$s】下已开启作为汇总审核节点，不支持为其分配“模板用途=计划编制”的模板，请确认后再操作", "TemplateManageList_01", "tmc-fpm-formplugin"), memberName, reportTypeName);
            }
        }
        return "";
    }

    /**
     * 汇总模板的校验逻辑
     *
     * @param orgMembers
     * @param selectTemplate
     */
    private String sumPlanCheck(DynamicObject[] orgMembers, DynamicObject selectTemplate) {
        // Non-summary templates pass with an empty string.
        String templateUse = selectTemplate.getString("templateuses");
        if (!Objects.equals(templateUse, TemplateUsesEnum.SUMMARY.getValue())) {
            return "";
        }
        // 校验编报主体成员范围
        return checkOrgMemberRange(orgMembers, selectTemplate);
    }

    /**
     * 校验汇总审核权的分配
     *
     * @param orgMembers
     * @param template
     * @return
     */
    private String checkOrgMemberRange(DynamicObject[] orgMembers, DynamicObject template) {
        Set<Long> sumPlanOrgAssignRange = getSumPlanOrgAssignRange(template);

        Map<Long, DynamicObject> orgMemberMap = Arrays.stream(orgMembers).filter(Objects::nonNull).collect(Collectors.toMap(dy -> (Long) dy.getPkValue(), Function.identity()));
        Set<Long> memberIds = new HashSet<>(orgMemberMap.keySet());
        DynamicObjectCollection entryEntity = template.getDynamicObjectCollection("layoutentry");
        DynamicObject orgDyEntry = entryEntity.stream().filter(dy -> Objects.equals(dy.getDynamicObject("layoutdim").getString("number"), DimsionEnums.ORG.getNumber())).findFirst().get();
        DimensionMemberScopeEnum memberScopeEnum = DimensionMemberScopeEnum.getDimensionMemberScopeEnumByValue(orgDyEntry.getString("memberscope"));
        // Direct-sub-level scope checks child counts against the layout size limit; fixed-member
        // scope requires every chosen member to lie in the assignable range; any other scope
        // passes.
        switch (memberScopeEnum) {
            case DIRECT_SUB_LEVEL:
                // 校验直接下级成员个数是否超出上限
                return checkNumberIsMoreThan(orgMemberMap, orgDyEntry, template, memberScopeEnum);
            case FIXED_MEMBER:
                // 分配的组织范围必须是固定成员共同上级的子集
                sumPlanOrgAssignRange.retainAll(memberIds);
                // Example: chosen {1, 2, 3} and range {1, 2, 5} leave {1, 2}; sizes 2 and 3
                // differ, memberIds becomes {3} and that member's name is passed for the message.
                if (sumPlanOrgAssignRange.size() != memberIds.size()) {
                    memberIds.removeAll(sumPlanOrgAssignRange);
                    return ResManager.loadKDString("分配保存失败，模板编报主体维度成员范围为固定成员，编报主体【%s】不是所有固定成员的共同上级，请确认后再次操作",
                            "TemplateManageList_9",
                            "tmc-fpm-formplugin",
                            orgMemberMap.entrySet().stream()
                                    .filter(entry -> memberIds.contains(entry.getKey()))
                                    .map(Map.Entry::getValue)
                                    .map(dy -> dy.getString("name"))
                                    .collect(Collectors.joining(",")));
                }
                break;
            default:
        }
        return "";
    }

    /**
     * 检验是否超标
     *
     * @param orgMemberMap  组织成员
     * @param orgDyEntry    主模板的组织布局配置
     * @param memberScopeEnum    组织布局维度成员设置类型
     * @return
     */
    private String checkNumberIsMoreThan(Map<Long, DynamicObject> orgMemberMap, DynamicObject orgDyEntry, DynamicObject template, DimensionMemberScopeEnum memberScopeEnum) {
        // The org layout row's dimtype tells whether the organisation sits on page, row or column,
        // which picks the size limit.
        String dimType = orgDyEntry.getString("dimtype");
        RowColType rowColType = RowColType.get(dimType);

        String parentIdProp = String.join(".", "parent", "id");
        String selectFields = String.join(",", "id", parentIdProp);
        // Loads the children of the chosen members grouped by parent id; a chosen member without
        // children has no group and is never counted.
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_member", selectFields, new QFilter[]{new QFilter(parentIdProp, "in", orgMemberMap.keySet())});
        Map<Long, List<DynamicObject>> parentGroupMap = Arrays.stream(load).collect(Collectors.groupingBy(dy -> dy.getLong(parentIdProp)));
        int maxNumber = 0;
        // 一级行维/二级行维个数
        int firstOrSecondLevelCount = 1;
        // Limits are 20 for page, 10000 for row and 100 for column. For row, the child count is
        // multiplied by the member count of the first non-org dimsettingentry row of the same
        // type, or by 1 when there is none. Any other position keeps the limit at 0, so any chosen
        // member with a child yields the message.
        switch (rowColType) {
            case PAGE:
                // 页：页个数 <= 20
                maxNumber = 20;
                break;
            case ROW:
                // 行：一级行维个数 * 二级行维个数 <= 10000
                maxNumber = 10000;
                // 获取维度配置信息
                DynamicObjectCollection dynamicObjectCollection = template.getDynamicObjectCollection("dimsettingentry");
                Optional<DynamicObject> dimEntry = dynamicObjectCollection.stream()
                        .filter(dy -> Objects.equals(dy.getString("type"), rowColType.getValue()))
                        .filter(dy -> !Objects.equals(dy.getDynamicObject("dimbd").getString("number"), DimsionEnums.ORG.getNumber()))
                        .findFirst();
                if (dimEntry.isPresent()) {
                    firstOrSecondLevelCount = dimEntry.get().getDynamicObjectCollection("plantemplatemember").size();
                }
                break;
            case COL:
                // 列：列个数 <= 100
                maxNumber = 100;
                break;
            default:
        }
        // Copies into effectively final locals so the lambda below can capture them.
        int max = maxNumber;
        int levelCount = firstOrSecondLevelCount;
        // Example for row: 50 members in the other row dimension and a parent with 201 children
        // give 50 * 201 = 10050, above 10000, so the lambda builds the message for that parent.
        return checkNumber(levelCount, max, parentGroupMap, parentId -> {
            DynamicObject parentMember = orgMemberMap.get(parentId);
            List<DynamicObject> childList = parentGroupMap.get(parentId);

            int size = childList.size();

            if (memberScopeEnum == DimensionMemberScopeEnum.DIRECT_SUB_LEVEL) {
                // For direct-sub-level scope the count shown in the message is the child count
                // plus one.
                size = size + 1;
            }

            String simpleMsg;
            if (rowColType == RowColType.ROW) {
                // dimlevel 1 puts the child count in the first-level slot and the other
                // dimension's count in the second; any other level swaps them.
                int level = orgDyEntry.getInt("dimlevel");
                simpleMsg = String.format(ResManager.loadKDString("一级行维个数【%1$s】* 二级行维个数【%2$s】= 【%3$s】","TemplateManageList_10","tmc-fpm-formplugin"),
                        (level == 1 ? size : levelCount),(level != 1 ? size : levelCount),size * levelCount);
            } else {
                simpleMsg = String.format(ResManager.loadKDString("编报主体【%1$s】成员个数:【%2$s】",
                        "TemplateManageList_11",
                        "tmc-fpm-formplugin"), parentMember.getString("name"), size);
            }
            return String.format(ResManager.loadKDString("分配保存失败，模板编报主体维度类型为【%1$s】，维度成员范围类型为【%2$s】，%3$s 大于【%4$s】，请确认后再次操作", "TemplateManageList_12", "tmc-fpm-formplugin"), rowColType.getName(), memberScopeEnum.getName(), simpleMsg, max);
        });

    }

    /**
     * 查询是否存在一个父级成员下子级数量超出最大数量的情况。
     *
     * @param firstOrSecondLevelCount 行维维度时为第二层维度中的成员个数
     * @param max                     配置的最大数量
     * @param parentGroupMap          父级成员数据
     * @param function                超出时生成提示信息的函数
     */
    private String checkNumber(int firstOrSecondLevelCount, int max, Map<Long, List<DynamicObject>> parentGroupMap, Function<Long, String> function) {
        // Returns the message for the first parent, in map iteration order, whose child count
        // times firstOrSecondLevelCount exceeds max, or an empty string when none does.
        for (Map.Entry<Long, List<DynamicObject>> entry : parentGroupMap.entrySet()) {
            int size = entry.getValue().size();
            if (firstOrSecondLevelCount * size > max) {
                return function.apply(entry.getKey());
            }
        }
        return "";
    }

    /**
     * 编报主体分配前校验是否会和已分配的汇总模板的编报主体范围冲突
     *
     * @param templateFromDB 已分配
     * @param orgMember 当前的编报主体
     * @param selectTemplate 当前的模板
     * @param parentGroupByMap 当前的成员中对应的下级成员
     */
    private Pair<Boolean,String> hasSameOrgMember(DynamicObject templateFromDB, DynamicObject orgMember, DynamicObject selectTemplate, Map<Long, Map<Long, DynamicObject>> parentGroupByMap) {
        // Both templates must be summary templates for a range comparison; otherwise (false, "")
        // comes back, which validateAssignOrgs turns into its generic uniqueness failure.
        String templateUse = selectTemplate.getString("templateuses");
        if (!Objects.equals(templateUse, TemplateUsesEnum.SUMMARY.getValue())) {
            // 非汇总模板不校验
            return Pair.of(Boolean.FALSE, "");
        }
        String templateUseDb = templateFromDB.getString("templateuses");
        if (!Objects.equals(templateUseDb, TemplateUsesEnum.SUMMARY.getValue())) {
            // 非汇总模板不校验
            return Pair.of(Boolean.FALSE, "");
        }
        // 获取已分配模板与本次分配模板允许分配的编报主体范围
        Map<Long, DynamicObject> assignedRangeDbMap = getAssignedRange(templateFromDB, orgMember, parentGroupByMap);

        // Each range is built for the same organisation from its own template's org scope, e.g. a
        // fixed-member template with {7, 8} against a direct-sub-level template whose children of
        // the organisation are {8, 9} share member 8.
        Map<Long, DynamicObject> assignedRangeCurrentMap = getAssignedRange(selectTemplate, orgMember, parentGroupByMap);

        // retainAll on the key view also removes the other entries from assignedRangeDbMap, from
        // which the message below reads names.
        Set<Long> assignedRangeDb = assignedRangeDbMap.keySet();
        assignedRangeDb.retainAll(assignedRangeCurrentMap.keySet());
        String errorMessage = "";
        Boolean result = Boolean.TRUE;
        // A shared member between the two summary ranges is a conflict and gives (false, message).
        // Otherwise the result is (true, ""), which the caller treats as no conflict.
        if (EmptyUtil.isNoEmpty(assignedRangeDb)) {
            // 存在相同的编报主体维度成员，不允许分配

            errorMessage = String.format(ResManager.loadKDString("分配保存失败，【%1$s】组织本次待分配的模板与历史已分配%2$s模板，在“组织+模板适用编报类型+币别范围+可选维度的成员范围+模板使用状态”在唯一性校验上不通过,存在相同的编报主体维度成员%3$s，请确认后再次操作","TemplateManageList_13","tmc-fpm-formplugin"),
                    orgMember.getString("name"),templateFromDB.getString("name"),assignedRangeDb.stream().map(id -> assignedRangeDbMap.get(id)).map(dy -> dy.getString("name")).collect(Collectors.toList()));
            result = Boolean.FALSE;
        }
        return Pair.of(result, errorMessage);
    }

    /**
     * 获取模板允许分配的编报主体范围，区分组织成员范围为固定成员还是直接下级。
     *
     * @param templateFromDB   当前模板
     * @param orgMember        已选分配的组织
     * @param parentGroupByMap 一级成员下的下级成员
     * @return
     */
    private Map<Long, DynamicObject> getAssignedRange(DynamicObject templateFromDB, DynamicObject orgMember, Map<Long, Map<Long, DynamicObject>> parentGroupByMap) {
        // Needs an org row in layoutentry, and for fixed-member scope one in dimsettingentry.
        // Fixed-member scope returns that row's members keyed by id; direct-sub-level scope
        // returns the map held in parentGroupByMap for orgMember itself, not a copy, or an empty
        // map; any other scope returns an empty map.
        DynamicObjectCollection dynamicObjectCollection = templateFromDB.getDynamicObjectCollection("dimsettingentry");
        DynamicObjectCollection layoutEntry = templateFromDB.getDynamicObjectCollection("layoutentry");
        DynamicObject orgLayoutEntry = layoutEntry.stream()
                .filter(dy -> Objects.equals(dy.getDynamicObject("layoutdim").getString("number"), DimsionEnums.ORG.getNumber()))
                .findFirst()
                .get();
        String memberScope = orgLayoutEntry.getString("memberscope");
        Map<Long, DynamicObject> assignedMemRange = Collections.emptyMap();

        if (Objects.equals(memberScope, DimensionMemberScopeEnum.FIXED_MEMBER.getValue())) {
            DynamicObject orgMemberEntry = dynamicObjectCollection.stream()
                    .filter(dy -> Objects.equals(dy.getDynamicObject("dimbd").getString("number"), DimsionEnums.ORG.getNumber()))
                    .findFirst()
                    .get();
            // 固定成员
            assignedMemRange = orgMemberEntry.getDynamicObjectCollection("plantemplatemember")
                    .stream()
                    .map(dy -> dy.getDynamicObject("fbasedataid"))
                    .collect(Collectors.toMap(dy -> (Long) dy.getPkValue(), Function.identity()));
        } else if (Objects.equals(memberScope, DimensionMemberScopeEnum.DIRECT_SUB_LEVEL.getValue())) {
            // 直接下级
            assignedMemRange = parentGroupByMap.getOrDefault(orgMember.getPkValue(), Collections.emptyMap());
        }
        return assignedMemRange;
    }

    /**
     * Only main templates are checked. The template is converted to the domain model, its linked
     * child templates from the account settings are loaded and converted, and related summary
     * templates are looked up through SumPlanRelationHelper before TemplateService checks the
     * combination under the assignop key.
     */
    private String checkTemplateUpperOrDownCombination(DynamicObject[] orgMembers, DynamicObject selectTemplate) {
        // 非主模板的不需要校验
        if (!selectTemplate.getBoolean("ismaintable")) {
            return "";
        }
        // 校验关联的上下游模板组合关系
        ReportTemplate reportTemplate = TemplatePOConverter.convertToTemplate(selectTemplate);

        // 模板使用类型
        TemplateUseType templateUse = reportTemplate.getTemplateUse();

        // 模板关联的子模板信息
        Set<Long> childIdSet = reportTemplate.getAccountSettings().stream().map(TemplateAccountSetting::getChildTemplateId)
                .filter(id -> EmptyUtil.isNoEmpty(id)).collect(Collectors.toSet());

        // 模板联动的子模板
        List<ReportTemplate> subList = Arrays.stream(TmcDataServiceHelper.load(childIdSet.toArray(),
                        EntityMetadataCache.getDataEntityType("fpm_template")))
                .map(subTem -> TemplatePOConverter.convertToTemplate(subTem))
                .collect(Collectors.toList());

        // 预算体系
        FundPlanSystem fundPlanSystem = repository.loadSystem(reportTemplate.getSystemId());

        // The chosen members replace the template's user list before the relation lookups and the
        // service check run.
        List<Long> memberIds = Arrays.stream(orgMembers).map(DataEntityBase::getPkValue).map(Long.class::cast).collect(Collectors.toList());
        reportTemplate.setUserIdList(memberIds);

        List<TemplateParamDTO.RelationTemplate> upperRelationTemplateList = Collections.emptyList();
        List<TemplateParamDTO.RelationTemplate> downRelationTemplateList = Collections.emptyList();
        // Planning templates look up only the summary templates above; any other use looks up both
        // those below and those above.
        if (templateUse == TemplateUseType.PLANING) {
            // 计划编制只需要校验 上级汇总模板
            upperRelationTemplateList = SumPlanRelationHelper.getRelationTemplate(reportTemplate, fundPlanSystem, true);
        } else {
            // 取下级汇单的模板，可能会有多个汇总模板引用当前的模板
            downRelationTemplateList = SumPlanRelationHelper.getRelationTemplate(reportTemplate, fundPlanSystem, false);
            // 取上级汇单的模板
            upperRelationTemplateList = SumPlanRelationHelper.getRelationTemplate(reportTemplate, fundPlanSystem, true);
        }

        // The returned text is passed back unchanged; validateAssignOrgs treats any non-empty text
        // as failure.
        return templateService.checkForReleaseOrAssign(TemplateParamDTO.builder()
                .template(reportTemplate)
                .subTemplateList(subList)
                .downRelationTemplates(downRelationTemplateList)
                .upperRelationTemplates(upperRelationTemplateList)
                .system(fundPlanSystem)
                .opKey("assignop")
                .build());
    }

    /**
     * Created with the plugin instance; only checkTemplateUpperOrDownCombination uses it.
     */
    private TemplateService templateService = new TemplateService();

    /**
     * Loads the fund plan system for the combination check.
     */
    private IDimensionRepository repository = new DimensionRepository();

}
