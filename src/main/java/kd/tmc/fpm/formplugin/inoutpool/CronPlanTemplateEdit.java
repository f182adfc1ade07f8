/*
 * Drives the edit form of a recurring income and expense plan template: it fills defaults when the
 * form binds, keeps dependent fields in step as the user edits, and previews the next three
 * expected dates. Field edits arrive through propertyChanged, which copies the first expected date
 * and the planned amount into their companion fields. It also recomputes the preview whenever the
 * first date, cycle, repeat count or expiry date changes. beforeBindData builds the same preview
 * with isInit true, so loading the form writes it without raising change events, while later edits
 * go through setValue. The view-records operation is handled here and then cancelled, and a
 * successful save, disable or enable refreshes the view.
 */
package kd.tmc.fpm.formplugin.inoutpool;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.enums.InoutCycleEnum;
import kd.tmc.fpm.common.property.CronPlanTemplateProp;
import kd.tmc.fpm.formplugin.helper.F7ListenerHelper;
import kd.tmc.fpm.formplugin.helper.InoutCollectSearchHelper;

/**
 * 收支策略计划模板编辑页
 */
public class CronPlanTemplateEdit extends AbstractFormPlugin {
    /**
     * 资金组织属性
     */
    private static final String BOS_ORG_FUND = "fisbankroll";

    @Override
    public void registerListener(EventObject eventObject) {
        // Each field in CronPlanTemplateProp.F7_FIELDS gets the shared F7 selection listener,
        // built from this form's model and view.
        super.registerListener(eventObject);
        //注册F7过滤
        this.initF7();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        IDataEntityProperty property = args.getProperty();
        // Only the listed properties react. The expectdate and currentplanamount fields written by
        // the helpers below fall to default, so those writes do not re-enter any case of this
        // switch.
        switch (property.getName()) {
            //首次发生日期
            case "firstexpectdate" :
                //期望日期
                this.setExpectDate(args);
                // The preview is rebuilt from the data entity, which already holds the new first
                // date.
                this.setFutureThreeExpectDate(false);
                break;
            //收支计划金额
            case "expectcashamount" :
                //当期计划金额
                this.setCurrentPlanAmountDefault(args);
                break;
            case "inoutcycle" :
            case "repeatcycle" :
            case "expiredate" :
                this.setFutureThreeExpectDate(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        switch (operateKey) {
            case "viewgeneratedrecord":
                linkSearchInoutRecord();
                // Cancelling stops the platform from running the operation itself once the lookup
                // has opened the records or shown the save-first tip.
                args.setCancel(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A missing or failed result leaves the view as it is, so a refresh follows only an
        // operation that succeeded.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "save":
            case "disable":
            case "enable":
                getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // On a new record with no dates the preview returns without writing anything.
        this.setFutureThreeExpectDate(true);
        //业务组织
        DynamicObject applyOrg = (DynamicObject) getModel().getValue("applyorg");
        // The current request's org is only the default; an apply org already on the record wins.
        // For example, a new template opened under org 100 gets applyorg 100.
        Object applyOrgId = RequestContext.get().getOrgId();
        if (Objects.nonNull(applyOrg)) {
            applyOrgId = applyOrg.getPkValue();
        }
        String selectFields = String.join(",", "id", BOS_ORG_FUND);
        // Only the id and the fund-org flag are loaded; the flag decides below whether the apply
        // org may also fill the fund org.
        DynamicObject dynamicObject = TmcDataServiceHelper.loadSingle(applyOrgId, "bos_org", selectFields);
        boolean isFundOrg = dynamicObject.getBoolean(BOS_ORG_FUND);
        TmcViewInputHelper.setValWithoutDataChanged(getModel(), "applyorg", applyOrgId);
        //申请人
        TmcViewInputHelper.setValWithoutDataChanged(getModel(), "applyuser", RequestContext.get().getCurrUserId());
        //资金组织
        DynamicObject fundOrg = (DynamicObject) getModel().getValue("fundorg");
        if (Objects.isNull(fundOrg)) {
            // Only an empty fund org is filled: with the apply org when that org carries the fund
            // flag, otherwise with id 0.
            TmcViewInputHelper.setValWithoutDataChanged(getModel(), "fundorg", isFundOrg ? applyOrgId : Long.valueOf(0L));
        }
        DynamicObject dataEntity = getModel().getDataEntity();
        TmcViewInputHelper.setValWithoutDataChanged(getModel(), "cronid", dataEntity.getPkValue());

        // The save button is hidden only for a template that is both enabled and already saved; a
        // new record or a disabled template keeps it visible.
        if (dataEntity.getBoolean("enable")
        && EmptyUtil.isNoEmpty(dataEntity.getPkValue())){
            this.getView().setVisible(Boolean.FALSE, "bar_save");
        }else{
            this.getView().setVisible(Boolean.TRUE, "bar_save");
        }

    }
    
    private void linkSearchInoutRecord(){
        DynamicObject dataEntity = getModel().getDataEntity();
        Object pkValue = dataEntity.getPkValue();
        // An unsaved template has no key to search by, so the user is asked to save first.
        if (EmptyUtil.isEmpty(pkValue)){
            this.getView().showTipNotification(ResManager.loadKDString("请保存后再执行此操作", "CronPlanTemplateEdit_0", "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        InoutCollectSearchHelper.viewGeneratedRecord(this.getView(), dataEntity);
    }

    /**
     * The new planned amount is copied into currentplanamount only when that field is null or
     * zero. For example, with currentplanamount 0, entering 500 gives 500; with 300 already there
     * it stays 300.
     */
    private void setCurrentPlanAmountDefault(PropertyChangedArgs args) {
        BigDecimal currentPlanAmount = getModel().getDataEntity().getBigDecimal("currentplanamount");
        if (currentPlanAmount != null && currentPlanAmount.compareTo(BigDecimal.ZERO) != 0) {
            //原来有值就不设置了
            return;
        }
        ChangeData[] changeSet = args.getChangeSet();
        if (changeSet == null || changeSet.length == 0) {
            return;
        }
        // Only the first change entry is read.
        ChangeData changeData = changeSet[0];
        Object newValue = changeData.getNewValue();
        getModel().setValue("currentplanamount", newValue);
    }

    /**
     * 设置未来三次计划日期
     * @param isInit 是否初始化
     */
    private void setFutureThreeExpectDate(boolean isInit) {
        IDataModel model = getModel();
        DynamicObject dataEntity = model.getDataEntity();
        // Counting starts from the last recorded expected date, or from the first expected date
        // when nothing has been recorded. With neither set, the stored preview is left untouched.
        Date recentRecordDate = dataEntity.getDate("recentrecordexpectdate");
        if (recentRecordDate == null) {
            recentRecordDate = dataEntity.getDate("firstexpectdate");
        }
        if (recentRecordDate == null) {
            return;
        }
        Calendar deadline = Calendar.getInstance();

        // The day of month comes from the first date when it is set, so monthly cycles stay on that
        // day even when counting from a later recorded date.
        Date expectDate = dataEntity.getDate("firstexpectdate");
        if (expectDate == null) {
            expectDate = recentRecordDate;
        }
        deadline.setTime(expectDate);
        // For example, a first date on the 31st gives sourceDay 31, even when counting later
        // resumes from a recorded date on another day.
        int sourceDay = deadline.get(Calendar.DAY_OF_MONTH);
        Date currentDate = DateUtils.getCurrentDate();
        // The reference starts at today. It moves to the day after the recorded date only when
        // that recorded date lies in the future, and it is passed to every getExpectDate call
        // below.
        AtomicReference<Date> nextMonthDateRef = new AtomicReference<>(currentDate);
        // Once the recorded date is on or after the first date, counting restarts from the
        // recorded date, and deadline is set to the following day.
        if (recentRecordDate.compareTo(expectDate) >= 0) {
            //之前第一次发生日期后，应该是从最后更新的日期开始算起
            expectDate = recentRecordDate;
            deadline.setTime(expectDate);
            deadline.add(Calendar.DAY_OF_MONTH, 1);
            if (recentRecordDate.after(currentDate)) {
                //记录大于当前日期，才有设置下一次发生日期的必要
                nextMonthDateRef.set(deadline.getTime());
            }
        }

        String currentCycle = dataEntity.getString("inoutcycle");
        InoutCycleEnum inoutCycleEnum = InoutCycleEnum.getByCode(currentCycle);
        int repeatCycle = dataEntity.getInt("repeatcycle");
        String[] futureThreeExpectDateArr = new String[3];
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // The cycle helper combines the cycle code, the day of month from the first date and the
        // repeat count.
        InoutCycleEnum.InoutCycleDay inoutCycleDay = new InoutCycleEnum.InoutCycleDay(inoutCycleEnum, sourceDay, repeatCycle);
        Date expireDate = dataEntity.getDate("expiredate");

        // Each round feeds its result back in as the next start, so the three dates chain. A date
        // is kept only when no expiry is set or it falls strictly before the expiry. A date on or
        // after the expiry leaves its slot null but still seeds the next round.
        for (int i = 0; i < futureThreeExpectDateArr.length; i++) {
            Date result = inoutCycleDay.getExpectDate(expectDate, nextMonthDateRef, deadline);
            expectDate = result;
            if (expireDate == null || expireDate.after(expectDate)) {
                futureThreeExpectDateArr[i] = simpleDateFormat.format(expectDate);
            }
        }
        // Null slots are dropped before joining, so the field holds zero to three yyyy-MM-dd dates
        // separated by commas.
        String futureThreeExpectDate = Arrays.stream(futureThreeExpectDateArr).filter(StringUtils::isNotEmpty)
                .collect(Collectors.joining(","));
        if (isInit) {
            //初始化阶段，不触发值改变事件
            TmcViewInputHelper.setValWithoutDataChanged(getModel(), "futurethreeexpectdate", futureThreeExpectDate);
        }else {
            // After binding, the value goes through setValue, so the form registers the change.
            getModel().setValue("futurethreeexpectdate", futureThreeExpectDate);
        }
    }

    /**
     * Mirrors the new first date into expectdate; an empty change set clears expectdate instead.
     */
    private void setExpectDate(PropertyChangedArgs args) {
        ChangeData[] changeSet = args.getChangeSet();
        if (changeSet == null || changeSet.length == 0) {
            getModel().setValue("expectdate", null);
            return;
        }
        ChangeData changeData = changeSet[0];
        Object newValue = changeData.getNewValue();
        getModel().setValue("expectdate", newValue);
    }

    private void initF7() {
        for (String field : CronPlanTemplateProp.F7_FIELDS) {
            BasedataEdit control = getControl(field);
            control.addBeforeF7SelectListener(F7ListenerHelper.inoutPollBeforeF7SelectListener(this.getModel(), this.getView()));
        }
    }
}
