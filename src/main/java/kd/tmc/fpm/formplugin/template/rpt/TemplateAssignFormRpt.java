/*
 * Drives the template assignment report form. It fills the system filter from the opening
 * parameters and runs the first search, keeps the company picker tied to the chosen system, and
 * opens a template from the report list. registerListener attaches before-F7 listeners that set
 * the list filters of the company and system pickers, and also listens for hyperlink clicks on
 * reportlistap. Changing type reruns the search, while changing system clears company. A click in
 * the templatenumber column looks up the template type and opens the matching template form in a
 * new main tab.
 */
package kd.tmc.fpm.formplugin.template.rpt;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.TemplateTypeEnum;
import kd.tmc.fpm.common.helper.ModelHelper;

/**
 * @Description 模板分配报表
 */
public class TemplateAssignFormRpt extends AbstractReportFormPlugin implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        initControlEvi();
        ReportList reportList = (ReportList) getControl("reportlistap");
        reportList.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        ReportShowParameter formShowParameter = (ReportShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // A missing system parameter sets the field to null, and the data plugins then fall back
        // to every authorized model.
        Object system = customParams.getOrDefault("system",null);
        this.getModel().setValue("system",system);


        //设置默认查询
        ReportFilter rptFilter = (ReportFilter) getControl("reportfilterap");
        // The search runs after system is set, so the first result already uses it.
        rptFilter.search();
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String changePropName = e.getProperty().getName();
        // Type decides whether the tree shows organizations or templates, so the report is
        // searched again at once.
        if ("type".equals(changePropName)) {
            ReportFilter rptFilter = (ReportFilter) getControl("reportfilterap");
            rptFilter.search();
        } else if ("system".equals(changePropName)) {
            // The company picker only offers organizations of the selected system, so a company
            // picked under the old system is cleared.
            this.getModel().setValue("company", null);
        }
    }

    private void initControlEvi() {
        BasedataEdit companyF7 = (BasedataEdit) getView().getControl("company");
        companyF7.addBeforeF7SelectListener(evt -> {
            ListShowParameter sp = (ListShowParameter) evt.getFormShowParameter();
            // 语义化的字典名称
            sp.setCaption(DimsionEnums.ORG.getName());
            // 取下拉框选中的体系
            DynamicObject system = this.getModel().getDataEntity().getDynamicObject("system");
            // Without a system there is nothing to scope organizations by, so the picker is
            // cancelled and an error is shown.
            if (null == system) {
                // 错误提示：“请先选择体系”
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择体系", "TemplateAssignFormRpt_0", "tmc-fpm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            } else {
                List<QFilter> qFilters = new ArrayList<>();
                // The picker lists only enabled members of the organization dimension that belong
                // to the chosen system.
                qFilters.add(new QFilter("enable", QCP.equals, "1"));
                qFilters.add(new QFilter("bodysystem", QCP.equals, system.getPkValue()));
                qFilters.add(new QFilter("dimtype", QCP.equals, DimsionEnums.ORG.getNumber()));
                sp.getListFilterParameter().setQFilters(qFilters);
            }
        });

        BasedataEdit systemF7 = (BasedataEdit) getView().getControl("system");
        systemF7.addBeforeF7SelectListener(evt -> {
            ListShowParameter sp = (ListShowParameter) evt.getFormShowParameter();
            // The system picker lists only models matched by the authorization filter from
            // ModelHelper.
            QFilter authQFilter = ModelHelper.getAuthQFilter();
            List<QFilter> qFilterList = new ArrayList<>(1);
            qFilterList.add(authQFilter);
            sp.getListFilterParameter().setQFilters(qFilterList);
        });

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

        String fieldName = hyperLinkClickEvent.getFieldName();
        hyperLinkClickEvent.getSource();
        // Only the templatenumber column opens a page. The list query fills that column from the
        // template id, and here it is read as an object whose id is passed on.
        if ("templatenumber".equals(fieldName)) {
            DynamicObject rowData = hyperLinkClickEvent.getRowData();
            DynamicObject template = rowData.getDynamicObject("templatenumber");
            showTemplatePage(template.getLong("id"));
        }
    }

    private void showTemplatePage(Long templateId){

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setAppId("fpm");
        showParameter.setStatus(OperationStatus.EDIT);

        //判断模板是固定报表还是分布录入报表
        DynamicObject templateType = QueryServiceHelper.queryOne("fpm_template", "templatetype",
                new QFilter[]{new QFilter("id", QCP.equals, templateId)});
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // A DETAIL template type opens fpm_template_detail; every other type opens
        // fpm_template_fixed.
        if( TemplateTypeEnum.DETAIL.getValue().equals(templateType.get("templatetype"))){
            showParameter.setFormId("fpm_template_detail");
        }else{
            showParameter.setFormId("fpm_template_fixed");
        }
        // The opened form receives the template through the templateId custom parameter.
        showParameter.setCustomParam("templateId", templateId);
        this.getView().showForm(showParameter);
    }
}
