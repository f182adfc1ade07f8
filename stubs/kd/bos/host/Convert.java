// Stand-in for the host platform: bill conversion (push-down). The source entity's metadata gives a
// rule per push operation ("convertRules": {"KEY": {"target", "plugins", "head": {targetField:
// sourceField}, "entry", "entryFields": {targetField: sourceField}, "condition"}}): the source bills
// that meet the rule's condition are pushed; one target bill takes its head
// from the first source bill and one entry row per source bill; the rule's conversion plug-ins run
// (afterConvert, with the source bills as "ConvertSource"); the target bill then opens, new.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;

final class Convert {
    private Convert() {
    }

    static void push(FormView view, String key, List<DynamicObject> sources) {
        JSONObject rule = Metadata.raw(view.getEntityId()).getJSONObject("convertRules").getJSONObject(key);
        if (sources.isEmpty()) {
            view.note("push " + key + ": no row selected");
            return;
        }
        // the rule's condition ("condition": [[field, compare, value], ...]): a source bill failing it is not pushed
        for (Object clause : rule.getJSONArray("condition") == null ? new com.alibaba.fastjson.JSONArray() : rule.getJSONArray("condition")) {
            List<?> c = (List<?>) clause;
            QFilter filter = new QFilter((String) c.get(0), (String) c.get(1), c.get(2));
            for (DynamicObject source : new ArrayList<>(sources)) {
                if (!filter.test(source)) {
                    view.note("push " + key + ": " + source.getString("billno") + " does not meet the rule's condition " + filter);
                    sources.remove(source);
                }
            }
        }
        if (sources.isEmpty()) {
            return;
        }
        String targetEntity = rule.getString("target");
        DynamicObject target = new DynamicObject(EntityMetadataCache.getDataEntityType(targetEntity));
        target.set("id", 0L);
        for (Map.Entry<String, String> field : Metadata.map(rule, "head").entrySet()) {
            target.set(field.getKey(), sources.get(0).get(field.getValue()));
        }
        String entry = rule.getString("entry");
        for (DynamicObject source : sources) {
            DynamicObject row = target.getDynamicObjectCollection(entry).addNew();
            for (Map.Entry<String, String> field : Metadata.map(rule, "entryFields").entrySet()) {
                row.set(field.getKey(), source.get(field.getValue()));
            }
        }
        ExtendedDataEntity extended = new ExtendedDataEntity(target);
        extended.setValue("ConvertSource", sources);
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        set.add(extended);
        for (String className : Metadata.list(rule, "plugins")) {
            try {
                AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.initialize(EntityMetadataCache.getDataEntityType(view.getEntityId()), EntityMetadataCache.getDataEntityType(targetEntity));
                plugin.afterConvert(new AfterConvertEventArgs(set));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create conversion plug-in " + className, e);
            }
        }
        view.note("push " + key + ": " + sources.size() + " bill(s) into a new " + targetEntity);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(targetEntity);
        parameter.getCustomParams().put(Operations.DATA, target);
        view.showForm(parameter);
    }
}
