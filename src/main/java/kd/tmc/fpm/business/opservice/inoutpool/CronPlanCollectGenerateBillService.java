/*
 * Generates inout collect bills from enabled plan templates for a window that runs from today
 * through a given number of days ahead. For each template, planDates walks the template's cycle
 * from its first expected date, or from the day after its last recorded date. It collects each
 * date inside the window and before expiry. One bill is built per date, and the template's last
 * recorded date is advanced to the last date generated. Bills and changed templates are saved only
 * when at least one bill was produced; otherwise the result is a warning failure.
 */
package kd.tmc.fpm.business.opservice.inoutpool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.enums.BillStatusEnum;
import kd.tmc.fpm.common.enums.InoutCollectApplyStatusEnum;
import kd.tmc.fpm.common.enums.InoutCollectApprovalStatusEnum;
import kd.tmc.fpm.common.enums.InoutCollectDataSourceEnum;
import kd.tmc.fpm.common.enums.InoutCycleEnum;
import kd.tmc.fpm.common.property.CronPlanTemplateProp;

/**
 * 按收支计划模板生成收支计划采集单：每个启用的模板，按其周期推算今天起未来若干天内（且早于失效日期）的发生日期，
 * 每个日期生成一张采集单，并把最后生成的日期记为模板的最近记录日期，下次从其次日起算，不会重复生成。
 * 操作变量：GENERATE_OPERATOR_VARIABLE_DAYS（未来天数）、GENERATE_OPERATOR_VARIABLE_TEMPLATE_ID（逗号分隔的模板 id）。
 */
public class CronPlanCollectGenerateBillService extends AbstractTmcBizOppService {

    private static final Log LOGGER = LogFactory.getLog(CronPlanCollectGenerateBillService.class);

    /**
     * Public names for the operation variables, so callers can set the days ahead and the
     * comma-separated template ids.
     */
    public static final String VARIABLE_DAYS = "GENERATE_OPERATOR_VARIABLE_DAYS";
    public static final String VARIABLE_TEMPLATE_ID = "GENERATE_OPERATOR_VARIABLE_TEMPLATE_ID";

    private static final String TEMPLATE = "fpm_cronplanmaintain";
    private static final String COLLECT_BILL = "fpm_inoutcollect";

    @Override
    public void process(DynamicObject[] dataEntities) {
        OperationResult result = getOperationResult();
        String templateIds = getOperationVariable().get(VARIABLE_TEMPLATE_ID);
        // Without template ids the operation fails with a warning and loads nothing.
        if (EmptyUtil.isEmpty(templateIds)) {
            fail(result, ResManager.loadKDString("所选模板中没有已启用的收支计划模板", "CronPlanCollectGenerateBillService_0", "tmc-fpm-business"));
            return;
        }
        String daysText = getOperationVariable().get(VARIABLE_DAYS);
        // A blank value means 0 days, which means today only; non-numeric text makes parseInt
        // throw.
        int days = EmptyUtil.isEmpty(daysText) ? 0 : Integer.parseInt(daysText.trim());
        if (days < 0) {
            fail(result, ResManager.loadKDString("未来天数不能小于0", "CronPlanCollectGenerateBillService_1", "tmc-fpm-business"));
            return;
        }
        Date today = DateUtils.getCurrentDate();
        // The window's upper bound. With days = 7 it is today plus seven days, and a date equal to
        // that bound is still generated.
        Date until = DateUtils.getNextDay(today, days);
        // Blank pieces are dropped and the rest are trimmed, so "1, 2,," yields ids 1 and 2; a
        // non-numeric piece throws.
        Object[] ids = Arrays.stream(templateIds.split(",")).filter(EmptyUtil::isNoEmpty).map(id -> Long.valueOf(id.trim())).toArray();
        DynamicObject[] templates = TmcDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(TEMPLATE));

        List<DynamicObject> bills = new ArrayList<>();
        List<DynamicObject> usedTemplates = new ArrayList<>();
        for (DynamicObject template : templates) {
            // Disabled templates are skipped silently and are not saved.
            if (!template.getBoolean("enable")) {
                continue;
            }
            List<Date> dates = planDates(template, today, until);
            for (Date date : dates) {
                bills.add(newCollectBill(template, date, today));
            }
            if (!dates.isEmpty()) {
                // The last generated date becomes the starting point for the next run, which
                // begins the day after it, so the same dates are not generated twice.
                template.set("recentrecordexpectdate", dates.get(dates.size() - 1));
                usedTemplates.add(template);
            }
        }
        // When no template yields a date, nothing is saved, including any template changes.
        if (bills.isEmpty()) {
            fail(result, String.format(ResManager.loadKDString("未来%s天内没有需要生成的收支计划采集单", "CronPlanCollectGenerateBillService_2", "tmc-fpm-business"), days));
            return;
        }
        Object[] savedIds = TmcDataServiceHelper.save(bills.toArray(new DynamicObject[0]));
        TmcDataServiceHelper.save(usedTemplates.toArray(new DynamicObject[0]));
        LOGGER.info(String.format("generated %s inout collect bills from %s templates", bills.size(), usedTemplates.size()));
        // The new bill ids are exposed as the successful primary keys of this operation.
        result.getSuccessPkIds().addAll(Arrays.asList(savedIds));
        result.setSuccess(true);
        result.setMessage(String.format(ResManager.loadKDString("成功生成%s张收支计划采集单", "CronPlanCollectGenerateBillService_3", "tmc-fpm-business"), bills.size()));
    }

    /**
     * 模板在 [今天, until] 内、早于失效日期的发生日期；起点规则与模板编辑页的“未来三次计划日期”相同。
     */
    static List<Date> planDates(DynamicObject template, Date today, Date until) {
        // Returns the template's occurrence dates in order. It stops at the first date after
        // until, or at the first date on or after the expiry date.
        List<Date> dates = new ArrayList<>();
        Date firstDate = template.getDate("firstexpectdate");
        // A template without a first expected date has no schedule and yields an empty list.
        if (firstDate == null) {
            return dates;
        }
        Date recentDate = template.getDate("recentrecordexpectdate");
        Calendar deadline = Calendar.getInstance();
        deadline.setTime(firstDate);
        // The day of month of the first date is handed to the cycle calculator together with the
        // cycle code and repeat count.
        int sourceDay = deadline.get(Calendar.DAY_OF_MONTH);
        // The calculator is given today as its starting reference unless the last recorded date
        // lies in the future.
        AtomicReference<Date> nextDateRef = new AtomicReference<>(today);
        Date expectDate = firstDate;
        // A recorded date earlier than the first date is ignored. Otherwise the walk resumes from
        // the recorded date with deadline set to the following day. For example, with a first date
        // on day 1, a recorded date on day 10 and today being day 5, both the deadline and the
        // reference become day 11.
        if (recentDate != null && recentDate.compareTo(firstDate) >= 0) {
            expectDate = recentDate;
            deadline.setTime(recentDate);
            deadline.add(Calendar.DAY_OF_MONTH, 1);
            if (recentDate.after(today)) {
                nextDateRef.set(deadline.getTime());
            }
        }
        InoutCycleEnum.InoutCycleDay cycleDay = new InoutCycleEnum.InoutCycleDay(
                InoutCycleEnum.getByCode(template.getString("inoutcycle")), sourceDay, template.getInt("repeatcycle"));
        Date expireDate = template.getDate("expiredate");
        // The loop ends only when a returned date passes until or reaches the expiry date, so it
        // relies on getExpectDate returning a later date each time.
        while (true) {
            Date date = cycleDay.getExpectDate(expectDate, nextDateRef, deadline);
            // The expiry date is exclusive: a date equal to it is not generated.
            if (date.after(until) || (expireDate != null && !expireDate.after(date))) {
                return dates;
            }
            dates.add(date);
            expectDate = date;
        }
    }

    /**
     * Builds one unsaved collect bill. Listed fields are copied from the template, and the bill is
     * given fresh status values with the cron-generate data source.
     */
    private DynamicObject newCollectBill(DynamicObject template, Date expectDate, Date today) {
        DynamicObject bill = TmcDataServiceHelper.newDynamicObject(COLLECT_BILL);
        for (String field : CronPlanTemplateProp.GENERATE_COPY_FIELDS) {
            bill.set(field, template.get(field));
        }
        // The bill number is the template number plus the expected date in yyyyMMdd form, so each
        // date from a template gets its own number.
        bill.set("billno", String.format("%s-%s", template.getString("billno"), DateUtils.formatString(expectDate, "yyyyMMdd")));
        bill.set("billstatus", BillStatusEnum.SAVE.getCode());
        bill.set("datasource", InoutCollectDataSourceEnum.CRON_GENERATE.getCode());
        bill.set("approvalstatus", InoutCollectApprovalStatusEnum.NOT_APPROVAL.getCode());
        bill.set("applystatus", InoutCollectApplyStatusEnum.NOT_APPLY.getCode());
        bill.set("abandonstatus", Boolean.FALSE);
        bill.set("crontemplateid", template.getPkValue());
        DynamicObject applyOrg = template.getDynamicObject("applyorg");
        // The reporting system is looked up from the template's apply organization; with no
        // organization it stays null.
        bill.set("bodysys", bodySystemOf(applyOrg == null ? null : applyOrg.getPkValue()));
        bill.set("expectdate", expectDate);
        bill.set("currentplandate", expectDate);
        bill.set("createdate", today);
        bill.set("creator", RequestContext.get().getCurrUserId());
        return bill;
    }

    /**
     * 组织所属的资金计划体系：组织是其成员（fpm_member.sourceid）的第一个已启用体系；没有时为空。
     */
    static Object bodySystemOf(Object orgId) {
        // Returns the reporting system of the first matching member row of the organization in an
        // enabled system, or null. Other services call it to fill the same field.
        if (orgId == null) {
            return null;
        }
        QFilter filter = new QFilter("sourceid", "=", orgId).and("bodysystem.enable", "=", "1");
        DynamicObjectCollection members = QueryServiceHelper.query("fpm_member", "id,bodysystem", new QFilter[]{filter});
        // With several matches, the first row the query returns is used, since the query sets no
        // order.
        return members.isEmpty() ? null : members.get(0).get("bodysystem");
    }

    /**
     * Records the message both as a warning-level error and as the result message, and marks the
     * result as failed.
     */
    private static void fail(OperationResult result, String message) {
        OperateErrorInfo error = new OperateErrorInfo();
        error.setMessage(message);
        error.setLevel(ErrorLevel.Warning);
        result.addErrorInfo(error);
        result.setSuccess(false);
        result.setMessage(message);
    }
}
