package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.Arrays;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.mvc.converter.DimensionPOConverter;

/**
 * 读取资金计划体系的维度
 */
public class DimensionRepository {

    /**
     * The system with its enabled main dimensions (fpm_dimension) followed by its detail
     * dimensions (fpm_detailplanfields); a system without dimensions has an empty list.
     */
    public FundPlanSystem loadSystem(Long systemId) {
        FundPlanSystem system = new FundPlanSystem();
        system.setId(systemId);
        DynamicObject[] mains = BusinessDataServiceHelper.load("fpm_dimension", "id,name,number,basedata,bodysystem",
                new QFilter[]{new QFilter("bodysystem", "=", systemId), new QFilter("enable", "=", "1")});
        Arrays.stream(mains).map(main -> DimensionPOConverter.convertToMainDimension(main, Collections.emptyList()))
                .forEach(system.getDimList()::add);
        DynamicObject[] details = BusinessDataServiceHelper.load("fpm_detailplanfields",
                "id,name,bodysys,detaildimtype,datatype,ismustinput,isshow", new QFilter[]{new QFilter("bodysys", "=", systemId)});
        for (DynamicObject detail : details) {
            Dimension dimension = new Dimension();
            dimension.setId(detail.getLong("id"));
            dimension.setSystemId(systemId);
            dimension.setName(detail.getString("name"));
            dimension.setNumber(detail.getString("detaildimtype"));
            dimension.setDimType(DimensionType.DETAILDIM);
            dimension.setDetailDimType(DetailDimType.getDimsionByNumber(detail.getString("detaildimtype")));
            dimension.setMemberType(MemberType.getDimsionByNumber(detail.getString("datatype")));
            dimension.setMustInput(detail.getBoolean("ismustinput"));
            dimension.setVisible(detail.getBoolean("isshow"));
            system.getDimList().add(dimension);
        }
        return system;
    }
}
