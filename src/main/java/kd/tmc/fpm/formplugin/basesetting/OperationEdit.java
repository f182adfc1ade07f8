/*
 * Dialog for choosing row-level operations. afterCreateNewData fills the grid from the "operator"
 * parameter, a list of maps holding key, name and type. afterBindData then selects the rows whose
 * key appears in "operator_selected", so the rows must exist before the selection runs. Pressing
 * OK returns the chosen keys and names to the parent and closes the dialog.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p>行级操作编辑</p>
 */
public class OperationEdit extends AbstractFormPlugin implements RowClickEventListener {

    private static final String ENTRY_ENTITY = "entryentity";
    private static final String BTN_OK = "btnok";

    private static final String ENTRY_KEY = "key";
    private static final String ENTRY_NAME = "name";
    private static final String ENTRY_TYPE = "type";

    @Override
    public void initialize() {
        super.initialize();

        // Only the OK button is routed to click.
        this.addClickListeners(BTN_OK);

        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        // This plugin is registered as the grid's row-click listener.
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        Object value = this.getView().getFormShowParameter().getCustomParams().get("operator");
        // A missing or non-list parameter is treated as empty. The cast is unchecked, so each
        // element is assumed to be a map.
        List<Map<String, Object>> ops = value instanceof List ? (List) value : new ArrayList<>();
        // With no operations, the grid keeps whatever rows it already has.
        if(EmptyUtil.isEmpty(ops)){
            return;
        }

        IDataModel model = this.getModel();
        // Existing rows are cleared first, so rowKeys[i] lines up with ops[i] one to one.
        model.deleteEntryData(ENTRY_ENTITY);
        int[] rowKeys = model.batchCreateNewEntryRow(ENTRY_ENTITY, ops.size());
        for (int i = 0; i < ops.size(); i++) {
            Map<String,Object> objectMap = ops.get(i);

            String key = (String)objectMap.get(ENTRY_KEY);
            model.setValue(ENTRY_KEY, key, rowKeys[i]);
            model.setValue(ENTRY_NAME, objectMap.get(ENTRY_NAME), rowKeys[i]);
            model.setValue(ENTRY_TYPE, objectMap.get(ENTRY_TYPE), rowKeys[i]);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        Object selected = this.getView().getFormShowParameter().getCustomParams().get("operator_selected");
        List<String> selectedList = selected instanceof List ? (List) selected : new ArrayList<>();
        if (EmptyUtil.isEmpty(selectedList)) {
            return;
        }

        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        // The array is sized for the largest possible number of matches and trimmed to the real
        // count afterwards.
        int[] selectRows = new int[selectedList.size()];
        int index = 0;
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        for (int i = 0; i < entryEntity.size(); i++) {
            String key = entryEntity.get(i).getString("key");
            // Matching is by operation key, and the stored value is the grid row index.
            if (selectedList.contains(key)) {
                selectRows[index++] = i;
            }
        }
        // When no row matches, the selection is left unchanged.
        if (index == 0) {
            return;
        }
        selectRows = Arrays.copyOf(selectRows, index);
        // The first matched row also becomes the focused row.
        entryGrid.selectRows(selectRows, selectRows[0]);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Button btn = (Button)evt.getSource();
        String key = btn.getKey();
        // Only the OK button is handled; other button keys do nothing.
        switch (key) {
            case BTN_OK:
                close();
                break;
        }
    }

    /**
     * 返回选择的操作并关闭
     */
    private void close() {
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);

        Map<String, String> map = new HashMap<>(4);
        StringBuilder keyBuilder = new StringBuilder();
        StringBuilder nameBuilder = new StringBuilder();
        // The dialog stays open until at least one row is selected.
        if (selectRows.length < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条操作", "OperationEdit_0",
                    "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        // Keys are joined with commas and names with semicolons, in the order returned by
        // getSelectRows.
        for (int i : selectRows) {
            DynamicObject dynamicObject = entryEntity.get(i);
            String key = dynamicObject.getString(ENTRY_KEY);
            keyBuilder.append(key).append(",");
            nameBuilder.append(dynamicObject.getString(ENTRY_NAME)).append(";");
        }
        // The trailing separator is removed. For example, rows with keys save and submit give
        // "save,submit", and names Save and Submit give "Save;Submit".
        if (keyBuilder.length() != 0) {
            keyBuilder.deleteCharAt(keyBuilder.length() - 1);
        }
        if (nameBuilder.length() != 0) {
            nameBuilder.deleteCharAt(nameBuilder.length() - 1);
        }
        map.put("key", keyBuilder.toString());
        map.put("name", nameBuilder.toString());
        // The parent receives a map with exactly two entries, "key" and "name".
        this.getView().returnDataToParent(map);
        this.getView().close();
    }
}
