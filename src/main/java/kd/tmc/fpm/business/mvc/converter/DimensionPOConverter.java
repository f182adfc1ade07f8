package kd.tmc.fpm.business.mvc.converter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;

/**
 * 维度的存储对象（fpm_dimension）转为领域对象
 */
public class DimensionPOConverter {

    /** The main dimension with the given members. */
    public static Dimension convertToMainDimension(DynamicObject po, List<DimMember> members) {
        Dimension dimension = new Dimension();
        dimension.setId((Long) po.getPkValue());
        dimension.setSystemId(po.getDynamicObject("bodysystem") == null ? null : (Long) po.getDynamicObject("bodysystem").getPkValue());
        dimension.setNumber(po.getString("number"));
        dimension.setName(po.getString("name"));
        dimension.setDimType(DimensionType.getByNumber(po.getString("basedata")));
        dimension.setAllDimMemberList(new ArrayList<>(members));
        return dimension;
    }
}
