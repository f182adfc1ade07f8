/*
 * Dialog for editing a list of code/name pairs: the parent passes them as JSON in customEnumVal,
 * beforeBindData turns them into entryentity rows, and the OK button hands the rows back to the
 * parent and closes the view.
 */
package kd.tmc.fpm.formplugin.basesetting;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class CustomEnumEdit extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering btnok is what routes its clicks to click.
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("btnok".equals(key)) {
            // The rows are returned before the view closes so the parent receives them.
            buildReturnData(evt);
            this.getView().close();
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        echoParentData();
    }

    private void buildReturnData(EventObject evt) {
        // The parent receives the entry collection with its code and name columns rather than a
        // JSON string.
        this.getView().returnDataToParent(this.getModel().getEntryEntity("entryentity"));
    }

    private void echoParentData() {
        Object customEnumVal = this.getView().getFormShowParameter().getCustomParam("customEnumVal");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (customEnumVal != null) {
            String customEnumValStr = customEnumVal.toString();
            if (StringUtils.isNotEmpty(customEnumValStr)) {
                // Each array element is a map, and each key/value pair in it becomes one row; for
                // example [{"A":"x"},{"B":"y","C":"z"}] yields three rows with codes A, B and C.
                List<Map> customEnumList = JSON.parseArray(customEnumValStr, Map.class);
                for (Map map : customEnumList) {
                    Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, String> next = iterator.next();
                        DynamicObject dynamicObject = entryEntity.addNew();
                        dynamicObject.set("code", next.getKey());
                        dynamicObject.set("name", next.getValue());
                    }
                }
            }
        }
        // The grid is refreshed even when no rows were added.
        this.getView().updateView("entryentity");
    }
}
