/*
 * Handles two operations on the smart collection scheme list. genbill opens a modal execution form
 * for the single selected scheme. collectlog opens the collection logs of the selected schemes in
 * a new main tab. beforeDoOperation checks how many rows are selected and may cancel, and
 * afterDoOperation acts only on successful results, using their primary keys.
 */
package kd.tmc.fpm.formplugin.collet.plan;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;
import kd.tmc.fpm.common.enums.LinkSearchSubTypeEnum;

/**
 * @Desc 智能采集方案列表插件
 */
public class SmartCollectPlanList extends AbstractTmcListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        AbstractOperate operate = (AbstractOperate) evt.getSource();
        String opKey = operate.getOperateKey();
        if (StringUtils.equals(opKey, "genbill")) {
            List<Long> selectedIdList = this.getSelectedIdList();
            // Exactly one selection is required; zero or several selections cancel the
            // operation.
            if (selectedIdList.size() != 1) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "请选择一条记录执行智能采集生成收支计划采集单", "SmartCollectPlanList_01", "tmc-fpm-formplugin"));
                evt.setCancel(true);
            }
        } else if (StringUtils.equals(opKey, "collectlog")) {
            List<Long> selectedIdList = this.getSelectedIdList();
            // Only selecting more than one row cancels; selecting none lets the operation run, so
            // afterDoOperation receives whatever keys it returns.
            if (selectedIdList.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "请选择一条记录查询其采集日志", "SmartCollectPlanList_03", "tmc-fpm-formplugin"));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String opKey = evt.getOperateKey();
        OperationResult opRes = evt.getOperationResult();
        if (StringUtils.equals(opKey, "genbill") && opRes.isSuccess()) {
            // beforeDoOperation has already required exactly one selected row, so the first
            // success key is that scheme.
            this.intelligentCollect(opRes.getSuccessPkIds().get(0));
        } else if (StringUtils.equals(opKey, "collectlog") && opRes.isSuccess()) {
            // Every successful scheme key is passed on, and logs are looked up for all of them.
            List<Object> successPkIds = evt.getOperationResult().getSuccessPkIds();
            trackUp(successPkIds);
        }
    }

    private void intelligentCollect(Object pkId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fpm_execsmartcollect");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("执行智能采集",
                "InOutPlanCollectList_10", "tmc-fpm-formplugin"));
        // The scheme primary key is sent to the opened form as the custom parameter schemeId.
        showParameter.setCustomParam("schemeId", pkId);
        this.getView().showForm(showParameter);
    }

    private void trackUp(List<Object> schemeIds) {
        // Fetches the ids of collection logs whose collectcase is one of the given schemes.
        DynamicObjectCollection inOutColl = QueryServiceHelper.query(
                "fpm_collectlog", "id", new QFilter[]{new QFilter("collectcase", "in", schemeIds)});
        // With no matching logs, a "no related data" tip is shown and no report is opened.
        if (CollectionUtils.isEmpty(inOutColl)) {
            getView().showTipNotification(ResManager.loadKDString("无关联数据",
                    "SmartCollectPlanList_04", "tmc-fpm-formplugin"));
            return;
        }

        //调起追溯子报表展示采集日志
        FormShowParameter showParameter = new FormShowParameter();
        String appId = "fpm";
        // The app id is also sent as checkRightAppId, so both point to fpm.
        showParameter.setAppId(appId);
        showParameter.getCustomParams().put("checkRightAppId", appId);
        showParameter.setStatus(OperationStatus.VIEW);
        //在主页签展示
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("fpm_linksubreport");
        // fpm_collectlog is given as the form entity, the search entity and the list entity, so
        // the linked report shows only collection logs.
        showParameter.setCustomParam("FORM_ENTITY_NAME", "fpm_collectlog");
        //单据类型为待查询单据类型
        showParameter.setCustomParam("SEARCH_ENTITY_NAME", "fpm_collectlog");
        //传递所有采集日志主键
        showParameter.setCustomParam("ENTITY_IDS", inOutColl.stream().map(item -> item.get("id")).collect(Collectors.toList()));
        //列表实体名称
        showParameter.setCustomParam("LIST_ENTITY_NAME", "fpm_collectlog");
        //联查子类型
        showParameter.setCustomParam("LINK_SEARCH_SUB_PARAM", LinkSearchSubTypeEnum.LINK_SEARCH_GATHER_LOGGER_SEARCH.getType().getName());
        String caption = ResManager.loadKDString("采集日志",
                "SmartCollectPlanList_02", "tmc-fpm-formplugin");
        showParameter.setCaption(caption);
        getView().showForm(showParameter);
    }
}
