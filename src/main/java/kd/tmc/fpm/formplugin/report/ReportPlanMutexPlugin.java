/*
 * Holds mutex locks on a report and its related sub-reports while the report page is open.
 * afterCreateNewData requests the locks and records the granted ids in the page cache, and
 * pageRelease reads those same cache entries to release exactly those locks. When the page is
 * opened with pageType view, no lock is requested. doAction switches the page to view and shows a
 * tip that the bill is occupied.
 */
package kd.tmc.fpm.formplugin.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.formplugin.dync.AbstractTmcDynBillPlugin;
import kd.tmc.fpm.formplugin.dync.DynBillMutexLock;

/**
 * 报表互斥锁
 * 此类文件主要用于关联报表页面关闭后需要释放报表主子表数据
 */
@DynBillMutexLock(entityName = "fpm_report", lockId = "{billId}")
public class ReportPlanMutexPlugin extends AbstractTmcDynBillPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        // pageType view skips all locking and also returns before super.afterCreateNewData.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String pageType = (String) formShowParameter.getCustomParam("pageType");
        if ("view".equals(pageType)) {
            //查看单据不加锁 - 创建
            return;
        }
        //获取传参的id
        FormShowParameter sp = this.getView().getFormShowParameter();
        // report_id must arrive as a Long custom parameter; a missing value fails at toString.
        Long reportId = (Long) sp.getCustomParam("report_id");
        //单据id
        this.setBillId(reportId.toString());
        // report里面的模板id、编制期间、编报主体
        DynamicObject dbData = TmcDataServiceHelper.loadSingle(reportId, "fpm_report", String.join(",", "template.id", "template.ismaintable", "reportperiod.id", "reportorg.id"));
        long templateId = dbData.getLong("template.id");
        long periodId = dbData.getLong("reportperiod.id");
        long orgId = dbData.getLong("reportorg.id");

        //主表加锁
        DynamicObject dynamicObject = dbData.getDynamicObject("template");
        boolean ismaintable = dynamicObject.getBoolean("ismaintable");
        // The report itself is locked under lockMainReport only when its template is a main table,
        // and its id is cached only if the lock was granted, so pageRelease frees only locks this
        // page holds.
        if (ismaintable) {
            String mainTableReportIdStr = String.valueOf(reportId);
            boolean lockMainReport = MutexServiceHelper.request(mainTableReportIdStr, "fpm_report", "lockMainReport");
            if (lockMainReport) {
                getPageCache().put("requestMainTableSuccessIds", mainTableReportIdStr);
            }
        }
        //子表加锁
        DynamicObject[] ids = TmcDataServiceHelper.load("fpm_report", "id", new QFilter[]{
                new QFilter("parenttemplate.id", "=", templateId),
                new QFilter("reportperiod", "=", periodId),
                new QFilter("reportorg", "=", orgId)
        });
        //子表加锁
        List<String> idList = Arrays.stream(ids).map(item -> item.getString("id")).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(idList)) {
            List<String> requestSuccessIds = new ArrayList<>(10);
            // batchRequest answers per id; only ids mapped to true are kept, and they are cached
            // as a JSON array even when that list is empty.
            Map<String, Boolean> request = MutexServiceHelper.batchRequest(idList, "fpm_report", "lockSubReport");
            for (Map.Entry<String, Boolean> entry : request.entrySet()) {
                String key = entry.getKey();
                if (entry.getValue()) {
                    requestSuccessIds.add(key);
                }
            }
            //加锁成功的子表信息
            getPageCache().put("requestSuccessIds", JSON.toJSONString(requestSuccessIds));
        }
        super.afterCreateNewData(e);
    }

    /**
     * Releases only what afterCreateNewData cached: sub-report ids under lockSubReport and the
     * main report id under lockMainReport; a view page cached nothing, so nothing is released.
     */
    public void pageRelease(EventObject e) {
        String requestSuccessIdsStr = getPageCache().get("requestSuccessIds");
        List<String> requestSuccessIds = JSONObject.parseArray(requestSuccessIdsStr, String.class);
        if (!CollectionUtils.isEmpty(requestSuccessIds)) {
            MutexServiceHelper.batchRelease(requestSuccessIds, "fpm_report", "lockSubReport");
        }
        String requestMainTableSuccessIds = getPageCache().get("requestMainTableSuccessIds");
        if (!StringUtils.isEmpty(requestMainTableSuccessIds)) {
            MutexServiceHelper.release(requestMainTableSuccessIds, "fpm_report", "lockMainReport");
        }
    }

    @Override
    protected void doAction() {
        //单据已被占用，以查看方式打开
        getView().showTipNotification(ResManager.loadKDString("当前单据已被占用，以查看的方式打开。", "ReportPlanMutexPlugin_1", "tmc-fbp-formplugin"));
        // Setting pageType to view makes afterCreateNewData skip locking.
        this.getView().getFormShowParameter().setCustomParam("pageType", "view");
    }
}
