package kd.tmc.fpm.business.mvc.converter;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import java.util.ArrayList;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;

/**
 * 维度数据（fpm_dimension）到维度模型的转换
 */
public class DimensionPOConverter {

    /**
     * A main dimension: its type comes from the dimension's basedata number, its members are base
     * data and it is always shown. The member rows are not needed by the callers that pass none.
     */
    public static Dimension convertToMainDimension(DynamicObject dimensionPO, List<DynamicObject> members) {
        Dimension dimension = new Dimension();
        dimension.setId(dimensionPO.getLong("id"));
        // The dimension's system is read from its bodysystem reference.
        dimension.setSystemId(dimensionPO.getLong("bodysystem.id"));
        dimension.setName(dimensionPO.getString("name"));
        dimension.setNumber(dimensionPO.getString("number"));
        DimensionType type = DimensionType.getDimsionByNumber(dimensionPO.getString("basedata"));
        // A basedata number that matches no known type makes the dimension a custom one.
        dimension.setDimType(type == null ? DimensionType.CUSTOM : type);
        // Every main dimension built here has base-data members.
        dimension.setMemberType(MemberType.BASE_DATA);
        dimension.setVisible(true);
        return dimension;
    }
}
