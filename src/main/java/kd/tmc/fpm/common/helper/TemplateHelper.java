package kd.tmc.fpm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 模板的通用查询
 */
public class TemplateHelper {

    /**
     * The enabled template of the system, other than the given one, that is the default query
     * template; null when there is none. A system has at most one.
     */
    public static DynamicObject getDefaultTemplateExist(Object modelId, Object excludeTemplateId) {
        // modelId may be the system object or its primary key; both give the same filter.
        QFilter filter = new QFilter("model", "=", modelId instanceof DynamicObject ? ((DynamicObject) modelId).getPkValue() : modelId)
                .and("enable", "=", "1").and("dfquerytpl", "=", "1");
        // With null no template is excluded, so every enabled default template of the system is
        // considered.
        if (excludeTemplateId != null) {
            filter.and("id", "!=", excludeTemplateId);
        }
        // Only id, number and name are loaded.
        return QueryServiceHelper.queryOne("fpm_template", "id,number,name", new QFilter[]{filter});
    }
}
