/*
 * Backs the list of recurring income and expense plan templates. It fills each loaded row's
 * preview of its next three expected dates, opens the generated-records view for one selected
 * template, and runs collection-bill generation in two passes. On the first generatecollbill
 * request the page cache has no GENERATE_OPEN_VIEW flag, so the request is cancelled and a modal
 * settings form opens. When that form closes with data, closedCallBack stores the flag and invokes
 * generatecollbill again, passing the chosen day count and the ids of the selected templates whose
 * enable field is 1. That second run sees the flag, removes it and proceeds, and afterDoOperation
 * shows the result.
 */
package kd.tmc.fpm.formplugin.inoutpool;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.bill.TmcBaseBillList;
import kd.tmc.fbp.formplugin.list.AbstractTmcDataBaseList;
import kd.tmc.fpm.common.enums.InoutCycleEnum;
import kd.tmc.fpm.formplugin.helper.CronGenerateHelper;
import kd.tmc.fpm.formplugin.helper.InoutCollectSearchHelper;

/**
 * 收支计划模板列表页
 */
public class CronPlanTemplateList  extends TmcBaseBillList {
    private static Log LOGGER = LogFactory.getLog(AbstractTmcDataBaseList.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        switch (operateKey) {
            case "generatecollbill":
                openGenerateViewOrGenerateBill(args);
                break;
            case "viewgeneratedrecord":
                linkSearchInoutRecord();
                // Cancelling stops the platform from running the operation itself after the lookup
                // or the selection tip.
                args.setCancel(true);
                break;
            default:
                break;

        }
    }
    @Override
    protected Set<String> initAuthorizedBankOrgProperty() {
        // The set built by the base list gains applyorg.name, so the apply org's name joins the
        // properties it holds for bank-org authorization.
        Set<String> strings = super.initAuthorizedBankOrgProperty();
        strings.add(String.join(".", "applyorg", "name"));
        return strings;
    }

    protected String getPrimaryOrgId() {
        return String.join(".", "applyorg", "id");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only the close registered by showGenerateView under the action id generatecollbill is
        // handled.
        switch (actionId) {
            case "generatecollbill":
                //生成采集单
                generateCollectBill(closedCallBackEvent);
                break;
            default:
                break;
        }
    }
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);

        // The default provider is replaced by one that loads the page through the base getData and
        // then overwrites each row's futurethreeexpectdate in memory; this code does not save
        // those values.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                // One formatter and one calendar serve every row of a page, so each row resets
                // deadline through the setTime calls below before using it.
                Calendar deadline = Calendar.getInstance();
                DynamicObjectCollection dyColl = super.getData(start, limit);
                for (DynamicObject dy : dyColl) {
                    Date resultDate = getGenerateStartExpectDate(dy);
                    // Rows with neither date set are skipped and keep their stored value. A null
                    // firstexpectdate falls back to the recorded date.
                    if (resultDate == null) {
                        continue;
                    }
                    // resultDate is non-null here, so expectDate is non-null as well.
                    Date expectDate = dy.getDate("firstexpectdate") != null ? dy.getDate("firstexpectdate") : resultDate;
                    deadline.setTime(expectDate);
                    // The day of month comes from the first date whenever one is set, so a monthly
                    // cycle keeps that day after counting resumes from a later recorded date.
                    int sourceDay = deadline.get(Calendar.DAY_OF_MONTH);
                    Date currentDate = DateUtils.getCurrentDate();
                    AtomicReference<Date> nextMonthDateRef = new AtomicReference<>(currentDate);
                    // When the recorded date is on or after the first date, counting restarts from
                    // it and deadline moves one day later. nextMonthDateRef follows only a
                    // recorded date in the future; otherwise it stays on today.
                    if (resultDate.compareTo(expectDate) >= 0) {
                        //之前第一次发生日期后，应该是从最后更新的日期开始算起
                        expectDate = resultDate;
                        deadline.setTime(expectDate);
                        deadline.add(Calendar.DAY_OF_MONTH, 1);
                        if (resultDate.after(currentDate)) {
                            //记录大于当前日期，才有设置下一次发生日期的必要
                            nextMonthDateRef.set(deadline.getTime());
                        }
                    }

                    String currentCycle = dy.getString("inoutcycle");
                    InoutCycleEnum inoutCycleEnum = InoutCycleEnum.getByCode(currentCycle);
                    int repeatCycle = dy.getInt("repeatcycle");
                    Date expireDate = dy.getDate("expiredate");

                    InoutCycleEnum.InoutCycleDay inoutCycleDay = new InoutCycleEnum.InoutCycleDay(inoutCycleEnum, sourceDay, repeatCycle);
                    String[] futureThreeExpectDate = new String[3];
                    // Each result seeds the next round. A date on or after the expiry leaves its
                    // slot null, and that slot is dropped when joining, so a row can show fewer
                    // than three dates.
                    for (int i = 0; i < futureThreeExpectDate.length; i++) {
                        Date result = inoutCycleDay.getExpectDate(expectDate, nextMonthDateRef, deadline);
                        expectDate = result;
                        if (expireDate == null || expireDate.after(expectDate)) {
                            futureThreeExpectDate[i] = simpleDateFormat.format(expectDate);
                        }
                    }
                    dy.set("futurethreeexpectdate",
                            Arrays.stream(futureThreeExpectDate).filter(StringUtils::isNotEmpty)
                                    .collect(Collectors.joining(",")));
                }
                return dyColl;
            }
        });
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "generatecollbill":
                // The result is handed over whatever its success state, unlike the edit form,
                // which checks success before acting.
                CronGenerateHelper.showMessage(this.getView(), args.getOperationResult());
                break;
            default:
                break;
        }

    }

    private void openGenerateViewOrGenerateBill(BeforeDoOperationEventArgs args) {
        //判断是否需要打开页面，否，则直接执行生成
        if (!org.apache.commons.lang3.StringUtils.equals(this.getPageCache().get("GENERATE_OPEN_VIEW"), "Y")) {
            //展示生成设置页面
            this.showGenerateView();
            args.setCancel(true);
            return;
        }
        this.getPageCache().remove("GENERATE_OPEN_VIEW");
    }

    private void linkSearchInoutRecord(){
        IListView listView = (IListView)this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        // Duplicate keys collapse into the set, so several rows with the same key still count as
        // one record.
        Set<Object> ids = selectedRows.stream()
                .map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
        // Duplicate keys collapse into the set, so only several distinct rows or no row at all
        // are rejected.
        if (ids.size() != 1){
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录进行查看已生成的单据", "CronPlanTemplateList_0", "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        // Because the set holds one key, every selected row shares it, so the first row stands for
        // them all.
        ListSelectedRow listSelectedRow = selectedRows.get(0);

        Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
        String selectFields = String.join(",", "id", "name", "billno");
        // The template is reloaded by key with only id, name and billno before the search helper
        // gets it.
        DynamicObject dynamicObject = TmcDataServiceHelper.loadSingle(primaryKeyValue,
                "fpm_cronplanmaintain", selectFields);
        InoutCollectSearchHelper.viewGeneratedRecord(this.getView(), dynamicObject);
    }

    /**
     * 生成收支计划采集单
     *
     * @param closedCallBackEvent 回调事件
     */
    private void generateCollectBill(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        // A close whose return data is not a DynamicObject ends here, without setting the flag or
        // generating anything.
        if (!DynamicObject.class.isInstance(returnData)) {
            return;
        }
        DynamicObject dy = (DynamicObject)returnData;
        int days = dy.getInt("futuredays");
        //设置为已返回，下次跳过打开页面
        this.getPageCache().put("GENERATE_OPEN_VIEW", "Y");

        OperateOption operateOption = OperateOption.create();
        // The day count travels as a string option variable, for example 30 becomes "30".
        operateOption.setVariableValue("GENERATE_OPERATOR_VARIABLE_DAYS", days + "");

        IListView listView = (IListView)this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        List<Object> ids = selectedRows.stream()
                .map(ListSelectedRow::getPrimaryKeyValue)
                .collect(Collectors.toList());

        // Selected keys are narrowed to rows whose enable field equals 1, so other selections are
        // left out; if none match, the id string below is empty.
        QFilter qFilter = new QFilter("id", "in", ids)
                .and("enable", "=", "1");
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_cronplanmaintain", "id", new QFilter[]{qFilter});
        // Keys are joined as strings separated by commas; for example, templates 11 and 12 give
        // "11,12".
        String templateIdStr = Arrays.stream(load).map(DataEntityBase::getPkValue).filter(EmptyUtil::isNoEmpty).map(String::valueOf).collect(Collectors.joining(","));
        operateOption.setVariableValue("GENERATE_OPERATOR_VARIABLE_TEMPLATE_ID", templateIdStr);
        this.getView().invokeOperation("generatecollbill", operateOption);
    }

    /**
     * Returns the last recorded expected date, falling back to the first expected date; returns
     * null when both are empty.
     */
    private Date getGenerateStartExpectDate(DynamicObject dy) {
        Date recentRecordDate = dy.getDate("recentrecordexpectdate");
        if (recentRecordDate != null) {
            return recentRecordDate;
        }
        return dy.getDate("firstexpectdate");

    }

    private void showGenerateView() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fpm_cronplangenerate");
        
        IListView listView = (IListView)this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        Set<Object> selectIds = selectedRows.stream()
                .map(listSelectedRow -> listSelectedRow.getPrimaryKeyValue()).collect(Collectors.toSet());
        String applyOrgIdField = String.join(".", "applyorg", "id");
        String selectFields = String.join(",", "id", applyOrgIdField);
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_cronplanmaintain", selectFields, new QFilter[]{new QFilter("id", "in", selectIds)});
        // Empty org ids are skipped and duplicates are kept, so two selected templates of org 7
        // send "7,7" in APPLY_ORG.
        String applyOrgIdStr = Arrays.stream(load).map(dynamicObject -> dynamicObject.getString(applyOrgIdField)).filter(EmptyUtil::isNoEmpty).collect(Collectors.joining(","));
        showParameter.getCustomParams().put("APPLY_ORG", applyOrgIdStr);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        // The action id matches the case in closedCallBack, which is how the settings returned
        // from this form reach generateCollectBill.
        showParameter.setCloseCallBack(new CloseCallBack(this, "generatecollbill"));
        showParameter.setCaption(ResManager.loadKDString("生成收支计划采集单", "CronPlanTemplateList_2", "tmc-fpm-formplugin", new Object[0]));
        this.getView().showForm(showParameter);
    }


}
