// Replacement for the platform's base library: takes the condition an expression form returned
// (its JSON) into the form that opened it: the JSON into the save field, its description into the
// shown field.
package kd.tmc.fbp.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ExpressionFromHelper {
    public static void dealCallbackOfCloseForm(ClosedCallBackEvent evt, String descField, String saveField, AbstractFormPlugin plugin) {
        Object returnData = evt.getReturnData();
        if (returnData == null || returnData.toString().trim().isEmpty()) {
            return;
        }
        String json = returnData.toString();
        JSONObject condition = JSON.parseObject(json);
        String description = condition.getString("exprDesc");
        plugin.getModel().setValue(saveField, json);
        plugin.getModel().setValue(descField, description == null ? condition.getString("expression") : description);
    }
}
