/*
 * Lists analysis and statistic templates. setFilter narrows the list to those two template uses
 * and caches a chosen model id in the page cache. beforeDoOperation cancels a copy with several
 * rows selected and blocks enabling a second default query template in the same model. Publishing
 * runs in two steps: a successful releaseconfirm raises an OK/Cancel prompt, and the answer in
 * confirmCallBack triggers releaseop. A successful releaseop or cancelrelease refreshes the list.
 */
package kd.tmc.fpm.formplugin.template;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;
import kd.tmc.fpm.common.enums.TemplateUsesEnum;
import kd.tmc.fpm.common.helper.TemplateHelper;

/**
 * 分析模板管理列表插件
 */
public class AnalysisTemplateManageList extends AbstractTmcBillBaseList {


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if ("copy".equals(formOperate.getOperateKey())) {
            List<Long> selectedIdList = getSelectedIdList();
            // Copy needs exactly one row; with two or more selected, the operation is cancelled.
            if (selectedIdList.size() > 1) {
                getView().showTipNotification(ResManager.loadKDString("请选择一条记录执行复制新增", "AnalysisTemplateManageList_0", "tmc-fpm-formplugin"));
                args.setCancel(true);
            }
            // 标记当前为复制操作
            getPageCache().put("TEMPLATE_COPY_FLAG", "1");
        } else if ("enable".equals(formOperate.getOperateKey())) {
            List<Long> selectedIdList = getSelectedIdList();
            String fields = String.join(",", "id", "name", "number", "model");
            QFilter qFilter = new QFilter("id", "in", selectedIdList);
            // Only selected templates flagged as default query templates, with dfquerytpl = 1, are
            // checked.
            qFilter.and("dfquerytpl", "=", "1");
            DynamicObjectCollection query = QueryServiceHelper.query("fpm_template", fields, new QFilter[]{qFilter});
            if (CollectionUtils.isNotEmpty(query)) {
                // Only the first matching row is compared. TemplateHelper gets its model and its
                // own id, and a non-null result means another default template exists, so enabling
                // is cancelled.
                DynamicObject disableDefaultTemplate = query.get(0);
                DynamicObject defaultTemplateExist = TemplateHelper.getDefaultTemplateExist(disableDefaultTemplate.get("model"), disableDefaultTemplate.getPkValue());
                if (defaultTemplateExist != null) {
                    String existNumber = defaultTemplateExist.getString("number");
                    String existName = defaultTemplateExist.getString("name");
                    getView().showErrorNotification(String.format(ResManager.loadKDString("启用模板失败，体系下的模板【%s】已开启作为默认查询模板，不允许有多个默认模板，请确认。", "AnalysisTemplateManageList_1", "tmc-fpm-formplugin"), existNumber + " " + existName));
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if ("releaseconfirm".equals(operateKey) && operationResult.isSuccess()) {
            // The callback id is the operate key, releaseconfirm, which confirmCallBack checks.
            this.getView().showConfirm(ResManager.loadKDString("模板发布后不允许进行修改。请再次确认模板是否已完成配置并发布？", "TemplateManageList_8", "tmc-fpm-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(operateKey, this));
        }
        if (("releaseop".equals(operateKey) || "cancelrelease".equals(operateKey)) && operationResult.isSuccess()) {
            // Reloads the list so the changed release state shows.
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        String confirmId = messageBoxClosedEvent.getCallBackId();

        // Cancel ends here; only a Yes answer to the releaseconfirm prompt goes on to run
        // releaseop.
        if (MessageBoxResult.Cancel == messageBoxClosedEvent.getResult()) {
            return;
        }
        if ("releaseconfirm".equals(confirmId) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            this.getView().invokeOperation("releaseop");
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        // Takes the first filter whose property begins with model, e.g. model.id = 100.
        Optional<QFilter> first = qFilters.stream().filter(i -> i.getProperty().startsWith("model")).findFirst();
        QFilter systemFilter = first.orElse(null);
        if (systemFilter != null) {
            String property = systemFilter.getProperty();
            // Only an exact model.id property is cached, as its string value. The example stores
            // 100 under TEMPLATE_CONFIG_MODEL_ID_KEY, while a property such as model.number caches
            // nothing.
            if ("model.id".equals(property)) {
                getPageCache().put("TEMPLATE_CONFIG_MODEL_ID_KEY", systemFilter.getValue().toString());
            }
        }
        // Always added, so on top of the user's filters the list shows only statistic and analysis
        // templates.
        QFilter qFilter = new QFilter("templateuses", "in", Arrays.asList(TemplateUsesEnum.STATISTIC.getValue(), TemplateUsesEnum.ANALYSIS.getValue()));
        qFilters.add(qFilter);
    }
}
