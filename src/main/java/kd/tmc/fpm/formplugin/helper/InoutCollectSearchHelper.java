/*
 * Opens link-search tabs for an income/expense collection bill (fpm_inoutcollect): its upstream
 * source bill, the plan reports its entries point to, its approval bill, and the bills generated
 * from a template. Each action has entry points that take a loaded entity, a primary key or a list
 * view with one selected row. The key and list forms load the bill and pass it to the entity form.
 * Each entity form fills a FormShowParameter for the fpm_linksubreport container with custom
 * parameters naming the entity to show, the ids to show and a LINK_SEARCH_SUB_PARAM type name,
 * then opens it read-only as a new main tab. A failed precondition shows a tip and returns without
 * opening anything.
 */
package kd.tmc.fpm.formplugin.helper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.enums.InoutCollectApprovalStatusEnum;
import kd.tmc.fpm.common.enums.InoutCollectDataSourceEnum;
import kd.tmc.fpm.common.enums.LinkSearchSubTypeEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * description: 收支采集单联查工具类
 */
public class InoutCollectSearchHelper {

    /**
     * 上查：查看智能采集的来源单据
     */
    public static void upSearch(DynamicObject dataEntity, IFormView view) {
        // Only bills whose data source is intelligent collection have an upstream bill;
        // StringUtils.equals is null-safe, so a null data source also leads to the tip.
        String dataSource = dataEntity.getString("datasource");
        if (!StringUtils.equals(dataSource, InoutCollectDataSourceEnum.INTELLIGENT_COLLECT.getCode())) {
            view.showTipNotification(ResManager.loadKDString("数据来源不是智能采集，无上游单据"
                    , "InoutCollectSearchHelper_0", "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        Long sourceBillId = dataEntity.getLong("sourcebillid");
        // An unset source bill reference gives an empty key, so the emptiness check below covers
        // an unset reference as well as an empty key or id.
        DynamicObject sourceBillObj = dataEntity.getDynamicObject("sourcebill");
        String sourceBill = sourceBillObj == null ? null : (String) sourceBillObj.getPkValue();
        // Both the source bill id and its entity key are needed, because the container is opened
        // by entity key plus id list.
        if (EmptyUtil.isEmpty(sourceBillId) || EmptyUtil.isEmpty(sourceBill)) {
            view.showTipNotification(ResManager.loadKDString("没有关联的上游数据，请检查数据是否正确"
                    , "InoutCollectSearchHelper_1", "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        //构造联查页面参数
        FormShowParameter showParameter = new FormShowParameter();
        // Link-search tabs open read-only in a new main tab; the other actions in this class and
        // createLinkSearchFormShow use the same two settings.
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("fpm_linksubreport");
        // LinkSearchSubFormHelper.hideControl and removeListFilterContainerFilters act only when
        // this flag is true, and showForm copies it into the forms opened inside the container.
        showParameter.setCustomParam("param_from_link_search_child", Boolean.TRUE);
        // The source bill's own entity key serves as both the form entity and the search entity,
        // so the container shows records of the upstream bill type itself.
        showParameter.setCustomParam("FORM_ENTITY_NAME", sourceBill);
        showParameter.setCustomParam("SEARCH_ENTITY_NAME", sourceBill);
        // ENTITY_IDS is always a list, even for one id, matching the list passed by downSearch.
        showParameter.setCustomParam("ENTITY_IDS", Collections.singletonList(sourceBillId));
        // LinkSearchSubFormHelper.showForm reads this type name back from the container's
        // parameters and passes it to LinkSearchSubParamFactory, which chooses how captions of
        // opened records are built.
        showParameter.setCustomParam("LINK_SEARCH_SUB_PARAM", LinkSearchSubTypeEnum.LINK_SEARCH_INOUT_UP_SEARCH.getType().getName());

        // The bill number fills the %s placeholder, so bill B001 gets a caption starting with
        // "(B001)".
        String caption = ResManager.loadKDString("(%s)上查", "InoutCollectSearchHelper_2", "tmc-fpm-formplugin", dataEntity.getString("billno"));
        showParameter.setCaption(caption);
        view.showForm(showParameter);
    }

    public static void upSearch(Object pkValue, IFormView view) {
        // The whole bill is loaded because the entity form reads datasource, sourcebillid,
        // sourcebill and billno.
        DynamicObject dynamicObject = TmcDataServiceHelper.loadSingle(pkValue, "fpm_inoutcollect");
        upSearch(dynamicObject, view);
    }

    public static void upSearch(IListView view) {
        ListSelectedRowCollection selectedRows = view.getSelectedRows();
        // Both no selection and more than one selected row are rejected; CollectionUtils.isEmpty
        // also treats a null collection as empty.
        if (CollectionUtils.isEmpty(selectedRows) || selectedRows.size() > 1) {
            view.showTipNotification(ResManager.loadKDString("请选择一条数据"
                    , "InoutCollectSearchHelper_3", "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        ListSelectedRow listSelectedRow = selectedRows.get(0);
        // The list view is passed as the form view, so tips and the new tab go through the list
        // itself.
        upSearch(listSelectedRow.getPrimaryKeyValue(), view);
    }

    /**
     * 下查：根据分录关联的计划编制报告打开联查页面
     */
    public static void downSearch(DynamicObject dataEntity, IFormView view) {
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("entryentity");
        // A bill with no entries has no plan reports to show.
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            view.showTipNotification(ResManager.loadKDString("无关联的计划编制数据"
                    , "InoutCollectSearchHelper_4", "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        // Duplicate report ids are dropped, so entries pointing at reports 7, 7 and 9 give [7, 9].
        List<Long> pkList = dynamicObjectCollection.stream().map(item -> item.getLong("entry_relateplanreportid")).distinct().collect(Collectors.toList());
        showParameter.setFormId("fpm_linksubreport");
        showParameter.setCustomParam("param_from_link_search_child", Boolean.TRUE);
        // The form entity is the plan form, while searching and the list both use the report
        // entity; the list is shown in the bos_treelist form.
        showParameter.setCustomParam("FORM_ENTITY_NAME", "fpm_reportplan");
        showParameter.setCustomParam("SEARCH_ENTITY_NAME", "fpm_report");
        showParameter.setCustomParam("LIST_ENTITY_NAME", "fpm_report");
        showParameter.setCustomParam("ENTITY_IDS", pkList);
        showParameter.setCustomParam("LIST_FORM_ID", "bos_treelist");
        showParameter.setCustomParam("LINK_SEARCH_SUB_PARAM", LinkSearchSubTypeEnum.LINK_SEARCH_REPORT_PLAN.getType().getName());

        String caption = ResManager.loadKDString("(%s)下查计划编制", "InoutCollectSearchHelper_5", "tmc-fpm-formplugin", dataEntity.getString("billno"));
        showParameter.setCaption(caption);
        view.showForm(showParameter);
    }


    public static void downSearch(Object pkValue, IFormView view) {
        // A full load is needed because the entity form reads the entry collection and billno.
        DynamicObject dynamicObject = TmcDataServiceHelper.loadSingle(pkValue, "fpm_inoutcollect");
        downSearch(dynamicObject, view);
    }

    public static void downSearch(IListView view) {
        ListSelectedRowCollection selectedRows = view.getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows) || selectedRows.size() > 1) {
            view.showTipNotification(ResManager.loadKDString("请选择一条数据"
                    , "InoutCollectSearchHelper_6", "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        ListSelectedRow listSelectedRow = selectedRows.get(0);
        downSearch(listSelectedRow.getPrimaryKeyValue(), view);
    }

    /**
     * 报批记录
     */
    public static void approvalRecord(IFormView view, DynamicObject inoutBill) {
        String approvalStatus = inoutBill.getString("approvalstatus");
        // Only the not-approved status is rejected; any other status value, including null, goes
        // on to open the approval bill.
        if (StringUtils.equals(approvalStatus, InoutCollectApprovalStatusEnum.NOT_APPROVAL.getCode())) {
            view.showTipNotification(ResManager.loadKDString("单据未报批"
                    , "InoutCollectSearchHelper_7", "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        // The single stored approval bill id becomes a one-element id list.
        List<Long> pkList = Collections.singletonList(inoutBill.getLong("approvalbillid"));

        showParameter.setFormId("fpm_linksubreport");
        showParameter.setCustomParam("param_from_link_search_child", Boolean.TRUE);

        showParameter.setCustomParam("FORM_ENTITY_NAME", "fpm_approvaldispose");
        showParameter.setCustomParam("SEARCH_ENTITY_NAME", "fpm_approvaldispose");
        showParameter.setCustomParam("ENTITY_IDS", pkList);
        showParameter.setCustomParam("LINK_SEARCH_SUB_PARAM", LinkSearchSubTypeEnum.LINK_SEARCH_APPROVAL.getType().getName());
        String caption = ResManager.loadKDString("(%s)下查报批单", "InoutCollectSearchHelper_8", "tmc-fpm-formplugin", inoutBill.getString("billno"));
        showParameter.setCaption(caption);
        view.showForm(showParameter);
    }

    public static void approvalRecord(IListView view) {
        ListSelectedRowCollection selectedRows = view.getSelectedRows();
        // Exactly one selected row is required here as well.
        if (selectedRows.size() != 1) {
            view.showTipNotification(ResManager.loadKDString("请选择一条数据"
                    , "InoutCollectSearchHelper_3", "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        // Only these four fields are loaded, which covers what approvalRecord reads; a new field
        // read there must be added to this list too.
        String selectFields = String.join(",", "id", "billno", "approvalstatus", "approvalbillid");
        DynamicObject inoutBill = TmcDataServiceHelper.loadSingle(selectedRows.get(0).getPrimaryKeyValue(),
                "fpm_inoutcollect", selectFields);
        // The list view serves as the form view that shows tips and opens the tab.
        approvalRecord(view, inoutBill);
    }

    /**
     * 联查已生成记录
     */
    public static void viewGeneratedRecord(IFormView view, DynamicObject dynamicObject) {
        // Finds the collection bills whose crontemplateid equals this template's primary key; only
        // id is selected because only keys are needed.
        QFilter filter = new QFilter("crontemplateid", "=", dynamicObject.getPkValue());
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_inoutcollect", "id", new QFilter[]{filter});
        if (load == null || load.length == 0) {
            view.showTipNotification(ResManager.loadKDString("无关联数据"
                    , "InoutCollectSearchHelper_9", "tmc-fpm-formplugin", new Object[0]));
        } else {
            String caption = ResManager.loadKDString("模板(%s)联查已生成记录"
                    , "InoutCollectSearchHelper_10", "tmc-fpm-formplugin", dynamicObject.getString("billno"));
            // Primary keys of the matched bills become the ids shown in the container.
            List<Object> pkIds = Arrays.stream(load).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            // Unlike the other actions this one builds its parameters through
            // LinkSearchSubFormHelper; linkSearch keeps its default of true and listFormId stays
            // null.
            LinkSearchSubFormHelper.LinkSearchFormParamBuilder builder = LinkSearchSubFormHelper.LinkSearchFormParam.builder().formId("fpm_inoutcollect")
                    .searchFormNumber("fpm_inoutcollect").searchIds(pkIds).listForm("fpm_inoutcollect")
                    .linkSearchSubTypeEnum(LinkSearchSubTypeEnum.LINK_SEARCH_INOUT_RECORD).caption(caption);
            FormShowParameter formShowParameter = LinkSearchSubFormHelper.createLinkSearchFormShow(builder.build());
            view.showForm(formShowParameter);
        }
    }

}
