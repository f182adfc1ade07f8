package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;

/**
 * 读取体系（fpm_bodysysmanage）及其维度（fpm_dimension）
 */
public class DimensionRepository {

    /**
     * 体系及其启用的维度，按维度序号（dimseq）排列；体系不存在时为 null
     */
    public FundPlanSystem loadSystem(Long systemId) {
        DynamicObject system = BusinessDataServiceHelper.loadSingle(systemId, "fpm_bodysysmanage");
        if (system == null) {
            return null;
        }
        FundPlanSystem fundPlanSystem = new FundPlanSystem();
        QFilter filter = new QFilter("bodysystem", "=", systemId).and(new QFilter("enable", "=", "1"));
        DynamicObject[] rows = BusinessDataServiceHelper.load("fpm_dimension", "id,name,basedata,dimseq,detailfield", new QFilter[]{filter});
        List<Dimension> dimList = Stream.of(rows).sorted(Comparator.comparingInt(row -> row.getInt("dimseq")))
                .map(this::toDimension).collect(Collectors.toList());
        fundPlanSystem.setDimList(dimList);
        return fundPlanSystem;
    }

    private Dimension toDimension(DynamicObject row) {
        Dimension dimension = new Dimension();
        dimension.setId(row.getLong("id"));
        dimension.setName(row.getString("name"));
        dimension.setDimType(DimensionType.getDimsionByNumber(row.getString("basedata")));
        DynamicObject detailField = row.getDynamicObject("detailfield");
        if (dimension.getDimType() == DimensionType.DETAILDIM && detailField != null) {
            dimension.setVisible(detailField.getBoolean("isshow"));
            dimension.setMemberType(MemberType.getDimsionByNumber(detailField.getString("datatype")));
            dimension.setDetailDimType(DetailDimType.getDimsionByNumber(detailField.getString("detaildimtype")));
        }
        // 未关联预置类型的明细维度为自定义明细维度
        if (dimension.getDimType() == DimensionType.DETAILDIM && dimension.getDetailDimType() == null) {
            dimension.setDetailDimType(DetailDimType.CUSTOM);
        }
        return dimension;
    }
}
