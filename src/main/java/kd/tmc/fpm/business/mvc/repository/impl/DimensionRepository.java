/*
 * Builds a FundPlanSystem from fpm_bodysysmanage and its enabled fpm_dimension rows. Each row goes
 * through toDimension, which converts it with DimensionPOConverter. An ordinary dimension then
 * gets its fpm_member members loaded. A detail dimension instead takes its id, name and number
 * from its detail plan field. loadMembers creates the member class that matches the dimension's
 * current type and links children to parents. loadDimension reads one dimension and can relabel it
 * as another type, reloading its members so they get the matching class.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.Comparator;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.mvc.converter.DimensionPOConverter;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import java.util.HashMap;
import java.util.Map;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;

/**
 * 读取体系（fpm_bodysysmanage）及其维度（fpm_dimension）；明细维度取其明细计划字段（detailfield）的主键、名称、可见性、必录、成员数据类型与明细维度类型
 */
public class DimensionRepository implements IDimensionRepository {

    /**
     * 体系及其启用的维度，按维度序号（dimseq）排列；体系不存在时为 null
     */
    @Override
    public FundPlanSystem loadSystem(Long systemId) {
        DynamicObject system = BusinessDataServiceHelper.loadSingle(systemId, "fpm_bodysysmanage");
        if (system == null) {
            return null;
        }
        FundPlanSystem fundPlanSystem = new FundPlanSystem();
        fundPlanSystem.setId(systemId);
        fundPlanSystem.setNumber(system.getString("number"));
        fundPlanSystem.setName(system.getString("name"));
        // Only dimensions of this system whose enable flag is "1" are read.
        QFilter filter = new QFilter("bodysystem", "=", systemId).and(new QFilter("enable", "=", "1"));
        DynamicObject[] rows = BusinessDataServiceHelper.load("fpm_dimension", "id,name,number,basedata,bodysystem,dimseq,detailfield",
                new QFilter[]{filter});
        // Sorted ascending by dimseq. The sort is stable, so rows with equal dimseq keep the order
        // load returned them in.
        Stream.of(rows).sorted(Comparator.comparingInt(row -> row.getInt("dimseq"))).map(this::toDimension)
                .forEach(fundPlanSystem.getDimList()::add);
        return fundPlanSystem;
    }

    /** One dimension with its members, read as the given type; null when the dimension does not exist. */
    public Dimension loadDimension(long dimensionId, DimensionType dimensionType) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(dimensionId, "fpm_dimension");
        if (row == null) {
            return null;
        }
        Dimension dimension = toDimension(row);
        // The type toDimension derived from the row, kept before it is overwritten by the
        // requested type.
        DimensionType derivedType = dimension.getDimType();
        dimension.setDimType(dimensionType);
        // Members are reloaded because loadMembers picks the member class from the type now set.
        // For example, a dimension read as SUBJECTS gets AccountMembers. Detail dimensions are
        // skipped, since toDimension loads no members for them.
        if (derivedType != dimensionType && derivedType != DimensionType.DETAILDIM) {
            dimension.getAllDimMemberList().clear();
            loadMembers(dimension, row.getPkValue());
        }
        return dimension;
    }

    private Dimension toDimension(DynamicObject row) {
        // Converted with no members; ordinary dimensions get theirs from loadMembers just after.
        Dimension dimension = DimensionPOConverter.convertToMainDimension(row, Collections.emptyList());
        // A basedata value equal to the DETAILDIM number marks a detail dimension.
        if (!DimensionType.DETAILDIM.getNumber().equals(row.getString("basedata"))) {
            loadMembers(dimension, row.getPkValue());
            return dimension;
        }
        dimension.setDimType(DimensionType.DETAILDIM);
        // Without a detail field the dimension keeps the values from the converter and falls
        // through to CUSTOM below.
        DynamicObject detailField = row.getDynamicObject("detailfield");
        if (detailField != null) {
            // 明细维度以其明细计划字段为准：主键、名称与编号（明细维度类型）都取自字段
            dimension.setId(detailField.getLong("id"));
            dimension.setName(detailField.getString("name"));
            dimension.setNumber(detailField.getString("detaildimtype"));
            dimension.setVisible(detailField.getBoolean("isshow"));
            dimension.setMustInput(detailField.getBoolean("ismustinput"));
            dimension.setMemberType(MemberType.getDimsionByNumber(detailField.getString("datatype")));
            dimension.setDetailDimType(DetailDimType.getDimsionByNumber(detailField.getString("detaildimtype")));
            DynamicObject baseDataType = detailField.getDynamicObject("basedatatype");
            // The base data type is kept as the string form of its primary key.
            dimension.setBaseDataType(baseDataType == null ? null : String.valueOf(baseDataType.getPkValue()));
        }
        // 未关联预置类型的明细维度为自定义明细维度
        if (dimension.getDetailDimType() == null) {
            dimension.setDetailDimType(DetailDimType.CUSTOM);
        }
        return dimension;
    }

    /** 维度的全部成员，下级挂在上级之下；度量成员带其模板预置度量类型 */
    private void loadMembers(Dimension dimension, Object dimensionId) {
        // One query per dimension, for all of its members at once.
        DynamicObject[] members = BusinessDataServiceHelper.load("fpm_member", "id,number,name,parent,isleaf,level,metricpresettype,sourceid,beginorendmark,startdate,enddate",
                new QFilter[]{new QFilter("dimension", "=", dimensionId)});
        Map<Long, DimMember> byId = new HashMap<>();
        for (DynamicObject member : members) {
            DimMember dimMember;
            // The member class is chosen from the dimension's type at call time, which
            // loadDimension relies on after changing that type.
            if (dimension.getDimType() == DimensionType.METRIC) {
                MetricMember metricMember = new MetricMember();
                metricMember.setTemplateMetricType(TemplateMetricType.getByCode(member.getString("metricpresettype")));
                dimMember = metricMember;
            } else if (dimension.getDimType() == DimensionType.SUBJECTS) {
                kd.tmc.fpm.business.domain.model.dimension.member.AccountMember accountMember = new kd.tmc.fpm.business.domain.model.dimension.member.AccountMember();
                accountMember.setPeriodDirection(ITypeEnum.getByNumber(member.getString("beginorendmark"), kd.tmc.fpm.business.domain.enums.PeriodDirection.class));
                dimMember = accountMember;
            } else if (dimension.getDimType() == DimensionType.PERIOD) {
                kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember periodMember = new kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember();
                periodMember.setStartDate(member.getDate("startdate"));
                periodMember.setEndDate(member.getDate("enddate"));
                dimMember = periodMember;
            } else {
                dimMember = new DimMember();
            }
            dimMember.setId(member.getLong("id"));
            dimMember.setNumber(member.getString("number"));
            dimMember.setName(member.getString("name"));
            // parent.id is read only when a parent is set; top members keep a null parent id.
            dimMember.setParentId(member.getDynamicObject("parent") == null ? null : member.getLong("parent.id"));
            dimMember.setLeaf(member.getBoolean("isleaf"));
            dimMember.setLevel(member.getInt("level"));
            byId.put(dimMember.getId(), dimMember);
            dimension.getAllDimMemberList().add(dimMember);
        }
        // Linking runs after every member exists, so the row order does not matter. Members whose
        // parent is not in this dimension stay unattached but remain in the flat list.
        for (DimMember dimMember : dimension.getAllDimMemberList()) {
            DimMember parent = dimMember.getParentId() == null ? null : byId.get(dimMember.getParentId());
            if (parent != null) {
                parent.getChildren().add(dimMember);
            }
        }
    }
}
