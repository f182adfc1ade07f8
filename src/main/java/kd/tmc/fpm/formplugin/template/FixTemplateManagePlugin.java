package kd.tmc.fpm.formplugin.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.helper.DimLayoutHelper;
import kd.tmc.fpm.business.mvc.converter.MemberConverterFactory;
import kd.tmc.fpm.business.mvc.converter.TemplateVOConverter;
import kd.tmc.fpm.business.mvc.converter.member.IMemberConverter;
import kd.tmc.fpm.common.enums.AuxiliaryFieldTypeEnum;
import kd.tmc.fpm.common.enums.AuxiliaryFieldUseTypeEnum;
import kd.tmc.fpm.common.enums.DimensionMemberScopeEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.RowColType;
import kd.tmc.fpm.common.enums.TemplateUsesEnum;
import kd.tmc.fpm.common.enums.TreeDataSelectedCascadeType;
import kd.tmc.fpm.common.enums.TreeDataSelectedType;
import kd.tmc.fpm.common.enums.WaysEnum;
import kd.tmc.fpm.common.result.TreeDataSelectedReturnData;
import kd.tmc.fpm.formplugin.helper.SumPlanHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

//固定模板
public class FixTemplateManagePlugin extends TemplateManageBasePlugin {

    /**
     * Key pattern for a member multi-select field: the first placeholder is the level, the second
     * the lowercased location number. Appending "text" gives the key of the comma-joined name
     * field shown beside it, which is what the click, closedCallBack and propertyChanged handlers
     * react to.
     */
    private static final String DIMMEMBER = "lv%s%sdimmember";
    private static final String DIMCONTAINER = "lv%s%sdimcontainer";
    /**
     * Key pattern for the "show subtotal" flag of a level. It is only read, written or shown for
     * level 2 and above, so a level 1 subtotal key is never built.
     */
    private static final String SUBTOTAL = "lv%s%ssubtotal";


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * Registers clicks on the five member text fields (column levels 1 to 3, row levels 1 and 2)
     * so click() can open the member selector, then attaches the F7 filters in initF7, which
     * capture the model's system id at this moment.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("lv1coldimmembertext","lv2coldimmembertext","lv3coldimmembertext","lv1rowdimmembertext","lv2rowdimmembertext" );
        initF7();
    }

    /**
     * Runs after a toolbar operation: "setsubjectprop" opens the subject property page, and adding
     * or deleting an entry row re-applies the period lock, because disableOfPeriod disables the
     * period text field row by row and the row set has just changed.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey){
            case "setsubjectprop":
                this.showSubjectSettingInfoPage();
                break;
            case "newentry":
            case "deleteentry":
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                // Dimension types laid out on row levels 1 and 2; a level with no dimension yields
                // an empty value that the next filter drops.
                List<String> names = new ArrayList<String>(){
                    {
                        add(DimLayoutHelper.getDimessionMemberType(DimLocation.ROW,1,dataEntity));
                        add(DimLayoutHelper.getDimessionMemberType(DimLocation.ROW,2,dataEntity));
                    }
                };
                names = names.stream().filter(EmptyUtil::isNoEmpty).collect(Collectors.toList());
                // Only the period dimension needs re-locking; other dimensions leave their text
                // fields editable on new rows.
                if (names.contains(DimsionEnums.PERIOD.getNumber())){
                    this.disableOfPeriod();
                }
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // 找到对应维度并初始化科目设置；成员文本清空时同步清空实际成员值
        switch (name) {
            case "lv1rowdimmembertext":
            case "lv2rowdimmembertext":
            case "lv1coldimmembertext":
            case "lv2coldimmembertext":
            case "lv3coldimmembertext": {
                DimLocation dim = null;
                // Level stays 1 for the two level-one keys, which set no level of their own.
                int level = 1;
                String actualPropKey = "";
                switch (name) {
                    case "lv1rowdimmembertext":
                        dim = DimLocation.ROW;
                        actualPropKey = "lv1rowdimmember";
                        break;
                    case "lv2rowdimmembertext":
                        dim = DimLocation.ROW;
                        level =  2;
                        actualPropKey = "lv2rowdimmember";
                        break;
                    case "lv1coldimmembertext":
                        dim = DimLocation.COL;
                        actualPropKey = "lv1coldimmember";
                        break;
                    case "lv2coldimmembertext":
                        dim = DimLocation.COL;
                        level =  2;
                        actualPropKey = "lv2coldimmember";
                        break;
                    case "lv3coldimmembertext":
                        dim = DimLocation.COL;
                        level =  3;
                        actualPropKey = "lv3coldimmember";
                        break;
                }
                if (Objects.nonNull(dim)) {
                    this.initSubjectSetting(dim, level);
                }
                ChangeData[] changeSet = e.getChangeSet();
                // Only the first change in the set is examined; for a header field edit that is
                // the single row changed.
                Object newValue = changeSet[0].getNewValue();
                // 重置清空dim member对应的实际值
                if (StringUtils.isNotEmpty(actualPropKey) && (newValue == null || StringUtils.isEmpty(newValue.toString()))) {
                    this.getModel().setValue(actualPropKey, null);
                }
                break;
            }
            case "isshowcombine": {
                ChangeData[] changeSet = e.getChangeSet();
                // The combine flag decides whether the "distinguish" column of the column grid is
                // visible.
                Boolean showCombine = (Boolean)changeSet[0].getNewValue();
                this.updateCombine(showCombine);
                break;
            }
        }

        afterPropertyChanged(e);
    }

    /**
     * Shows the "isdistinguish" column only when combining is switched on and the column layout
     * has at least two levels; otherwise hides it. The grid's controls are searched so the
     * visibility call is made only when that column exists, and the loop stops at the first match.
     * The period lock is re-applied and the column grid refreshed afterwards so the view reflects
     * both changes.
     */
    private void updateCombine(Boolean showCombine) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // 判断列维度是否至少有两层
        boolean existLevelDim = DimLayoutHelper.isIncludeDimOfLvNum(dataEntity, DimLocation.COL, 2);
        if (showCombine && existLevelDim) {
            EntryGrid grid = (EntryGrid) this.getControl("colentryentity");
            for (Control ctrl : grid.getControls()) {
                if (ctrl.getKey().equals("isdistinguish")) {
                    ctrl.getView().setVisible(true, "isdistinguish");
                    break;
                }
            }
        } else {
            EntryGrid grid = (EntryGrid) this.getControl("colentryentity");
            for (Control ctrl : grid.getControls()) {
                if (ctrl.getKey().equals("isdistinguish")) {
                    ctrl.getView().setVisible(false, "isdistinguish");
                    break;
                }
            }
        }
        disableOfPeriod();
        this.getView().updateView("colentryentity");
    }

    //点击维度成员文本时打开成员选择
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();


        if ("lv1coldimmembertext".equals(key) || "lv2coldimmembertext".equals(key) || "lv3coldimmembertext".equals(key)
                || "lv1rowdimmembertext".equals(key) || "lv2rowdimmembertext".equals(key)) {

            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObject model = (DynamicObject) this.getModel().getValue("model");
            // The model field must hold a system here; its primary key is read before the selector
            // opens.
            Object modelId = model.getPkValue();
            String dimType = "";
            String dimMemberPropName = "";
            // Stays 0 only if the key matches no case, which the outer condition rules out.
            Long dimensionId = 0L;
            switch (key) {
                case "lv1coldimmembertext":
                    dimType = DimLayoutHelper.getDimessionMemberType(DimLocation.COL, 1, dataEntity);
                    dimMemberPropName = "lv1coldimmember";
                    dimensionId = DimLayoutHelper.getDimessionId(DimLocation.COL,1,dataEntity);
                    break;
                case "lv2coldimmembertext":
                    dimType = DimLayoutHelper.getDimessionMemberType(DimLocation.COL, 2, dataEntity);
                    dimMemberPropName = "lv2coldimmember";
                    dimensionId = DimLayoutHelper.getDimessionId(DimLocation.COL,2,dataEntity);
                    break;
                case "lv3coldimmembertext":
                    dimType = DimLayoutHelper.getDimessionMemberType(DimLocation.COL, 3, dataEntity);
                    dimMemberPropName = "lv3coldimmember";
                    dimensionId = DimLayoutHelper.getDimessionId(DimLocation.COL,3,dataEntity);
                    break;
                case "lv1rowdimmembertext":
                    dimType = DimLayoutHelper.getDimessionMemberType(DimLocation.ROW, 1, dataEntity);
                    dimMemberPropName = "lv1rowdimmember";
                    dimensionId = DimLayoutHelper.getDimessionId(DimLocation.ROW,1,dataEntity);
                    break;
                case "lv2rowdimmembertext":
                    dimType = DimLayoutHelper.getDimessionMemberType(DimLocation.ROW, 2, dataEntity);
                    dimMemberPropName = "lv2rowdimmember";
                    dimensionId = DimLayoutHelper.getDimessionId(DimLocation.ROW,2,dataEntity);
                    break;
            }
            DynamicObjectCollection memberColl = (DynamicObjectCollection) this.getModel().getValue(dimMemberPropName);
            // Each row of a multi-select base data field exposes the chosen record through
            // "fbasedataid", so its id is the member id.
            List<Object> selectedIdList = memberColl.stream().map(i -> i.get("fbasedataid.id")).collect(Collectors.toList());

            DimsionEnums dimEnum = DimsionEnums.getDimsionByNumber(dimType);
            TreeDataSelectedCascadeType treeDataSelectedCascadeType= null;
            // Non-subject dimensions are offered as a flat list with no cascade. Subjects get the
            // tree form with half cascade toward parents, so choosing a child can bring its
            // ancestors along and fillMemberInfo can judge parents by the children chosen.
            TreeDataSelectedType treeDataSelectedType = TreeDataSelectedType.NOTREESTRU;
            if (DimsionEnums.SUBJECT == dimEnum) {
                treeDataSelectedCascadeType =TreeDataSelectedCascadeType.HALFCASCADE_TOPARENT;
                treeDataSelectedType = TreeDataSelectedType.DEFAULT;
            }
            showMemberTreeCustomF7(dimEnum,key,selectedIdList,treeDataSelectedCascadeType,treeDataSelectedType,dimensionId);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("lv1coldimmembertext".equals(actionId)
                || "lv2coldimmembertext".equals(actionId)
                || "lv3coldimmembertext".equals(actionId)
                || "lv1rowdimmembertext".equals(actionId)
                || "lv2rowdimmembertext".equals(actionId)) {
            TreeDataSelectedReturnData returnData = (TreeDataSelectedReturnData) closedCallBackEvent.getReturnData();
            fillMemberInfo(returnData, actionId);
        } else if ("accountsetting_closecallback".equals(actionId)) {
            if (closedCallBackEvent.getReturnData() != null){
                String accountSettingStr = (String) closedCallBackEvent.getReturnData();
                List<TemplateAccountSetting> accountSettings = JSON.parseObject(accountSettingStr, new TypeReference<List<TemplateAccountSetting>>() {});
                ReportTemplate reportTemplate = new ReportTemplate();
                reportTemplate.setAccountSettings(accountSettings);
                getOrCreateController().updateAccountSetting(reportTemplate);
            }
        }
        afterClosedCallBack(closedCallBackEvent);
    }

    /**
     * Rewrites the row header from a list of row dimensions. The row entry is emptied and one row
     * recreated, so every value lands on row 0; dimensions are applied in ascending level order.
     * For each level the member scope ids go into the member field, the names of the loaded
     * members are read back and joined with commas into the text field, and levels above 1 get
     * their subtotal flag. A null dimension list leaves the form untouched, while layoutInfoList
     * is read later and must be non-null.
     */
    public void updateRowDim(List<TemplateLayout.LayoutInfo> layoutInfoList, List<TemplateDim> dimList) {
        if (null == dimList) {
            return;
        }
        String entityName = "rowentryentity";
        this.getModel().deleteEntryData(entityName);
        this.getModel().batchCreateNewEntryRow(entityName, 1);

        List<TemplateDim> dims = dimList.stream().sorted(Comparator.comparingInt(TemplateDim::getLevel)).collect(Collectors.toList());
        for (int index = 0; index < dims.size(); index++) {
            TemplateDim dimession = dims.get(index);
            int level = dimession.getLevel();
            String dimMemberAttr = String.format(DIMMEMBER, level, DimLocation.ROW.getNumber().toLowerCase());
            this.getModel().setValue(dimMemberAttr, dimession.getMemberScope().toArray(new Object[]{}), 0);
            // Names are read back from the field after setting the ids, because only the loaded
            // base data carries them; a scope of ids 11 and 12 named "A" and "B" gives the text
            // "A,B".
            DynamicObjectCollection memberColl = (DynamicObjectCollection) this.getModel().getValue(dimMemberAttr);
            List<String> selectedNameList = memberColl.stream().map(i -> i.getString("fbasedataid.name")).collect(Collectors.toList());
            String dimMemberTextAttr = String.join("", String.format(DIMMEMBER, level, DimLocation.ROW.getNumber().toLowerCase()), "text");
            this.getModel().setValue(dimMemberTextAttr, String.join(",", selectedNameList), 0);

            // 二级及以上维度设置显示分类汇总
            if (1 < level) {
                String subTotalAttr = String.format(SUBTOTAL, level, DimLocation.ROW.getNumber().toLowerCase());
                this.getModel().setValue(subTotalAttr, dimession.isIncludeSum(), 0);
            }

        }
        // 第二层行维度为科目时隐藏其分类汇总，否则显示
        Optional<TemplateLayout.LayoutInfo> first = layoutInfoList.stream().filter(item -> item.getLevel() == 2).findFirst();
        if (first.isPresent()) {
            TemplateLayout.LayoutInfo layoutInfo = first.get();
            DynamicObjectCollection layOutEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("layoutentry");
            Optional<DynamicObject> level2LayoutRow = layOutEntry.stream().filter(item -> layoutInfo.getDimensionId().equals(item.getLong("layoutdim.id"))).findFirst();
            if (level2LayoutRow.isPresent()) {
                DynamicObject level2Obj = level2LayoutRow.get();
                if (level2Obj.getString("layoutdim.basedata").equals(DimsionEnums.SUBJECT.getNumber())) {
                    String subTotalAttr = String.format(SUBTOTAL, 2, DimLocation.ROW.getNumber().toLowerCase());
                    this.getView().setVisible(false, new String[]{subTotalAttr});
                } else {
                    String subTotalAttr = String.format(SUBTOTAL, 2, DimLocation.ROW.getNumber().toLowerCase());
                    this.getView().setVisible(true, new String[]{subTotalAttr});
                }
            }
        }
        this.getView().updateView(entityName);
    }

    /**
     * Rewrites the column header from a list of column dimensions on row 0 of the existing column
     * entry, which is not recreated here. A null list changes nothing; an empty list clears the
     * member ids, names and subtotals of all three levels together with the note name, combine,
     * distinguish and show-note flags. Empty dimensions are dropped and the rest applied in level
     * order, with subtotals for levels 2 and 3.
     */
    public void updateColDim(List<TemplateLayout.LayoutInfo> layoutInfoList, List<TemplateDim> dimList) {
        if (null == dimList) { return; }
        //列维度为空时清空表头设置
        if (0 == dimList.size() ) {
            this.getModel().setValue("lv1coldimmember", null, 0);
            this.getModel().setValue("lv2coldimmember", null, 0);
            this.getModel().setValue("lv1coldimmembertext", null, 0);
            this.getModel().setValue("lv2coldimmembertext", null, 0);
            this.getModel().setValue("lv2colsubtotal", false, 0);
            this.getModel().setValue("lv3coldimmembertext", null, 0);
            this.getModel().setValue("lv3colsubtotal", false, 0);
            this.getModel().setValue("notename", null, 0);
            this.getModel().setValue("isdistinguish", false, 0);
            this.getModel().setValue("isshowcombine", false, 0);
            this.getModel().setValue("isshownote", false, 0);
            return;
        }

        // 根据维度集合初始化表头的维度信息
        List<TemplateDim> templateDims = dimList.stream().filter(EmptyUtil::isNoEmpty).sorted(Comparator.comparingInt(TemplateDim::getLevel)).collect(Collectors.toList());
        for (TemplateDim templateDim : templateDims) {
            int level = templateDim.getLevel();
            String dimMemberAttr = String.format(DIMMEMBER, level, DimLocation.COL.getNumber().toLowerCase());
            this.getModel().setValue(dimMemberAttr, templateDim.getMemberScope().toArray(new Object[]{}), 0);
            DynamicObjectCollection memberColl = (DynamicObjectCollection) this.getModel().getValue(dimMemberAttr);
            List<String> selectedNameList = memberColl.stream().map(i -> i.getString("fbasedataid.name")).collect(Collectors.toList());
            String dimMemberTextAttr = String.join("", String.format(DIMMEMBER, level, DimLocation.COL.getNumber().toLowerCase()), "text");
            this.getModel().setValue(dimMemberTextAttr, String.join(",", selectedNameList), 0);
            // 按照维度级次设置其他信息，只有二级或者三级含有 “显示分类汇总”
            if (1 < level) {
                String subTotalAttr = String.format(SUBTOTAL, level, DimLocation.COL.getNumber().toLowerCase());
                this.getModel().setValue(subTotalAttr, templateDim.isIncludeSum(), 0);
            }
        }
    }

    @Override
    public void updateDimLayout(List<TemplateLayout.LayoutInfo> layoutInfoList, ReportTemplate template) {
        super.updateDimLayout(layoutInfoList, template);
        if (null == layoutInfoList || null == template) { return; }
        this.initRowOrColDimLayout(template.getDimLayout().getRowLayout(), DimLocation.ROW);
        this.initRowOrColDimLayout(template.getDimLayout().getColLayout(), DimLocation.COL);

        this.getModel().setValue("isshowcombine", template.isShowcombine(), 0);
        this.getModel().setValue("isdistinguish", template.isDistinguish(), 0);
        this.getModel().setValue("isshownote", template.isRemarkVisible(), 0);
        this.getModel().setValue("notename", template.getRemarkName(), 0);
        // Remark fields are a header multi-select, so they are set without a row index from the
        // template's list of field ids.
        this.getModel().setValue("remarkfield", template.getRemarkFieldList().toArray(new Long[]{}));
        this.disableOfPeriod();

        // 多表头 “区分内部外部” 的显示
        Boolean showCombine = (Boolean) this.getModel().getValue("isshowcombine");
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // 判断列维度是否至少有两层
        boolean existLevelDim = DimLayoutHelper.isIncludeDimOfLvNum(dataEntity, DimLocation.COL, 2);
        if (showCombine && existLevelDim) {
            EntryGrid grid = (EntryGrid) this.getControl("colentryentity");
            for (Control ctrl : grid.getControls()) {
                if (ctrl.getKey().equals("isdistinguish")) {
                    ctrl.getView().setVisible(true, "isdistinguish");
                    break;
                }
            }
        } else {
            EntryGrid grid = (EntryGrid) this.getControl("colentryentity");
            for (Control ctrl : grid.getControls()) {
                if (ctrl.getKey().equals("isdistinguish")) {
                    ctrl.getView().setVisible(false, "isdistinguish");
                    break;
                }
            }
        }
        this.getView().updateView("colentryentity");

        //刷新工具栏中的按钮状态 : 行维度存在第二层时，行的增删移按钮才可用
        boolean isEnable = DimLayoutHelper.isIncludeDimOfLvNum(dataEntity, DimLocation.ROW, 2);
        this.getView().setEnable(isEnable, new String[]{"newentry", "deleteentry","moveentryup","moveentrydown"});

        this.setSumReportOrgRequiredIfNeed();
    }

    /**
     * Replaces the subject settings entry with one row per account setting, in list order: subject
     * member id, input type number, formula and child template id. An empty list leaves the entry
     * empty, since no rows are created and the loop does not run.
     */
    public void updateAccountSetting(ReportTemplate template) {
        List<TemplateAccountSetting> accountSettings = template.getAccountSettings();
        this.getModel().deleteEntryData("subjectsetentry");
        if (accountSettings.size() > 0){
            this.getModel().batchCreateNewEntryRow("subjectsetentry", accountSettings.size());
        }
        int row = 0;
        for (TemplateAccountSetting accountSetting : accountSettings) {
            this.getModel().setValue("subject", accountSetting.getAccountMemId(), row);
            this.getModel().setValue("reportways", accountSetting.getInputType().getNumber(), row);
            this.getModel().setValue("formula", accountSetting.getFormula(), row);
            this.getModel().setValue("subtemplate", accountSetting.getChildTemplateId(), row);
            row++;
        }
    }

    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        this.setSumReportOrgRequiredIfNeed();
    }

    @Override
    public void refreshReport(ReportTemplate reportTemplate, Long reportTypeId) {
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("sumreportorg");
        Long sumOrgId = EmptyUtil.isEmpty(dynamicObject)?Long.valueOf(0L): (Long) dynamicObject.getPkValue();

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("layoutentry");
        String orgColType = entryEntity.stream().filter(dy -> Objects.equals(dy.getDynamicObject("layoutdim").getString("number"), DimsionEnums.ORG.getNumber()))
                .map(dy -> dy.getString("dimtype")).findFirst().get();

        if(!Objects.equals(orgColType,RowColType.PAGE.getValue()) && EmptyUtil.isEmpty(sumOrgId)){
            this.getView().showTipNotification(ResManager.loadKDString("汇总编报主体不能为空","FixTemplateManagePlugin_7","tmc-fpm-formplugin"));
            return;
        }
        getOrCreateController().refreshReport(reportTemplate,reportTypeId,sumOrgId);
    }

    /**
     * Lays out one location: every member field of the matching grid is hidden first, subtotal
     * flags are shown for levels 2 and up, and then each level in ascending order gets the
     * dimension's name as the caption of both its member field and its text field, which are made
     * visible. Locations other than row and column map to the page dimension entry.
     */
    private void initRowOrColDimLayout(List<TemplateLayout.LayoutInfo> layoutInfoList, DimLocation location) {
        String entityName = DimLocation.ROW.getNumber().equals(location.getNumber())? "rowentryentity":(DimLocation.COL.getNumber().equals(location.getNumber())? "colentryentity": "pagedimentry");
        EntryGrid grid = getEntryGridAndInitVisible(location, entityName);

        //显示二级及以上维度的“显示分类汇总”
        layoutInfoList.stream().filter(layoutInfo1 -> layoutInfo1.getDimLocation() == location)
                .filter(item -> item.getLevel() >= 2)
                .forEach(layoutInfo1 -> {
                    // The subtotal key is built with the location being laid out.
                    String subTotalAttr = String.format(SUBTOTAL, layoutInfo1.getLevel(), location.getNumber().toLowerCase(Locale.ENGLISH));
                    this.getView().setVisible(Boolean.TRUE, new String[]{subTotalAttr});
                });

        //先按级次排序 后设置维度信息
        layoutInfoList = layoutInfoList.stream().sorted(Comparator.comparingInt(TemplateLayout.LayoutInfo::getLevel)).collect(Collectors.toList());
        for (TemplateLayout.LayoutInfo layoutInfo : layoutInfoList) {
            Integer level = layoutInfo.getLevel();
            // One query per level fetches only the dimension name, which is all the captions need.
            DynamicObject member = TmcDataServiceHelper.loadSingle("fpm_dimension", "name", new QFilter[]{new QFilter("id", "=", layoutInfo.getDimensionId())});
            String attr = String.format(DIMMEMBER, level, location.getNumber().toLowerCase(Locale.ENGLISH));
            String attrText = String.join("", String.format(DIMMEMBER, level, location.getNumber().toLowerCase(Locale.ENGLISH)), "text");
            FieldEdit fieldEdit = (FieldEdit) this.getControl(attr);
            fieldEdit.setCaption(new LocaleString(member.getString("name")));
            FieldEdit fieldEditText = (FieldEdit) this.getControl(attrText);
            fieldEditText.setCaption(new LocaleString(member.getString("name")));

            // Visibility is set only when the grid actually contains the member or text control of
            // this level.
            for (Control ctrl : grid.getControls()) {
                if (!ctrl.getKey().equals(attr) && !ctrl.getKey().equals(attrText)) {
                    continue;
                }
                ctrl.getView().setVisible(true, new String[]{attr, attrText});
            }
        }
        this.getView().updateView(entityName);
    }

    // 隐藏该位置各层的“固定成员”、“固定成员_text”及分类汇总字段
    private EntryGrid getEntryGridAndInitVisible(DimLocation location, String entityName) {
        EntryGrid grid = (EntryGrid) this.getControl(entityName);
        String attr1 = String.format(DIMMEMBER, 1, location.getNumber().toLowerCase(Locale.ENGLISH));
        String attrText1 = String.join("", String.format(DIMMEMBER, 1, location.getNumber().toLowerCase(Locale.ENGLISH)), "text");
        String attr2 = String.format(DIMMEMBER, 2, location.getNumber().toLowerCase(Locale.ENGLISH));
        String attrText2 = String.join("", String.format(DIMMEMBER, 2, location.getNumber().toLowerCase(Locale.ENGLISH)), "text");
        String attr3 = String.format(DIMMEMBER, 3, location.getNumber().toLowerCase(Locale.ENGLISH));
        String attrText3 = String.join("", String.format(DIMMEMBER, 3, location.getNumber().toLowerCase(Locale.ENGLISH)), "text");
        String subtotal2 = String.format(SUBTOTAL, 2, location.getNumber().toLowerCase(Locale.ENGLISH));
        String subtotal3 = location == DimLocation.COL ? String.format(SUBTOTAL, 3, location.getNumber().toLowerCase(Locale.ENGLISH)) : "";

        //隐藏维度信息
        for (Control ctrl : grid.getControls()) {
            if (ctrl.getKey().equals(attr1) || ctrl.getKey().equals(attrText1)) {
                ctrl.getView().setVisible(false, new String[]{attr1, attrText1});
            }
            if (ctrl.getKey().equals(attr2) || ctrl.getKey().equals(attrText2)) {
                ctrl.getView().setVisible(false, new String[]{attr2, attrText2, subtotal2});
            }
            if (ctrl.getKey().equals(attr3) || ctrl.getKey().equals(attrText3)) {
                ctrl.getView().setVisible(false, new String[]{attr3, attrText3, subtotal3});
            }
        }
        return grid;
    }

    /**
     * 打开科目属性设置页面
     */
    private void showSubjectSettingInfoPage() {
        // Opens the subject property page modally in edit mode. The current form is converted to a
        // ReportTemplate and passed as JSON under the class name, together with the main-table
        // flag; closing it fires the "accountsetting_closecallback" action that closedCallBack
        // parses back into account settings.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fpm_accountpropsetting");
        showParameter.setAppId("fpm");
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "accountsetting_closecallback"));
        Map<String, Object> params = new HashMap<>(4);
        ReportTemplate reportTemplate = TemplateVOConverter.convertManageDataToTemplate(this.getModel().getDataEntity(true));
        params.put(ReportTemplate.class.getName(), JSON.toJSONString(reportTemplate));
        params.put("ismaintable", this.getModel().getValue("ismaintable"));
        showParameter.setCustomParams(params);
        this.getView().showForm(showParameter);
    }

    /**
     * 引入f7列表只展示本体系下成员
     */
    private void initF7() {

        // The system id is read once, when listeners are registered. It does not follow later
        // changes to the model field; with no model it is 0.
        Long sysid = Optional.ofNullable(this.getModel().getValue("model")).map(o -> {
            DynamicObject sysBody = (DynamicObject) o;
            Long id = sysBody.getLong("id");
            return id;
        }).orElseGet(() -> 0L);

        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        BasedataEdit lv1rowmember = (BasedataEdit) this.getControl("lv1rowdimmember");
        lv1rowmember.addBeforeF7SelectListener((BeforeF7SelectEvent beforeF7SelectEvent) -> {
            // The dimension type is looked up when the list opens, so a layout change made after
            // registration still decides which members appear.
            String dimType = DimLayoutHelper.getDimessionMemberType(DimLocation.ROW, 1, dataEntity);
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.setCustomParam("dimtype", dimType);
            // The system id and dimension type are also handed to the list as custom parameters
            // alongside the filter.
            showParameter.setCustomParam("modelId", sysid);
            QFilter filter = new QFilter("bodysystem", "=", sysid);
            filter.and("dimtype", "=", dimType);
            showParameter.getListFilterParameter().setFilter(filter);

        });
        BasedataEdit lv2rowmember = (BasedataEdit) this.getControl("lv2rowdimmember");
        lv2rowmember.addBeforeF7SelectListener((BeforeF7SelectEvent beforeF7SelectEvent) -> {
            String dimType = DimLayoutHelper.getDimessionMemberType(DimLocation.ROW, 2, dataEntity);
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.setCustomParam("dimtype", dimType);
            showParameter.setCustomParam("modelId", sysid);
            QFilter filter = new QFilter("bodysystem", "=", sysid);
            filter.and("dimtype", "=", dimType);
            showParameter.getListFilterParameter().setFilter(filter);
        });
        BasedataEdit lv1colmember = (BasedataEdit) this.getControl("lv1coldimmember");
        lv1colmember.addBeforeF7SelectListener((BeforeF7SelectEvent beforeF7SelectEvent) -> {
            String dimType = DimLayoutHelper.getDimessionMemberType(DimLocation.COL, 1, dataEntity);
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.setCustomParam("dimtype", dimType);
            showParameter.setCustomParam("modelId", sysid);
            QFilter filter = new QFilter("bodysystem", "=", sysid);
            filter.and("dimtype", "=", dimType);
            showParameter.getListFilterParameter().setFilter(filter);
        });
        BasedataEdit lv2colmember = (BasedataEdit) this.getControl("lv2coldimmember");
        lv2colmember.addBeforeF7SelectListener((BeforeF7SelectEvent beforeF7SelectEvent) -> {
            String dimType = DimLayoutHelper.getDimessionMemberType(DimLocation.COL, 2, dataEntity);
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.setCustomParam("dimtype", dimType);
            showParameter.setCustomParam("modelId", sysid);
            QFilter filter = new QFilter("bodysystem", "=", sysid);
            filter.and("dimtype", "=", dimType);
            showParameter.getListFilterParameter().setFilter(filter);
        });
        // 填报的备注字段
        BasedataEdit remarkFieldBd = (BasedataEdit) this.getControl("remarkfield");
        remarkFieldBd.addBeforeF7SelectListener((BeforeF7SelectEvent beforeF7SelectEvent) -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilter = new QFilter("bodysys", "=", sysid)
                    .and("enable", "=", "1")
                    .and("usetype", "=", AuxiliaryFieldUseTypeEnum.PLAN.getValue())
                    .and("type", "!=", AuxiliaryFieldTypeEnum.ADJUST_REASON.getValue()); // 排除字段类型为“调整事由”的辅助字段
            formShowParameter.getListFilterParameter().setFilter(qFilter);

        });

        // The summary org F7 uses the same system id captured above.
        this.initSummaryOrg(sysid);

    }

    /**
     * Each time the summary org list opens, the allowed org members are recomputed; on failure the
     * messages are joined with ";" in a tip and the list is cancelled, otherwise the list shows
     * only those ids within the system.
     */
    private void initSummaryOrg(Long sysId) {
        BasedataEdit sumReportOrg = (BasedataEdit) this.getControl("sumreportorg");
        sumReportOrg.addBeforeF7SelectListener((BeforeF7SelectEvent beforeF7SelectEvent) -> {
            FpmOperateResult<Set<Long>> optionalOrgMember = this.getOptionalOrgMember(sysId);
            if (!optionalOrgMember.isSuccess()) {
                this.getView().showTipNotification(optionalOrgMember.getMessageList().stream().collect(Collectors.joining(";")));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            listFilterParameter.setFilter(new QFilter("id", "in", optionalOrgMember.getData()).and("bodysystem", "=", sysId));
        });
    }

    /**
     * Collects the org members allowed as summary report org. Orgs come from SumPlanHelper for the
     * system and the chosen report types. If the org dimension's member scope is "fixed member",
     * the fixed members are gathered from the level's field on row 0 of the column or row entry,
     * or from every org page dimension row, and an empty set returns an error naming the location;
     * otherwise SumPlanHelper combines the audit orgs with the fixed set. Any other scope returns
     * all audit orgs.
     */
    private FpmOperateResult<Set<Long>> getOptionalOrgMember(Long sysId) {
        DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) this.getModel().getValue("reporttype");

        // Each chosen report type's primary key is taken as a Long, matching the id type
        // SumPlanHelper expects.
        List<Long> objectList = dynamicObjectCollection.stream().map(dy -> dy.getDynamicObject("fbasedataid"))
                .map(DataEntityBase::getPkValue).map(id -> (Long) id).collect(Collectors.toList());
        Set<Long> auditOrgIdSet = SumPlanHelper.getAllAuditOrgBySysId(sysId, objectList);

        // The org dimension's layout entry row must exist; its type, level and member scope drive
        // the rest.
        DynamicObject dynamicObject = this.getModel().getEntryEntity("layoutentry").stream()
                .filter(dy -> Objects.equals(dy.getDynamicObject("layoutdim").getString("number"), DimsionEnums.ORG.getNumber()))
                .findFirst().get();
        String memberScope = dynamicObject.getString("memberscope");
        if (StringUtils.equals(memberScope, DimensionMemberScopeEnum.FIXED_MEMBER.getValue())) {
            String dimType = dynamicObject.getString("dimtype");
            RowColType rowColType = RowColType.get(dimType);
            String dimMemberProp = "";
            int level = -1;
            Set<Long> fixedMemberRange = Collections.emptySet();
            switch (rowColType) {
                case COL:
                    level = dynamicObject.getInt("dimlevel");
                    dimMemberProp = this.getMemberPropNameByLevel(level, DimLocation.COL);
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("colentryentity");
                    if (!CollectionUtils.isEmpty(entryEntity)) {
                        fixedMemberRange = entryEntity.get(0).getDynamicObjectCollection(dimMemberProp).stream()
                                .map(dy -> dy.getDynamicObject("fbasedataid"))
                                .map(DataEntityBase::getPkValue).map(id -> (Long) id).collect(Collectors.toSet());
                    }
                    break;
                case ROW:
                    level = dynamicObject.getInt("dimlevel");
                    // Any row level other than 1 is read from the level 2 field, the highest row
                    // level this form has.
                    dimMemberProp = level == 1 ? "lv1rowdimmember" : "lv2rowdimmember";
                    entryEntity = this.getModel().getEntryEntity("rowentryentity");
                    if (!CollectionUtils.isEmpty(entryEntity)) {
                        fixedMemberRange = entryEntity.get(0).getDynamicObjectCollection(dimMemberProp).stream()
                                .map(dy -> dy.getDynamicObject("fbasedataid"))
                                .map(DataEntityBase::getPkValue).map(id -> (Long) id).collect(Collectors.toSet());
                    }

                    break;
                case PAGE:
                    DynamicObjectCollection pageDimEntries = this.getModel().getEntryEntity("pagedimentry");

                    fixedMemberRange = pageDimEntries.stream().filter(entry -> Objects.equals(entry.getDynamicObject("pagedim").getString("number"), DimsionEnums.ORG.getNumber()))
                            .flatMap(entry -> entry.getDynamicObjectCollection("pagedimmember").stream()).map(dy -> dy.getDynamicObject("fbasedataid"))
                            .map(DataEntityBase::getPkValue).map(id -> (Long) id).collect(Collectors.toSet());

                    break;
                default:
                    break;
            }
            // Reaching here with no fixed members, such as a page layout with no org page row or
            // no members chosen, yields the error instead of an empty filter.
            if (EmptyUtil.isEmpty(fixedMemberRange)) {
                return FpmOperateResult.error(ResManager.loadKDString("【%s】编报主体成员范围为【固定成员】，请选择维度成员范围", "FixTemplateManagePlugin_0", "tmc-fpm-formplugin", new Object[] {rowColType.getName()}));
            }
            return FpmOperateResult.success(SumPlanHelper.getCommonUpperAndIntersectAllAudit(sysId, auditOrgIdSet, fixedMemberRange));
        }
        return FpmOperateResult.success(auditOrgIdSet);
    }

    /**
     * 初始化 科目属性设置分录（维度中含有科目）
     */
    private void initSubjectSettingEntryInfo() {
        // The pair gives the member field key on the left and the entry key on the right for the
        // level holding the subject dimension.
        Pair<String, String> pair = DimLayoutHelper.memberOfPosition(this.getModel().getDataEntity(true), DIMMEMBER, DimsionEnums.SUBJECT);
        List<Long> subjectIds = new ArrayList<>(10);
        DynamicObjectCollection rowEntrys = this.getModel().getDataEntity(true).getDynamicObjectCollection(pair.getRight());
        for (DynamicObject entry : rowEntrys) {
            DynamicObjectCollection dimMembers = entry.getDynamicObjectCollection(pair.getLeft()); // 当前成员属性列表
            List<Long> memberIds = dimMembers.stream().map(o -> o.getDynamicObject("fbasedataid")).map(o -> o.getLong("id")).collect(Collectors.toList());
            subjectIds.addAll(memberIds);
        }

        DynamicObject[] load = TmcDataServiceHelper.load(subjectIds.toArray(), MetadataServiceHelper.getDataEntityType("fpm_member"));
        // Loaded members are indexed by primary key so each settings row can reach its member's
        // parent, leaf flag and default way.
        Map<Object, DynamicObject> accountMemsMap = Arrays.stream(load).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));

        // 回显之前的数据而不是直接进行覆盖，因此需要存储之前设置的数据
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("subjectsetentry");
        // An empty map means no earlier settings, and getValueOrDefault then keeps every default.
        Map<Object, DynamicObject> subjectOldSetMap = Collections.emptyMap();

        if (EmptyUtil.isNoEmpty(entryEntity)) {
            // 这里可能会出现多个重复的科目，因此只取第一个，并过滤科目为空的数据
            subjectOldSetMap = entryEntity.stream()
                    .filter(dy -> Objects.nonNull(dy.getDynamicObject("subject")))
                    .collect(Collectors.toMap(dy -> dy.getDynamicObject("subject").getPkValue(), Function.identity(), (a, b) -> a));
        }
        // 重新初始化entryEntity
        this.getModel().deleteEntryData("subjectsetentry");
        // The row count follows the members actually loaded, not the ids collected, so ids with no
        // member record get no row.
        int size = load.length;
        if (0 < size) {
            this.getModel().batchCreateNewEntryRow("subjectsetentry", size);
            int row = 0;

            Object templateUse = this.getModel().getValue("templateuses");
            // On a summary template a member whose default way is detailed reporting starts as
            // manual input.
            boolean isSum = Objects.equals(templateUse, TemplateUsesEnum.SUMMARY.getValue());
            for (DynamicObject subjectObj : load) {
                this.getModel().setValue("subject", subjectObj.getLong("id"), row);
                this.getModel().setValue("formula", subjectObj.getString("formulavalue"), row);
                //若是汇总模板，且科目成员录入模式为明细录入，则修改为手工录入
                String ways = subjectObj.getString("ways");
                if (Objects.equals(ways, WaysEnum.DETAILED_REPORT.getValue()) && isSum) {
                    ways = WaysEnum.MANUAL_INPUT.getValue();
                }
                this.getModel().setValue("reportways", ways, row);
                this.getModel().setValue("isleaf", false, row);
                row++;
            }
            this.getView().updateView("subjectsetentry");
        }

        DynamicObjectCollection entryS = this.getModel().getDataEntity().getDynamicObjectCollection("subjectsetentry");
        int rowIndex = 0;


        // Formula stays editable only on formula rows and child template only on detail input
        // rows; the other rows have the value cleared and the cell disabled. Parent links are then
        // set: a row gets as pid the id of the row whose subject is its member's parent, and stays
        // unlinked when that parent is not in the entry.
        for (DynamicObject entry : entryS) {
            String ways = entry.getString("reportways");
            if (!ReportInputType.FORMULA.getNumber().equals(ways)) {
                this.getModel().setValue("formula", null, rowIndex);
                this.getView().setEnable(false, rowIndex, "formula");
            } else {
                this.getView().setEnable(true, rowIndex, "formula");
            }
            if (ReportInputType.DETAIL_INPUT.getNumber().equals(ways)) {
                this.getView().setEnable(true, rowIndex, "subtemplate");
            } else {
                this.getModel().setValue("subtemplate", null, rowIndex);
                this.getView().setEnable(false, rowIndex, "subtemplate");
            }

            // 树结构属性
            DynamicObject accountObj = entry.getDynamicObject("subject");
            DynamicObject accountMemFromDB = accountMemsMap.get(accountObj.getPkValue());
            Object parentId = accountMemFromDB.get(String.join(".", "parent", "id"));
            if (parentId != null) {
                Optional<DynamicObject> first = entryS.stream()
                        .filter(item -> item.getString(String.join(".", "subject", "id")).equals(parentId.toString()))
                        .findFirst();
                if (first.isPresent()) {
                    this.getModel().setValue("pid", first.get().get("id"), rowIndex);
                }
            }
            rowIndex++;
        }

        // 修正末级科目及非主表明细录入科目的默认录入方式
        boolean isMainTable = this.getModel().getDataEntity(true).getBoolean("ismaintable");
        List<String> specialInputTypes = Arrays.asList(ReportInputType.SUMMARY.getNumber(), ReportInputType.FORMULA.getNumber());
        rowIndex = 0;
        // A row counts as a leaf when no row points to it through pid. Example: only parent A is
        // chosen, and in the member data A is not a leaf with default way summary or formula; here
        // it is a leaf, so its way becomes manual input. On a non-main table, members whose
        // default way is detail input also become manual. Rows with children get their input way
        // disabled.
        for (DynamicObject entry : entryS) {
            boolean isLeaf = !entryS.stream().filter(item -> item.get("pid").equals(entry.getPkValue())).findFirst().isPresent();
            DynamicObject accountObj = entry.getDynamicObject("subject");
            DynamicObject accountMemFromDB = accountMemsMap.get(accountObj.getPkValue());
            if ((isLeaf && !accountMemFromDB.getBoolean("isleaf") && specialInputTypes.contains(accountMemFromDB.getString("ways")))
                    || (!isMainTable && ReportInputType.DETAIL_INPUT.getNumber().equals(accountMemFromDB.getString("ways")))) {
                this.getModel().setValue("reportways", ReportInputType.MANUAL_INPUT.getNumber(), rowIndex);
            }
            if (entryS.stream().filter(item -> item.get("pid").equals(entry.get("id"))).findFirst().isPresent()) {
                this.getView().setEnable(false, rowIndex, "reportways");
            }
            /*
                处理科目F7删除之后，自动过滤公式中的已经删除的科目
             */
            List<Long> accountMemIds = entryS.stream().map(item -> item.getLong("subject.id")).collect(Collectors.toList());
            String formula = entry.getString("formula");
            if (StringUtils.isNotEmpty(formula)) {
                formula = this.filterNotExistSubject(formula, accountMemIds);
                this.getModel().setValue("formula",formula,rowIndex);
            }
            Object subjectId = accountObj.getPkValue();
            // 之前有设置过科目，则应用之前的科目设置，否则应用该科目在F7中的默认设置
            this.getModel().setValue("formula", getValueOrDefault(subjectOldSetMap, subjectId, "formula", entry), rowIndex);
            this.getModel().setValue("reportways", getValueOrDefault(subjectOldSetMap, subjectId, "reportways", entry), rowIndex);
            this.getModel().setValue("subtemplate", getValueOrDefault(subjectOldSetMap, subjectId, "subtemplate", entry), rowIndex);
            rowIndex++;
        }
    }

    /**
     * Picks the value of one property for a settings row. Without earlier settings, or with none
     * for this subject, the row's current value is returned. When both the current and the earlier
     * input way are the formula-term value, the current value is kept; otherwise the earlier value
     * wins unless it is null. Example: subject 100 earlier set to manual input, now defaulted to
     * summary, gives back manual input.
     */
    private Object getValueOrDefault(Map<Object,DynamicObject> subjectOldSetMap,Object subjectId, String prop,DynamicObject entry) {
        String valueFromF7 = entry.getString(prop);
        if (CollectionUtils.isEmpty(subjectOldSetMap)) {
            return valueFromF7;
        }
        if (!subjectOldSetMap.containsKey(subjectId)) {
            return valueFromF7;
        }
        DynamicObject dynamicObject = subjectOldSetMap.get(subjectId);
        String reportWaysFromF7 = entry.getString("reportways");
        String oldReportWays = dynamicObject.getString("reportways");
        if (WaysEnum.FORMULA_TERM.getValue().equals(reportWaysFromF7) && WaysEnum.FORMULA_TERM.getValue().equals(oldReportWays)) {
            return valueFromF7;
        }
        Object oldValue = dynamicObject.get(prop);
        return Optional.ofNullable(oldValue).orElse(valueFromF7);
    }

    /**
     * Rebuilds subject settings only when the dimension at this location and level is the subject
     * dimension; other dimensions leave the entry as it is.
     */
    private void initSubjectSetting(DimLocation location, int level) {
        String subjectName = DimLayoutHelper.getDimessionMemberType(location, level, this.getModel().getDataEntity(true));
        if (DimsionEnums.SUBJECT.getNumber().equals(subjectName)) {
            initSubjectSettingEntryInfo();
        }
    }

    /**
     * When the period dimension is laid out at some level, its text field caption is set from a
     * resource string built around the period name, and that text field is disabled on every row
     * of its entry, so the period cannot be picked as fixed members in the template. With no
     * period in the layout nothing changes.
     */
    private void disableOfPeriod() {
        Pair<String, String> pair = DimLayoutHelper.memberOfPosition(this.getModel().getDataEntity(true), DIMMEMBER, DimsionEnums.PERIOD);
        if (null != pair) {
            DynamicObjectCollection entrys  = this.getModel().getEntryEntity(pair.getRight());
            FieldEdit fieldEdit = (FieldEdit) this.getControl(String.join("", pair.getLeft(), "text"));
            String title = String.format(ResManager.loadKDString("%s (编报时确认)","FixTemplateManagePlugin_01","tmc-fpm-formplugin"),DimsionEnums.PERIOD.getName());
            fieldEdit.setCaption(new LocaleString(title));
            // 期间成员文本在所有行均设置为不可编辑
            for(int index = 0;index < entrys.size(); index++ ){
                this.getView().setEnable(false, index, String.join("", pair.getLeft(), "text"));
            }
        }
    }

    /**
     * Applies the selector result for one member text field. A null result, as when the selector
     * is dismissed, changes nothing. The chosen ids are loaded as members and built into a tree
     * with the subject converter, and checkErrorSelect finds parents chosen without any of their
     * children. A fixed template that is not the main table, or a detail template, shows one error
     * per such parent and writes nothing; otherwise the ids go into the member field and the
     * joined names into the text field.
     */
    private void fillMemberInfo(TreeDataSelectedReturnData returnData, String actionId) {
        if (returnData != null) {
            String dimMemberPropName = "";
            switch (actionId) {
                case "lv1coldimmembertext":
                    dimMemberPropName = "lv1coldimmember";
                    break;
                case "lv2coldimmembertext":
                    dimMemberPropName = "lv2coldimmember";
                    break;
                case "lv3coldimmembertext":
                    dimMemberPropName = "lv3coldimmember";
                    break;
                case "lv1rowdimmembertext":
                    dimMemberPropName = "lv1rowdimmember";
                    break;
                case "lv2rowdimmembertext":
                    dimMemberPropName = "lv2rowdimmember";
                    break;
            }

            TemplateType templateType = TemplateType.getByNumber(this.getModel().getDataEntity().getString("templatetype"));
            boolean mainTable = this.getModel().getDataEntity().getBoolean("ismaintable");
            Set<String> rightTreeIdSet = returnData.getRightTreeIdSet();
            // 加载所选成员并构建成员树，用于校验非叶子节点的选择
            DynamicObject[] subjectMembers = BusinessDataServiceHelper.load(rightTreeIdSet.stream().map(Long::parseLong).toArray(),
                    MetadataServiceHelper.getDataEntityType("fpm_member"));
            // The subject converter is used whatever dimension the field holds, so the tree shape
            // follows the loaded members' parent links.
            IMemberConverter subjectConverter = MemberConverterFactory.createMemberConverterByDimType(DimensionType.SUBJECTS);
            List<DimMember> dimMembers = subjectConverter.convertToMemberTree(Arrays.asList(subjectMembers));

            List<DimMember> errorSelect = new ArrayList<>();
            this.checkErrorSelect(dimMembers,errorSelect);

            if (!CollectionUtils.isEmpty(errorSelect)) {
                if (TemplateType.FIXED == templateType && !mainTable) {
                    // 固定模板-独立表-不允许非末级节点作为末级填报项
                    List<String> errMsgList = errorSelect.stream().map(item ->
                                    String.format(ResManager.loadKDString("保存失败，非叶子节点计划科目不可以作为末级填报项，请确认左侧已选的非叶子节点【%s】下的末级填报科目。", "FixTemplateManagePlugin_03", "tmc-fpm-formplugin"),item.getName())
                            ).collect(Collectors.toList());
                    this.showErrMessage(errMsgList);
                    return;
                } else if (TemplateType.DETAIL == templateType) {
                    // 明细模板,不允许非末级节点作为末级填报项
                    List<String> errMsgList = errorSelect.stream().map(item ->
                                    String.format(ResManager.loadKDString("保存失败，非叶子节点计划科目【%s】不可以作为末级明细填报项，请确认。", "FixTemplateManagePlugin_04", "tmc-fpm-formplugin"),item.getName())
                            ).collect(Collectors.toList());
                    this.showErrMessage(errMsgList);
                    return;
                }
            }

            DynamicObjectCollection memberColl = (DynamicObjectCollection) this.getModel().getValue(dimMemberPropName);
            List<Long> selectedPkList = returnData.getRightTreeIdSet().stream().map(Long::valueOf).collect(Collectors.toList());

            // Setting the text field afterwards triggers propertyChanged, which rebuilds subject
            // settings for a subject level.
            this.getModel().setValue(dimMemberPropName, selectedPkList.toArray());

            List<String> selectedNameList = memberColl.stream().map(i -> i.getString("fbasedataid.name")).collect(Collectors.toList());
            this.getModel().setValue(actionId, String.join(",", selectedNameList));
        }
    }

    /**
     * Walks the member tree depth first and adds every member that is not a leaf yet has no
     * children in the tree, meaning none of its children were chosen; such a member's subtree is
     * not visited further. Example: parent P chosen alone is added; P chosen with child C is kept
     * and C is checked in turn. An empty or null list adds nothing.
     */
    public void checkErrorSelect(List<DimMember> dimMembers,List<DimMember> errorDim) {
        if (CollectionUtils.isEmpty(dimMembers)) { return; }
        for (DimMember dimMember : dimMembers) {
            boolean errorSelect = !dimMember.isLeaf() && CollectionUtils.isEmpty(dimMember.getChildren());
            if (errorSelect) {
                errorDim.add(dimMember);
                continue;
            }
            this.checkErrorSelect(dimMember.getChildren(),errorDim);
        }
    }

    /**
     * Removes from a formula every subject reference whose id is not in the given list, trying the
     * forms with a leading or trailing operator first so no dangling sign remains. Example:
     * "[1]+[2]-[3]" with ids 1 and 3 finds "+[2]" and becomes "[1]-[3]". An empty formula returns
     * "".
     */
    private String filterNotExistSubject(String formula, List<Long> accountIds) {
        String newFormula = formula;
        if (EmptyUtil.isEmpty(formula)) {
            return "";
        }
        Set<String> subjectIds = this.getSubjectIdByFormula(formula);
        for (String subjectId : subjectIds) {
            if (!accountIds.contains(Long.valueOf(subjectId))) {
                newFormula = newFormula.replace(String.format("-[%s]", subjectId), "");
                newFormula = newFormula.replace(String.format("+[%s]", subjectId), "");
                newFormula = newFormula.replace(String.format("[%s]+", subjectId), "");
                newFormula = newFormula.replace(String.format("[%s]-", subjectId), "");
                newFormula = newFormula.replace(String.format("[%s]", subjectId), "");
            }
        }
        return newFormula;
    }

    /**
     * Returns the subject ids referenced in a formula.
     */
    private Set<String> getSubjectIdByFormula(String formula) {
        Set<String> subjectIds = new HashSet<>();
        /*
            按 + - 拆分公式，提取形如 [数字] 的科目id，纯数字项忽略
            eg: "-[2201]+[234]-[333]"
         */
        String isDigitalRegex = "^[0-9]*$";
        String isDoubleBracketRegex = "^(\\[)[0-9]*(\\])$";
        String regex = "\\+|\\-";
        String[] expressUnits = formula.split(regex);
        for (String expressUnit : expressUnits) {
            // Splitting "-[2201]+[234]-[333]" gives "", "[2201]", "[234]" and "[333]"; the empty
            // unit matches the digit pattern and is skipped, and the three bracketed units give
            // 2201, 234 and 333. A unit with anything else in it, such as "[2201]*2", matches
            // neither pattern and is ignored.
            boolean isDigit = expressUnit.matches(isDigitalRegex);
            if (!isDigit) {
                boolean isDoubleBracket = expressUnit.matches(isDoubleBracketRegex);
                if (isDoubleBracket) {
                    subjectIds.add(Optional.ofNullable(expressUnit).map(o -> o.replaceAll("\\[|]", "")).orElseGet(() -> ""));
                }
            }
        }
        return subjectIds;
    }

    /**
     * After the dimension layout dialog returns data, the org member field's editability and
     * default text are refreshed; other action ids and a null return do nothing here.
     */
    protected void afterClosedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId){
            case "dimlayoutop":
                if (!Objects.isNull(closedCallBackEvent.getReturnData())){
                    this.setEnableForOrg();
                }
                break;
        }
    }

    /**
     * Changing the summary report org refreshes the preview with the new org.
     */
    protected void afterPropertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        switch (property.getName()){
            case "sumreportorg":
                refreshReport();
                break;
        }
    }

    /**
     * Builds a template from the current form and refreshes it for the report type chosen for
     * viewing, or with no report type when none is chosen.
     */
    private void refreshReport() {
        ReportTemplate reportTemplate = TemplateVOConverter.convertManageDataToTemplate(this.getModel().getDataEntity(true));
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("viewreporttype");
        this.refreshReport(reportTemplate,EmptyUtil.isEmpty(dynamicObject)? null: (Long) dynamicObject.getPkValue());
    }

    /**
     * The summary report org is shown and mandatory only when some row or column level (levels 1
     * to 3; page is skipped) holds the org dimension, and the search stops at the first match.
     * When it is shown, still empty and the model is set, it is defaulted to the org member whose
     * source is the system's own org, matched by dimension type and system. If no such member
     * exists the field stays empty.
     */
    private void setSumReportOrgRequiredIfNeed(){


        boolean show = false;
        //循环判断布局是否包含组织维度
        for (DimLocation dimLocation : DimLocation.values()){
            if(dimLocation == DimLocation.PAGE){
                continue;
            }
            for(int level = 1; level <= 3; level ++){
                String dimType = DimLayoutHelper.getDimessionMemberType(dimLocation, level, this.getModel().getDataEntity());
                show = Objects.equals(dimType, DimsionEnums.ORG.getNumber());
                if(show){
                    break;
                }
            }
            if (show){
                break;
            }
        }
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl("sumreportorg");
        basedataEdit.setMustInput(show);
        this.getView().setVisible(show, "sumreportorg");
        if(!show){
            return;
        }
        Object value = this.getModel().getValue("sumreportorg");
        if (EmptyUtil.isNoEmpty(value)){
            return;
        }

        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        if(EmptyUtil.isEmpty(model)){
            return;
        }
        //默认赋值体系所属组织对应的组织成员
        String orgId = String.join(".", "org", "id");
        // The system record is loaded with only its org id, which then identifies the org member.
        DynamicObject dynamicObject = TmcDataServiceHelper.loadSingle(model.getPkValue(), "fpm_bodysysmanage", orgId);
        DynamicObject orgMember = TmcDataServiceHelper.loadSingle("fpm_member","id", new QFilter[]{
                new QFilter("sourceid", "=",dynamicObject.getLong(orgId))
                        .and("dimtype","=", DimsionEnums.ORG.getNumber())
                        .and("bodysystem","=",model.getPkValue())
        });
        if(EmptyUtil.isNoEmpty(orgMember)){
            // The default is written through TmcViewInputHelper and the field view refreshed
            // explicitly.
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(),getModel(),"sumreportorg",orgMember.getPkValue());
            this.getView().updateView("sumreportorg");
        }
    }

    @Override
    protected void afterInitTemplate() {
        super.afterInitTemplate();
        this.setEnableForOrg();
    }


    /**
     * On summary templates only, sets up the org member text field. Its location comes from the
     * org layout entry: column or row level 0's field on row 0, or the org row of the page entry.
     * An unknown member scope is replaced by "sum node this level" and written back to the layout
     * row. The field is editable only on the main table with a fixed member scope; otherwise an
     * empty field gets a descriptive text, which on a non-main table is the "follow main table"
     * resource.
     */
    private void setEnableForOrg(){
        String templateUse = (String)this.getModel().getValue("templateuses");
        if (!Objects.equals(templateUse, TemplateUsesEnum.SUMMARY.getValue())){
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("layoutentry");
        DynamicObject dynamicObject = entryEntity.stream().filter(dy -> Objects.equals(dy.getDynamicObject("layoutdim").getString("number"), DimsionEnums.ORG.getNumber()))
                .findFirst().get();
        String dimType = dynamicObject.getString("dimtype");
        // Level stays 0 for a page layout, which below selects the page entry branch.
        int level =0;
        String propName = "";
        String entryName = "";
        DimLocation dimLocation = DimLocation.getByNumber(dimType);
        switch (dimLocation) {
            case COL:
                level = dynamicObject.getInt("dimlevel");
                propName = String.join("",this.getMemberPropNameByLevel(level, DimLocation.COL),"text");
                entryName = "colentryentity";
                break;
            case ROW:
                level = dynamicObject.getInt("dimlevel");
                propName = String.join("",this.getMemberPropNameByLevel(level, DimLocation.ROW),"text");
                entryName = "rowentryentity";
                break;
            case PAGE:
                propName = "pagedimmembertext";
                entryName = "pagedimentry";
                break;
        }
        if(level < 0 || StringUtils.isEmpty(propName)){
            return;
        }

        boolean mainTable = this.getModel().getDataEntity().getBoolean("ismaintable");
        String memberScope = dynamicObject.getString("memberscope");
        DimensionMemberScopeEnum memberScopeEnum = DimensionMemberScopeEnum.getDimensionMemberScopeEnumByValue(memberScope);
        if (Objects.isNull(memberScopeEnum)){
            memberScopeEnum = DimensionMemberScopeEnum.SUM_NODE_THIS_LEVEL;
            // The layout entry's seq is 1-based, so seq - 1 is its row index.
            this.getModel().setValue("memberscope",memberScopeEnum.getValue(),dynamicObject.getInt("seq")-1);
        }
        // Example: main table with fixed members gives enabled and no description; a main table
        // with any other scope gives disabled plus that scope's description; a non-main table is
        // always disabled.
        Boolean enable = mainTable && (memberScopeEnum == DimensionMemberScopeEnum.FIXED_MEMBER) ? Boolean.TRUE : Boolean.FALSE;
        String description = memberScopeEnum == DimensionMemberScopeEnum.FIXED_MEMBER ? "" : memberScopeEnum.getBridge().getDescription();
        if(!mainTable){
            description = ResManager.loadKDString("沿用主表","FixTemplateManagePlugin_02","tmc-fpm-formplugin");
        }

        if(level ==0){
            DynamicObjectCollection pageEntryEntity = this.getModel().getEntryEntity("pagedimentry");
            DynamicObject orgDy = pageEntryEntity.stream().filter(dy -> Objects.equals(dy.getDynamicObject("pagedim").getString("number"), DimsionEnums.ORG.getNumber()))
                    .findFirst().get();
            // The org page row's seq gives its index, so only that row's text field is filled and
            // locked.
            int i = orgDy.getInt("seq") - 1;
            Object value = this.getModel().getValue(propName, i);
            if(EmptyUtil.isEmpty(value) && EmptyUtil.isNoEmpty(description)){
                this.getModel().setValue(propName,description, i);
            }
            this.getView().setEnable(enable,i, propName);
        }else{
            Object value = this.getModel().getValue(propName,0);
            if(EmptyUtil.isEmpty(value) && EmptyUtil.isNoEmpty(description)){
                this.getModel().setValue(propName,description,0);
            }
            this.getView().setEnable(enable,0,propName);
        }
        this.getView().updateView(entryName);
    }

    /**
     * Builds the member field key for a level and location, lowercasing the location number with
     * Locale.ENGLISH so the key does not vary with the default locale.
     */
    private String getMemberPropNameByLevel(int level,DimLocation dimLocation) {
        return String.format(DIMMEMBER, level, dimLocation.getNumber().toLowerCase(Locale.ENGLISH));
    }


}
