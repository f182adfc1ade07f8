package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;

/**
 * 从体系（fpm_bodysysmanage）、维度（fpm_dimension）与成员读取体系的领域对象
 */
public class DimensionRepository implements IDimensionRepository {

    @Override
    public FundPlanSystem loadSystem(Long systemId) {
        DynamicObject sys = BusinessDataServiceHelper.loadSingle(systemId, "fpm_bodysysmanage");
        FundPlanSystem system = new FundPlanSystem();
        system.setId(systemId);
        system.setNumber(sys.getString("number"));
        system.setName(sys.getString("name"));
        DynamicObject[] dims = BusinessDataServiceHelper.load("fpm_dimension", "id,number,name,basedata",
                new QFilter[]{new QFilter("bodysystem", "=", systemId)});
        for (DynamicObject dim : dims) {
            Dimension dimension = new Dimension();
            dimension.setId(dim.getLong("id"));
            dimension.setSystemId(systemId);
            dimension.setNumber(dim.getString("number"));
            dimension.setName(dim.getString("name"));
            dimension.setDimType(DimensionType.getByNumber(dim.getString("basedata")));
            DynamicObject[] members = BusinessDataServiceHelper.load("fpm_member", "id,number,name,parent,isleaf,level,metricpresettype",
                    new QFilter[]{new QFilter("dimension", "=", dim.getPkValue())});
            Map<Long, DimMember> byId = new HashMap<>();
            for (DynamicObject member : members) {
                DimMember dimMember;
                if (dimension.getDimType() == DimensionType.METRIC) {
                    MetricMember metricMember = new MetricMember();
                    metricMember.setTemplateMetricType(TemplateMetricType.getByCode(member.getString("metricpresettype")));
                    dimMember = metricMember;
                } else {
                    dimMember = new DimMember();
                }
                dimMember.setId(member.getLong("id"));
                dimMember.setNumber(member.getString("number"));
                dimMember.setName(member.getString("name"));
                dimMember.setParentId(member.getDynamicObject("parent") == null ? null : member.getLong("parent.id"));
                dimMember.setLeaf(member.getBoolean("isleaf"));
                dimMember.setLevel(member.getInt("level"));
                byId.put(dimMember.getId(), dimMember);
                dimension.getAllDimMemberList().add(dimMember);
            }
            for (DimMember dimMember : dimension.getAllDimMemberList()) {
                DimMember parent = dimMember.getParentId() == null ? null : byId.get(dimMember.getParentId());
                if (parent != null) {
                    parent.getChildren().add(dimMember);
                }
            }
            system.getDimList().add(dimension);
        }
        return system;
    }
}
