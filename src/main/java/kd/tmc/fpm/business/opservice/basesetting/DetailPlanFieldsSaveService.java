/*
 * For each setting being saved, copies every entry row's display, data type, option, required and
 * base data type values onto the detail plan field that row points to, then saves all those fields
 * in one batch.
 */
package kd.tmc.fpm.business.opservice.basesetting;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 明细计划字段设置保存（saveop）：把设置界面每行的是否显示、数据类型、选项、是否必录、基础资料类型写回该行的明细计划字段
 */
public class DetailPlanFieldsSaveService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) {
        List<DynamicObject> fields = new ArrayList<>();
        for (DynamicObject setting : dataEntities) {
            for (DynamicObject row : setting.getDynamicObjectCollection("entryentity")) {
                DynamicObject fieldBd = row.getDynamicObject("fieldbd");
                // Rows with no field chosen are skipped instead of failing the save.
                if (fieldBd == null) {
                    continue;
                }
                // Each row reloads its field by primary key, one query per row.
                DynamicObject field = BusinessDataServiceHelper.loadSingle(fieldBd.getPkValue(), "fpm_detailplanfields");
                field.set("isshow", row.getBoolean("isshow"));
                field.set("datatype", row.getString("datatype"));
                field.set("option", row.getString("option"));
                field.set("ismustinput", row.getBoolean("ismustinput"));
                field.set("basedatatype", row.getDynamicObject("basedatatype"));
                fields.add(field);
            }
        }
        // All rows of all settings are written together in this single call after both loops
        // finish.
        SaveServiceHelper.save(fields.toArray(new DynamicObject[0]));
    }
}
