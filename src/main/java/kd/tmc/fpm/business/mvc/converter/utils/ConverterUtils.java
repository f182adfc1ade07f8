/*
 * Converts form data objects to domain models through a registry keyed by target class. Each entry
 * pairs the entity to reload from with a conversion function. The only registered class is
 * SumPlanParamConfig, read from fpm_summaryconfig, whose flat tree entry is turned into linked
 * config nodes.
 */
package kd.tmc.fpm.business.mvc.converter.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.CheckSubLimitType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;

/**
 * 把单据数据包转换为领域模型
 */
public class ConverterUtils {

    /**
     * Filled once by the static block and only read afterwards.
     */
    private static final Map<Class<?>, Converter> CONVERTERS = new HashMap<>(4);

    static {
        CONVERTERS.put(SumPlanParamConfig.class, new Converter("fpm_summaryconfig", ConverterUtils::toSumPlanParamConfig));
    }

    /**
     * Converts the data objects to models of the given class.
     * @param reload true when the objects were loaded with only some fields (e.g. "id"): each is
     *               loaded again in full before it is converted
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> convert(Class<T> clazz, List<DynamicObject> objects, boolean reload) {
        Converter converter = CONVERTERS.get(clazz);
        // An unregistered class fails before any object is converted or loaded.
        if (converter == null) {
            throw new IllegalArgumentException("no converter for " + clazz.getName());
        }
        List<T> models = new ArrayList<>(objects.size());
        for (DynamicObject object : objects) {
            // With reload set, each object costs one loadSingle by its primary key from the
            // entry's entity, so N objects mean N loads.
            DynamicObject full = reload ? BusinessDataServiceHelper.loadSingle(object.getPkValue(), converter.entity) : object;
            // This unchecked cast holds only because each registry entry pairs a class with a
            // function that builds that class.
            models.add((T) converter.function.apply(full));
        }
        return models;
    }

    private static SumPlanParamConfig toSumPlanParamConfig(DynamicObject object) {
        SumPlanParamConfig config = new SumPlanParamConfig();
        config.setId(object.getLong("id"));
        config.setName(object.getString("name"));
        config.setSystemId(object.getLong("bodysys.id"));
        for (DynamicObject reportType : object.getDynamicObjectCollection("sumreporttype")) {
            // Each row of the sumreporttype multi-select field adds one report type id.
            config.getReportTypeIds().add(reportType.getLong("fbasedataid.id"));
        }
        // Rows are indexed first and linked afterwards, so a child row may come before its parent
        // row.
        Map<Long, SumPlanParamConfigInfo> infoById = new HashMap<>(16);
        DynamicObjectCollection rows = object.getDynamicObjectCollection("treeentryentity");
        for (DynamicObject row : rows) {
            SumPlanParamConfigInfo info = new SumPlanParamConfigInfo();
            info.setId(row.getLong("id"));
            // A row whose pid matches no row id stays only in the flat list and gets no parent
            // link.
            info.setParentId(row.getLong("pid"));
            DynamicObject org = row.getDynamicObject("sum_reportorg");
            info.setOrgMemberId(org == null ? null : org.getLong("id"));
            info.setSumAuditNode(row.getBoolean("sum_issumaudit"));
            info.setCheckSubLimitType(ITypeEnum.getByNumber(row.getString("sum_ischecksublimit"), CheckSubLimitType.class));
            infoById.put(info.getId(), info);
            config.getConfigInfoList().add(info);
        }
        for (SumPlanParamConfigInfo info : config.getConfigInfoList()) {
            SumPlanParamConfigInfo parent = infoById.get(info.getParentId());
            // Keeps a row whose pid equals its own id from becoming its own child.
            if (parent != null && !Objects.equals(parent, info)) {
                parent.getChildren().add(info);
            }
        }
        return config;
    }

    private static class Converter {
        private final String entity;
        private final Function<DynamicObject, Object> function;

        Converter(String entity, Function<DynamicObject, Object> function) {
            this.entity = entity;
            this.function = function;
        }
    }
}
