/*
 * Runs the list of report check rules, showing only rows from body-system models the current user
 * is authorised for. The body system common filter is filled with those models and defaults to the
 * first one, and the body system chosen in the filter is kept in the page cache under
 * KEY_MODEL_ID. Clicking a rule number opens the fpm_reportcheckrule form in a new main tab in
 * place of the list's own action.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.helper.ModelHelper;

/**
 * @Description 报表校验规则列表
 */
public class ReportVerifyRuleList extends AbstractListPlugin implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Hyperlink clicks on the billlistap list are routed to this plugin.
        BillList billList = (BillList) this.getControl("billlistap");
        // 添加超链接监听
        billList.addHyperClickListener(this);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        //只显示当前用户有权限的模型上的数据
        List<QFilter> qFilters = e.getQFilters();
        // Looks for the first filter on a bodysysmanage property, which is the body system picked
        // in the filter panel.
        Optional<QFilter> first = qFilters.stream().filter(i -> i.getProperty().startsWith("bodysysmanage")).findFirst();
        // A matching filter with a null value leaves the cached model id unchanged, while no
        // matching filter at all clears it.
        if (first.isPresent()) {
            QFilter qFilter = first.get();
            // 记住最近一次选择的模型
            if (Objects.nonNull(qFilter.getValue())) {
                this.getPageCache().put("KEY_MODEL_ID", qFilter.getValue().toString());
            }
        } else {
            this.getPageCache().put("KEY_MODEL_ID", null);
        }
        List<Long> modelIdList = ModelHelper.getAuthModelId();
        // This restriction is added whatever the user filtered, so the list only holds rows whose
        // body system is in the authorised model list.
        qFilters.add(new QFilter("bodysysmanage.id", "in", modelIdList));
    }

    /**
     * 下拉框动态加载
     * @param args
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        if (CollectionUtils.isEmpty(commonFilterColumns)) {
            return;
        }
        // Only the first common filter column on a bodysysmanage field is customised.
        Optional<FilterColumn> systemOp = commonFilterColumns.stream().filter(item -> item.getFieldName().startsWith("bodysysmanage")).findFirst();
        if (!systemOp.isPresent()) {
            return;
        }
        CommonFilterColumn filterColumn = (CommonFilterColumn)systemOp.get();
        // 设置可选的业务体系数据和默认
        List<Long> authModelId = ModelHelper.getAuthModelId();
        // With no authorised models, the column keeps its own default and options.
        if (authModelId.isEmpty()) {
            return;
        }
        // The default is the first authorised model id. The options list each authorised model,
        // with its name as caption and its id as value.
        filterColumn.setDefaultValue(authModelId.get(0).toString());
        filterColumn.setComboItems(initModelItemsList());
    }

    /**
     * 下拉框赋值
     */
    private List<ComboItem> initModelItemsList() {
        // Builds one combo item per model from ModelHelper.getAuthModelData; no data gives an
        // empty list.
        List<ComboItem> items = new ArrayList<>(10);
        DynamicObject[] authModelData = ModelHelper.getAuthModelData("id,name,number");
        if (EmptyUtil.isNoEmpty(authModelData)) {
            for (DynamicObject model : authModelData) {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(model.getString("name")));
                item.setValue(model.getString("id"));
                items.add(item);
            }
        }
        return items;
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs event) {
        super.billListHyperLinkClick(event);
        BillList billlistap = (BillList)this.getView().getControl("billlistap");
        String fieldName = event.getFieldName();
        switch (fieldName) {
            // 点击超链接 弹出编辑页面
            case "number":
                // Cancelling stops the list's own hyperlink handling, so only the form opened
                // below appears.
                event.setCancel(Boolean.TRUE);
                DynamicObject rule = TmcDataServiceHelper.loadSingle(billlistap.getFocusRowPkId(), "fpm_reportcheckrule");
                // 禁用时以编辑状态打开，否则查看状态
                OperationStatus status = OperationStatus.VIEW;
                // A disabled rule opens in edit status; an enabled one, or any other enable value,
                // opens read-only in view status.
                if (BaseEnableEnum.DISABLE.getValue().equals(rule.getString("enable"))) {
                    status = OperationStatus.EDIT;
                }
                BaseShowParameter formShowParameter = new BaseShowParameter();
                formShowParameter.setPkId(billlistap.getFocusRowPkId());
                formShowParameter.setFormId("fpm_reportcheckrule");
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setStatus(status);
                this.getView().showForm(formShowParameter);
                break;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

    }
}
