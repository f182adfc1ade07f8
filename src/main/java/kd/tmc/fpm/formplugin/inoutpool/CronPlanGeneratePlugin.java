/*
 * Dialog plugin for generating scheduled plans. The applying-org range F7 is limited by the
 * listener's authorised-org filter. Before binding, org ids passed in the APPLY_ORG custom
 * parameter prefill the range and lock it; without them the field stays editable. A successful
 * confirm returns the data entity to the parent form and closes the dialog.
 */
package kd.tmc.fpm.formplugin.inoutpool;

import java.util.Arrays;
import java.util.EventObject;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.tmc.fpm.listener.TmcBaseBeforeF7SelectListener;

/**
 * 定时计划生成弹窗插件
 */
public class CronPlanGeneratePlugin extends AbstractFormPlugin {

    private static final String BTN_OK = "confirm";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit basedataEdit = this.getControl("applyorgrange");
        basedataEdit.addBeforeF7SelectListener(new TmcBaseBeforeF7SelectListener() {
            @Override
            protected QFilterResult getCustomQFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
                // The filter is rebuilt each time the listener asks for it, so it reflects the
                // current user's authorised orgs.
                QFilter authOrgFilter = getAuthOrgFilter();
                return qFilterResultBuilder().qFilter(authOrgFilter).build();
            }
        });
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        initView();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A null result counts as success. A failed confirm keeps the dialog open.
        if (operationResult != null && !operationResult.isSuccess()) {
            return;
        }
        switch (operateKey) {
            case BTN_OK:
                // 将单据数据返回给外层并关闭
                getView().returnDataToParent(getModel().getDataEntity());
                getView().close();
                break;
        }
    }

    private void initView() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String applyOrgIdStr = (String) formShowParameter.getCustomParam("APPLY_ORG");
        // The field starts disabled and is re-enabled only when no orgs are passed in.
        getView().setEnable(Boolean.FALSE, "applyorgrange");

        if (StringUtils.isEmpty(applyOrgIdStr)) {
            getView().setEnable(Boolean.TRUE, "applyorgrange");
            return;
        }
        // APPLY_ORG is a comma-separated id string. Blank pieces are dropped and the rest are
        // parsed as Long, so "101,,102" gives [101, 102]. A piece that is not a number makes
        // Long.valueOf throw.
        String[] split = applyOrgIdStr.split(",");

        Long[] objects = Arrays.stream(split).filter(StringUtils::isNotBlank).map(Long::valueOf)
                .collect(Collectors.toList()).toArray(new Long[0]);
        // The parsed ids become the multi-select value, and the field stays disabled, so the user
        // cannot change the passed range.
        getModel().setValue("applyorgrange", objects);
    }
}
