/*
 * Edits detail templates, whose column dimensions live in the colentry grid. updateColDim rebuilds
 * that grid from the template's dimensions, setting each row's tick, dimension type, members,
 * comma-joined member names and lock states; updateRowDim and updateAccountSetting do nothing.
 * Clicking the column member text opens a member picker, and closedCallBack writes its result back
 * into colmember and colmembertext. propertyChanged clears members when their text is emptied and
 * keeps the counterparty type and counterparty name rows ticked together. For summary templates,
 * setEnableForOrg puts a placeholder on the org dimension row and locks it, both after template
 * load and after the dim layout dialog closes.
 */
package kd.tmc.fpm.formplugin.template;

import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.DetailDataType;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.common.enums.DetailDimTypeEnum;
import kd.tmc.fpm.common.enums.DetailTemplateColDimTypeEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.TemplateDimBDTypeEnum;
import kd.tmc.fpm.common.enums.TemplateUsesEnum;
import kd.tmc.fpm.common.enums.TreeDataSelectedType;
import kd.tmc.fpm.common.result.TreeDataSelectedReturnData;
import kd.tmc.fpm.formplugin.helper.DimMemberHelper;

/**
 * 明细模板管理插件
 */
public class DetailTemplateManagePlugin extends TemplateManageBasePlugin {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Makes clicks on the column member text reach click().
        this.addClickListeners("colmembertext");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("colmembertext".equals(key)) {
            // model is a header field, while dimbd and colmember are read without a row index. The
            // ids already chosen are passed on so the picker opens with them selected.
            Object modelId = ((DynamicObject) this.getModel().getValue("model")).getPkValue();
            DynamicObject dimObj = (DynamicObject) this.getModel().getValue("dimbd");
            DynamicObjectCollection memberColl = (DynamicObjectCollection) this.getModel().getValue("colmember");
            List<Object> selectedIdList = memberColl.stream().map(i -> i.get("fbasedataid.id")).collect(Collectors.toList());
            // The dimension enum comes from the dimension's basedata number; the picker result
            // returns through closedCallBack under action id colmembertext.
            DimsionEnums dimEnum = DimsionEnums.getDimsionByNumber(dimObj.getString("basedata"));
            DimMemberHelper.buildMemberTreeCustomF7(dimEnum, Long.valueOf(modelId.toString()), this, "colmembertext", selectedIdList, null, TreeDataSelectedType.NOTREESTRU, (Long) dimObj.getPkValue());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("colmembertext".equals(actionId)){
            // F7选择成员成员回填
            TreeDataSelectedReturnData returnData = (TreeDataSelectedReturnData) closedCallBackEvent.getReturnData();
            fillMemberInfo(returnData);
        }
        // Runs for every action id, including colmembertext, after any member fill-in.
        afterClosedCallBack(closedCallBackEvent);
    }

    public void updateRowDim(List<TemplateLayout.LayoutInfo> layoutInfoList, List<TemplateDim> dimList){
        //不做任何处理
    }

    public void updateColDim(List<TemplateLayout.LayoutInfo> layoutInfoList, List<TemplateDim> dimList){
        // Clears all column rows first, so the rebuild replaces them instead of appending.
        this.getModel().deleteEntryData("colentry");
        // Rows follow ascending dimension sequence, e.g. sequences 3, 1, 2 produce rows in the
        // order 1, 2, 3.
        List<TemplateDim> sortedDimList = dimList.stream().sorted(Comparator.comparingInt(TemplateDim::getSequence)).collect(Collectors.toList());
        /*
          获取当前体系下计划金额类型的明细字段
         */
        DynamicObject bodySys = (DynamicObject) getModel().getValue("model");
        // This body system's plan-amount detail field; its id is compared further down with each
        // detail row's dimension.
        QFilter filter = new QFilter("bodysys", "=", bodySys.getPkValue()).and("detaildimtype","=",DetailDimTypeEnum.PLAN_AMOUNT.getValue());
        DynamicObject dynamicObject = TmcDataServiceHelper.loadSingle("fpm_detailplanfields", "id", new QFilter[]{filter});
        for (TemplateDim templateDim : sortedDimList) {
            // Visible dimensions and all detail dimensions get a row; a hidden main dimension gets
            // none.
            if (templateDim.isDetailDim() || templateDim.isVisible()) {
                int newEntryRow = getModel().createNewEntryRow("colentry");
                getModel().setValue("colselect", true, newEntryRow);
                if (templateDim.isDetailDim()) {
                    // For detail dimensions the default tick is replaced by visibility, so a
                    // hidden detail dimension shows as an unticked row.
                    getModel().setValue("colselect", templateDim.isVisible(), newEntryRow);
                    getModel().setValue("dimbdtype", TemplateDimBDTypeEnum.DETAILPLAN.getValue(), newEntryRow);
                } else {
                    getModel().setValue("dimbdtype", TemplateDimBDTypeEnum.DIM.getValue(), newEntryRow);
                }
                getModel().setValue("dimbd", templateDim.getDimensionId(), newEntryRow);
                getModel().setValue("dimid", templateDim.getDimensionId(), newEntryRow);
                getModel().setValue("expand", templateDim.isExpand(), newEntryRow);
                getModel().setValue("coldimtype", templateDim.isDetailDim() ? DetailTemplateColDimTypeEnum.DETAIL.getValue() :
                        DetailTemplateColDimTypeEnum.MAIN.getValue(), newEntryRow);
                if (templateDim.isExpand()) {
                    List<Long> expandMembers = templateDim.getMemberScope();
                    // Members are stored as ids, then read back as loaded records to build a
                    // comma-joined name list, e.g. members A and B give A,B. A null or empty scope
                    // shows the confirm-at-reporting text instead.
                    if (expandMembers != null && expandMembers.size() > 0) {
                        getModel().setValue("expandmemberids", expandMembers.toArray(), newEntryRow);
                        DynamicObjectCollection memberColl = (DynamicObjectCollection) this.getModel().getValue("expandmemberids", newEntryRow);
                        List<String> selectedNameList = memberColl.stream().map(i -> i.getString("fbasedataid.name")).collect(Collectors.toList());
                        this.getModel().setValue("expandmembertext", String.join(",", selectedNameList), newEntryRow);
                    } else {
                        getModel().setValue("expandmembertext", ResManager.loadKDString("编报时确认", "DimLayoutPlugin_0", "tmc-fpm-formplugin"), newEntryRow);
                        getModel().setValue("colmembertext", "", newEntryRow);
                    }
                } else {
                    getModel().setValue("expandmembertext", "", newEntryRow);
                    // A null scope leaves colmember unset; an empty list yields an empty name
                    // text.
                    List<Long> memberScope = templateDim.getMemberScope();
                    if (memberScope != null) {
                        getModel().setValue("colmember", memberScope.toArray(), newEntryRow);
                        DynamicObjectCollection value = (DynamicObjectCollection) this.getModel().getValue("colmember", newEntryRow);
                        List<String> collect = value.stream().map(e -> e.getString("fbasedataid.name")).collect(Collectors.toList());
                        getModel().setValue("colmembertext", String.join(",", collect), newEntryRow);
                    }
                }
                DynamicObject dimObj = (DynamicObject) this.getModel().getValue("dimbd", newEntryRow);
                //期间分录特殊处理
                if (!templateDim.isDetailDim()) {
                    // A period main dimension is never edited here: if it is not expanded its text
                    // shows the confirm-at-reporting placeholder, and the member text is disabled
                    // either way.
                    if (DimsionEnums.PERIOD.getNumber().equals(dimObj.get("basedata"))) {
                        if (!templateDim.isExpand()) {
                            getModel().setValue("colmembertext", ResManager.loadKDString("编报时确认", "DimLayoutPlugin_0", "tmc-fpm-formplugin"), newEntryRow);
                        }
                        this.getView().setEnable(false, newEntryRow, "colmembertext");
                    }
                } else {

                    // The plan-amount detail row is ticked only when no dimension in the list is
                    // expanded, and it is then locked; e.g. any expanded dimension leaves it
                    // unticked.
                    if (Objects.equals(dynamicObject.getPkValue(),dimObj.getPkValue())){
                        Optional<TemplateDim> first = sortedDimList.stream().filter(TemplateDim::isExpand).findFirst();
                        if (first.isPresent()){
                            getModel().setValue("colselect",false,newEntryRow);
                        }else{
                            getModel().setValue("colselect", true, newEntryRow);
                        }
                        this.getView().setEnable(false, newEntryRow, "colselect");
                    }
                }


                // The total row is editable only for amount-type detail data, yet its value is
                // copied from the template in every case.
                this.getView().setEnable(templateDim.getDetailDataType() == DetailDataType.AMOUNT, newEntryRow, "totalrow");
                getModel().setValue("totalrow", templateDim.isTotalRow(), newEntryRow);
            }
        }
        // Pushes the bulk entry changes to the grid.
        this.getView().updateView("colentry");
    }



    private void fillMemberInfo(TreeDataSelectedReturnData returnData) {
        // A null result leaves the current members and text unchanged.
        if (returnData != null) {
            // Right-tree ids are converted to Long and stored in colmember; the loaded members'
            // names are then joined with commas into colmembertext.
            List<Long> selectedPkList = returnData.getRightTreeIdSet().stream().map(e->Long.valueOf(e)).collect(Collectors.toList());
            getModel().setValue("colmember", selectedPkList.toArray());
            DynamicObjectCollection memberColl = (DynamicObjectCollection) this.getModel().getValue("colmember");
            List<String> selectedNameList = memberColl.stream().map(i -> i.getString("fbasedataid.name")).collect(Collectors.toList());
            this.getModel().setValue("colmembertext", String.join(",", selectedNameList));
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only a change to exactly the empty string clears colmember; non-empty text leaves the
        // stored members as they are.
        if ("colmembertext".equals(name )&& changeSet[0].getNewValue() != null && "".equals(changeSet[0].getNewValue()) ){
            //清空列维度成员信息
            getModel().setValue("colmember",null);
        }else if("colselect".equals(name)){
            DynamicObject colentry = changeSet[0].getDataEntity();
            if (colentry.getDynamicObject("dimbd")!=null&&colentry.getString("dimbdtype")!=null){
                // dimbdtype serves as the entity name for loading the row's dimension, whose
                // detaildimtype decides whether a paired row must follow.
                DynamicObject dimbd = TmcDataServiceHelper.loadSingle(colentry.getDynamicObject("dimbd").getPkValue(), colentry.getString("dimbdtype"));
                if (DetailDimTypeEnum.CONNTERPARTY_TYPE.getValue().equals(dimbd.getString("detaildimtype"))){
                    // 交易类型同时勾选往来单位
                    Optional<Integer> selectedNameList = getModel().getEntryEntity("colentry").stream()
                            .filter(v->DetailDimTypeEnum.COUNTERPARTY_NAME.getName().equals(v.getString("dimbd.name")))
                            .map(v->v.getInt("seq")).findFirst();
                    // The partner row is found by matching dimbd.name to the counterparty name,
                    // and its 1-based seq minus one is the row index; e.g. seq 5 updates row 4
                    // with the same tick value.
                    selectedNameList.ifPresent(integer -> getModel().setValue("colselect", changeSet[0].getNewValue(), integer - 1));
                }else if(DetailDimTypeEnum.COUNTERPARTY_NAME.getValue().equals(dimbd.getString("detaildimtype"))){
                    // 往来单位同时勾选交易类型
                    Optional<Integer> selectedNameList =  getModel().getEntryEntity("colentry").stream()
                            .filter(v->DetailDimTypeEnum.CONNTERPARTY_TYPE.getName().equals(v.getString("dimbd.name")))
                            .map(v->v.getInt("seq")).findFirst();
                    // The reverse case: a counterparty name row ticks the counterparty type row in
                    // the same way.
                    selectedNameList.ifPresent(integer -> getModel().setValue("colselect", changeSet[0].getNewValue(), integer - 1));
                }
            }
        }
    }

    public void updateAccountSetting(ReportTemplate template){
        // 不做任何处理
    }

    protected void afterClosedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only the dimlayoutop action reapplies the org row lock; other actions do nothing here.
        switch (closedCallBackEvent.getActionId()) {
            case "dimlayoutop":
                setEnableForOrg();
                break;
        }
    }

    @Override
    protected void afterInitTemplate() {
        super.afterInitTemplate();
        // Reapplies the org row lock once the template is loaded.
        this.setEnableForOrg();
    }

    private void setEnableForOrg() {
        String templateUse = (String) this.getModel().getValue("templateuses");
        // Applies only to summary-use templates.
        if (!Objects.equals(templateUse, TemplateUsesEnum.SUMMARY.getValue())) {
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("colentry");
        // Picks the first plain-dimension row whose dimension number matches the org dimension;
        // without one, nothing changes.
        Optional<DynamicObject> first = entryEntity.stream()
                .filter(dy -> Objects.equals(dy.getString("dimbdtype"), TemplateDimBDTypeEnum.DIM.getValue()))
                .filter(dy -> Objects.equals(dy.getDynamicObject("dimbd").getString("number"), DimsionEnums.ORG.getNumber()))
                .findFirst();
        if (!first.isPresent()) {
            return;
        }
        DynamicObject dynamicObject = first.get();
        String description = ResManager.loadKDString("编报时确认", "DetailTemplateManagePlugin_01", "tmc-fpm-formplugin");
        // seq is 1-based, so seq 2 addresses row index 1.
        int index = dynamicObject.getInt("seq") - 1;
        this.getModel().setValue("colmembertext", description, index);
        this.getView().setEnable(Boolean.FALSE, index, "colmembertext");
        this.getView().updateView("colentry");
    }

}
