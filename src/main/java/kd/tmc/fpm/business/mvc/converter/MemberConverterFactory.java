/*
 * Gives the member converter for a dimension type: every type gets a MemberTreeConverter built
 * with that type.
 */
package kd.tmc.fpm.business.mvc.converter;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.mvc.converter.member.IMemberConverter;
import kd.tmc.fpm.business.mvc.converter.member.MemberTreeConverter;

/**
 * 按维度类型取成员转换器
 */
public class MemberConverterFactory {

    public static IMemberConverter createMemberConverterByDimType(DimensionType dimensionType) {
        return new MemberTreeConverter(dimensionType);
    }
}
