/*
 * Extends the platform condition editor, configuring it from parameters passed by the opening
 * form. After new data is created it sets the filter grid's entity, the form title, the visibility
 * of the advanced, basic and operation-button areas, and which filter columns remain. Clicking a
 * field tree node inserts its ID into the expression unless the node is in the non_fields set, and
 * any error from button clicks is shown as a notification instead of thrown.
 */
package kd.tmc.fpm.formplugin.basesetting;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.ConditionEdit;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.form.IFormView;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

public class AbnormalConditionEdit extends ConditionEdit implements BeforeFilterF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FilterGrid filterGrid = this.getView().getControl("ffiltergrid");
        // Registers this form as the filter grid's F7 listener; its beforeF7Select makes no change
        // to the event.
        filterGrid.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        IFormView view = this.getView();
        String entityNumber = (String) view.getFormShowParameter().getCustomParam("entitynumber");
        // A blank entitynumber leaves the grid's entity untouched.
        if (StringUtils.isNotBlank(entityNumber)) {
            FilterGrid filterGrid = this.getView().getControl("ffiltergrid");
            filterGrid.setEntityNumber(entityNumber);
        }

        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        if (customParams.containsKey("FORM_TITLE")) {
            Object o = customParams.get("FORM_TITLE");
            getView().setFormTitle(new LocaleString(o.toString()));
        }
        // Boolean.valueOf is true only for the text "true" in any case, so any other value in
        // these flags hides the area.
        if (customParams.containsKey("SHOW_ADVANCE_PANEL")) {
            Object o = customParams.get("SHOW_ADVANCE_PANEL");
            //外部参数控制是否显示高级页签
            getView().setVisible(Boolean.valueOf(o.toString()),"tabpageap_expression");
        }
        if(customParams.containsKey("SHOW_BASE_PANEL")){
            Object o = customParams.get("SHOW_BASE_PANEL");
            //外部参数控制是否显示 常规 页签
            getView().setVisible(Boolean.valueOf(o.toString()),new String[]{"tabpageap_condition"});
        }
        if(customParams.containsKey("SHOW_OP_BTN")){
            Object o = customParams.get("SHOW_OP_BTN");
            //外部参数控制是否显示 下部操作按钮
            getView().setVisible(Boolean.valueOf(o.toString()),new String[]{"fs_operation"});
        }
        if(customParams.containsKey("SELECTABLE_ENTRY_ENTITY")){
            // The value must be a fastjson JSONArray, otherwise the cast throws
            // ClassCastException.
            JSONArray selectedEntryEntitiesJSON = (JSONArray) customParams.get("SELECTABLE_ENTRY_ENTITY");
            Set<Object> selectedEntryEntities = selectedEntryEntitiesJSON.stream().collect(Collectors.toSet());

            // 只保留可选分录实体下的过滤字段
            FilterGrid filterGrid = this.getView().getControl("ffiltergrid");
            List<Map<String, Object>> cols = filterGrid.getFilterColumns();
            // Removes columns whose entryEntity is not in the array, including columns with no
            // entryEntity unless the array holds null; e.g. array [e1] keeps only columns of e1.
            cols.removeIf( map -> !selectedEntryEntities.contains(map.get("entryEntity")));
        }

    }

    @Override
    public void click(EventObject evt) {
        // Any Throwable from the parent's click handling, errors included, is shown as an error
        // notification with its message and not rethrown.
        try {
            super.click(evt);
        }catch (Throwable throwable) {
            getView().showErrorNotification(throwable.getMessage());
        }
    }


    /**
     * Does not call super.treeNodeClick; insertion from the tv_fields tree into fexpression
     * happens only here.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        this.getControl("ffiltergrid");
        String nodeID = e.getNodeId().toString();

        // non_fields is a JSON set of node IDs that must not be inserted; when blank every node is
        // inserted.
        String nonFdStr = (String) getView().getFormShowParameter().getCustomParam("non_fields");
        if(StringUtils.isBlank(nonFdStr)){
            FormulaEditHelper.insertExpression(this.getView(), "tv_fields", "fexpression", nodeID);
            return;
        }

        // Read as a raw Set, so contains matches only elements equal to the node ID string.
        Set<String> nonSet = SerializationUtils.fromJsonString(nonFdStr, Set.class);
        if(!nonSet.contains(nodeID)){
            FormulaEditHelper.insertExpression(this.getView(), "tv_fields", "fexpression", nodeID);
        }
    }


    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent beforeFilterF7SelectEvent) {
    }

}
