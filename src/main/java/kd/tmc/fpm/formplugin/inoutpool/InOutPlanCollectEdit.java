/*
 * Drives the edit page of an in/out plan collection bill: it attaches F7 selection listeners and
 * an entry-grid hyperlink while listeners are registered, fills header and entry defaults before
 * binding, and locks fields of saved bills after binding. Toolbar operations upsearch, downsearch
 * and approvalrecord are handed to InoutCollectSearchHelper before they run. A successful save
 * triggers a refresh. A copied bill gets its statuses, data source and applicant reset, and
 * optionally has fields and entries cleared through a flag that the parent page leaves in its page
 * cache. Editing the expected cash amount fills the current plan amount while that amount is still
 * zero.
 */
package kd.tmc.fpm.formplugin.inoutpool;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.fpm.common.enums.InoutCollectApplyStatusEnum;
import kd.tmc.fpm.common.enums.InoutCollectApprovalStatusEnum;
import kd.tmc.fpm.common.enums.InoutCollectDataSourceEnum;
import kd.tmc.fpm.common.enums.LinkSearchSubTypeEnum;
import kd.tmc.fpm.common.property.InOutPlanCollectProp;
import kd.tmc.fpm.formplugin.helper.F7ListenerHelper;
import kd.tmc.fpm.formplugin.helper.InoutCollectSearchHelper;
import kd.tmc.fpm.formplugin.helper.LinkSearchSubFormHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 此类用于描述 收集编辑类
 */
public class InOutPlanCollectEdit extends AbstractTmcBillEdit {


    /**
     * Boolean field on bos_org that marks an organization as a fund organization; beforeBindData
     * reads it to decide the fundorg default.
     */
    private static final String BOS_ORG_FUND = "fisbankroll";

    /**
     * 注册监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both helpers attach listeners to controls, so they run here, before any F7 selection or
        // grid click can happen.
        initF7();

        initEntryRelateReportHyperLink();
    }

    /**
     * 在服务端校验之前被调用，可以对操作本身和操作选项进行修改，也可以取消操作执行
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // Only these three keys get extra work; any other key passes through untouched, and
        // nothing here cancels the operation.
        switch (operateKey) {
            case "upsearch":
                InoutCollectSearchHelper.upSearch(this.getModel().getDataEntity(), this.getView());
                break;
            case "downsearch":
                DynamicObject dataEntity = getModel().getDataEntity();
                // Puts the model's entryentity collection onto the data entity, so downSearch
                // reads the entry rows from the object it is given.
                dataEntity.set("entryentity",getModel().getEntryEntity("entryentity"));
                InoutCollectSearchHelper.downSearch(this.getModel().getDataEntity(), this.getView());
                break;
            case "approvalrecord":
                InoutCollectSearchHelper.approvalRecord(this.getView(), this.getModel().getDataEntity());
                break;
            default:
                break;
        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A result that is present and unsuccessful stops here; a null result is treated like a
        // success.
        if(operationResult!=null&& !operationResult.isSuccess()){
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "save":
                // Re-runs the view's refresh operation, so the page shows the bill as it was
                // saved.
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    /**
     * 界面绑定数据前触发事件
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.setExpectDateDefault();

        // 申请组织默认值为当前登录组织
        DynamicObject applyOrg = (DynamicObject) this.getModel().getValue("applyorg");
        // The current login org is only the fallback; an applyorg already on the bill wins.
        Object applyOrgId = RequestContext.get().getOrgId();
        if (Objects.nonNull(applyOrg)) {
            applyOrgId = applyOrg.getPkValue();
        }
        String selectFields = String.join(",", "id",BOS_ORG_FUND);
        // Loads just id and the fund flag of the chosen org; the flag decides the fundorg default
        // below.
        DynamicObject dynamicObject = TmcDataServiceHelper.loadSingle(applyOrgId, "bos_org", selectFields);
        boolean isFundOrg = dynamicObject.getBoolean(BOS_ORG_FUND);
        // applyorg is written back even when it was already set, so the field always holds the id
        // used for the fund lookup.
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "applyorg", applyOrgId);

        // 申请人默认值为当前操作人
        DynamicObject applyUser = (DynamicObject) this.getModel().getValue("applyuser");
        if (Objects.isNull(applyUser)) {
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "applyuser", RequestContext.get().getCurrUserId());
        }
        // 资金组织默认值为申请组织为资金组织否则为0
        DynamicObject fundOrg = (DynamicObject) this.getModel().getValue("fundorg");
        if (Objects.isNull(fundOrg)) {
            // Example: if the applying org has fisbankroll true, fundorg becomes that org's id;
            // otherwise it gets id 0L.
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "fundorg", isFundOrg ? applyOrgId: Long.valueOf(0L));
        }

        // 分录关联计划报表编制表编号及期间
        DynamicObjectCollection entryEntity = (DynamicObjectCollection) getModel().getValue("entryentity");
        // Gives one id per entry row, duplicates included, so the list is non-empty whenever the
        // grid has at least one row.
        List<Long> relateReportIds = entryEntity.stream().map(dy -> dy.getLong("entry_relateplanreportid")).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(relateReportIds)) {
            DynamicObject[] relateReportDyArr = BusinessDataServiceHelper.load("fpm_report",
                    String.join(",", "id", "billno", "reportperiod"),
                    new QFilter("id", "in", relateReportIds).toArray());
            // Ids come from one load by primary key and are therefore unique, so toMap cannot hit
            // a duplicate key.
            Map<Long, DynamicObject> reportIdAndBillNoMap = Arrays.stream(relateReportDyArr).collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));
            // Rows whose id matched no loaded report get null number and period, so stale display
            // values are cleared by row index.
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject relateReportDy = reportIdAndBillNoMap.get(entryEntity.get(i).getLong("entry_relateplanreportid"));
                String reportBillNo = Objects.nonNull(relateReportDy) ? relateReportDy.getString("billno") : null;
                DynamicObject reportPeriodDy = Objects.nonNull(relateReportDy) ? relateReportDy.getDynamicObject("reportperiod") : null;
                this.getModel().initValue("entry_relatereportno", reportBillNo, i);
                this.getModel().initValue("entry_relatereportperiod", reportPeriodDy, i);
            }
        }
    }

    /**
     * 数值变更
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        // Only a change to expectcashamount gets handling here; every other property falls
        // through.
        switch (property.getName()) {
            case "expectcashamount":
                this.setCurrentPlanAmountDefault(e);
                break;
            default:
                break;
        }
    }

    /**
     * 数据绑定到界面后触发该事件
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject dataEntity = getModel().getDataEntity();
        Object pkValue = dataEntity.getPkValue();
        // A new, unsaved bill has an empty primary key, so nothing is disabled and the link-search
        // button check is skipped.
        if (EmptyUtil.isEmpty(pkValue)) {
            return;
        }
        // 根据数据来源控制字段的可用性
        this.disableFieldByDataSource();
        // 根据是否联查二级页面，控制按钮的可见性
        disableFieldAfterLinkSearch(this.getView().getFormShowParameter());
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        BillModel model = (BillModel) e.getSource();
        // The clean runs first, so the statuses, data source and applicant set below cannot be
        // wiped by it.
        this.cleanDataIfCopy(model);
        model.setValue("createdate", DateUtils.getCurrentDate());
        model.setValue("approvalstatus", InoutCollectApprovalStatusEnum.NOT_APPROVAL.getCode());
        model.setValue("applystatus", InoutCollectApplyStatusEnum.NOT_APPLY.getCode());
        model.setValue("datasource", InoutCollectDataSourceEnum.HAND_NEW.getCode());
        // A bos_user object carrying only the current user's id serves as the applicant reference.
        DynamicObject bosUser = TmcDataServiceHelper.newDynamicObject("bos_user");
        bosUser.set("id", RequestContext.get().getCurrUserId());
        model.setValue("applyuser", bosUser);
    }

    /**
     * Clears the listed header fields and all entry rows, but only when the parent page's cache
     * holds the FROM_COPY flag; with no parent view or no flag the copy keeps its data.
     */
    private void cleanDataIfCopy(BillModel model) {
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        IPageCache pageCache = parentView.getPageCache();
        if (!StringUtils.equals(pageCache.get("FROM_COPY"), "FROM_COPY")) {
            return;
        }
        // The flag is removed before clearing, so it affects exactly one copy and a later copy
        // without the flag keeps its data.
        pageCache.remove("FROM_COPY");
        DynamicObject dataEntity = model.getDataEntity();
        for (String field : InOutPlanCollectProp.CLEAN_FIELD_FROM_COPY) {
            dataEntity.set(field, null);
        }
        dataEntity.getDynamicObjectCollection("entryentity").clear();
    }

    /**
     * 根据数据来源控制字段的可用性
     */
    private void disableFieldByDataSource() {
        DynamicObject dataEntity = getModel().getDataEntity();
        String dataSource = dataEntity.getString("datasource");
        // Maps a datasource code to the fields that lock once filled. Example: if the code maps to
        // {a, b} and only a has a value, only a is disabled, and b stays editable.
        Set<String> fields = InOutPlanCollectProp.DATASOURCE_BUSINESS_FIELD_NOT_EMPTY_DISABLE_MAP.get(dataSource);
        if (CollectionUtils.isEmpty(fields)) {
            return;
        }
        List<String> collect = fields.stream().filter(str -> EmptyUtil.isNoEmpty(dataEntity.get(str))).collect(Collectors.toList());
        this.getView().setEnable(Boolean.FALSE, collect.toArray(new String[0]));
    }

    /**
     * 设置预计日期和本次计划日期默认值
     */
    private void setExpectDateDefault() {
        // Saved dates become the picker minimum, so a date can't be moved earlier than its stored
        // value. Only when both dates are empty do both get tomorrow as value and minimum. When
        // just one is empty, that one gets neither a default nor a minimum.
        DateEdit expectDateEdit = this.getView().getControl("expectdate");
        DateEdit currentPlanDateEdit = this.getView().getControl("currentplandate");
        Date expectDate = getModel().getDataEntity().getDate("expectdate");
        if (expectDate != null) {
            expectDateEdit.setMinDate(expectDate);
        }
        Date currentPlanDate = getModel().getDataEntity().getDate("currentplandate");
        if (currentPlanDate != null) {
            currentPlanDateEdit.setMinDate(currentPlanDate);
        }
        if (expectDate == null && currentPlanDate == null) {
            Date nextDay = DateUtils.getNextDay(DateUtils.getCurrentDate(), 1);
            TmcViewInputHelper.setValWithoutDataChanged(getModel(), "expectdate", nextDay);
            expectDateEdit.setMinDate(nextDay);
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "currentplandate", nextDay);
            currentPlanDateEdit.setMinDate(nextDay);
        }
    }

    /**
     * 设置本次计划金额默认值
     */
    private void setCurrentPlanAmountDefault(PropertyChangedArgs e) {
        // compareTo treats 0.00 as zero, so an amount such as 0.00 is still overwritten, while any
        // non-zero amount stays.
        BigDecimal bigDecimal = this.getModel().getDataEntity().getBigDecimal("currentplanamount");
        if (bigDecimal != null && bigDecimal.compareTo(BigDecimal.ZERO) != 0) {
            return;
        }
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet == null || changeSet.length == 0) {
            return;
        }
        // Only the first entry of the change set is used.
        ChangeData changeData = changeSet[0];
        Object newValue = changeData.getNewValue();
        // setValue fires propertyChanged again for currentplanamount, which the switch in
        // propertyChanged ignores, so there is no loop.
        this.getModel().setValue("currentplanamount", newValue);
    }

    private void initF7() {
        for (String field : InOutPlanCollectProp.F7_FIELDS) {
            // Each field in F7_FIELDS must be a basedata control, or this cast fails; each one
            // gets a listener built from this form's model and view.
            BasedataEdit basedataEdit = this.getControl(field);
            basedataEdit.addBeforeF7SelectListener(F7ListenerHelper.inoutPollBeforeF7SelectListener(getModel(), getView()));
        }
    }

    public void disableFieldAfterLinkSearch(FormShowParameter formShowParameter) {
        Boolean isFormLinkSearchChild = (Boolean) formShowParameter.getCustomParam("param_from_link_search_child");
        // Only an explicit true hides baritemap; a missing or false parameter leaves it visible.
        if (isFormLinkSearchChild != null && isFormLinkSearchChild) {
            this.getView().setVisible(Boolean.FALSE, "baritemap");
        }
    }

    private void initEntryRelateReportHyperLink() {
        EntryGrid entryEntity = this.getControl("entryentity");
        // Any hyperlink click in the grid reads that row's related report id and opens the
        // report-plan link-search form, filtered to that single id.
        entryEntity.addHyperClickListener(hyperLinkClickEvent -> {
            Long relateReportId = (Long) this.getModel().getValue("entry_relateplanreportid", hyperLinkClickEvent.getRowIndex());
            this.getView().showForm(
                    LinkSearchSubFormHelper.createLinkSearchFormShow(
                            LinkSearchSubFormHelper.LinkSearchFormParam.builder()
                                    .formId("fpm_reportplan").searchFormNumber("fpm_report").listForm("fpm_report").listFormId("bos_treelist").searchIds(Collections.singletonList(relateReportId)).linkSearchSubTypeEnum(LinkSearchSubTypeEnum.LINK_SEARCH_REPORT_PLAN)
                                    .linkSearch(true).caption(ResManager.loadKDString("计划编制表联查", "InOutPlanCollectEdit_0", "tmc-fpm-formplugin"))
                                    .build()));
        });
    }
}
