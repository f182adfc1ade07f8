// Stand-in for the host platform: the plug-in of a file import. The host hands it the file's rows; beforeSave may
// drop rows, and save writes the rest through the entity's save operation, new or over the row that the key fields
// find, and logs each row.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.host.Operations;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BatchImportPlugin {
    protected ImportContext ctx;
    private String entity;

    /** Imports the rows into the entity with the options of the import form (stand-in helper for the host). */
    public ImportLogger importRows(String entity, List<JSONObject> rows, Map<String, Object> option) {
        this.entity = entity;
        this.ctx = new ImportContext(option);
        List<ImportBillData> datas = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            datas.add(new ImportBillData(rows.get(i), i + 1));
        }
        ImportLogger logger = new ImportLogger();
        beforeSave(datas, logger);
        save(datas, logger);
        return logger;
    }

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        ArrayList<Map<String, Object>> saved = new ArrayList<>();
        String importType = String.valueOf(ctx.getOption().get("importtype"));
        for (ImportBillData row : rowdatas) {
            DynamicObject data = "override".equals(importType) || "overridenew".equals(importType) ? existing(row.getData()) : null;
            if (data == null && "override".equals(importType)) {
                logger.log(row.getStartIndex(), "no row to update").fail();
                continue;
            }
            data = data == null ? BusinessDataServiceHelper.newDynamicObject(entity) : data;
            String error = fill(data, row.getData());
            if (error != null) {
                logger.log(row.getStartIndex(), error).fail();
                continue;
            }
            OperationResult result = Operations.execute(entity, "save", Collections.singletonList(data));
            if (!result.isSuccess()) {
                logger.log(row.getStartIndex(), result.getAllErrorOrValidateInfo().get(0).getMessage()).fail();
                continue;
            }
            Map<String, Object> one = new HashMap<>();
            one.put("id", data.getPkValue());
            saved.add(one);
            logger.log(row.getStartIndex(), "").success();
        }
        return ApiResult.success(saved);
    }

    /** The stored row whose key fields hold the row's values. */
    private DynamicObject existing(JSONObject row) {
        List<QFilter> filters = new ArrayList<>();
        for (String field : String.valueOf(ctx.getOption().get("KeyFields")).split(",")) {
            Object value = row.get(field);
            if (value instanceof Map) {
                Map<?, ?> ref = (Map<?, ?>) value;
                String prop = ref.containsKey("id") ? "id" : String.valueOf(ref.get("importprop"));
                filters.add(new QFilter(field + "." + prop, "=", ref.get(prop)));
            } else if (value != null) {
                filters.add(new QFilter(field, "=", value));
            }
        }
        List<DynamicObject> found = Store.query(entity, filters);
        return found.isEmpty() ? null : Store.load(entity, found.get(0).getPkValue());
    }

    /** Sets the row's values; a reference is found by its id or by the property that the file names. */
    private String fill(DynamicObject data, JSONObject row) {
        for (Map.Entry<String, Object> column : row.entrySet()) {
            IDataEntityProperty property = data.getDataEntityType().getProperty(column.getKey());
            Object value = column.getValue();
            if (property == null) {
                continue;
            }
            if (property instanceof BasedataProp && value instanceof Map) {
                Map<?, ?> ref = (Map<?, ?>) value;
                if (!ref.containsKey("id")) {
                    String prop = String.valueOf(ref.get("importprop"));
                    List<DynamicObject> found = Store.query(((BasedataProp) property).getBaseEntityId(),
                            Collections.singletonList(new QFilter(prop, "=", ref.get(prop))));
                    if (found.isEmpty()) {
                        return String.format("%s: nothing has %s %s", column.getKey(), prop, ref.get(prop));
                    }
                    value = found.get(0).getPkValue();
                } else {
                    value = ref.get("id");
                }
            }
            data.set(column.getKey(), value);
        }
        return null;
    }
}
