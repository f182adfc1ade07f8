/*
 * Edits a template's dimension layout in a child form. echoData parses a JSON TemplateLayout from
 * the show parameters and fills the "entryentity" rows, switching the visible fields and the
 * row/column/page choices by fixed or detail template type. Picking expand members goes through
 * click, which opens a member tree selector under the action id "expandmembertext", and then
 * closedCallBack, which writes the chosen ids and comma-joined names into the current row. After a
 * successful "confirmop", the rows are read back into a new TemplateLayout, returned to the parent
 * view, and the form closes.
 */
package kd.tmc.fpm.formplugin.template;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.TemplateDimMemScopeType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.business.mvc.converter.utils.TypeEnumUtil;
import kd.tmc.fpm.common.enums.DimensionMemberScopeEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.RowColType;
import kd.tmc.fpm.common.enums.TemplateUsesEnum;
import kd.tmc.fpm.common.enums.TreeDataSelectedType;
import kd.tmc.fpm.common.result.TreeDataSelectedReturnData;
import kd.tmc.fpm.formplugin.helper.DimMemberHelper;

public class DimLayoutPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Makes the expand-member text field clickable, so that clicking it reaches click() and
        // opens the member selector instead of allowing free typing.
        this.addClickListeners("expandmembertext");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // echoData adds the rows before binding so they appear on first display; the release check
        // after it then locks those filled rows.
        echoData();
        // The release flag is read from the parent view's model, so this form must be opened from
        // a parent whose model holds a non-null Boolean "releasestatus" for the unboxing below.
        IDataModel model = this.getView().getParentView().getModel();
        // 父页面已发布时不允许编辑
        Boolean releaseFlag = (Boolean) model.getValue("releasestatus");
        if (releaseFlag){
            // A released template shows its layout read-only, and the confirm button is hidden so
            // no changed layout can be sent back.
            this.getView().setEnable(Boolean.FALSE, "entryentity");
            this.getView().setVisible(Boolean.FALSE, "btnok");
        }
    }

    /**
     * Keeps "expandmember" consistent with the expand flag and the display text of the current
     * entry row; only the first change entry is read.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // 变更后的主数据集
        ChangeData[] changeSet = e.getChangeSet();
        if ("isopen".equals(name)) {
            // 是否展开
            Object newValue = changeSet[0].getNewValue();
            // 拿到当前维度
            DynamicObject dimObj = (DynamicObject) this.getModel().getValue("dim");
            // For the period dimension, toggling expand always clears the chosen members; turning
            // it on puts the localized "confirm when compiling" placeholder in the text, and
            // turning it off empties the text.
            if (DimsionEnums.PERIOD.getNumber().equals(dimObj.get("basedata"))) {
                // 期间维度切换展开时重置展开成员
                this.getModel().setValue("expandmember", null);
                if (Boolean.TRUE.equals(newValue)) {
                    // 编报时确认
                    this.getModel().setValue("expandmembertext", ResManager.loadKDString("编报时确认", "DimLayoutPlugin_0", "tmc-fpm-formplugin", new Object[0]));
                } else {
                    this.getModel().setValue("expandmembertext", "");
                }
            }
            // For any dimension, turning expand off drops the chosen members; turning it on for a
            // non-period dimension keeps whatever was chosen.
            if (Boolean.FALSE.equals(newValue)) {
                this.getModel().setValue("expandmember", null);
            }
        }
        else if ("expandmembertext".equals(name)) {
            Object newValue = changeSet[0].getNewValue();
            // 展开成员文本被清空时同时清空展开成员
            if (newValue != null && "".equals(changeSet[0].getNewValue())) {
                this.getModel().setValue("expandmember", null);
            }

        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Builds the selector from the "modelId" custom parameter (which must be present and
        // numeric), the current row's dimension enum and primary key, and the ids already chosen
        // for preselection; "expandmembertext" is passed as the callback key that closedCallBack
        // matches.
        if ("expandmembertext".equals(key)) {
            // 已选中的展开成员
            DynamicObject dimObj = (DynamicObject) this.getModel().getValue("dim");
            FormShowParameter sp = this.getView().getFormShowParameter().getShowParameter();
            Object modelId = sp.getCustomParam("modelId");
            DynamicObjectCollection memberColl = (DynamicObjectCollection) this.getModel().getValue("expandmember");
            // Each element of the multi-value field wraps the member under "fbasedataid", so its
            // id is read through that path.
            List<Object> selectedIdList = memberColl.stream().map(i->i.get("fbasedataid.id")).collect(Collectors.toList());
            DimsionEnums dimEnum = DimsionEnums.getDimsionByNumber(dimObj.getString("basedata"));
            DimMemberHelper.buildMemberTreeCustomF7(dimEnum, Long.valueOf(modelId.toString()), this, "expandmembertext", selectedIdList,null, TreeDataSelectedType.NOTREESTRU, (Long)dimObj.getPkValue());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if ("expandmembertext".equals(actionId)) {
            // The return data may be null when the selector closes without a choice;
            // fillMemberInfo ignores that case.
            TreeDataSelectedReturnData returnData = (TreeDataSelectedReturnData)e.getReturnData();
            this.fillMemberInfo(returnData);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Runs only when the confirm operation succeeds, so a failed validation leaves the form
        // open and returns nothing.
        if ("confirmop".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            TemplateLayout templateLayout = new TemplateLayout();
            Object value = getModel().getValue("templatetype");
            // The stored number is turned back into the TemplateType constant; it is the same
            // number that echoData wrote from templateType.getNumber().
            templateLayout.setTemplateType(TemplateType.valueOf(TemplateType.getByNumber(value.toString()).name()));
            List<TemplateLayout.LayoutInfo> layoutInfoList = new ArrayList<>();
            DynamicObjectCollection dimEntry = getModel().getEntryEntity("entryentity");
            for (DynamicObject dimObj: dimEntry) {
                TemplateLayout.LayoutInfo layoutInfo = new TemplateLayout.LayoutInfo();
                layoutInfo.setDimensionId(dimObj.getLong("dim.id"));
                layoutInfo.setDimensionName(dimObj.getString("dim.name"));
                // Maps the combo value to RowColType and then to DimLocation by constant name,
                // which mirrors the conversion in echoData; the two enums must share constant
                // names.
                layoutInfo.setDimLocation(DimLocation.valueOf(RowColType.get(dimObj.getString("dimtype")).name()));
                layoutInfo.setLevel(dimObj.getInt("dimlevel"));
                layoutInfo.setExpand(dimObj.getBoolean("isopen"));
                layoutInfo.setIncludeSum(dimObj.getBoolean("iscontaintotal"));
                DynamicObjectCollection exMember = dimObj.getDynamicObjectCollection("expandmember");
                // Expand members are set only when some were chosen, so an empty selection leaves
                // the LayoutInfo's own default value.
                if (exMember != null && exMember.size() > 0) {
                    List<Long> exMemberIdList = exMember.stream().map(o->o.getDynamicObject("fbasedataid")).map(o->o.getLong("id")).collect(Collectors.toList());
                    layoutInfo.setExpandMembers(exMemberIdList);
                }
                // Visibility is stored as the inverse of the "ishide" checkbox, matching how
                // echoData sets it.
                layoutInfo.setVisible(!dimObj.getBoolean("ishide"));

                layoutInfo.setScopeType(ITypeEnum.getByNumber(dimObj.getString("memberscope"), TemplateDimMemScopeType.class));
                layoutInfo.setFilterDim(dimObj.getBoolean("filterdim"));
                layoutInfoList.add(layoutInfo);
            }
            templateLayout.setDimLayoutInfoList(layoutInfoList);
            this.getView().returnDataToParent(templateLayout);
            // The layout is handed to the parent before the form closes, so the parent receives it
            // in its close callback.
            this.getView().close();
        }
    }

    private void echoData() {
        FormShowParameter showParameter = this.getView().getFormShowParameter().getShowParameter();
        // 回显页面布局信息
        String templateLayoutStr = (String)showParameter.getCustomParam(TemplateLayout.class.getName());
        // The template use and main-table flags must be in the model before
        // initComboItemForMemberScope runs, because that method reads them from there.
        this.getModel().setValue("templateuses", showParameter.getCustomParam("templateUses"));
        this.getModel().setValue("maintable",  showParameter.getCustomParam("maintable"));
        initComboItemForMemberScope();
        // All three row/column/page choices are set first; they remain if there is no layout, and
        // they are replaced below once the template type is known.
        initComboItemForDimType();
        TemplateLayout templateLayout = JSON.parseObject(templateLayoutStr, TemplateLayout.class);
        // With no layout to parse, the form stays empty and the type-specific settings are
        // skipped.
        if (templateLayout == null) {
            return;
        }
        TemplateType templateType = templateLayout.getTemplateType();
        List<TemplateLayout.LayoutInfo> dimLayoutInfoList = templateLayout.getDimLayoutInfoList();
        ComboEdit dimType = (ComboEdit)this.getView().getControl("dimtype");
        List<ComboItem> dimTypeItemList = new ArrayList<>();
        // A fixed template shows the level field and allows row, column, and page; a detail
        // template hides the level but shows the expand fields, and offers only column and page.
        if (TemplateType.FIXED == templateType) {
            this.getView().setVisible(Boolean.FALSE, "isopen", "expandmember");
            this.getView().setVisible(Boolean.TRUE, "dimlevel");
            dimTypeItemList.add(new ComboItem(new LocaleString(RowColType.ROW.getName()), RowColType.ROW.getValue()));
            dimTypeItemList.add(new ComboItem(new LocaleString(RowColType.COL.getName()), RowColType.COL.getValue()));
            dimTypeItemList.add(new ComboItem(new LocaleString(RowColType.PAGE.getName()), RowColType.PAGE.getValue()));
        } else if (TemplateType.DETAIL == templateType) {
            this.getView().setVisible(Boolean.TRUE, "isopen", "expandmember");
            this.getView().setVisible(Boolean.FALSE, "dimlevel");
            dimTypeItemList.add(new ComboItem(new LocaleString(RowColType.COL.getName()), RowColType.COL.getValue()));
            dimTypeItemList.add(new ComboItem(new LocaleString(RowColType.PAGE.getName()), RowColType.PAGE.getValue()));
        }
        // 展示出来的维度布局信息
        this.getModel().setValue("templatetype", templateType.getNumber());
        dimType.setComboItems(dimTypeItemList);
        DynamicObjectCollection dimLayoutColl = this.getModel().getEntryEntity("entryentity");
        // "dim" and "expandmember" are set as ids through the model at this index, which must
        // match the position of the row just added; plain values go straight onto the row object.
        int row = 0;
        for (TemplateLayout.LayoutInfo layoutInfo: dimLayoutInfoList) {
            DynamicObject dimLayout = dimLayoutColl.addNew();
            this.getModel().setValue("dim", layoutInfo.getDimensionId(), row);
            dimLayout.set("ishide", !layoutInfo.isVisible());
            // 类型要记得转化再设值
            dimLayout.set("dimtype", RowColType.valueOf(layoutInfo.getDimLocation().name()).getValue());
            dimLayout.set("memberscope", TypeEnumUtil.getNumberOrDefault(layoutInfo.getScopeType()));
            dimLayout.set("filterdim", layoutInfo.isFilterDim());

            if (TemplateType.FIXED == templateType) {
                // A level of 0 is shown as empty instead of zero.
                dimLayout.set("dimlevel", layoutInfo.getLevel() == 0 ? null : layoutInfo.getLevel());
            } else if (TemplateType.DETAIL == templateType) {
                dimLayout.set("iscontaintotal", layoutInfo.isIncludeSum());
                dimLayout.set("isopen", layoutInfo.isExpand());
                if (layoutInfo.isExpand()) {
                    if (layoutInfo.getExpandMembers() != null && layoutInfo.getExpandMembers().size() > 0) {
                        // The member names are read back from the collection the model builds from
                        // the ids and then joined; for example, ids 11 and 12 named A and B give
                        // the text "A,B".
                        this.getModel().setValue("expandmember", layoutInfo.getExpandMembers().toArray(), row);
                        DynamicObjectCollection memberColl = (DynamicObjectCollection) this.getModel().getValue("expandmember", row);
                        List<String> nameList = memberColl.stream().map(o -> o.getDynamicObject("fbasedataid")).map(o -> o.getString("name")).collect(Collectors.toList());
                        this.getModel().setValue("expandmembertext", String.join(",", nameList), row);
                    } else {
                        // 没有展开成员时默认为编报时确认
                        this.getModel().setValue("expandmembertext", ResManager.loadKDString("编报时确认", "DimLayoutPlugin_0", "tmc-fpm-formplugin", new Object[0]), row);
                    }
                }
            }

            row++;
        }

    }

    /**
     * 初始化维度类型
     */
    private void initComboItemForDimType() {
        // Offers every RowColType value; echoData narrows this list once the template type is
        // known.
        List<ComboItem> dimTypeItems = new ArrayList<>(3);
        RowColType[] rowColTypes = RowColType.values();
        for (RowColType rowColType : rowColTypes) {
            dimTypeItems.add(new ComboItem(new LocaleString(rowColType.getName()), rowColType.getValue()));
        }
        ComboEdit dimTypeCombo = (ComboEdit)this.getControl("dimtype");
        dimTypeCombo.setComboItems(dimTypeItems);
    }

    /**
     * 初始化维度成员取值范围
     */
    private void initComboItemForMemberScope() {
        String templateUse = (String) this.getModel().getValue("templateuses");
        // The scope choices change only for a summary template on its main table; in every other
        // case the combo keeps its default items.
        if (!Objects.equals(templateUse, TemplateUsesEnum.SUMMARY.getValue())) {
            // 只支持汇总模板
            return;
        }
        Boolean mainTable = (Boolean)this.getModel().getValue("maintable");
        // A null flag is treated the same as false.
        if (EmptyUtil.isEmpty(mainTable) || !mainTable) {
            // 非主表时不处理
            return;
        }
        List<ComboItem> comboItems = new ArrayList<>(3);
        DimensionMemberScopeEnum[] values = DimensionMemberScopeEnum.values();
        for (DimensionMemberScopeEnum scopeEnum : values) {
            // The other scope values are listed in enum order.
            if (scopeEnum == DimensionMemberScopeEnum.SELECT_WHEN_VIEWING || scopeEnum == DimensionMemberScopeEnum.FIXED_MEMBER) {
                // 排除查看时选择和固定成员
                continue;
            }
            comboItems.add(new ComboItem(new LocaleString(scopeEnum.getBridge().loadKDString()), scopeEnum.getValue()));
        }
        ComboEdit comboEdit = (ComboEdit)this.getControl("memberscope");
        comboEdit.setComboItems(comboItems);
    }

    /**
     * 填充选择的成员信息到布局信息表格
     */
    private void fillMemberInfo(TreeDataSelectedReturnData returnData) {
        if (returnData != null) {
            // The selector returns ids as strings, which are converted to Long; a non-numeric id
            // would throw NumberFormatException.
            List<Long> selectedPkList = returnData.getRightTreeIdSet().stream().map((e) -> {
                return Long.valueOf(e);
            }).collect(Collectors.toList());
            // With no row index given, the members and text are written to the current entry row,
            // which is the row whose text field was clicked.
            this.getModel().setValue("expandmember", selectedPkList.toArray());
            // 成员名称
            DynamicObjectCollection memberColl = (DynamicObjectCollection) this.getModel().getValue("expandmember");
            List<String> selectedNameList = memberColl.stream().map(i -> i.getString("fbasedataid.name")).collect(Collectors.toList());
            this.getModel().setValue("expandmembertext", String.join(",", selectedNameList));
            // Refreshes the grid so the new members and text appear at once.
            this.getView().updateView("entryentity");
        }
    }
}
